/*
 * Holds the code and message of one error entry and names the codes the app compares getCode()
 * against.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the "errors" array that every web service response carries.
 */
public class WSError {
	/**
	 * Plain code strings; callers match them with equals() on getCode(), and any other code is
	 * kept as received.
	 */
	public static final String SHOPPER_CTX_EXPIRED = "SHOPPER_CTX_EXPIRED";
	public static final String BASKET_EXPIRED = "BASKET_EXPIRED";
	public static final String PRODUCT_NOT_IN_DATABASE_ERROR = "PRODUCT_NOT_IN_DATABASE_ERROR";
	public static final String PRODUCT_NOT_IN_STORE_ERROR = "PRODUCT_NOT_IN_STORE_ERROR";
	public static final String PRODUCT_NOT_IN_BASKET_ERROR = "PRODUCT_NOT_IN_BASKET_ERROR";
	public static final String UNKNOWN_SHOPPING_LIST = "UNKNOWN_SHOPPING_LIST";
	public static final String REGISTERED_IN_ALCAMPO = "REGISTERED_IN_ALCAMPO";
	public static final String UNKNOWN_EMAIL_ERROR = "UNKNOWN_EMAIL_ERROR";
	public static final String SHOPPER_NOT_YET_ACCEPTED = "SHOPPER_NOT_YET_ACCEPTED";
	public static final String AUTHENTICATION_ERROR = "AUTHENTICATION_ERROR";

	private String code;
	private String message;

	/**
	 * "code" is required; a missing "message" becomes "".
	 */
	public WSError(JSONObject jsonObject) throws JSONException {
		// getString throws JSONException when "code" is absent, so an entry without a code fails
		// construction instead of giving an error whose code is null.
		this.code = jsonObject.getString("code");
		this.message = jsonObject.optString("message");
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
