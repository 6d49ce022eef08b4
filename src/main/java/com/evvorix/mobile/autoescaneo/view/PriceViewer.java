/*
 * A horizontal price display built from three text views: a struck-through old price, a " | "
 * separator and the current price. Prices are int cents, shown with a euro sign. NO_PROMOTION
 * hides the old price and the separator. setPrice, setOldPrice and setPricesValues update both the
 * fields and the text.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.evvorix.mobile.autoescaneo.R;

import java.text.DecimalFormat;

public class PriceViewer extends LinearLayout {
	
	/**
	 * Marker for a missing old price; it is public and not final, so other code can change it.
	 */
	public static int NO_PROMOTION = -1;
	
	private String fontName = null;
	private DecimalFormat formater = null;
	private int oldPrice = -1;
	private int price = -1;
	private TextViewCustomFont tVoldPrice = null, tVpipe = null, tVPrice = null;
	private Context context;

	
	public PriceViewer(Context context) {
		super(context);
		init(context);
		// In the layout editor, sample values are shown so the preview is not empty.
		if(isInEditMode()) {
			setPricesValues(300, 320);
		}
	}
	
	public PriceViewer(Context context, int price, int oldPrice) {
		super(context);
		this.oldPrice = oldPrice;
		this.price = price;
		init(context);
	}
	
	public PriceViewer(Context context, int price, int oldPrice, String fontName) {
		super(context);
		this.oldPrice = oldPrice;
		this.price = price;
		this.fontName = fontName;
		init(context);
	}
	
	public PriceViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
		// Only this constructor assigns the context field.
		this.context = context;
		if(isInEditMode()) {
			setPricesValues(300, 320);
		}
		
	}
	
	public PriceViewer(Context context, AttributeSet attrs, int price, int oldPrice) {
		super(context, attrs);
		this.oldPrice = oldPrice;
		this.price = price;
		init(context);
	}
	
	public PriceViewer(Context context, AttributeSet attrs, int price, int oldPrice, String fontName) {
		super(context, attrs);
		this.oldPrice = oldPrice;
		this.price = price;
		this.fontName = fontName;
		init(context);
	}
	
	public void copy(View v) {
		((PriceViewer)v).setPricesValues(getPrice(), getOldPrice());
	}
	
	
	public double getBaseUnityPrice() {
		// Cents to units, taking the old price when there is one: an oldPrice of 320 gives 3.2.
		return oldPrice != NO_PROMOTION? oldPrice / 100D : price / 100D;
	}

	public String getFontName() {
		return fontName;
	}
	
	public int getOldPrice() {
		return oldPrice;
	}
	
	public int getPrice() {
		return price;
	}
	
	private void init(Context context) {
		// At least two decimals, so 300 cents formats as 3 plus two fraction digits. Separators
		// follow the default locale.
		formater = new DecimalFormat();
		formater.setMinimumFractionDigits(2);
		setOrientation(HORIZONTAL);
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// fontName must be set before init runs, so the constructors assign it first; setFontName
		// later does not rebuild the views.
		if(fontName != null) {
			tVoldPrice = new TextViewCustomFont(context, fontName);
			tVpipe = new TextViewCustomFont(context, fontName);
			tVPrice = new TextViewCustomFont(context, fontName);
		} else {
			tVoldPrice = new TextViewCustomFont(context, "HelveticaNeue.ttf");
			tVpipe = new TextViewCustomFont(context, "HelveticaNeue.ttf");
			tVPrice = new TextViewCustomFont(context, "HelveticaNeue.ttf");
		}
		
		tVoldPrice.setTextColor(Color.RED);
		tVpipe.setTextColor(Color.BLACK);
		tVPrice.setTextColor(context.getResources().getColor(R.color.autoescaneo_red));
		tVoldPrice.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tVpipe.setText(" | ");
		// Hidden until a promotional price is set, so a plain price shows alone.
		tVoldPrice.setVisibility(GONE);
		tVpipe.setVisibility(GONE);
		
		addView(tVoldPrice, -1);
		addView(tVpipe, -1);
		addView(tVPrice, -1);
	}
	
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}
	
	public void setOldPrice(int oldPrice) {
		// Passing NO_PROMOTION leaves the current display and field untouched.
		if(oldPrice != NO_PROMOTION) {
			tVoldPrice.setText(formater.format(oldPrice / 100d) + " " + getResources().getString(R.string.euro_symbol));
			this.oldPrice = oldPrice;
			
			tVoldPrice.setVisibility(VISIBLE);
			tVpipe.setVisibility(VISIBLE);
		}
	}
	
	public void setPrice(int price) {
		// A price of -1 is ignored. Any other value also clears the promotion and hides the old
		// price and the separator.
		if(price != -1) {
			tVoldPrice.setText("" + NO_PROMOTION);
			oldPrice = NO_PROMOTION;
			
			tVoldPrice.setVisibility(GONE);
			tVpipe.setVisibility(GONE);
			
			tVPrice.setText(formater.format(price / 100d) + " " + getResources().getString(R.string.euro_symbol));
			this.price = price;
		}
	}
	
	public void setPricesValues(int price, int oldPrice) {
		if(oldPrice == NO_PROMOTION) {
			setPrice(price);
		} else {
			// The second argument goes into the main text, now coloured green, and the first into
			// the struck-through field. For example, (300, 320) shows 3.20 struck through, then
			// 3.00.
			tVPrice.setText(formater.format(oldPrice / 100d) + " " + getResources().getString(R.string.euro_symbol));
			tVoldPrice.setText(formater.format(price / 100d) + " " + getResources().getString(R.string.euro_symbol));
			tVPrice.setTextColor(getResources().getColor(R.color.mshop_green));
			this.oldPrice = oldPrice;
			this.price = price;
			
			tVoldPrice.setVisibility(VISIBLE);
			tVpipe.setVisibility(VISIBLE);
		}
	}
	
}
