/*
 * Shows the promotions as a swipeable image carousel under a header with a close button and a
 * fixed promotion title. It has no timer and no page index. Both the close button and the back key
 * clear DataManager's promotion list, start AssistanceChoise and finish this activity.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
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
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.ImageUrlCacheView;

import java.util.ArrayList;

public class PromoEndTrip_Save
	extends MshopActivity
	implements View.OnTouchListener, View.OnClickListener {

	private float oldX = 0;

	private ViewFlipper vFlipper;
	private ButtonOverlayed close = null;
	private ArrayList<ImageUrlCacheView> promotions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.promo_endtrip_save);
		vFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);

		headerBar = (HeaderBar) findViewById(R.id.headerBar1);

		headerBar.confButton(true, false);
		close = headerBar.getButtonLeft();
		// The left header button serves as the close button and is wired to onClick.
		close.setText(getString(R.string.tuto_btn_close));
		close.setOnClickListener(this);
		//bingding title
		headerBar.gettVTitle().setText(getString(R.string.daypromo_text_title));

		promotions = new ArrayList<ImageUrlCacheView>();
		// Each promotion becomes one full-size page holding an image fetched from the production
		// server base URL plus the promotion's image path, capped at 80% of the display width plus
		// one pixel.
		for (Promotion promotion : DataManager.getInstance(this).getPromotions())
		{
			RelativeLayout relativeLayout = new RelativeLayout(this);
			relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			relativeLayout.setGravity(13);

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

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN records X, and ACTION_UP compares it with the release position; drags of 100
		// px or less do nothing.
		if (v == vFlipper) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				   oldX = event.getX();
				   break;
			case MotionEvent.ACTION_UP:
					   // With no index kept, flips go straight to ViewFlipper, which wraps around:
					   // a left swipe on the last page shows the first.
					   if ( oldX - (event.getX()) > 100   ) {
						vFlipper.setInAnimation(this, R.anim.in_animation);
						vFlipper.setOutAnimation(this, R.anim.out_animation);
						vFlipper.showNext();
					} else if ( (oldX - event.getX()) < -100 ) {
						vFlipper.setInAnimation(this, R.anim.in_animation_back);
						vFlipper.setOutAnimation(this, R.anim.out_animation_back);
						vFlipper.showPrevious();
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

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back and close take the same exit path, so the promotion list is empty once either
			// one leaves.
			DataManager.getInstance(this).getPromotions().clear();
			startActivity(new Intent(PromoEndTrip_Save.this, AssistanceChoise.class));
			finish();
		}

		return false;
	}

	@Override
	public void onClick(View v) {

		if (v == close) {
			DataManager.getInstance(this).getPromotions().clear();
			startActivity(new Intent(PromoEndTrip_Save.this, AssistanceChoise.class));
			finish();
		}

	}

}
