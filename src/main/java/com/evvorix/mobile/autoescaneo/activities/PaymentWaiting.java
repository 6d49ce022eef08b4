/*
 * Waits on a payment screen by polling the server for the trip state, and moves to PaymentConfirm
 * once the state leaves WAITING_TO_PAY. onResume starts two timers. One sends GET_TRIP_STATE after
 * one second and then every TIMER_WS_PERIOD ms. The other swaps the progress bar for blinking text
 * after two seconds. Answers arrive in onOK, which stops the poll and finishes this screen.
 * onPause cancels both timers, and the next onResume starts them again from scratch.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Status;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class PaymentWaiting extends MshopActivity {	
	// *** Vues graphiques ********************************************************

    private TextView subtitle = null;
	private ProgressBar mProgress;
	private TextView mTxtFlashing;
	/**
	 * Polling timer. Null means no poll is scheduled, and onResume checks that before creating
	 * one.
	 */
	private Timer wsCaller = null;
	/**
	 * One-shot timer that switches the waiting view. It is recreated on each resume, so the switch
	 * runs again two seconds after every resume.
	 */
	private Timer mAnimUITimer = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment);

		footerBar = (FooterBar)findViewById(R.id.footer_bar);
		footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.general_img_alcampologo));
		
		headerBar = (HeaderBar)findViewById(R.id.header_bar);
		headerBar.confButton(false, false);
		headerBar.gettVTitle().setText(R.string.payment_text_bartitle);
	
		subtitle = (TextView)findViewById(R.id.tvc_subtitle);
		subtitle.setText(R.string.payment_text_subtitle);
		
		mTxtFlashing = (TextView)findViewById(R.id.tvc_flash_waiting);
		mProgress = (ProgressBar) findViewById(R.id.progressBarWiaintg);
	}
	
	protected void onPause() {
		super.onPause();
		
		if (wsCaller != null) {
			wsCaller.cancel();
			wsCaller.purge();
    		wsCaller = null;
		}
		
		if (mAnimUITimer != null) {
			mAnimUITimer.cancel();
			mAnimUITimer.purge();
			mAnimUITimer = null;
		}
	}

    protected void onResume()
    {
        super.onResume();
        if (wsCaller == null)
    	{
    		wsCaller = new Timer();
    		wsCaller.schedule(new TimerTask() 
    		{
    			@Override
   				public void run() 
    			{
    				CallWebService();
   				}
    		}, 1000, TIMER_WS_PERIOD);
    	}
	
		if (mAnimUITimer == null)
		{
			mAnimUITimer = new Timer();
			mAnimUITimer.schedule(new TimerTask()
			{				   
				@Override
				public void run() 
				{
					// Timer tasks run off the main thread, so the view changes are posted to the
					// UI thread.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							mProgress.setVisibility(ProgressBar.INVISIBLE);					
																
							mTxtFlashing.setVisibility(TextView.VISIBLE);																	

							// Each pass fades the text over 200 ms after a 100 ms offset, and
							// REVERSE with INFINITE repeats makes it fade in and out without end.
							Animation anim = new AlphaAnimation(0.0f, 1.0f);
							anim.setDuration(200); //You can manage the blinking time with this parameter
							anim.setStartOffset(100);
							anim.setRepeatMode(Animation.REVERSE);
							anim.setRepeatCount(Animation.INFINITE);
							mTxtFlashing.startAnimation(anim);							
						}
					});							
				}
			},2000);
		}											
    }
	
	private void CallWebService() 
	{
		// The shopper id from DataManager selects whose trip state is asked for. The answer comes
		// back through onOK.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
		WSMessage request = new WSMessage(WSType.GET_TRIP_STATE, params, this);
		NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);
	}
	
	public void onOK(WSMessage wsMessage) 
	{
		if (wsMessage.getWs() == WSType.GET_TRIP_STATE)
		{
			HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
			Status statut = (Status) result.get(DataManager.PARAM_STATUT);
			// Any status code other than WAITING_TO_PAY, compared case-insensitively, ends the
			// wait. isFinishing keeps a later answer from launching PaymentConfirm a second time
			// once finish has been called.
			if (!statut.getCode().equalsIgnoreCase(Status.WAITING_TO_PAY) && !isFinishing()) 
			{
				// Stops polling before leaving. The field is not nulled, so onPause cancels it
				// again, which has no effect. This runs on the timer's thread, and a poll already
				// sent when the screen paused answers after onPause has cleared the field.
				Timer poll = wsCaller;
				if (poll != null) {
					poll.cancel();
					poll.purge();
				}
				startActivity(new Intent(this, com.evvorix.mobile.autoescaneo.activities.PaymentConfirm.class));
				finish();
			}
		}
	}
}
