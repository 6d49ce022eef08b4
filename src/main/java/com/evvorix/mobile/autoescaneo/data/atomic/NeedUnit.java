/*
 * Holds a need unit's label, code and department id. Defaults are taken from the first entry of
 * DataManager's need unit set. Instances come from that default, from JSON or from a Parcel, and
 * leave through writeToParcel or ToJson, both of which carry the same three fields.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NeedUnit implements Parcelable, Serializable{
	private static final long serialVersionUID = -6121798021160381629L;
	private String label = "";
	private String code = "";
	private String department_id = "";
	public static final Parcelable.Creator<NeedUnit> CREATOR = new Parcelable.Creator<NeedUnit>() {
		@Override
		public NeedUnit createFromParcel(Parcel in) {
			NeedUnit needUnit = null;
			try {
				needUnit = new NeedUnit(in);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return needUnit;
		}

		@Override
		public NeedUnit[] newArray(int size) {
			return new NeedUnit[size];
		}
	};

	/**
	 * Copies the fields of the first key in the set's key iteration order; the set must hold at
	 * least one entry, or indexing element 0 of the empty key array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public NeedUnit() {
		super();
		String firstKey = (String) DataManager.getInstance().getNeedUnitSet().keySet().toArray()[0];
		this.label = DataManager.getInstance().getNeedUnitSet().get(firstKey).getLabel();
		this.code = DataManager.getInstance().getNeedUnitSet().get(firstKey).getCode();
		this.department_id = DataManager.getInstance().getNeedUnitSet().get(firstKey).getDepartment_id();
	}
	
	public NeedUnit(JSONObject jsonObject) throws JSONException {
		// Each missing JSON key falls back to the first set entry's value when the set is
		// non-empty, otherwise to an empty string; for example {"code":"K"} with a non-empty set
		// gives code K, with label and department taken from that first entry.
		Object[] resultArray = DataManager.getInstance().getNeedUnitSet().keySet().toArray();
		if(resultArray.length > 0) {
			String firstKey = (String) resultArray[0];
			this.label = jsonObject.optString("label", DataManager.getInstance().getNeedUnitSet().get(firstKey).getLabel());
			this.code = jsonObject.optString("code", DataManager.getInstance().getNeedUnitSet().get(firstKey).getCode());
			// The department id is read from the JSON key "department", not department_id.
			this.department_id = jsonObject.optString("department", DataManager.getInstance().getNeedUnitSet().get(firstKey).getDepartment_id());
		} else {
			this.label = jsonObject.optString("label", "");
			this.code = jsonObject.optString("code", "");
			this.department_id = jsonObject.optString("department", "");
		}
	}
	
	/**
	 * Reads label, code, then department, which must stay in step with the write order in
	 * writeToParcel.
	 */
	public NeedUnit(Parcel in) throws NumberFormatException, JSONException {
		this.label = in.readString();
		this.code = in.readString();
		this.department_id = in.readString();
	}
	
	/**
	 * Puts the label into the view's tvc_product_name text view, which must be a
	 * TextViewCustomFont.
	 */
	public void copy(View vi){
		((TextViewCustomFont)vi.findViewById(R.id.tvc_product_name)).setText(this.label);
	}

	public synchronized String getLabel() {
		return label;
	}

	public synchronized void setLabel(String label) {
		this.label = label;
	}

	public synchronized String getCode() {
		return code;
	}

	public synchronized void setCode(String code) {
		this.code = code;
	}

	public synchronized String getDepartment_id() {
		return department_id;
	}

	public synchronized void setDepartment_id(String department_id) {
		this.department_id = department_id;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.label);
		dest.writeString(this.code);
		dest.writeString(this.department_id);
	}

	/**
	 * Writes the same key names the JSON constructor reads, including "department" for the
	 * department id, so the result can be parsed back into a NeedUnit with the same fields.
	 */
	public JSONObject ToJson(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("code",this.code);
			jsonObject.put("label",this.label);
			jsonObject.put("department",this.department_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
