/*
 * Base activity for the shopping screens: it watches battery level, handles web-service callbacks
 * and coordinates leaving a trip across the activity stack. While a subclass enables battery
 * checks, a receiver is registered between onResume and onPause. When the level drops below the
 * DataManager threshold, the receiver offers either a switch to self-scanning or cancelling the
 * trip. Cancelling a trip, an expired shopper context or a MUST_QUIT_TRIP result sets
 * DataManager's rage-quit flag. Each non-Home activity then finishes on resume or on result, until
 * Home re-fetches the shopper state and clears the flag.
 */
package com.evvorix.mobile.autoescaneo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.activities.Home;
import com.evvorix.mobile.autoescaneo.activities.ShoppingCart;
import com.evvorix.mobile.autoescaneo.activities.ToAutoescaneo;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.NetworkManager.RequestType;
import com.evvorix.mobile.autoescaneo.network.WSListener;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.ArrayList;
import java.util.HashMap;

public class MshopActivity extends Activity implements WSListener {

	/**
	 * Result code that a finishing activity returns so that its caller's onActivityResult also
	 * ends the trip.
	 */
	private static final int MUST_QUIT_TRIP = -1;
	protected static int TIMER_WS_PERIOD = 1000;
	protected static int TIMER_WS_SHORT = 200;
	protected static int TIMER_BARCODE = 15000;
	protected static int TIMER_ENDTRIP = 3000;
	protected static int TIMER_PROMO_ENDTRIP = 3000;
	public static String PDF_FILENAME = "mshop_tmp.pdf";

	protected FooterBar footerBar = null;
	protected HeaderBar headerBar = null;
	/**
	 * Last battery dialog shown; the receiver checks it so that a second dialog is not stacked on
	 * one that is still showing.
	 */
	private AlertDialog batteryAlert = null;
	/**
	 * Read in onResume and onPause, so the receiver is registered and unregistered in matching
	 * pairs.
	 */
	protected boolean checkForBattery = false;

	/**
	 * Called when the activity is first created.
	 */
	protected void onCreate(Bundle savedInstanceState, boolean checkForBattery) {

		super.onCreate(savedInstanceState);
		this.checkForBattery = checkForBattery;

	}

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}

	protected void onStop() {
		super.onStop();
		// Persists the shared DataManager state every time the activity leaves the screen.
		DataManager.getInstance().saveSingleton(getApplicationContext());
	};

	protected void onStart() {
		super.onStart();
	};

	/**
	 * Battery dialog for stores with self-scanning; it cannot be dismissed with back and offers
	 * only the two buttons.
	 */
	protected void instanciateAutoscaneo(final Activity current) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(current.getString(R.string.popup_battery_warning));
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(current.getString(R.string.modal_btn_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setNegativeButton(current.getString(R.string.modal_btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									final int id) {
								dialog.cancel();

								Intent intent = new Intent(getApplicationContext(), ToAutoescaneo.class);
								startActivity(intent);
								current.finish();

								// swicth to auto scaneo
							}
						});
		batteryAlert = builder.create();
		batteryAlert.show();
		// Disarms notification so the receiver shows no further dialog until the level rises back
		// to the threshold.
		DataManager.getInstance(getApplicationContext()).setMustNotifyBattery(false);

	}

	/**
	 * Battery dialog for stores without self-scanning; "yes" keeps the trip, "no" cancels it on
	 * the server.
	 */
	protected void instanciateContinueTrip(final Activity current) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(current.getString(R.string.modal_battery_text_content));
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(current.getString(R.string.modal_btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						})
				.setNegativeButton(current.getString(R.string.modal_btn_no),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, final int id) {
								dialog.cancel();

								/*
								 * WS: sets flag if battery is in lower
								 * level and user wish to cancel
								 * current trip
								 */
								DataManager.getInstance().setMustRageQuit(true);

								/*
								 * WS: calls CANCEL_CURRENT_TRIP
								 */
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("shopperCtx", DataManager
										.getInstance().getShopperID());
								WSMessage request = new WSMessage(
										WSType.CANCEL_CURRENT_TRIP, params,
										MshopActivity.this);
								NetworkManager.getInstance().callWS(
										request, false,
										RequestType.GET, MshopActivity.this);

							}
						});
		batteryAlert = builder.create();

		batteryAlert.show();
		DataManager.getInstance(getApplicationContext()).setMustNotifyBattery(false);
	}

	/**
	 * Compares each battery broadcast with DataManager's threshold. For example, with a threshold
	 * of 20 and a level of 15, a dialog appears only if a store is set, no battery dialog is
	 * showing, no quit is pending and notification is armed. A later level of 20 or more re-arms
	 * it. A broadcast without EXTRA_LEVEL reads as 0 and counts as below the threshold.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) < DataManager
					.getInstance().getBatteryLevel()) {
				if (DataManager.getInstance().getCurrentStore() != null
						&& (batteryAlert == null || !batteryAlert.isShowing())
						&& !DataManager.getInstance(MshopActivity.this)
						.isMustRageQuit()
						&& DataManager
								.getInstance(getApplicationContext())
								.isMustNotifyBattery()) {

					if (DataManager.getInstance().getCurrentStore()
							.HasSelfScanningAvailable()) {
						instanciateAutoscaneo(MshopActivity.this);
					} else
						instanciateContinueTrip(MshopActivity.this);

				}

			} else if (intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) >= DataManager
					.getInstance().getBatteryLevel())
				DataManager.getInstance(getApplicationContext()).setMustNotifyBattery(true);

		}
	};

	/**
	 * Built without a Looper, so it is bound to the thread that constructs the activity; onKO
	 * posts here so the expired-context popup is built from that thread's queue.
	 */
	final Handler contextExpiredHandler = new Handler() {
		public void handleMessage(Message msg) {
			shopperCtxExpiredPopUp();
		}

	};

	/**
	 * Non-cancelable popup whose OK button drops the current basket, raises the rage-quit flag and
	 * finishes, which starts the cascade back to Home.
	 */
	private void shopperCtxExpiredPopUp() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(getString(R.string.modal_shopperctxexpired_text_content));
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(R.string.modal_btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if(DataManager.getInstance().getCurrentBasket() != null){
									DataManager.getInstance().setCurrentBasket(null);									
								}
								DataManager.getInstance(getApplicationContext()).setMustRageQuit(true);
								dialog.cancel();
								finish();
							}
						});
		AlertDialog modal = builder.create();
		modal.show();

	}

	/**
	 * For CANCEL_CURRENT_TRIP, both branches clear promotions on ShoppingCart and finish; only a
	 * pending rage-quit also returns MUST_QUIT_TRIP to the caller.
	 */
	public void onOK(WSMessage wsMessage) {
		if (wsMessage.getWs() == WSType.CANCEL_CURRENT_TRIP) {
			if (DataManager.getInstance(this).isMustRageQuit()) {
				setResult(MUST_QUIT_TRIP, new Intent());
				if (this instanceof ShoppingCart) {
					DataManager.getInstance().getPromotions().clear();
				}
				finish();
			} else {
				if (this instanceof ShoppingCart) {
					DataManager.getInstance().getPromotions().clear();
				}
				finish();
			}
		} else if (wsMessage.getWs() == WSType.GET_SHOPPER_STATE
				&& this instanceof Home) {
			// Home's GET_SHOPPER_STATE reply supplies the new shopper context, which is stored and
			// saved to the configuration at once.
			HashMap<String, Object> result = DataManager
					.getInstance().ParseResponse(wsMessage);
			DataManager.getInstance(this).setShopperID(
					(String) result.get(DataManager.PARAM_SHOPPER_CTX));

			DataManager.getInstance(this).saveConf(this);

		}
	}

	@Override
	protected void onResume() {

		/*
		 * WS: checks if trip must still exist or not
		 */
		if (DataManager.getInstance(getApplicationContext()).isMustRageQuit()
				&& !(this instanceof Home)) {
		
			finish();
		} else if (DataManager.getInstance(getApplicationContext()).isMustRageQuit()
				&& this instanceof Home) {
			// Home asks the server for the shopper state by email, Android ID, platform and
			// version, then clears the flag so the request is sent once per quit.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", DataManager.getInstance().getEmail());
			params.put("terminalUniqueId", Secure.getString(
					getContentResolver(), Secure.ANDROID_ID));
			params.put("platform", DataManager.WS_PARAM_PLATFORM);
			params.put("versionParam", DataManager.WS_PARAM_VERSIONPARAM);

			WSMessage request = new WSMessage(WSType.GET_SHOPPER_STATE, params,
					this);
			NetworkManager.getInstance().callWS(request, true,
					RequestType.GET, this);
			DataManager.getInstance(getApplicationContext()).setMustRageQuit(false);
			
		}
		super.onResume();
		// Registering the receiver delivers the current sticky battery intent at once, so the
		// level is checked as soon as the screen resumes.
		if (checkForBattery)
			registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (checkForBattery)
			unregisterReceiver(mBatInfoReceiver);
	}

	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {

		// Outside production, each error gets its own popup. Any error whose code matches
		// SHOPPER_CTX_EXPIRED, ignoring case, also posts one expired-context message.
		for (WSError wsError : error) {
			if (!DataManager.getInstance(getApplicationContext()).isProd())
				standardPopUpError(wsError.getCode(), wsError.getMessage());

			if (wsError.getCode().equalsIgnoreCase(
					WSError.SHOPPER_CTX_EXPIRED)){
				Message msg = contextExpiredHandler.obtainMessage();
				contextExpiredHandler.sendMessage(msg);

			}
		}
	}

	protected void standardPopUpError(String code, String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(msg);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		// A code that equals "" without regard to case gives a dialog without a title; any other
		// code is used as the title. In both cases OK only closes the dialog.
		if (code.equalsIgnoreCase(""))
			builder.setView(myMsg)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(R.string.modal_btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									dialog.cancel();

								}
							});
		else
			builder.setView(myMsg)
					.setCancelable(false)
					.setTitle(code)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(getString(R.string.modal_btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});

		AlertDialog modal = builder.create();
		modal.show();
	}

	protected void notImplementedYetPopUp() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText("not implemented yet");
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(R.string.modal_btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog modal = builder.create();
		modal.show();
	}

	/**
	 * Unlike the other generic popups, OK here also finishes the activity.
	 */
	protected void basketExpiredPopUp() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText("session expired");
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(R.string.modal_btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								dialog.cancel();
								finish();
							}
						});

		AlertDialog modal = builder.create();
		modal.show();
	}

	/**
	 * Returns false for every key without calling the superclass, so Activity's default onKeyDown
	 * handling never runs for these screens.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}



	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only MUST_QUIT_TRIP is acted on. A non-Home caller raises the flag and finishes in turn,
		// passing the quit further up; Home stays open and deals with the flag in onResume.
		switch (resultCode) {
		case MUST_QUIT_TRIP:
			if (!(this instanceof Home)) {
				DataManager.getInstance(this).setMustRageQuit(true);
				finish();
			}
			break;

		default:
			break;
		}

	}

}
