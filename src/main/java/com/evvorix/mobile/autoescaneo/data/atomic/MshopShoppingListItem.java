/*
 * Represents one shopping-list entry in a form named by its ListItemType: a barcode product, a
 * need unit or free text. Entries come from JSON, from a Parcel or from one constructor per form.
 * isEqualTo compares two entries and ToJson turns an entry back into JSON. Only itemType, barcode,
 * freeform and needUnit cross a Parcel, so departmentCode, checked and productItem keep their
 * field defaults ("0", false, null) on the receiving side.
 */
package com.evvorix.mobile.autoescaneo.data.atomic;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MshopShoppingListItem implements Parcelable, Serializable {

	private static final long serialVersionUID = -1963960992535420728L;

	private ListItemType itemType;
	private Barcode barcode=null;
	private String freeform="";
	private NeedUnit needUnit=null;
	private String departmentCode="0";
	private boolean checked = false;
	
	private ProductItem productItem = null;
	
	/**
	 * Read and written under the object's lock; it stays null for free-text and need-unit entries
	 * built by their constructors.
	 */
	public synchronized ProductItem getProductItem() {
		return productItem;
	}

	public synchronized void setProductItem(ProductItem productItem) {
		this.productItem = productItem;
	}

	public String getDepartmentCode() {
		return departmentCode;
	}

	public MshopShoppingListItem(Parcel in) throws NumberFormatException, JSONException {

		itemType = in.readParcelable(ListItemType.class.getClassLoader());
		barcode = in.readParcelable(Barcode.class.getClassLoader());
		freeform = in.readString();
		needUnit = in.readParcelable(NeedUnit.class.getClassLoader());
	}

	/**
	 * Free-text entries get no barcode or need unit, only the text and department code.
	 */
	public MshopShoppingListItem(ListItemType type,String freeform, String departmentCode){
		itemType = type;
		this.freeform = freeform;
		needUnit = null;
		this.departmentCode = departmentCode;
		productItem = null;
	}
	
	/**
	 * The label and need unit are copied from productItem, so productItem must be non-null.
	 */
	public MshopShoppingListItem(ListItemType type, Barcode barcode, String departmentCode, ProductItem productItem){
		itemType = type;
		this.barcode = barcode;
		this.freeform = productItem.getLabel();
		this.needUnit = productItem.getNeedUnit();
		this.departmentCode = departmentCode;
		
		this.productItem = productItem;
	}
	
	public MshopShoppingListItem(ListItemType type, NeedUnit needsUnit, String departmentCode){
		itemType = type;
		this.barcode = null;
		this.freeform = "";
		this.needUnit = needsUnit;
		this.departmentCode = departmentCode;
		
		productItem = null;
	}
	
	/**
	 * Constructor
	 * @param jsonObject JSON object holding the item type, a "barcode" object, an optional "freeform" and a "needsUnit" object.
	 * @throws JSONException 
	 */
	public MshopShoppingListItem(JSONObject jsonObject) throws JSONException {
		// BUILD ITEM TYPE.
		itemType = new ListItemType(jsonObject);
		
		// BUILD BARCODE.
		JSONObject jsonTmp = jsonObject.getJSONObject("barcode");
		if(jsonTmp != null){
			barcode = new Barcode(jsonTmp);
		}
		// A barcode whose type or value is missing or is the text "null" is dropped, leaving
		// barcode null for such entries.
		if(barcode.getCodeType() == null || barcode.getCodeValue() == null || barcode.getCodeType().equalsIgnoreCase("null") || barcode.getCodeValue().equalsIgnoreCase("null")){
			barcode = null;
		}
		
		// BUILD FREEFORM.
		freeform = jsonObject.optString("freeform");
		
			// BUILD NEEDUNITE.
			jsonTmp = jsonObject.getJSONObject("needsUnit");
			if(jsonTmp != null){
				needUnit = new NeedUnit(jsonTmp);
			}
			
			// The department code comes from the need unit and replaces the "0" default.
			departmentCode = needUnit.getDepartment_id();
	}

	public ListItemType getItemType() {
		return itemType;
	}

	public void setItemType(ListItemType itemType) {
		this.itemType = itemType;
	}

	public Barcode getBarcode() {
		return barcode;
	}

	public void setBarcode(Barcode barcode) {
		this.barcode = barcode;
	}

	public String getFreeform() {
		return freeform;
	}

	public void setFreeform(String freeform) {
		this.freeform = freeform;
	}

	public NeedUnit getNeedUnit() {
		return needUnit;
	}

	public void setNeedUnit(NeedUnit needUnit) {
		this.needUnit = needUnit;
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

		dest.writeParcelable(itemType, 0);
		dest.writeParcelable(barcode, 0);
		dest.writeString(freeform);
		dest.writeParcelable(needUnit, 0);
	}

	public static final Parcelable.Creator<MshopShoppingListItem> CREATOR
	= new Parcelable.Creator<MshopShoppingListItem>() {
		@Override
		public MshopShoppingListItem createFromParcel(Parcel in) {
			try {
				return new MshopShoppingListItem(in);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public MshopShoppingListItem[] newArray(int size) {
			return new MshopShoppingListItem[size];
		}
	};

	public synchronized boolean isChecked() {
		return checked;
	}

	public synchronized void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	/**
	 * Entries match only when their type strings are equal ignoring case; the test then depends on
	 * that type, and a type outside the three handled ones never matches.
	 */
	public boolean isEqualTo(MshopShoppingListItem another){
		
		if(getItemType().getType().equalsIgnoreCase(another.getItemType().getType())){
			// Case is ignored in both tests, so barcode values "abc" and "ABC" count as the same
			// product.
			if(getItemType().getType().equalsIgnoreCase("BARCODE")){
				
				// barcode items also match on an equal freeform label
				if((getBarcode() != null && another.getBarcode() != null && getBarcode().getCodeValue().equalsIgnoreCase(another.getBarcode().getCodeValue())) || 
				(getFreeform() != null && another.getFreeform() != null && getFreeform().equalsIgnoreCase(another.getFreeform()))){
					return true;
				}
				
			} else if(getItemType().getType().equalsIgnoreCase("UNIT")){
				
				// Need units match on their codes ignoring case; an entry with a null need unit
				// never matches here.
				if(getNeedUnit() != null && another.getNeedUnit() != null && getNeedUnit().getCode().equalsIgnoreCase(another.getNeedUnit().getCode())){
					return true;
				}
				
			} else if(getItemType().getType().equalsIgnoreCase("FREEFORM")){
				
				if(getFreeform() != null && another.getFreeform() != null && getFreeform().equalsIgnoreCase(another.getFreeform())){
					return true;
				}
			} else {//unknown type
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * "itemType" is always written, as JSONObject.NULL when unset, while the barcode, a non-empty
	 * freeform and the need unit are added only when present; the need unit goes out under the key
	 * "needUnit" as its code string alone.
	 */
	public JSONObject ToJson(){
		
		JSONObject resultJson = new JSONObject();
		try {
			if(itemType != null){
				resultJson.put("itemType", itemType.getType().toString());
				Log.d("NetworkManager", "Cool le if");
			} else {
				resultJson.put("itemType", JSONObject.NULL);
				Log.d("NetworkManager", "oups le else");
			}
				
			if(barcode != null) {
				resultJson.put("barcode", barcode.ToJson());
			}
			
			if(freeform != null &&  !freeform.equalsIgnoreCase(""))
				resultJson.put("freeform", freeform);
			
			if(needUnit != null)
				resultJson.put("needUnit", needUnit.getCode());
			
		} catch (JSONException e) {
			// A JSONException stops adding further keys, and the object is returned with whatever
			// was put before the failure.
			e.printStackTrace();
		}
		
		return resultJson;
	}
}
