/*
 * Builds one row per product from a list of string-keyed maps, reading "title", KEY_POLICE,
 * KEY_CHECKED and "modify" from each entry. Every entry must hold a String under KEY_POLICE,
 * because it is cast and compared without a null check; an empty string keeps the default
 * typeface. A checked entry ticks the row's checkbox and strikes its title through.
 */
package com.evvorix.mobile.autoescaneo.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.List;
import java.util.Map;

/**
 * An adapter showing a list of products
 *
 */
public class ExAdapter extends ArrayAdapter<Map<String, ?>> {
	public static String KEY_POLICE = "police";
	public static String KEY_CHECKED = "checked";
	private int resId = 0;
	private Context context = null;
	// Indicateur de sélection :
	private boolean checked = false;
	private List<Map<String, ?>> listitem;
	private LayoutInflater inflater;
		
	public ExAdapter(Context context, int resId, List<Map<String, ?>> itemsList) {
		super(context, 0, itemsList);
		this.context = context;
		this.resId = resId;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listitem = itemsList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is ignored, so no reused view can
		// carry over another row's tick, strike-through or visible modify button.
		final View view = inflater.inflate(resId, parent, false);

		TextViewCustomFont titre = (TextViewCustomFont) view.findViewById(R.id.tvc_product_name);
		titre.setText(listitem.get(position).get("title").toString());
		String police = (String) listitem.get(position).get(KEY_POLICE);
		if(!police.equalsIgnoreCase(""))
			titre.setTypeFace(context, police);

		if (listitem.get(position).containsKey(KEY_CHECKED))
			if(Boolean.parseBoolean((String) listitem.get(position).get(KEY_CHECKED))){
				((CheckBox) view.findViewById(R.id.cb_selected)).setChecked(true);
				// setPaintFlags replaces every existing paint flag with strike-through alone
				// rather than adding to them.
				titre.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			}
		
		// parseBoolean gives false for null, so a missing "modify" key leaves the button hidden;
		// only "true", in any case, shows it.
		if (Boolean.parseBoolean((String)listitem.get(position).get("modify")) == true)
			view.findViewById(R.id.bo_modify).setVisibility(View.VISIBLE);
		return view;
	}
}
