package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.evvorix.mobile.autoescaneo.R;

/**
 * Layout whose background is shown tinted with bouton_overlay while pressed. The plain background
 * is restored on release or cancel. A layout without a background is left without one.
 */
public class LinearLayoutOverlayed extends LinearLayout {
	
	protected Drawable backgroundNormal=null;
	/**
	 * This field is final and always null, so every ACTION_DOWN on a background takes the first
	 * branch and rebuilds the tinted copy.
	 */
	protected final BitmapDrawable nouveauBack=null;

	public LinearLayoutOverlayed(Context context) {
		super(context);
	}
	
	public LinearLayoutOverlayed(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		 if(event.getAction() == MotionEvent.ACTION_DOWN && nouveauBack == null && getBackground() != null) {
			 Drawable oldBackground = backgroundNormal=getBackground();
			 // Sized from the current background bounds. createBitmap rejects a zero width or
			 // height.
			 Bitmap bitmap = Bitmap.createBitmap(backgroundNormal.getBounds().right-backgroundNormal.getBounds().left, backgroundNormal.getBounds().bottom-backgroundNormal.getBounds().top, Bitmap.Config.ARGB_8888);
			 BitmapDrawable nouveauBack=new BitmapDrawable(bitmap);
			 Canvas canvas = new Canvas(bitmap);
			 nouveauBack.setTargetDensity(canvas);
			 // The old background is drawn first so the overlay colour lands on top of it.
			 oldBackground.draw(canvas);
			 canvas.drawColor(getContext().getResources().getColor(R.color.bouton_overlay));
			 setBackgroundDrawable(nouveauBack);
		 } else if(event.getAction()==MotionEvent.ACTION_DOWN)
			 setBackgroundDrawable(nouveauBack);
		 else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			 setBackgroundDrawable(backgroundNormal);
		
		// Events are always passed to super so click handling still runs.
		return super.onTouchEvent(event);
	}	

}
