/*
 * Shows the payment confirmation screen and closes it after TIMER_ENDTRIP milliseconds. onCreate
 * arms a one-shot Timer. onResume arms one only when none exists, so the first resume keeps the
 * timer from onCreate. onPause cancels and drops the timer, so each later resume restarts the full
 * delay. The timer task calls finish() from the timer's own thread.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.os.Bundle;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.Timer;
import java.util.TimerTask;

public class PaymentConfirm extends MshopActivity {
	// *** Vues graphiques ********************************************************
	private TextViewCustomFont subtitleGreen = null;
	private TextViewCustomFont subtitle = null;

	/**
	 * Pending close timer. Null means none is armed, and onResume relies on that to decide whether
	 * to schedule one.
	 */
	private Timer closeTimer = null;

	protected void onPause() {
		super.onPause();
		closeTimer.cancel();
		closeTimer.purge();
		closeTimer = null;
	}

    protected void onResume() {
        super.onResume();
    	if (closeTimer == null) {
    		closeTimer = new Timer();
    		closeTimer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				BackToHome();
    			}
    		}, TIMER_ENDTRIP);
    	}
    }

	protected void onStop() {
		// Stop clears the timer only if pause has not already done so.
		super.onStop();
		if (closeTimer != null) {
			closeTimer.cancel();
			closeTimer.purge();
			closeTimer = null;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.payment_confirm);

		footerBar = (FooterBar) findViewById(R.id.footer_bar);
		footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.general_img_alcampologo));

		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(false, false);
		headerBar.gettVTitle().setText(R.string.paymentconfirm_text_bartitle);

		subtitle = (TextViewCustomFont) findViewById(R.id.tvc_subtitle);
		subtitle.setText(R.string.paymentconfirm_text_subtitle);

		subtitleGreen = (TextViewCustomFont) findViewById(R.id.tvc_subtitlegreen);
		subtitleGreen.setText(R.string.paymentconfirm_text_subtitlegreen);

		closeTimer = new Timer();
		closeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				BackToHome();
			}
		}, TIMER_ENDTRIP);
	}
	
	/** back to mainmenu */
	private void BackToHome()
	{
       finish();
	}
}
