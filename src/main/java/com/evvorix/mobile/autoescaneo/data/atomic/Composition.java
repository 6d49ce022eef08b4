/*
 * Pairs a price string with an optional UnitType and moves them between JSON and Parcel form. The
 * Parcel constructor reads price then unit, the same order writeToParcel writes them, so the two
 * must change together.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Composition implements Parcelable, Serializable {

	private static final long serialVersionUID = -2891148986121531713L;

	/**
	 * The price of the product.
	 */
	private String price;
	/**
	 * The unit in witch is defined this product. 
	 */
	private UnitType unit = null;

	/**
	 * Constructor
	 */
	public Composition(Parcel in) throws NumberFormatException, JSONException {

		price = in.readString();
		// unit may be null: writeParcelable records a null marker that readParcelable turns back
		// into null.
		unit = in.readParcelable(UnitType.class.getClassLoader());
	}

	/**
	 * Constructor
	 * @param jsonObject JSON object holding a "price" string and a "unit" object.
	 * @throws JSONException 
	 */
	public Composition(JSONObject jsonObject) throws JSONException {
		// A missing "price" key makes getString throw JSONException, which reaches the caller.
		price = jsonObject.getString("price");

		JSONObject jsonTmp = jsonObject.getJSONObject("unit");
		if(jsonTmp != null){
			unit = new UnitType(jsonTmp);
		}
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public UnitType getUnit() {
		return unit;
	}

	public void setUnit(UnitType unit) {
		this.unit = unit;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(price);
		dest.writeParcelable(unit, 0);
	}

	public static final Parcelable.Creator<Composition> CREATOR
	= new Parcelable.Creator<Composition>() {
		@Override
		public Composition createFromParcel(Parcel in) {
			try {
				// Parcel errors are printed and null is returned in place of a Composition.
				return new Composition(in);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public Composition[] newArray(int size) {
			return new Composition[size];
		}
	};
}
