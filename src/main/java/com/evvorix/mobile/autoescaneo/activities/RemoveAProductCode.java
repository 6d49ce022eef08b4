/*
 * Typed-code variant of product removal. It reuses AddAProductCode's entry screen, relabels its
 * title, subtitle and buttons, and sets the inherited request type to SUBSTRACT_PRODUCT with a
 * quantity of one. Error responses are mapped to dialogs in onKO. A product that is not in the
 * basket gets its own dialog, built in onCreate.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.ArrayList;

public class RemoveAProductCode extends AddAProductCode{
    protected AlertDialog notInBasketDialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,true);
		setContentView(R.layout.remove_product_code);

        etCodeValue = (EditText) findViewById(R.id.et_codeValue);

		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(true, true);
		confirm = headerBar.getButtonRight();
		cancel = headerBar.getButtonLeft();

		((TextViewCustomFont) findViewById(R.id.tvc_subtitle)).setText(R.string.removeproductcode_text_subtitle);
		headerBar.gettVTitle().setText(R.string.removeproductcode_text_bartitle);
		confirm.setText(R.string.removeproductcode_btn_confirm);
		cancel.setText(R.string.removeproductcode_btn_cancel);

		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);

        // Sets the inherited request type and quantity fields to SUBSTRACT_PRODUCT and "1". How
        // they are sent is handled in AddAProductCode.
        wsToCall = WSType.SUBSTRACT_PRODUCT;
        quantity = "1";

		// The three dialogs are built here because onKO shows them directly.
		instanciateInvalidCodeDialog(this);
        instanciateProductNotFoundDialog(this);
        instanciateNotInBasketDialog(this);

	}

    /**
     * Unlike notInBasketDialog in RemoveAProduct, OK here only dismisses the dialog. The user stays on the screen
     * and can correct the typed code.
     */
    protected void instanciateNotInBasketDialog(Activity current){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView myMsg = new TextView(this);
        myMsg.setText(R.string.modal_removeproduct_text_A3_content);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextColor(Color.WHITE);
        builder.setView(myMsg)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(current.getString(R.string.modal_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        notInBasketDialog = builder.create();

    }

    @Override
    public void onKO(WSMessage wsMessage,ArrayList<WSError> error){
        // super.onKO is not called, unlike in RemoveAProduct. Only the four codes checked below
        // cause a reaction, while other codes and an empty list do nothing.
        for(WSError wsError : error) {
            if(wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_DATABASE_ERROR)){
                // Both unknown-product cases share productNotFoundDialog.
                productNotFoundDialog.show();
            }
            else if(wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_STORE_ERROR)){
                productNotFoundDialog.show();
            }
            else if(wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_BASKET_ERROR)){
                notInBasketDialog.show();
            }
            else if(wsError.getCode().equalsIgnoreCase(WSError.BASKET_EXPIRED)){
                // As in RemoveAProduct, an expired basket closes the screen when isProd() is true,
                // and shows basketExpiredPopUp otherwise.
                if(DataManager.getInstance(this).isProd())
                    finish();
                else
                    basketExpiredPopUp();
            }
        }
    }


}
