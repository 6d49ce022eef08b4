/*
 * Holds a basket as an ordered list of BasketItem entries, built from a JSON array or an Android
 * Parcel and written back to a Parcel. Lookups by product code walk the list, compare each item's
 * code value ignoring case and stop at the first match.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Basket implements Parcelable, Serializable {

	private static final long serialVersionUID = 883496109241901346L;

	/**
	 * Starts empty, so the no-argument constructor yields a usable basket; the JSON and Parcel
	 * constructors append to it in source order.
	 */
	private ArrayList<BasketItem> basketList = new ArrayList<BasketItem>();

	public Basket(JSONArray jsonArray) throws JSONException{
		// A JSONException partway through is logged and swallowed, so the basket keeps the items
		// read before the failing element and construction still succeeds.
		try {
			for(int i=0;i<jsonArray.length();i++){
				basketList.add(new BasketItem((JSONObject) jsonArray.get(i)));
			}
		} catch (JSONException e) {
			Log.d("JSON error", "fail to instanciate basket... a t'tonne ? \n"+e.getMessage());
		}
	}

	public Basket(Parcel in) throws NumberFormatException, JSONException {
		
		// Reads the array written by writeToParcel, keeping element order.
		Object[] basketArray = in.readParcelableArray(BasketItem.class.getClassLoader());
		for(Object element : basketArray)
			basketList.add((BasketItem) element);
	}

	public Basket(){

	}

	/**
	 * Returns the quantity of the first matching item, or 0 when none matches; for example "abc"
	 * matches an item coded "ABC" with quantity 3 and yields 3.
	 */
	public int getProductNumber(String productCode){

		int countResult = 0;
		for(BasketItem basketItem:basketList){
			if(basketItem.getProduct().getCode().getCodeValue().equalsIgnoreCase(productCode))
			{
				countResult = basketItem.getQuantity();break;
			}
		}

		return countResult;
	}
	
	/**
	 * Returns null when no item matches, so callers must check the result.
	 */
	public BasketItem getBasketItem(String productCode){

		for(BasketItem basketItem:basketList){
			if(basketItem.getProduct().getCode().getCodeValue().equalsIgnoreCase(productCode)){					
				return basketItem;
			}			
		}

		return null;
	}
	
	/**
	 * Hands out the live list rather than a copy; the lock covers only this accessor, not later
	 * use of the returned list.
	 */
	public synchronized ArrayList<BasketItem> getBasketList() {
		return basketList;
	}

	public synchronized void setBasketList(ArrayList<BasketItem> basketList) {
		this.basketList = basketList;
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
		
		BasketItem[] arrayBasketItem = new BasketItem[basketList.size()];
		basketList.toArray(arrayBasketItem);
		
		dest.writeParcelableArray(arrayBasketItem, 0);
	}
	
	public static final Parcelable.Creator<Basket> CREATOR
	= new Parcelable.Creator<Basket>() {
		@Override
		public Basket createFromParcel(Parcel in) {
			try {
				return new Basket(in);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public Basket[] newArray(int size) {
			return new Basket[size];
		}
	};
}
