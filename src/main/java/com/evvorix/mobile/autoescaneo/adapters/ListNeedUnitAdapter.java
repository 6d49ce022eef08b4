/*
 * Turns a list of NeedUnit objects into list rows and reuses the views the list recycles.
 */
package com.evvorix.mobile.autoescaneo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evvorix.mobile.autoescaneo.data.atomic.NeedUnit;

import java.util.ArrayList;

/**
 * An adapter for need unit suggestions: each row is the given layout filled by NeedUnit.copy.
 */
public class ListNeedUnitAdapter extends ArrayAdapter<NeedUnit> {
	private ArrayList<NeedUnit> items = null;
	private int resId = 0;

	public ListNeedUnitAdapter(Context context, int resId, ArrayList<NeedUnit> objects) {
		super(context, resId, objects);
		// This is the same list the ArrayAdapter holds, so changes to it appear after
		// notifyDataSetChanged.
		this.items = objects;
		this.resId = resId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled view is reused as it is, so copy has to overwrite every field it sets, or
		// values from an earlier row would still show.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(resId, null);
		}
		items.get(position).copy(v);
		return v;
	}
}
