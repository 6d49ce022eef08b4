/*
 * Text view whose typeface is loaded from an asset file when it is built. The constructors without
 * a font name use the file named by the CONF_app_font string resource, unless that is "DEFAULT";
 * the others use the name they are given, such as one of the constants below. Each setTypeFace
 * variant also disables the view before loading the font.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.R;

public class TextViewCustomFont extends TextView {
	/**
	 * Asset file names to pass as fontName.
	 */
	public static final String HELVETICA_NEUE_REGULAR = "HelveticaNeue.ttf";
	public static final String HELVETICA_NEUE_LIGHT = "HelveticaNeueLight.ttf";
	public static final String HELVETICA_NEUE_BOLD = "HelveticaNeueBold.ttf";
	public static final String CAVIAR_DREAMS_BOLD = "CaviarDreams_Bold.ttf";
	public static final String SEGOE_SCRIPT = "segoesc.ttf";

	public TextViewCustomFont(Context context) {
		super(context);
		setTypeFace(context);
	}

	public TextViewCustomFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeFace(context);
	}

	public TextViewCustomFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTypeFace(context);
	}

	public TextViewCustomFont(Context context, String fontName) {
		super(context);
		setTypeFace(context,fontName);
	}

	public TextViewCustomFont(Context context, AttributeSet attrs,
			String fontName) {
		super(context, attrs);
		setTypeFace(context,fontName);
	}

	public TextViewCustomFont(Context context, AttributeSet attrs,
			int defStyle, String fontName) {
		super(context, attrs, defStyle);
		setTypeFace(context,fontName);
	}

	/**
	 * Copies text, typeface, text size and text colors from the current
	 * TextView into the parameter.
	 * @param v
	 */
	public void copy(View v) {
		((TextViewCustomFont)v).setText(this.getText());
		((TextViewCustomFont)v).setTypeface(this.getTypeface());
		((TextViewCustomFont)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getTextSize());
		((TextViewCustomFont)v).setTextColor(this.getTextColors());
	}
	
	/**
	 * Applies the font configured in CONF_app_font unless it is "DEFAULT".
	 * @param context
	 */
	private void setTypeFace(Context context) {

		this.setEnabled(false);
		
		// The resource value is the asset path itself, compared ignoring case, so "default" also
		// keeps the system font.
		String font = context.getString(R.string.CONF_app_font);
		if( !font.equalsIgnoreCase("DEFAULT")  ) {
			Typeface tf = Typeface.createFromAsset(context.getAssets(), font);
			// Keeps the current bold or italic style, or normal when there is no typeface.
			int style = Typeface.NORMAL;
			if(  this.getTypeface() != null )
				style = this.getTypeface().getStyle();
			this.setTypeface(tf, style);
		}
		
		
	}

	/**
	 * Loads the named asset while keeping the current bold or italic style, so a style from XML
	 * attributes survives the font change.
	 */
	public void setTypeFace(Context context, String fontName) {

		this.setEnabled(false);
		
		Typeface tf = Typeface.createFromAsset(context.getAssets(), fontName);
		int style = Typeface.NORMAL;
		if(  this.getTypeface() != null )
			style = this.getTypeface().getStyle();
		this.setTypeface(tf, style);
	}

	/**
	 * Applies the named asset with the given style instead of the current one, e.g. Typeface.BOLD
	 * to force bold.
	 */
	public void setTypeFace(Context context, String fontName, int style) {

		this.setEnabled(false);
		
		Typeface tf = Typeface.createFromAsset(context.getAssets(), fontName);
		this.setTypeface(tf, style);
	}


}
