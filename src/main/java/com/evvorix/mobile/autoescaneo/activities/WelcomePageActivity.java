/*
 * Shows a welcome screen with the shopper's name and, after a fixed delay, moves on to either the
 * trip-type choice or activation. onCreate sends one GET_TRIP_STATE request, and its answer in
 * onOK fills or hides the name. Separately, onResume starts a timer whose first tick, after
 * TIME_OUT, posts openNextScreen to the UI thread. onPause cancels and clears that timer, so the
 * delay restarts from zero when the screen returns.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopStore;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomePageActivity extends MshopActivity {

	/**
	 * Boolean intent extra read in onCreate: true sends the user to ChoiseTripType, while absent
	 * or false sends them to Activation.
	 */
	public static String KEY_TO_CHOISE_TRIP = "key_to_choise_trip";
	/**
	 * Delay in ms before the timer's first tick.
	 */
	private static final int TIME_OUT = 5000;
	private TextView shopperName;
	private boolean toChoiseTrip = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_page);
		
		shopperName = (TextView) findViewById(R.id.welcome_page_shopper_name);
		
		
		toChoiseTrip = getIntent().getBooleanExtra(KEY_TO_CHOISE_TRIP, false);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
        WSMessage request = new WSMessage(WSType.GET_TRIP_STATE, params, this);
        NetworkManager.getInstance().callWS(request,false,NetworkManager.RequestType.GET,this);
		
	}

	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
		
	}

	@Override
	public void onOK(WSMessage wsMessage) {
		if(wsMessage.getWs()==WSType.GET_TRIP_STATE){
			HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
    		@SuppressWarnings("unused")
			MshopStore store = (MshopStore) result.get(DataManager.PARAM_STORE);
    		String firstname = "";
    		String surname = "";
			try {
				// getString throws when a key is missing, which skips the remaining read; a name
				// that was not read keeps its empty default.
				firstname = ((JSONObject) result.get(DataManager.PARAM_SHOPPER)).getString("firstname");
				surname = ((JSONObject) result.get(DataManager.PARAM_SHOPPER)).getString("surname");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// The view is hidden only when both names are empty; a single empty name still shows,
			// so Ana with an empty surname gives "Ana " with a trailing space.
			if((firstname.equalsIgnoreCase("")||firstname==null)&&(surname.equalsIgnoreCase("")||surname==null)){
				shopperName.setVisibility(View.GONE);
			}else{
				shopperName.setText(firstname+" "+surname);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		super.onResume();
		if (timerTimeOut == null) {
			timerTimeOut = new Timer();

			// The timer repeats every TIMER_WS_PERIOD after its first tick, but that first tick
			// cancels it and finishes the screen.
			timerTimeOut.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(openNextScreen);
				}
			}, TIME_OUT, TIMER_WS_PERIOD);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Once the user has left, the time-out no longer opens the next screen; onResume starts it again.
		if (timerTimeOut != null) {
			timerTimeOut.cancel();
			timerTimeOut = null;
		}
	}
	
	private Timer timerTimeOut = null;
	private final Runnable openNextScreen = new Runnable() {
		@Override
		public void run() {
			// A time-out posted just before onPause finds the timer gone and opens nothing.
			if (timerTimeOut == null) return;
			if(toChoiseTrip){
				WelcomePageActivity.this.startActivity(new Intent(WelcomePageActivity.this, ChoiseTripType.class));
			}else{
				WelcomePageActivity.this.startActivity(new Intent(WelcomePageActivity.this, Activation.class));
			}
			// The timer is cancelled but not cleared here; finish() leads to onPause, which clears
			// it.
			timerTimeOut.cancel();
			finish();
		}
	};
}
