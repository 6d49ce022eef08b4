/*
 * Shows the promotions as a swipeable image carousel, then moves on to AssistanceChoise, either
 * after TIMER_PROMO_ENDTRIP through a Timer or when back is pressed. Both paths clear
 * DataManager's shared promotion list before leaving. onCreate builds the pages and schedules the
 * first timer. onStop cancels and drops the timer, and onStart schedules a new one only when none
 * exists, so each visible stretch has one pending jump. Swipes flip pages within bounds kept by
 * currentPageCount.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Promotion;
import com.evvorix.mobile.autoescaneo.view.ImageUrlCacheView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PromoEndTrip
	extends MshopActivity
	implements View.OnTouchListener{

	private float oldX = 0;

	private ViewFlipper vFlipper;
	private ArrayList<ImageUrlCacheView> promotions;
	private Timer leaveTimer = null;
	/**
	 * Zero-based index of the page on show, kept between 0 and the promotion count minus 1 so
	 * swipes never wrap.
	 */
	private int currentPageCount = 0;

	@Override
	protected void onStop() {
		super.onStop();

		// cancel stops the pending jump, purge drops the cancelled task, and null lets onStart
		// schedule a fresh timer.
		leaveTimer.cancel();
		leaveTimer.purge();
		leaveTimer = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Back on screen after onStop: the jump to AssistanceChoise is scheduled again.
		if (leaveTimer == null) {
			leaveTimer = new Timer();
			leaveTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					ToAssistanceChoise();
				}
			}, TIMER_PROMO_ENDTRIP);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promo_endtrip);
		vFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);

		promotions = new ArrayList<ImageUrlCacheView>();

		for (Promotion promotion : DataManager.getInstance(this).getPromotions())
		{
			RelativeLayout relativeLayout = new RelativeLayout(this);
			relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			relativeLayout.setGravity(Gravity.CENTER);

			ImageUrlCacheView img = new ImageUrlCacheView(this);
			img.getImg(getString(R.string.CONF_url_server_prod) + promotion.getImageUrl());

			img.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			img.setMaxWidth((int) (getWindowManager().getDefaultDisplay().getWidth() * 0.80 + 1));

			relativeLayout.addView(img);
			promotions.add(img);
			vFlipper.addView(relativeLayout);
		}
		vFlipper.setVerticalScrollBarEnabled(false);
		vFlipper.setHorizontalScrollBarEnabled(false);
		vFlipper.setOnTouchListener(this);

		vFlipper.setInAnimation(this, R.anim.in_animation);
		vFlipper.setOutAnimation(this, R.anim.out_animation);

		// Scheduled here, so the onStart that follows onCreate finds a timer and does not add a
		// second one.
		leaveTimer = new Timer();
		leaveTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				ToAssistanceChoise();
			}
		}, TIMER_PROMO_ENDTRIP);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == vFlipper) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				   oldX = event.getX();
				   break;
			case MotionEvent.ACTION_UP:
					   // A left drag of more than 100 px moves forward, e.g. down at 400 and up at
					   // 250 gives 150; nothing flips once the last page is reached.
					   if ( (oldX - (event.getX())) > 100   ) {
						vFlipper.setInAnimation(this, R.anim.in_animation);
						vFlipper.setOutAnimation(this, R.anim.out_animation);
						if (currentPageCount < DataManager.getInstance(this).getPromotions().size() - 1) {					
							vFlipper.showNext();
							currentPageCount++;
						}
					} else if ( (oldX - event.getX()) < -100 ) {
						vFlipper.setInAnimation(this, R.anim.in_animation_back);
						vFlipper.setOutAnimation(this, R.anim.out_animation_back);
						// On the first page a right swipe does not flip.
						if (currentPageCount > 0) {
							vFlipper.showPrevious();
							currentPageCount--;
						}
					}
				   oldX = 0;
				   break;
			}
		}
		// Returning true consumes ACTION_DOWN so that the matching ACTION_UP reaches this
		// listener.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back leaves the same way the timer does: the list is cleared, AssistanceChoise is
		// started and this activity is finished.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DataManager.getInstance(this).getPromotions().clear();
			startActivity(new Intent(PromoEndTrip.this, AssistanceChoise.class));
			finish();
		}
		return false;
	}


	private void ToAssistanceChoise() {
		// Called on the timer's thread; the shared list is cleared on the UI thread, which reads it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DataManager.getInstance(PromoEndTrip.this).getPromotions().clear();
			}
		});
		// The activity switch itself is issued from the calling thread, right after the clear is
		// posted.
		startActivity(new Intent(PromoEndTrip.this, AssistanceChoise.class));
		finish();
	}
}
