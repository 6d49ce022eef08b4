/*
 * Waiting screen that polls the trip state until the server reports that the shopper can pay or is
 * out of the trip. A java.util.Timer fires on its own thread, and CallWebService posts
 * callGetTripStarted to the UI thread, which sends GET_TRIP_STATE. onOK stops the timer and opens
 * PaymentWaiting on WAITING_TO_PAY, or simply finishes on OUT_OF_TRIP; other statuses leave
 * polling running. onPause and onStop cancel the timer and onResume builds a new one, because a
 * cancelled Timer cannot take new tasks. In audit mode nothing polls, and the left header button
 * is the exit this class wires.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Status;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AssistanceWaiting extends MshopActivity implements View.OnClickListener{

	/**
	 * The presence of this extra, not its value, selects audit mode.
	 */
	public static final String KEY_AUDIT = "KEY_AUDIT";
	private boolean audit = false;
	
	/**
	 * Runs on the UI thread and reads the shopper id afresh on every poll.
	 */
	private final Runnable callGetTripStarted = new Runnable()
	{
		public void run() 
		{
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("shopperCtx", DataManager.getInstance(AssistanceWaiting.this).getShopperID());
			WSMessage request = new WSMessage(WSType.GET_TRIP_STATE, params, AssistanceWaiting.this);
			NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, AssistanceWaiting.this);
		}
	};
	
	private TextViewCustomFont subtitle = null;
	/**
	 * Non-null from onCreate or onResume until onPause or onStop clears it.
	 */
	private Timer wsCaller = null;
	
	private void CallWebService() 
	{
    	// The TimerTask runs on the Timer's thread; runOnUiThread moves the request onto the main
    	// thread.
    	runOnUiThread(callGetTripStarted);   		
	}
	
	@Override
	public void onClick(View v) {
		
		if(v == headerBar.getButtonLeft()){
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.assistance_wait);
		
		audit = getIntent().hasExtra(KEY_AUDIT);
		
		footerBar = (FooterBar)findViewById(R.id.footer_bar);
		footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.general_img_alcampologo));
		
		headerBar = (HeaderBar)findViewById(R.id.header_bar);
		headerBar.confButton(true, false);
		headerBar.getButtonLeft().setText(R.string.auditwait_btn_finish);
		headerBar.getButtonLeft().setOnClickListener(this);
		headerBar.gettVTitle().setText(R.string.assistancewait_text_bartitle);
		
		subtitle = (TextViewCustomFont)findViewById(R.id.tvc_subtitle);
		
		// A timer is created in both modes so onPause always has one to cancel.
		wsCaller = new Timer();
		
		if(audit){
			subtitle.setText(R.string.modal_audit_text_content);
		}
		else
		{
			subtitle.setText(R.string.assistancewait_text_subtitle);
			// The first poll comes 1000 ms after scheduling, then one every TIMER_WS_PERIOD
			// milliseconds.
			wsCaller.schedule(new TimerTask(){
		
				@Override
				public void run() {
					CallWebService();
				}
		    }, 1000, TIMER_WS_PERIOD);
		}
	}
	
	@Override
	public void onOK(WSMessage wsMessage) {
		
		if(wsMessage.getWs() == WSType.GET_TRIP_STATE){
			
			HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
			Status statut = (Status) result.get(DataManager.PARAM_STATUT);
			// The isFinishing check stops a late poll response from opening PaymentWaiting a
			// second time after the screen has started closing.
			// A poll posted before onPause can answer after onPause has cleared the timer.
			if(statut.getCode().equalsIgnoreCase(Status.WAITING_TO_PAY) && !isFinishing()){
				// The null check covers a response that arrives after onPause has already cleared
				// the timer.
				if(wsCaller != null){
					wsCaller.cancel();
					wsCaller.purge();
				}
				startActivity(new Intent(this,PaymentWaiting.class));
				finish();
			}
			else if(statut.getCode().equalsIgnoreCase(Status.OUT_OF_TRIP) && !isFinishing()){
				if(wsCaller != null){
					wsCaller.cancel();
					wsCaller.purge();
				}
				finish();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// No null check here: onCreate or onResume sets wsCaller before each onPause.
		wsCaller.cancel();
		wsCaller.purge();
		wsCaller = null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// On the first resume after onCreate the timer already exists, so no second timer starts.
		// It is null only after onPause or onStop.
		if(wsCaller == null){
			wsCaller = new Timer();
			// As in onCreate, audit mode schedules no polling.
			if(!audit)
				wsCaller.schedule(new TimerTask(){
				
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
		
		// Usually already null after onPause, in which case this does nothing.
		if(wsCaller != null){
			wsCaller.cancel();
			wsCaller.purge();
			wsCaller = null;
		}		
	}
}
