/*
 * A department read from JSON; both code and label must be present, or the constructor throws
 * JSONException.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store department: its code and the label shown as a section title.
 */
public class Department {
	private String code;
	private String label;

	public Department(JSONObject jsonObject) throws JSONException {
		this.code = jsonObject.getString("code");
		this.label = jsonObject.getString("label");
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}
}
