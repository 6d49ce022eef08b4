/*
 * Describes a promotion with two image URLs, a message, a type string and the ProductItem list it
 * applies to, built from JSON or a Parcel. The Parcel form writes the four strings and then the
 * products as one Parcelable array, and the Parcel constructor reads them back in that same order.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MshopPromotion implements Parcelable, Serializable {

	private static final long serialVersionUID = -2921166783646889460L;

	private String fullSizeImageUrl="";
	private String smallSizeImageUrl="";
	private String message="";
	private String promotionType;
	private ArrayList<ProductItem> products;

	public MshopPromotion(Parcel in) throws NumberFormatException, JSONException {

		fullSizeImageUrl = in.readString();
		smallSizeImageUrl = in.readString();
		message = in.readString();
		promotionType = in.readString();
		// Copies the array into a fresh ArrayList, so the product list can be changed after
		// unparcelling; an empty array gives an empty list.
		Parcelable[] buff = in.readParcelableArray(ProductItem.class.getClassLoader());
		products = new ArrayList<ProductItem>();
		for(Parcelable parcelable : buff)
			products.add((ProductItem) parcelable);
	}

	public MshopPromotion(JSONObject jsonObject) throws JSONException {
		// The three optional text fields become empty strings when absent, while "promotionType"
		// and "products" are required and throw JSONException to the caller if missing.
		fullSizeImageUrl = jsonObject.optString("fullSizeImageUrl");
		smallSizeImageUrl = jsonObject.optString("smallSizeImageUrl");
		message = jsonObject.optString("message");
		promotionType = jsonObject.getString("promotionType");

		JSONArray jsonProducts = jsonObject.getJSONArray("products");
		products = new ArrayList<ProductItem>();

		// Each array entry must be a JSON object; an entry of any other kind makes getJSONObject
		// throw and aborts the whole promotion.
		for(int i = 0;i<jsonProducts.length();i++){
			products.add(new ProductItem(jsonProducts.getJSONObject(i)));
		}
	}

	public String getFullSizeImageUrl() {
		return fullSizeImageUrl;
	}
	public void setFullSizeImageUrl(String fullSizeImageUrl) {
		this.fullSizeImageUrl = fullSizeImageUrl;
	}
	public String getSmallSizeImageUrl() {
		return smallSizeImageUrl;
	}
	public void setSmallSizeImageUrl(String smallSizeImageUrl) {
		this.smallSizeImageUrl = smallSizeImageUrl;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getPromotionType() {
		return promotionType;
	}
	public void setPromotionType(String promotionType) {
		this.promotionType = promotionType;
	}
	/**
	 * Returns the live list, so changes made through it affect this promotion and what it later
	 * parcels.
	 */
	public ArrayList<ProductItem> getProducts() {
		return products;
	}
	public void setProducts(ArrayList<ProductItem> products) {
		this.products = products;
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

		dest.writeString(fullSizeImageUrl);
		dest.writeString(smallSizeImageUrl);
		dest.writeString(message);
		dest.writeString(promotionType);
		// products must be non-null here; an empty list is written as a zero-length array.
		ProductItem[] buff = new ProductItem[products.size()];
		products.toArray(buff);
		dest.writeParcelableArray(buff, 0);
	}

	public static final Parcelable.Creator<MshopPromotion> CREATOR
	= new Parcelable.Creator<MshopPromotion>() {
		@Override
		public MshopPromotion createFromParcel(Parcel in) {
			try {
				return new MshopPromotion(in);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public MshopPromotion[] newArray(int size) {
			return new MshopPromotion[size];
		}
	};
}
