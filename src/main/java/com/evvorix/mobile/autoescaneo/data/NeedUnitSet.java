package com.evvorix.mobile.autoescaneo.data;

import android.util.Log;

import com.evvorix.mobile.autoescaneo.data.atomic.NeedUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It saves unit of measure (taken from a json) in memory and provides methods
 * to work with the object. It is a Map with with the Unit Codes as keys and the
 * units as values.
 * 
 */
public class NeedUnitSet extends HashMap<String, NeedUnit> implements
		Serializable {
	private static final long serialVersionUID = 6136134448823887105L;
	private int version = 0;

	public NeedUnitSet() {
		super();
	}

	/**
	 * @param capacity
	 */
	public NeedUnitSet(int capacity) {
		super(capacity);
	}

	/**
	 * @param capacity
	 * @param loadFactor
	 */
	public NeedUnitSet(int capacity, float loadFactor) {
		super(capacity, loadFactor);
	}

	/**
	 * @param map
	 */
	public NeedUnitSet(Map<? extends String, ? extends NeedUnit> map) {
		super(map);
	}

	/**
	 * @return the version
	 */
	public synchronized int getVersion() {
		return version;
	}

	/**
	 * @param version
	 *            the version to set
	 */
	public synchronized void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Updates the current NeedUnitSet
	 * 
	 * @param json
	 *            the json containing update informations
	 */
	public void update(JSONObject json) {
		// Stays empty if the version or list is missing, so a malformed json leaves the set
		// unchanged.
		ArrayList<NeedUnit> needUnits = new ArrayList<NeedUnit>();
		try {
			int newVersion = json.getInt(DataManager.PARAM_VERSION);
			// Only a strictly newer version applies: with version 3, json version 3 is skipped and
			// 4 is applied.
			if (this.version >= newVersion)
				return; // if json version is less or equal than current, no
						// update are needed
			needUnits = (ArrayList<NeedUnit>) instanciateArray(
					DataManager.PARAM_NEEDUNIT_LIST,
					json.getJSONArray(DataManager.PARAM_NEEDUNIT_LIST));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Units are added or overwritten by code, never removed; the stored version is not changed
		// here, so setVersion must be called for later updates to be skipped.
		for (NeedUnit needUnit : needUnits) {
			this.put(needUnit.getCode(), needUnit);
		}
	}

	/**
	 * Instances an array of the wanted objects
	 * 
	 * @param objectName
	 *            the kind of object which array need to be instanciated
	 * @param array
	 *            data usefull to instance array
	 * @return the instanciated array
	 */
	public Object instanciateArray(String objectName, JSONArray array) {
		// Stays null for any name other than the need unit list key.
		ArrayList<?> result = null;
		if (objectName.equalsIgnoreCase(DataManager.PARAM_NEEDUNIT_LIST)) {
			result = new ArrayList<NeedUnit>();
			for (int i = 0; i < array.length(); i++) {
				try {
					((ArrayList<NeedUnit>) result).add(new NeedUnit(
							(JSONObject) array.get(i)));
				} catch (JSONException e) {
					// A malformed element is skipped and the rest are still loaded.
					Log.d("JSON error", "fail to instanciate departmentList \n"
							+ e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * Returns an ordered ArrayList of the current NeedUnitSet
	 */
	public ArrayList<NeedUnit> getOrderedArray() {
		// A new list on every call, so callers may reorder or trim it without touching the map.
		ArrayList<NeedUnit> needUnitList = new ArrayList<NeedUnit>();
		for (String key : this.keySet()) {
			needUnitList.add(this.get(key));
		}
		Collections.sort(needUnitList, new NeedUnitComparator());
		return needUnitList;
	}

	private class NeedUnitComparator implements Comparator<NeedUnit> {
		@Override
		public int compare(NeedUnit node1, NeedUnit node2) {
			// Labels differing only in case compare equal; the stable sort then keeps their
			// hash-map order.
			return node1.getLabel().compareToIgnoreCase(node2.getLabel());
		}
	}

	/**
	 * Returns every prefix match in label order; nothing here limits the result to five.
	 */
	public ArrayList<NeedUnit> searchByPrefix(String prefix) {
		ArrayList<NeedUnit> orderedNeedUnitList = this.getOrderedArray();

		return searchSuggestions(prefix, orderedNeedUnitList);
	}

	/**
	 * The input order is kept, so pass a list already sorted by label to get sorted suggestions.
	 */
	public ArrayList<NeedUnit> searchSuggestions(String prefix,
			ArrayList<NeedUnit> orderedNeedUnitList) {
		ArrayList<NeedUnit> needUnitList = new ArrayList<NeedUnit>();
		try {
			// the search text is matched literally as a prefix
			String regex = "^" + Pattern.quote(prefix.toLowerCase()) + ".*";
			Pattern p = Pattern.compile(regex);
			Matcher m;
			for (NeedUnit needUnit : orderedNeedUnitList) {
				m = p.matcher(needUnit.getLabel().toLowerCase());
				if (m.matches()) {
					needUnitList.add(needUnit);
				}
			}
		} catch (PatternSyntaxException pse) {
			pse.printStackTrace();
		}
		return needUnitList;
	}
}
