/*
 * Shows the shopper's barcode image and polls the server for the trip state until the trip is
 * started or suspended, then opens WelcomePageActivity and finishes. A Timer fires 1 s after
 * creation and then every TIMER_WS_PERIOD ms, posting callGetTripStarted to the UI thread, which
 * sends GET_TRIP_STATE. onOK reads the returned status. onPause cancels and clears the timer,
 * onResume builds a new one, and onStop clears it if still set. onOK also reacts to
 * CANCEL_CURRENT_TRIP and GET_MSHOP_STORE_PARAMETER replies.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopStore;
import com.evvorix.mobile.autoescaneo.data.atomic.Status;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.ImageUrlCacheView;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class StartTrip extends MshopActivity {
	private ImageUrlCacheView barCode = null;
	/**
	 * Builds the trip-state request from the current shopper ID on each run, so every poll reads
	 * the latest ID.
	 */
	private final Runnable callGetTripStarted = new Runnable() {

		public void run() {

			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("shopperCtx", DataManager.getInstance(StartTrip.this).getShopperID());
			final WSMessage request = new WSMessage(WSType.GET_TRIP_STATE, params, StartTrip.this);
			NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, StartTrip.this);
		}
	};
	private Timer wsCaller = null;

	private void CallWebService() {
		// TimerTask runs on the timer's own thread, so the request is handed to the UI thread.
		runOnUiThread(callGetTripStarted);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.start_trip);
		footerBar = (FooterBar) findViewById(R.id.footer_bar);
		footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.general_img_alcampologo));
		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(false, false);
		headerBar.gettVTitle().setText(getString(R.string.starttrip_text_bartitle));

		((TextViewCustomFont) findViewById(R.id.tv_subtitle)).setTypeFace(this, "HelveticaNeue.ttf");
		barCode = ((ImageUrlCacheView) findViewById(R.id.iucv_bar_code));
		// The image URL is the server base, then the barcode path, then the shopper ID.
		barCode.getImg(getString(R.string.CONF_url_server_prod) + getString(R.string.CONF_url_barecode_prod)
				+ DataManager.getInstance(this).getShopperID(), false);

		// First poll after 1000 ms, then one poll every TIMER_WS_PERIOD ms.
		wsCaller = new Timer();
		wsCaller.schedule(new TimerTask() {
			@Override
			public void run() {
				CallWebService();
			}
		}, 1000, TIMER_WS_PERIOD);

	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	public void onOK(final WSMessage wsMessage) {
		if (wsMessage.getWs() == WSType.GET_TRIP_STATE) {
			Log.i("", "Mensaje - get trip state");
			HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
			Status statut = (Status) result.get(DataManager.PARAM_STATUT);

			// The isFinishing check keeps a late reply from navigating a second time once the
			// screen is closing.
			if (statut.getCode().equalsIgnoreCase(Status.TRIP_STARTED) && !isFinishing()) {
				Log.i("", "Mensaje - get trip state - trip started");
				// The store sent with the reply becomes the current store before the welcome page
				// opens.
				DataManager.getInstance(this).setCurrentStore((MshopStore) result.get(DataManager.PARAM_STORE));

				// Polling stops before navigating so no further requests go out. A poll posted
				// before onPause can answer after onPause has cleared the field.
				if (wsCaller != null) {
					wsCaller.cancel();
					wsCaller.purge();
				}
				Intent intent = new Intent(this, WelcomePageActivity.class);
				// The extra is true for a started trip and false for a suspended one.
				intent.putExtra(WelcomePageActivity.KEY_TO_CHOISE_TRIP, true);
				startActivity(intent);
				// The barcode image cache is flushed before the screen finishes.
				barCode.flushCash();
				finish();
			} else if (statut.getCode().equalsIgnoreCase(Status.SUSPENDED) && !isFinishing()) {
				Log.i("", "Mensaje - suspended");
				if (wsCaller != null) {
					wsCaller.cancel();
					wsCaller.purge();
				}
				Intent intent = new Intent(this, WelcomePageActivity.class);
				intent.putExtra(WelcomePageActivity.KEY_TO_CHOISE_TRIP, false);
				startActivity(intent);
				barCode.flushCash();
				finish();
			}
			Log.i("", "Mensaje - get trip state - ninguno");
		} else if (wsMessage.getWs() == WSType.CANCEL_CURRENT_TRIP) {
			if (!isFinishing()) {
				Log.i("", "Mensaje - cancel current trip");
				wsCaller.cancel();
				wsCaller.purge();

				barCode.flushCash();

				finish();
			}
		} else if (wsMessage.getWs() == WSType.GET_MSHOP_STORE_PARAMETER) {
			if (!isFinishing()) {
				Log.i("", "Mensaje - get mshop parameters");
				wsCaller.cancel();
				wsCaller.purge();
				Intent intent = new Intent(this, WelcomePageActivity.class);
				intent.putExtra(WelcomePageActivity.KEY_TO_CHOISE_TRIP, true);
				startActivity(intent);
				barCode.flushCash();
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The field is cleared so onResume knows it must build a new timer.
		wsCaller.cancel();
		wsCaller.purge();
		wsCaller = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs right after onCreate, whose timer is still set, so only one timer
		// polls.
		if (wsCaller == null) {
			wsCaller = new Timer();
			wsCaller.schedule(new TimerTask() {
				@Override
				public void run() {
					CallWebService();
				}
			}, 1000, TIMER_WS_PERIOD);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Normally onPause has already cleared the timer, hence the null check.
		if (wsCaller != null) {
			wsCaller.cancel();
			wsCaller.purge();
			wsCaller = null;
		}
	}

	/**
	 * Writes the system-wide screen brightness setting, which takes values from 0 to 255.
	 */
	private void setBrightness(int brightness) {
		android.provider.Settings.System.putInt(getContentResolver(),
				android.provider.Settings.System.SCREEN_BRIGHTNESS, brightness);
	}
}
