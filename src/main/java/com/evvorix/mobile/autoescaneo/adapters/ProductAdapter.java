/*
 * Turns basket elements into list rows, using a layout separate from the one handed to
 * ArrayAdapter.
 */
package com.evvorix.mobile.autoescaneo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evvorix.mobile.autoescaneo.view.BasketListElement;

import java.util.ArrayList;

/**
 * An adapter for basket rows: each row is the given row layout filled by its BasketListElement.
 * Positions map one to one to the elements, with no title row.
 */
public class ProductAdapter extends ArrayAdapter<BasketListElement> {
	private ArrayList<BasketListElement> items = null;
	private int rowResId = 0;

	public ProductAdapter(Context context, int titleResId, int rowResId,
			ArrayList<BasketListElement> objects) {
		// titleResId goes to ArrayAdapter, but getView always inflates rowResId, so only that
		// layout ever appears.
		super(context, titleResId, objects);
		this.items = objects;
		this.rowResId = rowResId;
	}

	/**
	 * Returns the backing list itself, not a copy, so changes made through it reach the adapter.
	 */
	public synchronized ArrayList<BasketListElement> getItems() {
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is reused as it is, and the element's copy writes over whatever it showed
		// before.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(rowResId, null);
		}
		items.get(position).copy(v);
		return v;
	}
}
