package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.view.DidacticielUnit1;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

/**
 * Class to display the FAQ
 * 
 */
public class FAQ extends MshopActivity implements View.OnClickListener,View.OnTouchListener{
	
	/**
	 * Used to know which class has called this one
	 */
	public static String KEY_SENDER = "SENDER_CLASS";
	
	private float oldX = 0;
	
	/**
	 * Zero-based index of the shown unit, kept in 0..2 for the three units added in onCreate.
	 */
	int currentPageCount = 0;
	
	private ViewFlipper vFlipper =null;
	
	private View PenultimateTuto =null;
	
	private View LastTuto =null;
	
	private String senderClassName = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.didacticiel1);
		
		senderClassName = getIntent().getStringExtra(FAQ.KEY_SENDER);
		
		// ViewFlipper instance and initialization
		vFlipper = (ViewFlipper) findViewById(R.id.viewFlipper11);
		// Insertion order is page order. The bound 2 in onTouch must match the number of units
		// added here.
		vFlipper.addView(new DidacticielUnit1(this, 1));
		vFlipper.addView(new DidacticielUnit1(this, 2));
		vFlipper.addView(new DidacticielUnit1(this, 3));
		
		// A partir del context podemos instanciar los componentes propios de la activity  
		headerBar = (HeaderBar) findViewById(R.id.headerBar1);
		headerBar.confButton(true, true);
		headerBar.getButtonRight().setText(getString(R.string.tuto_btn_close));
		headerBar.getButtonRight().setOnClickListener(this);
		headerBar.getButtonLeft().setText(getString(R.string.tuto_btn_AYUDA));
		headerBar.getButtonLeft().setOnClickListener(this);
		headerBar.gettVTitle().setText(getString(R.string.tuto_text_FAQ));

		vFlipper.setVerticalScrollBarEnabled(false);
		vFlipper.setHorizontalScrollBarEnabled(false);

		vFlipper.setOnTouchListener(this);
	}
	
	/** {@inheritDoc}*/
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		//Verification if the touched item is the ViewFlipper
		if (v == vFlipper) {
			// Same rule as the tutorial: more than 100 px between down and up. For example, 300 to
			// 180 moves forward, and 180 to 300 moves back.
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
					if (currentPageCount < 2) {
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
			default:
				break;
			}
		}


		return vFlipper.getCurrentView() == LastTuto && !vFlipper.isFlipping() ? true : checkForBattery;

	}

	@Override
	public void onClick(View v) {
		if(v == headerBar.getButtonRight()){
			// The sender is compared case-insensitively with Splash's full class name. A null
			// sender only finishes.
			if((senderClassName != null) && senderClassName.equalsIgnoreCase(Splash.class.getName())){
					startActivity(new Intent(this, RegistrationActivity.class));
			}
			finish();
		}
		if(v == headerBar.getButtonLeft()){
			// Didacticiel gets no KEY_SENDER here, so closing it only finishes instead of opening
			// registration.
			startActivity(new Intent(this, Didacticiel.class));
			finish();
		}
	}

	/** {@inheritDoc}*/
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back from the Splash flow leads to Login.
			if((senderClassName != null) && senderClassName.equalsIgnoreCase(Splash.class.getName())){
				startActivity(new Intent(this, Login.class));
			}				
			finish();
		}
		return false;
	}

}
