/*
 * Shows shopping lists with the listlists_elem layout and reuses recycled row views. Edit mode is
 * fixed at construction and only reveals the modify button when a row is first inflated. Each
 * MshopShoppingList fills its row itself through copy(v).
 */
package com.evvorix.mobile.autoescaneo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;

import java.util.ArrayList;

/**
 * An adapter for ListItems
 *
 */
public class ListItemAdapter extends ArrayAdapter<MshopShoppingList> {
	private ArrayList<MshopShoppingList> items = null;
	private boolean editMod = false;

	public ListItemAdapter(Context context, int textViewResourceId,
			ArrayList<MshopShoppingList> objects, boolean editMod) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.editMod = editMod;
	}

	/**
	 * Hands back the constructor's list itself, so callers see and share the adapter's items.
	 */
	public synchronized ArrayList<MshopShoppingList> getItems() {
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
			// A recycled view keeps the last item's contents until copy overwrites them.
			items.get(position).copy(v);
		}
		return v;

	}

}
