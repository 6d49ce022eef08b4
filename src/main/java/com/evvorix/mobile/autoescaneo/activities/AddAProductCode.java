/*
 * Lets the shopper type a product code by hand and add it to the basket with a quantity taken from
 * the launching intent. onCreate wires the header buttons, reads the quantity, fixes wsToCall and
 * builds both dialogs once. onClick checks the code's length and sends a GET through
 * NetworkManager with this activity as callback, so the answer comes back in onOK or onKO. onOK
 * stores the returned basket in DataManager, updates trip list items, sets result 1 and closes;
 * onKO shows productNotFoundDialog or handles an expired basket. The dialogs must exist before
 * onClick or onKO can show them, which onCreate ensures.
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
import com.evvorix.mobile.autoescaneo.data.atomic.Basket;
import com.evvorix.mobile.autoescaneo.data.atomic.BasketItem;
import com.evvorix.mobile.autoescaneo.data.atomic.Offer;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

public class AddAProductCode extends MshopActivity implements View.OnClickListener{

	/**
	 * Both dialogs are built once in onCreate and stay null until then.
	 */
	protected AlertDialog invalidCodeDialog = null;
	protected AlertDialog productNotFoundDialog = null;
	
	protected ButtonOverlayed cancel = null;
	protected ButtonOverlayed confirm = null;
	protected EditText etCodeValue = null;
	protected HeaderBar headerBar = null;
	
	/**
	 * Quantity string from the intent extra, sent unchanged as the quantity parameter; it is null
	 * when the extra is absent.
	 */
	protected String quantity = null;
	
	/**
	 * Used by onClick to pick the web service and by onOK to choose between checking and
	 * unchecking trip list items.
	 */
	protected WSType wsToCall = null;
	/**
	 * Intent extra parameter for the product quantity.
	 */
	public static final String INTENT_ID_QUANTITY = "productQuantity";
	
	/**
	 * invalidCodeDialog cannot be cancelled, so the user must press OK. OK only closes the dialog and leaves this
	 * screen open for another try.
	 */
	protected void instanciateInvalidCodeDialog(Activity current){
		// The builder takes this activity as context while the strings come from current; onCreate
		// passes this for both.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A centred white TextView serves as the dialog body in place of a plain message.
		TextView myMsg = new TextView(this);
		myMsg.setText(current.getString(R.string.modal_addproductcode_text_A1_content));
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
		.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(current.getString(R.string.modal_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
				dialog.cancel();
			}
		});
		invalidCodeDialog = builder.create();
	}
	
	/**
	 * Back can dismiss productNotFoundDialog without finishing, because only its OK button also closes the screen.
	 */
	protected void instanciateProductNotFoundDialog(Activity current){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(current.getString(R.string.modal_addproductcode_text_A2_content));
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
		.setPositiveButton(current.getString(R.string.modal_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {				
				dialog.cancel();
				finish();
			}
		});
		productNotFoundDialog = builder.create();
	}
	
	@Override
	public void onClick(View v) {
		
		// Cancel closes the screen without setting a result.
		if(v == cancel){
			finish();
		}
		
		if(v == confirm){
			
			final String codeValue;
			codeValue = etCodeValue.getText().toString(); // make sure this is the right value to send
			
			//Check validity of the code by its length
			// Only lengths 8, 10, 13 and 15 are accepted. Any other length, including an empty
			// field, shows invalidCodeDialog and sends nothing.
			switch (codeValue.length())
			{
			// Example: "12345678" has length 8 and goes on to the request; "1234567" has length 7
			// and only shows invalidCodeDialog.
			case 8:
			case 10:
			case 13:
			case 15:
				break;
			default:
				invalidCodeDialog.show();
				return;
			}
			
			//Hide keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etCodeValue.
			        getWindowToken(), 0);
			
			// The request carries the shopper id from DataManager, the typed code, a fixed code
			// type from ShoppingCart and the intent quantity.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("shopperCtx", DataManager.getInstance(getApplicationContext()).getShopperID());
			params.put("codeValue", etCodeValue.getText().toString());
			params.put("codeType", ShoppingCart.EAN_13_SUBSITUTION);
			params.put("quantity",quantity);
			WSMessage request = new WSMessage(wsToCall, params, this);
			NetworkManager.getInstance().callWS(request, true, NetworkManager.RequestType.GET, this);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,true);
		setContentView(R.layout.add_product_code);
		etCodeValue = (EditText) findViewById(R.id.et_codeValue);
		
		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		
		headerBar.confButton(true, true);
		confirm = headerBar.getButtonRight();
		cancel = headerBar.getButtonLeft();
		
		((TextViewCustomFont) findViewById(R.id.tvc_subtitle)).setText(R.string.addproductcode_text_subtitle);
		headerBar.gettVTitle().setText(R.string.addproductcode_text_bartitle);
		confirm.setText(R.string.addproductcode_btn_confirm);
		cancel.setText(R.string.addproductcode_btn_cancel);
		confirm.setOnClickListener(this);
		cancel.setOnClickListener(this);
		
		// Read once here and reused for every confirm press.
		quantity = getIntent().getStringExtra(INTENT_ID_QUANTITY);
		wsToCall = WSType.ADD_PRODUCT_BY_QUANTITY;
		// Built after the content view is set; onClick and onKO rely on both dialogs being
		// non-null.
		instanciateInvalidCodeDialog(this);
		instanciateProductNotFoundDialog(this);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, @SuppressWarnings("unused") KeyEvent event) {
	    // Back finishes the screen without setting a result.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	finish();
	    }
	    return false;
	}

	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
		// Every error in the list is checked. Both product errors show the same dialog, whose OK
		// also closes this screen. BASKET_EXPIRED closes quietly when isProd is true and shows
		// basketExpiredPopUp otherwise. Other codes are ignored.
		for(WSError wsError : error){
			if(wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_DATABASE_ERROR)){
				productNotFoundDialog.show();
			}
			else if(wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_STORE_ERROR)){
				productNotFoundDialog.show();
			}
			else if(wsError.getCode().equalsIgnoreCase(WSError.BASKET_EXPIRED))
			{
				if(DataManager.getInstance(getApplicationContext()).isProd() == true)
					finish();
				else
					basketExpiredPopUp();
			}
		}
	}
	
	@Override
	public void onOK(WSMessage wsMessage) {
		super.onOK(wsMessage);
		// Only add and subtract responses are handled, matched by name ignoring case.
		if(wsMessage.getWs().getNom().equalsIgnoreCase(WSType.ADD_PRODUCT_BY_QUANTITY.getNom()) || wsMessage.getWs().getNom().equalsIgnoreCase(WSType.SUBSTRACT_PRODUCT.getNom())){
			HashMap<String, Object> result = DataManager.getInstance(getApplicationContext()).ParseResponse(wsMessage);
			Basket basket = (Basket) result.get(DataManager.PARAM_BASKET);
			
			if(result.containsKey(DataManager.PARAM_OFFER)){
				DataManager.getInstance(getApplicationContext()).setToBeDisplayedOffer((Offer) result.get(DataManager.PARAM_OFFER));
			}
			
			// changedItems is taken before setCurrentBasket stores the new basket further down.
			ArrayList<BasketItem> changedItems = DataManager.getInstance(getApplicationContext()).compareBaskets(basket);
			// With the ADD_PRODUCT_BY_QUANTITY set in onCreate, every changed product is checked
			// on the trip list; any other wsToCall unchecks them instead.
			if(wsToCall == WSType.ADD_PRODUCT_BY_QUANTITY){
				for(BasketItem basketItem : changedItems){
					DataManager.getInstance(getApplicationContext()).checkTripListItem(basketItem.getProduct());
				}
			}else{
				for(BasketItem basketItem : changedItems){
					DataManager.getInstance(getApplicationContext()).uncheckTripListItem(basketItem.getProduct());
				}
			}
			DataManager.getInstance(getApplicationContext()).setCurrentBasket(basket);
			Intent resultIntent = new Intent();
			// Result code 1 with an empty intent is set only on this success path; cancel and Back
			// finish without one.
			setResult(1, resultIntent);
		    finish();
		}
	}
}
