/*
 * Holds a promotion's code, the code of the product it applies to, its image URL and an isAdded
 * flag. JSON supplies the first three. isAdded is never read from JSON, so it starts false and
 * changes only through setAdded or a Parcel. Parceling writes all four as strings in a fixed order
 * that the Parcel constructor reads back.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Promotion implements Parcelable, Serializable {
	private static final long serialVersionUID = -1553519269979716918L;
	private String codePromo = "";
	private String product = "";
	private String imageUrl = "";
	private boolean isAdded = false;
	/**
	 * If the Parcel constructor throws, the stack trace is printed and null is returned.
	 */
	public static final Parcelable.Creator<Promotion> CREATOR = new Parcelable.Creator<Promotion>() {
		@Override
		public Promotion createFromParcel(Parcel in) {
			Promotion promo = null;
			try {
				promo = new Promotion(in);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return promo;
		}

		@Override
		public Promotion[] newArray(int size) {
			return new Promotion[size];
		}
	};
	
	public Promotion(Parcel in) throws NumberFormatException, JSONException{
		this.codePromo = in.readString();
		this.product = in.readString();
		this.imageUrl = in.readString();
		// parseBoolean turns the written "true" or "false" back into a boolean; any other string
		// or null becomes false.
		this.isAdded = Boolean.parseBoolean(in.readString());
	}
	
	/**
	 * Missing keys leave empty strings through optString; the JSON key productCode fills the
	 * product field.
	 */
	public Promotion(JSONObject jsonObject) throws JSONException{
		this.codePromo = jsonObject.optString("codePromo");
		this.product = jsonObject.optString("productCode");
		this.imageUrl = jsonObject.optString("imageUrl");
	}
	
	public synchronized String getCodePromo() {
		return codePromo;
	}
	
	public synchronized void setCodePromo(String codePromo) {
		this.codePromo = codePromo;
	}
	
	public synchronized String getProduct() {
		return product;
	}
	
	public synchronized void setProduct(String product) {
		this.product = product;
	}
	
	public synchronized String getImageUrl() {
		return imageUrl;
	}
	
	public synchronized void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	public synchronized boolean isAdded() {
		return isAdded;
	}
	
	public synchronized void setAdded(boolean isAdded) {
		this.isAdded = isAdded;
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.codePromo);
		dest.writeString(this.product);
		dest.writeString(this.imageUrl);
		dest.writeString(""+this.isAdded);
	}
}
