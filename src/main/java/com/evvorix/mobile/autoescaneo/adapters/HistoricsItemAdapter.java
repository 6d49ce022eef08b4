/*
 * Shows historic entries in a list, reusing recycled row views. Only a newly inflated row gets the
 * modify button made visible in edit mode. Each item then writes its own data into the row through
 * copy(v).
 */
package com.evvorix.mobile.autoescaneo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopHistoricListItem;

import java.util.ArrayList;

/**
 * An adapter for Historics
 *
 */
public class HistoricsItemAdapter extends ArrayAdapter<MshopHistoricListItem> {
	private ArrayList<MshopHistoricListItem> items = null;
	private boolean editMod = false;

	public HistoricsItemAdapter(Context context, int textViewResourceId,
			ArrayList<MshopHistoricListItem> objects, boolean editMod) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.editMod = editMod;
	}

	/**
	 * Returns the same list the constructor received, not a copy.
	 */
	public synchronized ArrayList<MshopHistoricListItem> getItems() {
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Edit mode is fixed at construction, so setting visibility only on new rows still leaves
		// every row consistent.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			v = vi.inflate(R.layout.listhistoric_elem, null);
			if (editMod == true)
				v.findViewById(R.id.bo_modify).setVisibility(View.VISIBLE);
		}
		if (v != null) {
			// copy must overwrite every field the row shows, since a recycled view still holds the
			// previous item's values.
			items.get(position).copy(v);
		}
		return v;
	}
}
