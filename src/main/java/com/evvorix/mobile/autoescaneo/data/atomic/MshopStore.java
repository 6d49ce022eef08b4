/*
 * Holds one store's code, label, thumbnail URL and two capability flags. It is built either from a
 * server JSON object or from a Parcel. writeToParcel emits the fields in the same order the Parcel
 * constructor reads them, carrying the flags as strings.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MshopStore implements Parcelable, Serializable {
	private static final long serialVersionUID = 190650230977457432L;
	private String code;
	private String label;
	private String urlThumbnail;
	/**
	 * If the Parcel constructor throws, the stack trace is printed and null is returned in place
	 * of a store.
	 */
	public static final Parcelable.Creator<MshopStore> CREATOR = new Parcelable.Creator<MshopStore>() {
		@Override
		public MshopStore createFromParcel(Parcel in) {
			MshopStore mshopStore = null;
			try {
				mshopStore = new MshopStore(in);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return mshopStore;
		}

		@Override
		public MshopStore[] newArray(int size) {
			return new MshopStore[size];
		}
	};
	private boolean hasPromorCatalog = false;
	private boolean selfScanningAvailable = false;
	
	/**
	 * Every key is read with a strict getter, so a missing or mistyped code, label,
	 * hasPromoCatalog, selfScanningAvailable or thumbnail throws JSONException and no store is
	 * built.
	 */
	public MshopStore(JSONObject jsonObject) throws JSONException{
		this.code = jsonObject.getString("code");
		this.label = jsonObject.getString("label");
		this.hasPromorCatalog = jsonObject.getBoolean("hasPromoCatalog");
		this.selfScanningAvailable = jsonObject.getBoolean("selfScanningAvailable");
		this.urlThumbnail = jsonObject.getString("thumbnail");
	}
	
	public MshopStore(Parcel in) throws NumberFormatException, JSONException {
		this.code = in.readString();
		this.label = in.readString();
		// Boolean.parseBoolean yields true only for "true" in any letter case, so a null or any
		// other string read here becomes false.
		this.hasPromorCatalog = Boolean.parseBoolean(in.readString());
		this.selfScanningAvailable = Boolean.parseBoolean(in.readString());
		this.urlThumbnail = in.readString();
	}
	
	/**
	 * Shows the label in the view's tvc_product_name text view; the view must hold that id as a
	 * TextViewCustomFont or the cast fails.
	 */
	public void copy(View vi){
		((TextViewCustomFont)vi.findViewById(R.id.tvc_product_name)).setText(this.label);
	}
		
	public int describeContents() {
		return 0;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}

	public String getUrlThumbnail() {
		return urlThumbnail;
	}
	
	public synchronized boolean HasPromorCatalog() {
		return hasPromorCatalog;
	}

	public synchronized boolean HasSelfScanningAvailable() {
		return selfScanningAvailable;
	}

	public synchronized void PromorCatalog(boolean hasPromorCatalog) {
		this.hasPromorCatalog = hasPromorCatalog;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public synchronized void setSelfScanningAvailable(boolean selfScanningAvailable) {
		this.selfScanningAvailable = selfScanningAvailable;
	}

	public void setUrlThumbnail(String urlThumbnail) {
		this.urlThumbnail = urlThumbnail;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.code);
		dest.writeString(this.label);
		// Concatenating with an empty string writes "true" or "false", which is the form
		// parseBoolean in the Parcel constructor expects back.
		dest.writeString(""+this.hasPromorCatalog);
		dest.writeString(""+this.selfScanningAvailable);
		dest.writeString(this.urlThumbnail);
	}
}
