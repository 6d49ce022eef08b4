/*
 * Shows one basket product, picked by a code from the intent, and lets the shopper change its
 * quantity through web-service calls. onCreate fills the views from the current basket through
 * init, keeps the quantity controls disabled, and fires one GET_PRODUCT_INFO request on a timer.
 * That answer sets addAllowed and the HTML description, then re-enables the controls through the
 * majPostUpdate handler. Add, subtract and typed quantities go out as ADD_PRODUCT,
 * SUBSTRACT_PRODUCT or SET_PRODUCT_QUANTITY, and each answer replaces DataManager's current basket
 * before init redraws. Before each network action the code checks Wi-Fi and mobile data, and opens
 * HomePop2 instead when neither is connected.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Basket;
import com.evvorix.mobile.autoescaneo.data.atomic.BasketItem;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.ImageUrlCacheViewForceResize;
import com.evvorix.mobile.autoescaneo.view.PriceViewer;
import com.evvorix.mobile.autoescaneo.view.ProductQuantityEditText;
import com.evvorix.mobile.autoescaneo.view.ProductQuantityEditText.EditTextImeBackListener;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ProductInformation extends MshopActivity implements OnClickListener, EditTextImeBackListener
{

	public static String KEY_URLDESCRIPTION = "key_urldescription";

	public static String KEY_ADDALLOWED = "key_addallowed";
	// *** Variables metiers ******************************************************
	private WebView wvDescription = null;

	/**
	 * Product code passed in the intent under ShoppingCart.KEY_PRODUCT. init uses it to find the
	 * basket item, and the product info request sends it.
	 */
	private String codeValue = "";
	private String descriptionHtml = "";
	private String imageUrl = "";

	/**
	 * Set from the GET_PRODUCT_INFO answer. Until then add and the quantity field stay disabled,
	 * and afterwards they are enabled only when the answer allows adding.
	 */
	private boolean addAllowed = false;

	// *** Vues graphiques ********************************************************
	private ButtonOverlayed cancelButton = null;

	private TextViewCustomFont productName = null;
	private ImageUrlCacheViewForceResize img = null;
	private ButtonOverlayed add = null;
	private ButtonOverlayed sub = null;
	private PriceViewer priceViewer = null;
	private ProductQuantityEditText number = null;

	private Timer wsCaller = null;
	private BasketItem basketItem = null;
	private AlertDialog removeConfirmDialog = null;

	/**
	 * Created on the main thread along with the activity, so handleMessage runs there whatever
	 * thread sends the message from onOK.
	 */
	final Handler majPostUpdate = new Handler()
	{
		public void handleMessage(Message msg)
		{
			add.setEnabled(addAllowed);
			number.setEnabled(addAllowed);
			// Subtract is enabled even when adding is refused, so an item can still be lowered or
			// removed.
			sub.setEnabled(true);
			// A null or empty description leaves the WebView unloaded.
			if (descriptionHtml != null && !descriptionHtml.equalsIgnoreCase(""))
			{
				wvDescription = (WebView) findViewById(R.id.wv_descriptionhtml);
				wvDescription.getSettings().setJavaScriptEnabled(true);
				wvDescription.loadDataWithBaseURL(null, descriptionHtml, "text/html", "UTF-8", null);
			}
		}
	};

	private void callGetProductInfo()
	{
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Counts as offline when Wi-Fi is not connected and mobile data is either absent or not
		// connected.
		if (!(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
				&& !(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()))
		{
			// With no connection the request is not sent, no GET_PRODUCT_INFO answer arrives, and
			// the controls stay disabled.
			startActivity(new Intent(getApplicationContext(), HomePop2.class));
		}
		else
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
			params.put("codeValue", codeValue);
			params.put("codeType", ShoppingCart.EAN_13_SUBSITUTION);
			WSMessage request = new WSMessage(WSType.GET_PRODUCT_INFO, params, this);
			NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);
		}
	}

	private void init()
	{
		// Expects the current basket to hold an item for codeValue. This runs again after every
		// basket update, so the fields follow the server's basket.
		basketItem = DataManager.getInstance(this).getCurrentBasket().getBasketItem(codeValue);

		number.setText("" + basketItem.getQuantity());
		// Puts the cursor after the last digit, for example after "12", so typing appends.
		number.setSelection(number.getText().length());

		productName.setText(basketItem.getProduct().getLabel());
		priceViewer.setPricesValues(basketItem.getPrice(), basketItem.getDiscountedPrice());
	}

	/**
	 * Builds the dialog once, in onCreate. Both sub and the editor action show it when the
	 * quantity would reach zero.
	 */
	protected void instanciateRemoveConfirmDialog(final Activity current)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		TextView myMsg = new TextView(this);
		myMsg.setText(R.string.modal_productinfo_text_A1_content);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);

		builder.setView(myMsg).setPositiveButton(current.getString(R.string.modal_productinfo_btn_restore_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// A 0 in the field means the user typed it, so the quantity is set to 0. Otherwise
				// the dialog came from sub with the field still at 1, so one unit is subtracted.
				if (Integer.valueOf(number.getText().toString()) == 0)
				{
					setProductQuantity(WSType.SET_PRODUCT_QUANTITY);
				}
				else
				{
					sendWSADDorSUB(WSType.SUBSTRACT_PRODUCT);
				}
			}
		}).setNegativeButton(current.getString(R.string.modal_productinfo_btn_restore_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				// If the field was tapped before, the text saved by startQuatity at that moment is
				// put back.
				if (number != null && number.startQuantity != null)
				{
					number.setText(number.startQuantity);
				}
			}
		});
		removeConfirmDialog = builder.create();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A result that comes back without data closes this screen too, whatever the request code.
		if (data == null)
		{
			finish();
		}
		else
		{
			switch (requestCode)
			{
			// Request 1 is the AddAProduct screen opened from the footer button. Its return closes
			// this screen with result 1.
			case 1:
				Intent resultIntent = new Intent();
				setResult(1, resultIntent);
				finish();
			default:

			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == add)
		{
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (!(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
					&& !(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()))
			{
				startActivity(new Intent(getApplicationContext(), HomePop2.class));
			}
			else
			{
				sendWSADDorSUB(WSType.ADD_PRODUCT);
			}
		}
		else if (v == sub)
		{
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (!(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
					&& !(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()))
			{
				startActivity(new Intent(getApplicationContext(), HomePop2.class));
			}
			else
			{
				// Example: a field showing 3 gives 2 and subtracts one unit; showing 1 gives 0 and
				// asks for confirmation first; showing 0 gives -1 and does nothing.
				int newNumber = Integer.parseInt(number.getText().toString()) - 1;
				if (newNumber > 0)
				{
					sendWSADDorSUB(WSType.SUBSTRACT_PRODUCT);
				}
				else if (newNumber == 0)
				{
					removeConfirmDialog.show();
				}
			}
		}
		else if (v == footerBar.getCentralButton())
		{
			ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (!(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
					&& !(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()))
			{
				startActivity(new Intent(getApplicationContext(), HomePop2.class));
			}
			else
			{
				// Request code 1 is matched in onActivityResult.
				startActivityForResult(new Intent(this, AddAProduct.class), 1);

			}
		}
		else if (v == cancelButton)
		{
			Intent resultIntent = new Intent();
			setResult(1, resultIntent);
			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.product_information);

		instanciateRemoveConfirmDialog(this);

		codeValue = getIntent().getStringExtra(ShoppingCart.KEY_PRODUCT);
		imageUrl = getIntent().getStringExtra(ShoppingCart.KEY_IMGURL);
		footerBar = (FooterBar) findViewById(R.id.footer_bar);
		footerBar.setCustomMode();
		footerBar.setImageButtonMode(getResources().getDrawable(R.drawable.shoppingcart_btn_barcode));

		footerBar.getCentralButton().setOnClickListener(this);
		footerBar.onlyMiddle();

		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(true, false);
		cancelButton = headerBar.getButtonLeft();
		cancelButton.setText(R.string.offerslist_text_cancel);
		cancelButton.setOnClickListener(this);
		headerBar.gettVTitle().setText(getString(R.string.productinfo_text_bartitle));

		priceViewer = (PriceViewer) findViewById(R.id.pc_price);

		add = (ButtonOverlayed) findViewById(R.id.bo_add);
		sub = (ButtonOverlayed) findViewById(R.id.bo_sub);

		number = (ProductQuantityEditText) findViewById(R.id.et_number);

		number.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.i("Bug", "ProductInformation - hace caso al EditText");
				ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				if (!(cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())
						&& !(cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()))
				{
					startActivity(new Intent(getApplicationContext(), HomePop2.class));
				}
				else
				{
					// Add and sub stay off until the edit ends through the editor action or
					// onImeBack. The starting text is saved so that declining the removal dialog
					// can restore it.
					add.setEnabled(false);
					sub.setEnabled(false);
					number.setEditTextImeBackListener(ProductInformation.this);
					number.startQuatity(number.getText().toString());
				}
			}
		});

		number.setOnEditorActionListener(new OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Done, an IME_NULL action or the Enter key all commit the typed quantity.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL
						|| (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
				{
					add.setEnabled(true);
					sub.setEnabled(true);

					// An empty field counts as zero. It is shown as "0" and the removal must be
					// confirmed, and confirming then sends SET_PRODUCT_QUANTITY with 0.
					if (number.getText().toString().equalsIgnoreCase("") || Integer.valueOf(number.getText().toString()) == 0)
					{
						number.setText("0");
						removeConfirmDialog.show();
					}
					else
					{
						setProductQuantity(WSType.SET_PRODUCT_QUANTITY);
					}
				}
				// Returning false leaves the default handling of the editor action in place.
				return false;
			}
		});

		productName = (TextViewCustomFont) findViewById(R.id.tvc_productname);
		img = (ImageUrlCacheViewForceResize) findViewById(R.id.iucv_product);
		img.setDimenHeight(R.dimen.marge_80);
		img.setDimenWidth(R.dimen.marge_75);
		// The image path is relative, so it is appended to the server and web-service base
		// strings. The image is skipped when the path is null or empty.
		if (!(imageUrl == null || imageUrl.equalsIgnoreCase("")))
		{
			img.getImg(getString(R.string.CONF_url_server_prod) + getString(R.string.CONF_url_ws_prod) + imageUrl);
		}

		number.setTextColor(Color.BLACK);
		productName.setTypeFace(this, "HelveticaNeue.ttf");
		productName.setTextColor(Color.BLACK);
		add.setOnClickListener(this);
		sub.setOnClickListener(this);
		// Disabled until the GET_PRODUCT_INFO answer reaches majPostUpdate.
		add.setEnabled(false);
		sub.setEnabled(false);
		number.setEnabled(false);
		init();
		// One-shot fetch after TIMER_WS_SHORT ms, run on the timer thread, which then ends.
		wsCaller = new Timer();
		wsCaller.schedule(new TimerTask()
		{

			@Override
			public void run()
			{

				callGetProductInfo();
				wsCaller.cancel();

			}

		}, TIMER_WS_SHORT);

	}

	@Override
	public void onImeBack(ProductQuantityEditText ctrl)
	{
		// Closing the keyboard with back drops the typed text, which was never sent, and shows the
		// basket's quantity again.
		number.setText("" + basketItem.getQuantity());
		add.setEnabled(addAllowed);
		number.setEnabled(addAllowed);
		sub.setEnabled(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back reports result 1, the same as the cancel button. Every key, back included, is
		// returned as not handled.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent resultIntent = new Intent();
			setResult(1, resultIntent);
			finish();
		}

		return false;
	}

	@Override
	public void onOK(WSMessage wsMessage)
	{
		HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
		// Quantity answers carry the whole basket, which becomes DataManager's current basket
		// before init reads it.
		if (wsMessage.getWs() == WSType.ADD_PRODUCT || wsMessage.getWs() == WSType.SUBSTRACT_PRODUCT
				|| wsMessage.getWs() == WSType.SET_PRODUCT_QUANTITY)
		{
			Basket basket = (Basket) result.get(DataManager.PARAM_BASKET);
			DataManager.getInstance(this).setCurrentBasket(basket);
			// If the removal dialog is still showing when a quantity answer arrives, it is
			// cancelled and the screen closes with result 1 instead of redrawing.
			if (removeConfirmDialog.isShowing())
			{
				removeConfirmDialog.cancel();
				Intent resultIntent = new Intent();
				setResult(1, resultIntent);
				finish();
				return;
			}
			init();
		}
		else if (wsMessage.getWs() == WSType.GET_PRODUCT_INFO)
		{

			descriptionHtml = (String) result.get(DataManager.PARAM_DESCRIPTION_HTML);
			// The cast unboxes a Boolean, so the answer must contain PARAM_ADD_ALLOWED.
			addAllowed = (Boolean) result.get(DataManager.PARAM_ADD_ALLOWED);
			// The view updates go through majPostUpdate, which runs them on the main thread.
			Message msg = majPostUpdate.obtainMessage();
			majPostUpdate.sendMessage(msg);
		}

	}

	/**
	 * Sends one add or subtract step. The code value comes from the basket item's product, not
	 * from codeValue.
	 */
	private void sendWSADDorSUB(WSType type)
	{

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
		params.put("codeValue", basketItem.getProduct().getCode().getCodeValue());
		params.put("codeType", ShoppingCart.EAN_13_SUBSITUTION);
		WSMessage request = new WSMessage(type, params, this);
		NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);

	}

	private void setProductQuantity(WSType type)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
		params.put("codeValue", basketItem.getProduct().getCode().getCodeValue());
		params.put("codeType", ShoppingCart.EAN_13_SUBSITUTION);
		// Sends the field's raw text as the new quantity, for example "0" after a confirmed
		// removal.
		params.put("quantity", number.getText().toString());
		WSMessage request = new WSMessage(type, params, this);
		NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);
	}

}
