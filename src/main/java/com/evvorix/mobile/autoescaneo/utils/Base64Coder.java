/*
 * Turns bytes into Base64 characters and back with Android's Base64 class.
 */
package com.evvorix.mobile.autoescaneo.utils;

import android.util.Base64;

/**
 * Base64 text for the serialized objects DataManager keeps in SharedPreferences.
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		// NO_WRAP gives one unbroken line with no trailing newline.
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}

	/**
	 * An empty string gives an empty array.
	 */
	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
