/*
 * Wraps the item kind as a string, so it can travel with a list item between screens as a
 * Parcelable or Serializable.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Kind of a shopping list item: "BARCODE", "UNIT" or "FREEFORM".
 */
public class ListItemType implements Parcelable, Serializable {
	private static final long serialVersionUID = -2730745131580452871L;
	private String type;
	public static final Parcelable.Creator<ListItemType> CREATOR = new Parcelable.Creator<ListItemType>() {
		@Override
		public ListItemType createFromParcel(Parcel in) {
			// The parcel holds only the type string, matching writeToParcel.
			return new ListItemType(in.readString());
		}

		@Override
		public ListItemType[] newArray(int size) {
			return new ListItemType[size];
		}
	};

	public ListItemType(String type) {
		this.type = type;
	}

	/**
	 * Reads the "itemType" key of a whole list item object.
	 */
	public ListItemType(JSONObject jsonObject) {
		// A missing itemType gives an empty string, which is none of the three kinds.
		this.type = jsonObject.optString("itemType");
	}

	public String getType() {
		return type;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.type);
	}
}
