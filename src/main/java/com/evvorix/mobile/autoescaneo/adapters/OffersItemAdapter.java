/*
 * Shows MshopStore offers with the listlists_elem row layout and reuses recycled views. In edit
 * mode, the modify button is revealed only when a row is inflated. Each store writes its data into
 * the row through copy(v).
 */
package com.evvorix.mobile.autoescaneo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopStore;

import java.util.ArrayList;

/**
 * An adapter for MshopStore
 *
 */
public class OffersItemAdapter extends ArrayAdapter<MshopStore> {
	private ArrayList<MshopStore> items = null;
	private boolean editMod = false;

	public OffersItemAdapter(Context context, int textViewResourceId,
			ArrayList<MshopStore> objects,
			boolean editMod) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.editMod = editMod;
	}

	/**
	 * Gives back the list passed to the constructor rather than a copy.
	 */
	public synchronized ArrayList<MshopStore> getItems() {
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.listlists_elem, null);
			if (editMod == true)
				v.findViewById(R.id.bo_modify).setVisibility(View.VISIBLE);
		}
		if (v != null) {
			// Position indexes the constructor's list directly, so that list must still hold at
			// least as many items as the adapter reports.
			items.get(position).copy(v);
		}
		return v;
	}
}
