/*
 * Holds one barcode as a code type and value. It is read from JSON, written back with ToJson, and
 * passed between screens as a Parcelable or Serializable.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A code type (e.g. "EAN13") and its value. A JSON null comes through as the text "null", which
 * the callers test for.
 */
public class Barcode implements Parcelable, Serializable {
	private static final long serialVersionUID = 6079153446155396247L;
	private String codeType;
	private String codeValue;
	public static final Parcelable.Creator<Barcode> CREATOR = new Parcelable.Creator<Barcode>() {
		@Override
		public Barcode createFromParcel(Parcel in) {
			return new Barcode(in);
		}

		@Override
		public Barcode[] newArray(int size) {
			return new Barcode[size];
		}
	};

	/**
	 * Reads in the order writeToParcel writes (type, then value), so the two methods must change
	 * together.
	 */
	public Barcode(Parcel in) {
		this.codeType = in.readString();
		this.codeValue = in.readString();
	}

	public Barcode(JSONObject jsonObject) throws JSONException {
		// A missing key gives an empty string rather than an exception, even though the
		// constructor declares JSONException.
		this.codeType = jsonObject.optString("codeType");
		this.codeValue = jsonObject.optString("codeValue");
	}

	public String getCodeType() {
		return codeType;
	}

	public String getCodeValue() {
		return codeValue;
	}

	public JSONObject ToJson() {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("codeType", codeType);
			resultJson.put("codeValue", codeValue);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultJson;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.codeType);
		dest.writeString(this.codeValue);
	}
}
