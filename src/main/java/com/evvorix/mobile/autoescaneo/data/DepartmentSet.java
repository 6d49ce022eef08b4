package com.evvorix.mobile.autoescaneo.data;

import android.util.Log;

import com.evvorix.mobile.autoescaneo.data.atomic.Department;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It saves departments (taken from a json) in memory and provides methods to work with the object
 *
 */
public class DepartmentSet extends HashMap<String, String> {

	private static final long serialVersionUID = 4639904909713125305L;
	private int version = 0;

	public DepartmentSet() {
		super();
	}

	/**
	 * @param capacity
	 */
	public DepartmentSet(int capacity) {
		super(capacity);
	}

	/**
	 * @param capacity
	 * @param loadFactor
	 */
	public DepartmentSet(int capacity, float loadFactor) {
		super(capacity, loadFactor);
	}

	/**
	 * @param map
	 */
	public DepartmentSet(Map<? extends String, ? extends String> map) {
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
	 * Update the current departmentSet
	 * 
	 * @param json
	 * 				the json containing update informations
	 */
	public void update(JSONObject json) {
		// Stays empty if the version or list is missing, so a malformed json leaves the set
		// unchanged.
		ArrayList<Department> departmentList = new ArrayList<Department>();
		try {
			int newVersion = json.getInt(DataManager.PARAM_VERSION);
			// Only a strictly newer version applies: with version 3, json version 3 is skipped and
			// 4 is applied.
			if (this.version >= newVersion)
				return; // if json version is less or equal than current, no
						// update are needed
			departmentList = (ArrayList<Department>) instanciateArray(
					DataManager.PARAM_DEPARTMENT_LIST,
					json.getJSONArray(DataManager.PARAM_DEPARTMENT_LIST));

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Entries are added or overwritten by code, never removed; the stored version is left as
		// is, so setVersion must be called for later updates to be skipped.
		for (Department department : departmentList) {
			this.put(department.getCode(), department.getLabel());
		}
	}

	/**
	 * Instance an array of the wanted objects
	 * 
	 * @param objectName
	 *            the kind of object which array need to be instanciated
	 * @param array
	 *            data usefull to instance array
	 * @return the instanciated array
	 */
	public Object instanciateArray(String objectName, JSONArray array) {
		// Stays null for any name other than the department list key.
		ArrayList<?> result = null;
		if (objectName.equalsIgnoreCase(DataManager.PARAM_DEPARTMENT_LIST)) {
			result = new ArrayList<Department>();
			for (int i = 0; i < array.length(); i++) {
				try {
					((ArrayList<Department>) result).add(new Department(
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

}
