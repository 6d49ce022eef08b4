/*
 * Adds one reminder item either to the in-store trip list or to a saved shopping list, picked by
 * the launching intent. Each keystroke in the search box filters the need units loaded once in
 * onCreate and lists the matches. Tapping a match appends it as a UNIT item, while the add button
 * puts the typed text first as a FREEFORM item. Either path goes through addItem, which hides the
 * keyboard, sets result 1 and finishes.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.adapters.ListNeedUnitAdapter;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.ListItemType;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.NeedUnit;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.ArrayList;

public class ReminderAdd extends MshopActivity  implements  View.OnClickListener, TextWatcher,AdapterView.OnItemClickListener{
	
	private ButtonOverlayed close,addButton=null;
	private EditText nameEditText=null;
	private ArrayList<NeedUnit> needUnitToSuggest = null;
	private ArrayList<NeedUnit> orderedNeedUnit =null;
	private ListView lvLists=null;
	private ListNeedUnitAdapter lvAdapter=null;
	/**
	 * Code of the target shopping list. It is read only when not in a trip and otherwise stays
	 * empty.
	 */
	private String codeValue="";
	/**
	 * True when the intent merely has an "intrip" extra; the extra's value is never read.
	 */
	private boolean isInTrip=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminder_adding);
		
		isInTrip = getIntent().hasExtra("intrip");
		
		if(!isInTrip){
			codeValue = getIntent().getStringExtra("CodeList");
		}
		
		// Need units are ordered once here. Every search filters this same array rather than
		// reloading it.
		orderedNeedUnit = DataManager.getInstance(this).getNeedUnitSet().getOrderedArray();

		headerBar = (HeaderBar)findViewById(R.id.header_bar);
		headerBar.confButton(true, false);
		headerBar.gettVTitle().setText(R.string.reminderadd_text_bartitle);

		close = headerBar.getButtonLeft();
		close.setText(getString(R.string.addproduct_btn_cancel));
		close.setOnClickListener(this);
		
		addButton = (ButtonOverlayed)findViewById(R.id.bo_add);
		addButton.setOnClickListener(this);
		addButton.setTextColor(Color.WHITE);
		
		nameEditText = (EditText)findViewById(R.id.et_searchbox);
		nameEditText.addTextChangedListener(this);
		nameEditText.setOnClickListener(this);

		lvLists = (ListView)findViewById(R.id.lv_list);

		lvLists.setOnItemClickListener(this);

	}

	/********************************************************/
	/*******************Listener event handler***************/
	/********************************************************/
	
	@Override
	public void onClick(View v) {
		if (v==addButton) {
			// Free text goes to position 0, the top of the list, under the reminder department
			// code.
			addItem(0,new MshopShoppingListItem(new ListItemType("FREEFORM"),nameEditText.getText().toString(), DataManager.CODE_DEPARTMENT_REMINDER));
		}else if (v==nameEditText) {
			// Clears the box only when it still holds the hint text (case-insensitive), so a real
			// entry is kept.
			if(nameEditText.getText().toString().equalsIgnoreCase(getString(R.string.reminderadd_btn_editbox)))nameEditText.setText("");
		}else if(v == close){
			InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
			finish();
		}
	}
	
	/**
	 * Method to add an item in the list 
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		// position indexes needUnitToSuggest, the same list handed to the adapter in UpdateList.
		// The item keeps the unit's own department.
		addItem(-1,new MshopShoppingListItem(new ListItemType("UNIT"), needUnitToSuggest.get(position),needUnitToSuggest.get(position).getDepartment_id()));
	}
	
	

	/**
	 * Add new MshopShoppingListItem
	 * @param pos position
	 * @param newItem MshopShoppingListItem
	 */
	private void addItem(int pos, MshopShoppingListItem newItem){

		// pos -1 means append, and any other value inserts at that index. Only the shopping list
		// branch is saved to storage; the trip list stays in DataManager memory.
		if(isInTrip){
			if (pos==-1) DataManager.getInstance(this).getTripList().add(newItem);
			else DataManager.getInstance(this).getTripList().add(pos,newItem);

		}else{
			if (pos==-1) DataManager.getInstance(this).getShoppingListItems(codeValue).add(newItem);
			else DataManager.getInstance(this).getShoppingListItems(codeValue).add(pos,newItem);
			DataManager.getInstance(this).saveLists(this);
		}
		InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);

		Intent resultIntent = new Intent();
		// Result code 1 tells the caller an item was added. Cancel and back finish without setting
		// it.
		setResult(1, resultIntent);
		finish();
	}

	/***********************************************************************/
	/*******************Edit text Box  listener event handler***************/
	/***********************************************************************/

	@Override
	public void afterTextChanged(Editable s) {
		
		
		// If user try to redact something, the need units are each time update due to his entries
		if(s.length()==0){
			findViewById(R.id.iv_tuto).setVisibility(View.VISIBLE);
			findViewById(R.id.lv_list).setVisibility(View.GONE);
		}
		else{
			// needUnitToSuggest stays null until the first non-empty text. Clearing the box shows
			// the tutorial image in place of the list.
			needUnitToSuggest = DataManager.getInstance(this).getNeedUnitSet().searchSuggestions(s.toString(), orderedNeedUnit);
			UpdateList();
			findViewById(R.id.iv_tuto).setVisibility(View.GONE);
			findViewById(R.id.lv_list).setVisibility(View.VISIBLE);
			
		}
	}
	
	private void UpdateList() {
		// A fresh adapter is built for every change of the text instead of updating the old one.
		lvAdapter = new ListNeedUnitAdapter(this, R.layout.list_section_elem, needUnitToSuggest);
		lvLists.setAdapter(lvAdapter);
		lvLists.setOnItemClickListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			InputMethodManager imm = (InputMethodManager) getBaseContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before finishing, so it does not stay over the screen below.
			imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
			finish();
		}
		return false;
	}
}
