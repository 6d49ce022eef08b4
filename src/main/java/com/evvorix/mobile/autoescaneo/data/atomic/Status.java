/*
 * Holds the code string of a "status" object and names the values the app compares it with.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of the shopper or of the current trip, as the "status" object of a response gives it.
 */
public class Status {
	/**
	 * Compare these with getCode() using equals(); a code the server sends that is not listed is
	 * kept as is and matches none of them.
	 */
	public static final String WAITING_ACTIVATION = "WAITING_ACTIVATION";
	public static final String TRIP_STARTED = "TRIP_STARTED";
	public static final String SUSPENDED = "SUSPENDED";
	public static final String OUT_OF_TRIP = "OUT_OF_TRIP";
	public static final String WAITING_TO_PAY = "WAITING_TO_PAY";
	public static final String WAITING_ASSISTANCE = "WAITING_ASSISTANCE";
	public static final String AUDIT_REQUIRED = "AUDIT_REQUIRED";
	public static final String QUESTION_MARK = "QUESTION_MARK";

	private String code = "";

	/**
	 * A null object (a response without "status") leaves the code empty, so it matches no
	 * constant.
	 */
	public Status(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			// getString throws JSONException when the object has no "code", so construction fails
			// instead of giving an empty code.
			this.code = jsonObject.getString("code");
		}
	}

	public String getCode() {
		return code;
	}
}
