/*
 * A basket line read from the server's JSON and passed on as a Parcelable or Serializable between
 * screens. The price and the discounted price are read as integers, with no conversion.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of the basket: a product, its quantity and the line amounts in cents.
 */
public class BasketItem implements Parcelable, Serializable {
	private static final long serialVersionUID = -4250375284893420622L;
	private ProductItem product;
	private int quantity;
	private int price;
	/** -1 (PriceViewer.NO_PROMOTION) when the line has no discount. */
	private int discountedPrice = -1;
	public static final Parcelable.Creator<BasketItem> CREATOR = new Parcelable.Creator<BasketItem>() {
		@Override
		public BasketItem createFromParcel(Parcel in) {
			return new BasketItem(in);
		}

		@Override
		public BasketItem[] newArray(int size) {
			return new BasketItem[size];
		}
	};

	/**
	 * Field order must match writeToParcel: product, quantity, price, discount. The product is
	 * rebuilt through ProductItem's class loader.
	 */
	public BasketItem(Parcel in) {
		this.product = in.readParcelable(ProductItem.class.getClassLoader());
		this.quantity = in.readInt();
		this.price = in.readInt();
		this.discountedPrice = in.readInt();
	}

	/**
	 * "product", "quantity" and "price" are required; a missing discountedPrice means no discount.
	 */
	public BasketItem(JSONObject jsonObject) throws JSONException {
		// A missing product, quantity or price throws JSONException, so a malformed line fails the
		// whole constructor. optInt also gives -1 when discountedPrice is not a number.
		this.product = new ProductItem(jsonObject.getJSONObject("product"));
		this.quantity = jsonObject.getInt("quantity");
		this.price = jsonObject.getInt("price");
		this.discountedPrice = jsonObject.optInt("discountedPrice", -1);
	}

	public ProductItem getProduct() {
		return product;
	}

	public int getQuantity() {
		return quantity;
	}

	public int getPrice() {
		return price;
	}

	public int getDiscountedPrice() {
		return discountedPrice;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// With flags 0 the product is written in full.
		dest.writeParcelable(this.product, 0);
		dest.writeInt(this.quantity);
		dest.writeInt(this.price);
		dest.writeInt(this.discountedPrice);
	}
}
