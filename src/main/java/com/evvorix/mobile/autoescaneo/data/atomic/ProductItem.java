/*
 * Represents a product as a Barcode, label, price string, image URL and the NeedUnit it is sold
 * by. It is built from server JSON or from a Parcel. writeToParcel nests the Barcode and NeedUnit
 * as parcelables between the string fields, and the Parcel constructor reads them back in the same
 * order.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;

import com.evvorix.mobile.autoescaneo.data.DataManager;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductItem implements Parcelable, Serializable {
	private static final long serialVersionUID = -8910980060724994381L;
	private Barcode code;
	private String label;
	private String imageUrl = "";
	private String price;
	private NeedUnit needUnit;
	public static final Parcelable.Creator<ProductItem> CREATOR = new Parcelable.Creator<ProductItem>() {
		@Override
		public ProductItem createFromParcel(Parcel in) {
			ProductItem productItem = null;
			try {
				productItem = new ProductItem(in);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return productItem;
		}

		@Override
		public ProductItem[] newArray(int size) {
			return new ProductItem[size];
		}
	};
	
	/**
	 * Each nested parcelable is read with its own class's loader so its CREATOR can be found; the
	 * order mirrors writeToParcel.
	 */
	public ProductItem(Parcel in) throws NumberFormatException, JSONException {
		this.code = in.readParcelable(Barcode.class.getClassLoader());
		this.label = in.readString();
		this.price = in.readString();
		this.needUnit = in.readParcelable(NeedUnit.class.getClassLoader());
		this.imageUrl = in.readString();
	}
	
	/**
	 * code and price are required and throw JSONException when absent; label defaults to "NO LABEL
	 * FOUND" and imageUrl to an empty string.
	 */
	public ProductItem(JSONObject jsonObject) throws JSONException{
		this.code = new Barcode(jsonObject.getJSONObject("code"));
		this.label = jsonObject.optString("label", "NO LABEL FOUND");
		this.price = jsonObject.getString("price");
		this.imageUrl = jsonObject.optString("imageUrl");
		// A nested needUnit object is parsed directly; any other present value is taken as a
		// string key into DataManager's need unit set; when the key is absent, a default NeedUnit
		// copies the set's first entry.
		if(jsonObject.has("needUnit") && jsonObject.optJSONObject("needUnit") != null) {
			this.needUnit = new NeedUnit(jsonObject.getJSONObject("needUnit"));
		} else if(jsonObject.has("needUnit") && jsonObject.optString("needUnit") != null){
			this.needUnit =  DataManager.getInstance().getNeedUnitSet().get(jsonObject.optString("needUnit"));
		} else {
			this.needUnit = new NeedUnit();
		}
	}

	public Barcode getCode() {
		return code;
	}
	
	public void setCode(Barcode code) {
		this.code = code;
	}
	
	public synchronized String getImageUrl() {
		return imageUrl;
	}

	public synchronized void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}

	public synchronized String getPrice() {
		return price;
	}

	public synchronized void setPrice(String price) {
		this.price = price;
	}

	public synchronized NeedUnit getNeedUnit() {
		return needUnit;
	}

	public synchronized void setNeedUnit(NeedUnit needUnit) {
		this.needUnit = needUnit;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.code, 0);
		dest.writeString(this.label);
		dest.writeString(this.price);
		dest.writeParcelable(this.needUnit, 0);
		dest.writeString(this.imageUrl);
	}
}
