/*
 * Text field that stores a quantity string set from outside and, when the Back key is released
 * while the keyboard has the key, calls an optional listener.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Quantity field that keeps the quantity to restore when an entry is cancelled, and tells its
 * listener when the keyboard is dismissed with Back.
 */
public class ProductQuantityEditText extends EditText {

	public interface EditTextImeBackListener {
		void onImeBack(ProductQuantityEditText ctrl);
	}

	/**
	 * Public and null until startQuatity sets it; nothing in this class reads or resets it.
	 */
	public String startQuantity = null;
	private EditTextImeBackListener imeBackListener = null;

	public ProductQuantityEditText(Context context) {
		super(context);
	}

	public ProductQuantityEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProductQuantityEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void startQuatity(String quantity) {
		this.startQuantity = quantity;
	}

	public void setEditTextImeBackListener(EditTextImeBackListener listener) {
		this.imeBackListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only ACTION_UP is checked, so one Back press calls the listener once and not also on
		// ACTION_DOWN; with no listener set, nothing is called.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
				&& imeBackListener != null) {
			imeBackListener.onImeBack(this);
		}
		// The event always goes on to EditText's own handling, whether or not the listener ran.
		return super.onKeyPreIme(keyCode, event);
	}
}
