/*
 * Code and label of a unit, built from JSON or rebuilt from a parcel through CREATOR, so it can
 * travel between screens.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The unit a composition price refers to.
 */
public class UnitType implements Parcelable, Serializable {
	private static final long serialVersionUID = 3306870154713924035L;
	private String code;
	private String label;
	public static final Parcelable.Creator<UnitType> CREATOR = new Parcelable.Creator<UnitType>() {
		@Override
		public UnitType createFromParcel(Parcel in) {
			return new UnitType(in);
		}

		@Override
		public UnitType[] newArray(int size) {
			return new UnitType[size];
		}
	};

	/**
	 * Reads in the order writeToParcel writes, code then label; changing one order without the
	 * other swaps the two fields.
	 */
	public UnitType(Parcel in) {
		this.code = in.readString();
		this.label = in.readString();
	}

	public UnitType(JSONObject jsonObject) {
		// optString turns a missing key into "", so a unit built from JSON never has null fields.
		this.code = jsonObject.optString("code");
		this.label = jsonObject.optString("label");
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.code);
		dest.writeString(this.label);
	}
}
