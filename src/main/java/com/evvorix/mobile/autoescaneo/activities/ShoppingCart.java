/*
 * Shows the shopper's current basket as a list with a running total, and sends the header and
 * footer buttons to adding, removing or viewing products, finishing the trip or cancelling it.
 * onCreate builds the bars and an empty adapter, then either asks the server for the basket or
 * draws the one already held. onOK stores the parsed basket and store, redraws, and requests the
 * promotions of the day when none are cached. State is shared through the DataManager singleton:
 * current basket, store, promotions and trip list. Sub-screens started with MAJ_PRODUCT return
 * through onActivityResult, which redraws the list and may open a promotion popup.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.adapters.ProductAdapter;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Basket;
import com.evvorix.mobile.autoescaneo.data.atomic.BasketItem;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopStore;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.BasketListElement;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ShoppingCart extends MshopActivity implements View.OnClickListener ,
AdapterView.OnItemClickListener {
	
	/**
	 * Request code for the add, remove and product-information screens; onActivityResult reacts to
	 * no other code.
	 */
	public static final int MAJ_PRODUCT=1;
	/**
	 * Intent extra keys read by ProductInformation; onItemClick puts the product code value under
	 * KEY_PRODUCT and its image URL under KEY_IMGURL.
	 */
	public static String KEY_PRODUCT = "product";
	public static String KEY_IMGURL = "imgurl";
	public static String KEY_INFO = "OPTION";
	public static String INFO_BASKET="INFO_BASKET";
	public static String EAN_13_SUBSITUTION="EAN13";

	private ButtonOverlayed cancel=null;
	private ButtonOverlayed finishButton=null;

	/**
	 * Set up in onCreate with at least two fraction digits, so a whole total such as 3 still shows
	 * two decimals.
	 */
	private DecimalFormat formater=null;

	private ImageView imageView=null;
	/**
	 * Replaced by a new adapter on every updateBasketList, and updateTotalPrice sums whatever
	 * adapter is current.
	 */
	private ProductAdapter lvAdapter=null;
	private ListView productLV=null;
	private TextViewCustomFont tvTotalPrice=null;
	
	
	/**
	 * This function is used to know if all the checked list is checked
	 * @return
	 * true: all the checked list is checked
	 * false: otherwise
	 */
	private boolean checkAllCheckedList(){
		// Starts true, so an empty trip list counts as fully checked; the loop stops at the first
		// unchecked item.
		boolean checkedList=true;
		for(MshopShoppingListItem elem:DataManager.getInstance(this).getTripList()){
			if(!elem.isChecked()){
				checkedList=false;
				break;
			}
		}
		return checkedList;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result that comes back without a data intent is ignored, so the list is not redrawn.
		if (data != null) {

			switch (requestCode) {
			case MAJ_PRODUCT:
				// Redraws from DataManager's current basket, which the closed screen may have
				// changed.
				updateBasketList();
				Log.d("","offer shopping cart : "+ DataManager.getInstance(this).getToBeDisplayedOffer());
				// The promotion popup opens only when an offer is pending, offers are enabled and
				// the basket holds fewer than two of that offer's product. For example, after the
				// first unit is scanned the count is 1 and the popup shows; after a second unit
				// the count is 2 and it does not.
				if (null!=DataManager.getInstance(this).getToBeDisplayedOffer() && DataManager.getInstance(this).isOffersEnabled()
						&& DataManager.getInstance(this).getCurrentBasket().getProductNumber(DataManager.getInstance(this).getToBeDisplayedOffer().getProductCode())<2){
						startActivity(new Intent(this, PromoPopUp.class));
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The central footer button opens AddAProduct for result. The connectivity check below is
		// repeated for the finish and remove buttons.
		if (v == footerBar.getCentralButton()) {
			
			ConnectivityManager cm =
			        (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isWifiOn=netInfo.isConnected();

			NetworkInfo netMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean isMobileOn=netMobile != null && netMobile.isConnected();
			
			// With neither wifi nor mobile connected, HomePop2 opens instead of the requested
			// screen.
			if (!isWifiOn && !isMobileOn){
				Intent homePopIntent = new Intent(getApplicationContext(), HomePop2.class);
				startActivity(homePopIntent);
			} else {
				startActivityForResult(new Intent(this, AddAProduct.class), MAJ_PRODUCT);				
			}
		} else if (v==finishButton) {
			ConnectivityManager cm =
			        (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isWifiOn=netInfo.isConnected();

			NetworkInfo netMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean isMobileOn=netMobile != null && netMobile.isConnected();
			
			if (!isWifiOn && !isMobileOn){
				Intent homePopIntent = new Intent(getApplicationContext(), HomePop2.class);
				startActivity(homePopIntent);
			} else {
				// Finishing needs every trip-list item checked. Otherwise popUpPreventForgotten
				// asks the shopper, and its pay button repeats the steps in the else branch.
				if(!checkAllCheckedList()){
					popUpPreventForgotten(this);
				}
				else{
					// Clearing the promotions makes a later onCreate or basket load request them
					// again, since both fetch them only when the list is empty.
					DataManager.getInstance(this).getPromotions().clear();
					startActivity(new Intent(this, FinishShopping.class));
					this.finish();
				}
			}
		}
		// This starts a second if chain rather than an else branch, so a click already handled
		// above is still tested against the footer buttons below.
		if (v == footerBar.getRLeftButton()) {
			Intent intent = new Intent(this, PromoStartTrip.class);
			intent.putExtra(PromoStartTrip.KEY_TOBASKETLIST, PromoStartTrip.VALUE_TOBACK);
			startActivity(intent);
		} else if (v == footerBar.getLLeftButton() && DataManager.getInstance(this).getCurrentBasket() != null
				&& !DataManager.getInstance(this).getCurrentBasket().getBasketList().isEmpty()) {
			
			// Reached only when the basket has come and has items, so a click with an empty or
			// not yet loaded basket does nothing.
			ConnectivityManager cm =
			        (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			boolean isWifiOn=netInfo.isConnected();

			NetworkInfo netMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean isMobileOn=netMobile != null && netMobile.isConnected();
			
			if (!isWifiOn && !isMobileOn){
				Intent homePopIntent = new Intent(getApplicationContext(), HomePop2.class);
				startActivity(homePopIntent);
			} else {
				startActivityForResult(new Intent(this, RemoveAProduct.class), MAJ_PRODUCT);				
			}
		} else if (v == footerBar.getRRightButton()) {
			// Leaving for the list view slides the screens up and finishes this activity.
			startActivity(new Intent(this, ShoppingCartList.class));
			overridePendingTransition(R.anim.push_up_in,
					R.anim.push_up_out_passive);
			this.finish();
		} else if (v == cancel){			
			// The cancel button and the back key both lead to the same confirmation dialog.
			popUpPreventCancel(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.shopping_cart);
		formater = new DecimalFormat();
		formater.setMinimumFractionDigits(2);

		footerBar = (FooterBar) findViewById(R.id.footer_bar);
		footerBar.setCustomMode();
		footerBar.setImageButtonMode(getResources().getDrawable(
				R.drawable.shoppingcart_btn_barcode));
		footerBar.getCentralButton().setOnClickListener(this);

		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		// The header's right button depends on whether the basket has items, the same rule
		// updateBasketList applies after each redraw.
		if(DataManager.getInstance(this).getCurrentBasket()!=null && !DataManager.getInstance(this).getCurrentBasket().getBasketList().isEmpty()){
			headerBar.confButton(true, true);
		}
		else{
			headerBar.confButton(true, false);
		}
		

		// The header's left and right buttons become cancel and finish; onClick recognises them by
		// comparing against these fields.
		cancel=headerBar.getButtonLeft();
		cancel.setText(getString(R.string.basket_btn_close));
		cancel.setOnClickListener(this);

		headerBar.gettVTitle().setText(getString(R.string.basket_text_bartitle));

		finishButton=headerBar.getButtonRight();
		finishButton.setText(getString(R.string.basket_btn_finish));
		finishButton.setOnClickListener(this);

		footerBar.getRRightButton().setOnClickListener(this);
		footerBar.getLLeftButton().setOnClickListener(this);
		footerBar.getRLeftButton().setOnClickListener(this);
		
		tvTotalPrice = (TextViewCustomFont) findViewById(R.id.tv_totalprice);
		tvTotalPrice.setTypeFace(ShoppingCart.this, "HelveticaNeue.ttf");
		

		productLV = (ListView) findViewById(R.id.lv_list);
		imageView = (ImageView) findViewById(R.id.iv_tuto);
		

		productLV.setOnItemClickListener(this);
		

		// An empty adapter is installed first so that updateTotalPrice has an adapter to read and
		// the total shows zero before any data arrives.
		lvAdapter = new ProductAdapter(this, R.layout.basket_list_title,
					R.layout.basket_list_element, new ArrayList<BasketListElement>());
			setProductAdapter();
			
		// With no basket held yet, it is requested and onOK draws it. Otherwise the cached basket
		// is drawn at once, and promotions are fetched only if none are cached.
		if (DataManager.getInstance(this).getCurrentBasket() == null){
			HashMap<String, String> params= new HashMap<String, String>();
			params.put("shopperCtx",DataManager.getInstance(this).getShopperID());
			WSMessage request = new WSMessage(WSType.GET_SHOPPER_BASKET, params, this);		
			NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);			
		}else{
			// If the promotions are already loaded, don´t call the server to load the list of promotions
			if(DataManager.getInstance(this).getPromotions()!=null && !DataManager.getInstance(this).getPromotions().isEmpty()){
				updateBasketList();
			}
			else{
				updateBasketList();
				HashMap<String, String> params= new HashMap<String, String>();
				// Requires a current store, which is set together with the basket in onOK.
				params.put("storeCode",DataManager.getInstance(this).getCurrentStore().getCode());
				params.put("shopperCtx",DataManager.getInstance(this).getShopperID());
				WSMessage request = new WSMessage(WSType.GET_PROMOTION_OF_THE_DAY, params, this);
				NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);							
			}
		}

		// Reload the trip list if it is empty although a trip list code is set
		if(DataManager.getInstance(this).getCodeTripList()!=null && !DataManager.getInstance(this).getCodeTripList().equalsIgnoreCase("") && DataManager.getInstance(this).getTripList()!=null && DataManager.getInstance(this).getTripList().isEmpty()){
			DataManager.getInstance(this).chooseTripList(DataManager.getInstance(this).getCodeTripList());
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		Intent intent = new Intent(this, ProductInformation.class);
		// The list position indexes the adapter directly, and the product opens for result so
		// returning redraws the basket.
		intent.putExtra(KEY_PRODUCT, lvAdapter.getItem(pos).getBasketItem().getProduct().getCode().getCodeValue());
		intent.putExtra(KEY_IMGURL, lvAdapter.getItem(pos).getBasketItem().getProduct().getImageUrl());

		startActivityForResult(intent, MAJ_PRODUCT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Super is never called and false is returned for every key, so the back key only opens
		// the cancel prompt.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			popUpPreventCancel(this);
		}
		return false;
	}

	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
		super.onKO(wsMessage, error);
		
		// Each returned error is checked. A BASKET_EXPIRED error closes the screen when isProd is
		// true and otherwise calls basketExpiredPopUp, once for each such error.
		for(WSError wsError:error){
			if (wsError.getCode().equalsIgnoreCase(WSError.BASKET_EXPIRED)){
				if(DataManager.getInstance(this).isProd()){
					this.finish();					
				}
				else{
					basketExpiredPopUp();					
				}
			}
		}
	}	
	
	@Override
	@SuppressWarnings("unchecked")
	public void onOK(WSMessage wsMessage) {
		super.onOK(wsMessage);
		if (wsMessage.getWs() == WSType.GET_SHOPPER_BASKET) {									
			HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
			// The parsed response is a map keyed by DataManager constants, and it holds both the
			// basket and its store.
			Basket basket= (Basket) result.get(DataManager.PARAM_BASKET);
			// The basket must be stored before updateBasketList, which reads it back from
			// DataManager.
			DataManager.getInstance(this).setCurrentBasket(basket);
			DataManager.getInstance(this).setCurrentStore((MshopStore) result.get(DataManager.PARAM_STORE));
			updateBasketList();	
			
			// The promotion request uses the store code taken from this same response, so it is
			// made only after the store has been set.
			if(DataManager.getInstance(this).getPromotions()==null || DataManager.getInstance(this).getPromotions().isEmpty()){
				
				Log.i("","entra por aqui");
				updateBasketList();
				HashMap<String, String> params= new HashMap<String, String>();
				params.put("storeCode",DataManager.getInstance(this).getCurrentStore().getCode());
				params.put("shopperCtx",DataManager.getInstance(this).getShopperID());
				WSMessage request = new WSMessage(WSType.GET_PROMOTION_OF_THE_DAY, params, this);
				NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);
			
			}			
		}
		else if(wsMessage.getWs()==WSType.GET_PROMOTION_OF_THE_DAY){
			HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
			Log.i("","get promotion of the day: "+ result);
			// The promotions value is cast to a raw list with no element check, which is why the
			// method suppresses unchecked warnings.
			DataManager.getInstance(this).setPromotions((ArrayList) result.get(DataManager.PARAM_PROMOTIONS));
		}
	}

	/**
	 * Asks before cancelling the trip. current supplies only the button labels, while the dialog
	 * and message view use this activity.
	 */
	protected void popUpPreventCancel (Activity current){
	    // We will use an alert for the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 final TextView myMsg = new TextView(this);
		 myMsg.setText(R.string.quittrip_productinfo_text_A1_content);
		    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		    myMsg.setTextColor(Color.WHITE);
		    builder.setView(myMsg)
		    // set the text of the button to "YES"
       			.setPositiveButton(current.getString(R.string.modal_btn_yes), new DialogInterface.OnClickListener() {
           			public void onClick(DialogInterface dialog, int id) {
           				// if this button is clicked, close the dialog box
           				// and cancel the current trip
           				dialog.cancel();
           				HashMap<String, String> params= new HashMap<String, String>();
           				params.put("shopperCtx", DataManager.getInstance(ShoppingCart.this).getShopperID());
           				// The cancel request reports back to this activity, but onOK has no branch
           				// for CANCEL_CURRENT_TRIP, so any reaction lies in super.onOK.
           				WSMessage request = new WSMessage(WSType.CANCEL_CURRENT_TRIP, params, ShoppingCart.this);
           				NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, ShoppingCart.this);
           			}
       		// set the text of the button to "NO"
           		})
           			.setNegativeButton(current.getString(R.string.modal_btn_no), new DialogInterface.OnClickListener() {
               		public void onClick(DialogInterface dialog, int id) {
               			// if this button is clicked, just close
               			// the dialog box
               			dialog.cancel();
               		}
           		});
       		// create the actual alert dialog
    	AlertDialog alert = builder.create();
       		// show the actual dialog box to the screen
    	alert.show();
	}	
	
	
	
	
	/**
	 * Warns that trip-list items are unchecked. Paying anyway clears the promotions, opens
	 * FinishShopping and closes this screen, the same as the finish button does when everything is
	 * checked.
	 */
	protected void popUpPreventForgotten (Activity current){
	    // We will use an alert for the dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 final TextView myMsg = new TextView(this);
		 myMsg.setText(R.string.entrip_productinfo_text_A1_content);
		    myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		    myMsg.setTextColor(Color.WHITE);
		    builder.setView(myMsg)
		    // set the text of the "pay" button
       			.setPositiveButton(current.getString(R.string.entrip_productinfo_btn_pay), new DialogInterface.OnClickListener() {
           			public void onClick(DialogInterface dialog, int id) {
           				// if this button is clicked, close the dialog box
           				// and go on to finish the shopping
           				dialog.cancel();
						// To delete the promotions when the user has decided to finish the shopping.
           				DataManager.getInstance(ShoppingCart.this).getPromotions().clear();
           				startActivity(new Intent(ShoppingCart.this, FinishShopping.class));
           				ShoppingCart.this.finish();
           			}
       		// set the text of the "don't pay" button
           		})
           			.setNegativeButton(current.getString(R.string.entrip_productinfo_btn_nppay), new DialogInterface.OnClickListener() {
               		public void onClick(DialogInterface dialog, int id) {
               			// if this button is clicked, just close
               			// the dialog box
               			dialog.cancel();
               		}
           		});
       		// create the actual alert dialog
    	AlertDialog alert = builder.create();
       		// show the actual dialog box to the screen
    	alert.show();
	}
	
	/**
	 * Every adapter swap goes through here, so the total is recomputed each time the list changes.
	 */
	private void setProductAdapter() {
		productLV.setAdapter(lvAdapter);
		updateTotalPrice();
	}
	

	private void updateBasketList() {
		ArrayList<BasketListElement> elems = new ArrayList<BasketListElement>();
		// Needs a non-null current basket; each BasketItem becomes one list element in basket
		// order.
		for (BasketItem basketItem : DataManager.getInstance(this).getCurrentBasket().getBasketList()) {
			elems.add(new BasketListElement(this, basketItem));
		}
		
		// Keep the scroll position when the adapter is replaced
		int index = productLV.getFirstVisiblePosition();
		// The first visible child's top offset is 0 when the list has no children yet. For
		// example, index 5 with top -20 restores the list five rows down and scrolled 20 pixels
		// into that row.
		View v = productLV.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		
		lvAdapter = new ProductAdapter(this, R.layout.basket_list_title,
					R.layout.basket_list_element, elems);
			setProductAdapter();
			// Restores the saved position after setAdapter, which would otherwise reset the list
			// to the top.
			productLV.setSelectionFromTop(index, top);

		if (elems.size() != 0) {
			// The tutorial image shows only for an empty basket and the list only when it has items.
			imageView.setVisibility(View.GONE);
			productLV.setVisibility(View.VISIBLE);
			// Matches the header to the non-empty basket, the same rule onCreate applies on first
			// draw.
			headerBar.confButton(true, true);
		} else if (elems.size() == 0) {
			imageView.setVisibility(View.VISIBLE);
			productLV.setVisibility(View.GONE);
			headerBar.confButton(true, false);
		}
	}
	
	private void updateTotalPrice() {
		// Sums each element's total price. For example, elements of 1.5 and 2.25 give 3.75, shown
		// with two decimals in the default locale's format followed by the euro symbol string.
		double sum = 0;
		for (BasketListElement element : lvAdapter.getItems()) {
			sum += element.getTotalPrice();
		}
		tvTotalPrice.setText(formater.format(sum) + " " +
				getResources().getString(R.string.euro_symbol));
	}
	
}
