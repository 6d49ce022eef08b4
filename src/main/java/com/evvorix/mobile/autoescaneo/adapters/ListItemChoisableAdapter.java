/*
 * Lets the user pick one shopping list through each row's checkbox. getView links every checkbox
 * to the item it currently shows. Clicks go to the caller's listener, which can call check so that
 * only one box stays ticked. getCheckedList then reads the choice back from those links.
 */
package com.evvorix.mobile.autoescaneo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An adapter for ListItem with radio
 *
 */
public class ListItemChoisableAdapter extends ArrayAdapter<MshopShoppingList> {
	public ArrayList<MshopShoppingList> items = null;
	private int layoutRessourceID = 0;
	/**
	 * Keyed by checkbox instance, so a recycled row replaces its own entry. The map therefore
	 * grows only with the number of inflated rows.
	 */
	private HashMap<CheckBox, MshopShoppingList> correspCheck = null;
	private View.OnClickListener listener;

	public ListItemChoisableAdapter(Context context,
			int layoutRessourceID,
			ArrayList<MshopShoppingList> objects,
			View.OnClickListener listener) {
		super(context, layoutRessourceID, objects);
		this.listener = listener;
		this.items = objects;
		this.layoutRessourceID = layoutRessourceID;
		this.correspCheck = new HashMap<CheckBox, MshopShoppingList>(); 
	}

	public synchronized ArrayList<MshopShoppingList> getItems() {
		return items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutRessourceID, null);
			((CheckBox)v.findViewById(R.id.cb_selected)).setOnClickListener(listener);
		}
		if (v != null) {
			MshopShoppingList ref = items.get(position);
			ref.copy(v);
			// Rebinding a recycled checkbox moves its link to the newly shown item, so the map
			// stays current with what is on screen.
			correspCheck.put((CheckBox)v.findViewById(R.id.cb_selected),ref);
		}
		return v;
	}
	/**
	 * Returns null when no box is ticked or getView has not yet run. If several boxes are ticked,
	 * HashMap order decides which item is returned.
	 */
	public MshopShoppingList getCheckedList(){
		for (CheckBox checkBox : this.correspCheck.keySet()) {
			if(checkBox.isChecked()){
				return this.correspCheck.get(checkBox);
			}
		}
		return null;
	}
	public void UncheckAll(){
		for (CheckBox checkbox : this.correspCheck.keySet()) {
			checkbox.setChecked(false);	
		}
	}
	public void check(CheckBox toBeChecked){
		// Clearing every registered box first leaves toBeChecked as the only ticked one among
		// them.
		this.UncheckAll();
		toBeChecked.setChecked(true);			
		toBeChecked.invalidate();
	}
}
