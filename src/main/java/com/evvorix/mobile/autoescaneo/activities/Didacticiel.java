package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.view.DidacticielUnit;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

/**
 * Class to display the tutorial
 * 
 */
public class Didacticiel extends MshopActivity implements View.OnClickListener,View.OnTouchListener{

	/**
	 * Used to know which class has called this one
	 */
	public static String KEY_SENDER = "SENDER_CLASS";

	/**
	 * X position of the last ACTION_DOWN on the flipper; it is reset to 0 after each ACTION_UP.
	 */
	private float oldX = 0;

	/**
	 * Zero-based index of the shown unit, kept in 0..3 for the four units added in onCreate.
	 * showNext/showPrevious are only called inside these bounds, so the flipper never wraps
	 * around.
	 */
	int currentPageCount = 0;

	private ViewFlipper vFlipper =null;

	private View LastTuto =null;

	private String senderClassName = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.didacticiel);

		senderClassName = getIntent().getStringExtra(Didacticiel.KEY_SENDER);

		//Footer component and drawable display, slide number set
		footerBar = (FooterBar) findViewById(R.id.footerBar1);
		footerBar.getCentralButton().setTextSize(0.5f);
		footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.didactitiel_btn_1));

		// ViewFlipper instance and initialization
		vFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		// Insertion order is page order, units 1 to 4. Changing the count means changing the bound
		// 3 in onTouch.
		vFlipper.addView(new DidacticielUnit(this, 1));
		vFlipper.addView(new DidacticielUnit(this, 2));
		vFlipper.addView(new DidacticielUnit(this, 3));
		vFlipper.addView(new DidacticielUnit(this, 4));

		//Header bar component instance and initialization 
		headerBar = (HeaderBar) findViewById(R.id.headerBar1);
		headerBar.confButton(true, true);

		headerBar.getButtonRight().setText(getString(R.string.tuto_btn_close));
		headerBar.getButtonRight().setOnClickListener(this);

		headerBar.getButtonLeft().setText(getString(R.string.tuto_btn_FAQ));
		headerBar.getButtonLeft().setOnClickListener(this);

		headerBar.gettVTitle().setText(getString(R.string.tuto_text_bartitle));

		vFlipper.setVerticalScrollBarEnabled(false);
		vFlipper.setHorizontalScrollBarEnabled(false);

		vFlipper.setOnTouchListener(this);
	}



	/** {@inheritDoc}*/
	@SuppressWarnings("deprecation")
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		//Verification if the touched item is the ViewFlipper
		if (v == vFlipper) {
			// A swipe is decided only on release from the horizontal distance, and must exceed 100
			// px. Down at x=400 and up at x=250 gives 150, so the next page is shown. Up at x=480
			// gives -80, so nothing changes.
			switch (event.getAction()) {
			//When the finger touches the screen
			case MotionEvent.ACTION_DOWN:
				//old x coordinate Saving
				oldX = event.getX();
				break; 

			//When the finger release the screen
			case MotionEvent.ACTION_UP:

				//Case while is swipe a right
				if (oldX - event.getX() > 100) {
					//Use of the IN slide animation
					vFlipper.setInAnimation(this,R.anim.in_animation);
					//use of the Out slide animation
					vFlipper.setOutAnimation(this,R.anim.out_animation);
					//if it is not the last view 
					if (currentPageCount < 3) {
						//Go to the next view
						vFlipper.showNext();
						//increment thindex 
						currentPageCount++;
					}
				}
				//Case while is swipe a left
				else if (oldX - event.getX() < -100) {
					//Use of the IN slide animation inverted
					vFlipper.setInAnimation(this,R.anim.in_animation_back);
					//use of the Out slide animation inverted
					vFlipper.setOutAnimation(this,R.anim.out_animation_back);
					//if it is not the first view 
					if (currentPageCount > 0) {
						//GO to the previous view
						vFlipper.showPrevious();
						//decrement tue index
						currentPageCount--;
					}
				} 
				oldX = 0;
				break;

			}
		}
		//Check the end of the animation to change the displayed view
		if(!vFlipper.isFlipping()){
			// The footer image follows the current unit, so every child of the flipper must be a
			// DidacticielUnit for this cast. isFlipping reports automatic flipping, which this
			// class never starts.
			footerBar.setImageOnlyMode(getResources().getDrawable(((DidacticielUnit)vFlipper.getCurrentView()).getDrawableID()));
		}

		// Consuming every event, including ACTION_DOWN, is what keeps the later ACTION_UP of the
		// same gesture coming to this listener.
		return true;
	}

	@Override
	public void onClick(View v) {
		if(v == headerBar.getButtonRight()){
			// Only when opened from Splash does closing go on to registration. A missing sender
			// extra just closes the screen.
			if((senderClassName != null) && senderClassName.equalsIgnoreCase(Splash.class.getName())){
				startActivity(new Intent(this, RegistrationActivity.class));
			}
			finish();
		}
		if(v == headerBar.getButtonLeft()){
			// FAQ is started without KEY_SENDER, so its close button only finishes.
			startActivity(new Intent(this, FAQ.class));
			finish();
		}
	}

	/** {@inheritDoc}*/
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back from the Splash flow leads to Login, while the close button leads to
			// registration.
			if((senderClassName != null) && senderClassName.equalsIgnoreCase(Splash.class.getName())){
				startActivity(new Intent(this, Login.class));
			}
			finish();
		}
		return false;
	}

}
