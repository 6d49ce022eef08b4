/*
 * Startup screen that decides which activity comes next, always after a delay of SPLASH_DELAY ms.
 * onCreate loads the configuration and trips. If an email is stored and auto-login is on, it asks
 * the server for the shopper state and then, from onOK, for the settings; only the settings reply
 * schedules goToNextScreen, which routes by flagToGo. Otherwise it schedules toDidactitiel, which
 * opens the tutorial on first launch and the login screen after that. A failure in either request
 * ends on Login. onStop cancels the timer, and onRestart schedules the same decision on a new one.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Status;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSListener;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Splash extends Activity implements WSListener{
	/**
	 * In milliseconds, so each scheduled navigation waits 2 seconds.
	 */
	private static final int SPLASH_DELAY = 2000;
	/**
	 * Shared by onCreate, onOK and onRestart to schedule navigation.
	 */
	private Timer navigationTimer = null;
	private Status statut = null;
	private static final int FLAG_DIDACTICIEL = 1;
	private static final int FLAG_HOME_TRIP = 2;
	private static final int FLAG_HOME = 3;
	private static final int FLAG_VALIDATION = 4;
	
	/*Flag that indicate where to go next
	 FLAG_DIDACTICIEL = go to didactiel,
	FLAG_HOME_TRIP = go to home with trip started parameter,
	FLAG_HOME = go to home
	FLAG_VALIDATION = go to validation
	*/
	private int flagToGo = 0;
	
	boolean isStripStarted = false;

	@Override
	protected void onStop() {
		super.onStop();
		// Cancels pending navigation so it cannot fire after the splash has left the screen;
		// onRestart schedules it again.
		navigationTimer.cancel();
		// purge drops the cancelled tasks from the timer's queue.
		navigationTimer.purge();

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A new Timer is needed because a cancelled java.util.Timer throws IllegalStateException
		// on schedule.
		navigationTimer = new Timer();
		navigationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// An empty email or auto-login switched off leads to the tutorial or login;
				// otherwise routing uses the flagToGo set by earlier replies.
				if (DataManager.getInstance().getEmail().equalsIgnoreCase("")
						|| !DataManager.getInstance().isAutoLog()) {
					toDidactitiel();
				} else {
					goToNextScreen();
				}
			}
		}, SPLASH_DELAY);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The configuration must be loaded before the email and auto-login checks below read it.
		DataManager.getInstance().loadConf(getApplicationContext());
		DataManager.getInstance().loadTripList(getApplicationContext());
		navigationTimer = new Timer();
		
		if (!DataManager.getInstance().getEmail().equalsIgnoreCase("")
				&& DataManager.getInstance().isAutoLog()) {
			final HashMap<String, String> params = new HashMap<String, String>();

			params.put("email", DataManager.getInstance().getEmail());
			// The device's ANDROID_ID is sent as the terminal identifier.
			params.put("terminalUniqueId", android.provider.Settings.Secure.getString
					(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
			params.put("platform", DataManager.WS_PARAM_PLATFORM);
			params.put("versionParam", DataManager.WS_PARAM_VERSIONPARAM);
			
			final WSMessage request = new WSMessage(WSType.GET_SHOPPER_STATE, params, this);
			NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);
		} else {
			navigationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					toDidactitiel();
				}
			}, SPLASH_DELAY);
		}
	}

	@Override
	public void onOK(WSMessage msg) {
		if (msg.getWs() == WSType.GET_SHOPPER_STATE){
			HashMap<String, Object> result = DataManager.getInstance().ParseResponse(msg);
			
			// The status code picks the destination. The shopper context is stored so the settings
			// request below can use it.
			statut = (Status) result.get(DataManager.PARAM_STATUT);

			DataManager.getInstance().setShopperID(
					(String) result.get(DataManager.PARAM_SHOPPER_CTX));
			
			// WAITING_ACTIVATION leads to Validation, TRIP_STARTED to Home with the basket extra,
			// and any other code to plain Home.
			if (statut.getCode().equalsIgnoreCase(Status.WAITING_ACTIVATION)) {
				flagToGo = FLAG_VALIDATION;
			} else if (statut.getCode().equalsIgnoreCase(Status.TRIP_STARTED)) {
				flagToGo = FLAG_HOME_TRIP;
			} else{
				flagToGo = FLAG_HOME;
			}
			
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("shopperCtx", DataManager.getInstance().getShopperID());
			final WSMessage request = new WSMessage(WSType.GET_MSHOP_SETTINGS, params, this);
			NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);

		}
		if (msg.getWs() == WSType.GET_MSHOP_SETTINGS){
			HashMap<String, Object> result = DataManager.getInstance().ParseResponse(msg);
			// The minimum battery level from the settings reply is stored in DataManager before
			// navigation is scheduled.
			int batt = (Integer) result.get(DataManager.PARAM_MIN_BATTERY_LEVEL);
			DataManager.getInstance().setBatteryLevel(batt);
			// Navigation waits for both replies and still keeps the same splash delay.
			navigationTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					goToNextScreen();
				}
			}, SPLASH_DELAY);
		}
	}

	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
		// Any failed request, state or settings, closes the splash and opens Login.
		finish();
		startActivity(new Intent(getApplicationContext(), Login.class));		
	}

	private void toDidactitiel(){
		finish();
		// The first-launch flag is cleared and saved before the tutorial opens, so later launches
		// without auto-login go to Login.
		if (DataManager.getInstance().isFirstLaunch()) {
			DataManager.getInstance().setFirstLaunch(false);
			DataManager.getInstance().saveConf(getApplicationContext());

			final Intent intent = new Intent(getApplicationContext(), Didacticiel.class);
			// KEY_SENDER tells the tutorial it was opened from the splash.
			intent.putExtra(Didacticiel.KEY_SENDER, Splash.class.getName());
			startActivity(intent);

		} else {
			startActivity(new Intent(getApplicationContext(), Login.class));
		}
	}
	private void goToNextScreen() {


		switch (flagToGo) {
			case FLAG_DIDACTICIEL:{
				final Intent intent = new Intent(getApplicationContext(), Didacticiel.class);
				intent.putExtra(Didacticiel.KEY_SENDER, Splash.class.getName());
				startActivity(intent);
				finish();
			} break;
			case FLAG_VALIDATION:{
				startActivity(new Intent(getApplicationContext(), Validation.class));
				finish();
			} break;
			case FLAG_HOME_TRIP:{
				final Intent intent = new Intent(getApplicationContext(), Home.class);
				intent.putExtra(ShoppingCart.KEY_INFO, ShoppingCart.INFO_BASKET);
				startActivity(intent);
				finish();
			} break;
			case FLAG_HOME:{			
				startActivity(new Intent(getApplicationContext(), Home.class));
				finish();
			} break;
		}
	}
	
}
