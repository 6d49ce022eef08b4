/*
 * Joins several adapters into one list, with a title row built from headerResId before each of
 * them. Every position method walks the sections in order and subtracts each section's size (its
 * rows plus one title) until the position falls inside a section. Position 0 of a section is its
 * title, and position n is row n-1 of its adapter. View types are renumbered so that titles keep 0
 * and each section's types follow those of the earlier sections.
 */
package com.evvorix.mobile.autoescaneo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.R;

import java.util.ArrayList;

/**
 * A list made of sections, each a title row followed by the rows of its own adapter. Title rows
 * are not clickable; getItem gives the section adapter's item.
 */
public class SeparatedListAdapter extends BaseAdapter {
	private static final int TYPE_SECTION_HEADER = 0;
	private ArrayList<String> titles = new ArrayList<String>();
	private ArrayList<Adapter> sections = new ArrayList<Adapter>();
	private LayoutInflater inflater;
	private int headerResId = 0;

	public SeparatedListAdapter(Context context, int headerResId) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.headerResId = headerResId;
	}

	public void addSection(String title, Adapter adapter) {
		titles.add(title);
		sections.add(adapter);
	}

	@Override
	public Object getItem(int position) {
		// Example: with sections of 2 and 3 rows, position 4 skips the first section's 3
		// positions, becomes 1 in the second section and returns that section's item 0. Positions
		// past the end return null.
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0)
				return titles.get(sections.indexOf(adapter));
			if (position < size)
				return adapter.getItem(position - 1);
			position -= size;
		}
		return null;
	}

	@Override
	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections)
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// one type for the titles, then the types of every section
		int total = 1;
		// ListView reads this count when the adapter is set, so the number of section types should
		// be fixed by then.
		for (Adapter adapter : sections)
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Example: the first section has 1 view type and the second has 2. The second section's
		// type 1 becomes 1 + 1 + 1 = 3, and the total count is 4. Positions past the end return
		// -1.
		int type = 1;
		for (Adapter adapter : sections) {
			int size = adapter.getCount() + 1;
			if (position == 0)
				return TYPE_SECTION_HEADER;
			if (position < size)
				return type + adapter.getItemViewType(position - 1);
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returning false makes the list call isEnabled for each row, and isEnabled turns off the
		// title rows of type 0.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int section = 0; section < sections.size(); section++) {
			Adapter adapter = sections.get(section);
			int size = adapter.getCount() + 1;
			if (position == 0) {
				// The list only passes in a recycled view of the same type, so a non-null
				// convertView at a title position is already a title view.
				View header = convertView != null ? convertView : inflater.inflate(headerResId, parent, false);
				((TextView) header.findViewById(R.id.list_section_title)).setText(titles.get(section));
				return header;
			}
			if (position < size)
				return adapter.getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
