/*
 * Lets the shopper type a product barcode and adds the matching product to either the current trip
 * list or a saved shopping list. onCreate reads the intent to choose the target list and builds
 * both dialogs. The confirm button checks the code length and asks the server for product info,
 * and the reply reaches onOK or onKO. On success, a duplicate check guards the add, a saved list
 * is persisted, and the screen finishes with result code 1. Known product errors show a dialog
 * whose OK also finishes the screen.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.ListItemType;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.ProductItem;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

public class ScanProductListCode extends MshopActivity implements View.OnClickListener{

	/**
	 * Key of the saved shopping list that receives the product. It is read from the "CodeList"
	 * extra and used in onOK only when isInTrip is false.
	 */
	private String codeValue = "";
	/**
	 * True whenever the launching intent carries an "intrip" extra, whatever its value. In that
	 * case the trip list is the target and codeValue stays empty.
	 */
	private boolean isInTrip = false;
	
	//Composants
	protected HeaderBar headerBar = null;
	protected ButtonOverlayed confirm = null;
	protected ButtonOverlayed cancelButton = null;
	protected EditText etCodeValue = null;
	
	// allow to know which ws is called
	protected WSType wsToCall = null;
	
	// MODAL WINDOWS
	protected AlertDialog invalidCodeDialog = null;
	protected AlertDialog productNotFoundDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_product_code);
		isInTrip = getIntent().hasExtra("intrip");
		if(!isInTrip) {
			codeValue=getIntent().getStringExtra("CodeList");		
		}
		//Search Components
		etCodeValue  = (EditText) findViewById(R.id.et_codeValue);
		headerBar=(HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(true, true);
		confirm=headerBar.getButtonRight();
		cancelButton = headerBar.getButtonLeft();
		cancelButton.setText(getString(R.string.tuto_btn_close));
		cancelButton.setOnClickListener(this);
		((TextViewCustomFont) this.findViewById(R.id.tvc_subtitle)).setText(R.string.addproductcode_text_subtitle);
		headerBar.gettVTitle().setText(R.string.addproductcode_text_bartitle);
		confirm.setText(R.string.addproductcode_btn_confirm);
		confirm.setOnClickListener(this);
		wsToCall = WSType.ADD_PRODUCT;
		// Both dialogs are built once here and reused by onClick and onKO, so they exist before
		// any click or reply arrives.
		instanciateInvalidCodeDialog(this);
		instanciateProductNotFoundDialog(this);
	}

	@Override
	public void onClick(View v) {
		
		if (v==confirm) {
			
			// Check the size of the code
			String codeValue = etCodeValue.getText().toString();
			// Only lengths 8, 10, 13 and 15 pass. For example, an 8-character entry falls through
			// to the request, while a 12-character one shows the invalid-code dialog and returns
			// without calling the server. The local codeValue shadows the field, which still holds
			// the list key.
			switch (codeValue.length()) {
				case 8 :
				case 10 :
				case 13 :
				case 15 :
				break;
				default : invalidCodeDialog.show(); 
				return;
			}

			// Hides the soft keyboard before the request goes out.
			InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
			imm.hideSoftInputFromWindow(etCodeValue.getWindowToken(), 0);
			
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
			params.put("codeValue", etCodeValue.getText().toString());
			// The same codeType constant is sent whatever the code's length.
			params.put("codeType", ShoppingCart.EAN_13_SUBSITUTION);
			WSMessage request = new WSMessage(WSType.GET_PRODUCT_INFO, params, this);
			// The reply comes back to this activity through onOK or onKO.
			NetworkManager.getInstance().callWS(request, true, NetworkManager.RequestType.GET, this);
		}
		else 
			if (v==cancelButton)
				finish();
	}

	@Override
	public void onOK(WSMessage wsMessage) {
		
		
		
		// The message type is not checked here because onClick is the only sender, and it always
		// sends GET_PRODUCT_INFO.
		HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
		
		ProductItem product = (ProductItem) result.get(DataManager.PARAM_PRODUCT);
		
		//constructing the product for the shopping list
		MshopShoppingListItem newItem = new MshopShoppingListItem(new ListItemType("BARCODE"),product.getCode(),product.getNeedUnit().getDepartment_id(),product);
		// Trip items are added in memory only, while an add to a saved list is followed by
		// saveLists so it persists. In both cases a product already present by isEqualTo is not
		// added again.
		if (isInTrip) {
			if(!AlreadyInList(DataManager.getInstance(this).getTripList(),newItem)) 
				DataManager.getInstance(this).getTripList().add(newItem);
		}
		else {
			if(!AlreadyInList(DataManager.getInstance(this).getShoppingListItems(codeValue),newItem)) {			
				DataManager.getInstance(this).getShoppingListItems(codeValue).add(newItem);
				DataManager.getInstance(this).saveLists(this);
			}
		}
		
		
		// Result code 1 is set even when the item was a duplicate and nothing was added.
		Intent resultIntent = new Intent();
		setResult(1,resultIntent);
		finish();
		
	}
	
	/**
	 * Linear scan that returns true at the first item whose isEqualTo matches; an empty list gives
	 * false.
	 */
	private boolean AlreadyInList(ArrayList<MshopShoppingListItem> items,
			MshopShoppingListItem newItem) {
		boolean toReturn = false;
		
		for(MshopShoppingListItem item : items) {
			if(item.isEqualTo(newItem)) {
				toReturn = true;
				return toReturn; 
			}
		}
		
		return toReturn;
	}

	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
		
		// Open a pop-up depending on the error code
		for (WSError wsError : error) {
			if (wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_DATABASE_ERROR)) {
				productNotFoundDialog.show();
				}
			else if (wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_STORE_ERROR)) {
				productNotFoundDialog.show();
			}
		}
	}

	/**
	* Invalid code alert dialog : code must have 8, 10, 13 or 15 characters
	*/
	protected void instanciateInvalidCodeDialog(final Activity current) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(R.string.modal_addproductcode_text_A1_content);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		// Not cancelable, so only OK closes it, and the user stays on this screen to correct the
		// code.
		builder.setView(myMsg)
    		   .setCancelable(false)
    		   .setIcon(android.R.drawable.ic_dialog_alert)
    		   .setPositiveButton(current.getString(R.string.modal_btn_ok), new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int id) {
    				   dialog.cancel();
    			   }
    		   });
		invalidCodeDialog = builder.create();
	}
	
	/**
	* Product not found alert dialog : closes the screen when confirmed
	*/
	protected void instanciateProductNotFoundDialog(final Activity current) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(R.string.modal_addproductcode_text_A2_content);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		// Unlike the invalid-code dialog, OK here also finishes the activity, without setResult
		// being called.
		builder.setView(myMsg)
    		   .setPositiveButton(current.getString(R.string.modal_btn_ok), new DialogInterface.OnClickListener() {
    			   public void onClick(DialogInterface dialog, int id) {
    				   dialog.cancel();
    				   finish();
    			   }
    		   });
		productNotFoundDialog = builder.create();
	}
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The back key finishes the screen without setting a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
        }
        return false;
    }	
	
}
