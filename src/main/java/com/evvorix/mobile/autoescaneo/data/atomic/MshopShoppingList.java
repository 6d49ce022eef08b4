/*
 * Models a named list identified by a server code or, until one exists, by a local temporary code
 * made of "temps_" and the creation time in milliseconds. getCode prefers the server code and
 * falls back to the temporary one, and isTempList checks that result for the prefix. The toBeUp
 * and syncFail flags are read and written under the object's lock and are parcelled as
 * "true"/"false" strings.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MshopShoppingList implements Parcelable, Serializable {

	private static final long serialVersionUID = -2470221375048544039L;

	public static String ACTION_CREATE = "CREATE";
	public static String ACTION_UPDATE = "UPDATE";
	public static String ACTION_REMOVE = "REMOVE";

	/**
	 * Marks locally generated codes; isTempList tests for it with contains, so any code holding
	 * this text counts as temporary.
	 */
	private static final String TEMP_PREFIX = "temps_";
	private String code;
	private String tempsCode;

	private String label;
	private int version;
	private String sentBy;

	private boolean toBeUp = false;

	private boolean syncFail = false;

	public MshopShoppingList(Parcel in) throws NumberFormatException, JSONException {
		code = in.readString();
		tempsCode = in.readString();
		label = in.readString();
		version = in.readInt();
		sentBy = in.readString();
		// The flags come back as strings; anything other than "true", ignoring case, parses to
		// false.
		toBeUp = Boolean.parseBoolean(in.readString());
		syncFail = Boolean.parseBoolean(in.readString());
	}

	/**
	 * Lists made this way have no server code, so getCode returns the temporary code until setCode
	 * supplies one.
	 */
	public MshopShoppingList(String label){
		this.label = label;

		generateTempsCode();
	}

	/**
	 * Constructor of MshopShoppingList class
	 */
	public MshopShoppingList(String label, String code, int version){
		super();

		this.label = label;
		this.code = code;
		this.version = version;
	}


	/**
	 * Constructor of MshopShoppingList class
	 * @param jsonObject JSON object holding "code", "label", "version" and optionally "sentBy"
	 * @throws JSONException 
	 */
	public MshopShoppingList(JSONObject jsonObject) throws JSONException {
		code = jsonObject.getString("code");
		label = jsonObject.getString("label");
		version = jsonObject.getInt("version");
		sentBy = jsonObject.optString("sentBy");
		// Lists from JSON carry a server code, so the temporary code is set empty rather than
		// generated.
		tempsCode = "";
	}

	private void generateTempsCode(){
		Date now = new Date();
		// For a creation time of 1000 ms after the epoch this yields "temps_1000".
		tempsCode = TEMP_PREFIX+now.getTime();
	}

	public void copy(View v){
		((TextViewCustomFont)v.findViewById(R.id.tvc_product_name)).setText(label);
	}

	public String getCode() {

		// An empty server code counts as missing, so setCode("") switches the list back to its
		// temporary code.
		if(this.code == null || this.code.equalsIgnoreCase("")){
			return tempsCode;
		} else {
			return code;
		}
	}

	/**
	 * Determine wether the list only has a local temporary code.
	 * 
	 * @return true if the current code is a temporary one
	 */
	public boolean isTempList(){
		return this.getCode().contains(TEMP_PREFIX);
	}

	/**
	 * 
	 * @param code used to set the "unique" identification code.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * 
	 * @param tempsCode used to set the unique temps identification string.
	 */
	public void setTempCode(String tempsCode) {
		this.tempsCode = tempsCode;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getSentby() {
		return sentBy;
	}

	public void setSentby(String sentby) {
		this.sentBy = sentby;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public synchronized boolean isToBeUp() {
		return toBeUp;
	}

	public synchronized void setToBeUp(boolean toBeUp) {
		this.toBeUp = toBeUp;
	}

	public synchronized boolean isSyncFail() {
		return syncFail;
	}

	public synchronized void setSyncFail(boolean syncFail) {
		this.syncFail = syncFail;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(code);
		dest.writeString(tempsCode);
		dest.writeString(label);
		dest.writeInt(version);
		dest.writeString(sentBy);
		// Concatenating with an empty string writes "true" or "false", which the parseBoolean
		// calls in the Parcel constructor read back.
		dest.writeString(toBeUp+"");
		dest.writeString(syncFail+"");
	}

	public static final Parcelable.Creator<MshopShoppingList> CREATOR
	= new Parcelable.Creator<MshopShoppingList>() {
		@Override
		public MshopShoppingList createFromParcel(Parcel in) {
			try {
				return new MshopShoppingList(in);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public MshopShoppingList[] newArray(int size) {
			return new MshopShoppingList[size];
		}
	};
}
