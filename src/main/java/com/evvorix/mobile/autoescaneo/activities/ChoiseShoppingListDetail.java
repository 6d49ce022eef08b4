/*
 * Shows the items of one shopping list grouped into department sections and lets the shopper start
 * a trip with that list. onCreate reads the list code from the "CodeList" extra, shows the cached
 * label and items through updateList, then requests GET_SHOPPING_LIST_ITEM; onOK merges the answer
 * into DataManager and redraws. The valid button makes the list the trip list, empties the basket
 * and opens the cart or the promotion screen. The memento button opens ReminderAdd and redraws
 * when it returns. codeValue is the key for every DataManager lookup here, so it must be set
 * before any of them runs.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ListView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.adapters.ExAdapter;
import com.evvorix.mobile.autoescaneo.adapters.SeparatedListAdapter;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.NetworkManager.RequestType;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class manage the shopping list display
 */
public class ChoiseShoppingListDetail extends MshopActivity implements
		OnClickListener {

	/** The UPDATE_LIST value used for Activity result */
	public static final int UPDATE_LIST = 1;

	/** The CLOSE_CHOOSE_LIST value used for Activity result */
	public static final int CLOSE_CHOOSE_LIST = 2;

	/** The mementoButton ButtonOverlayed */
	private ButtonOverlayed mementoButton = null;

	/** The cancelButton ButtonOverlayed */
	private ButtonOverlayed cancelButton = null;

	/** The validButton ButtonOverlayed */
	private ButtonOverlayed validButton = null;

	/** The lvLists ListView */
	private ListView lvLists = null;

	/** The lvAdapter SeparatedListAdapter */
	private SeparatedListAdapter lvAdapter = null;

	/** The listName EditText */
	private EditText listName = null;

	/** The codeValue string, store the shopping list code */
	private String codeValue;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);

		setContentView(R.layout.list_detail);

		Intent myIntent = getIntent();
		// ChoiseShoppingLists sends the code under its KEY_LIST constant, which holds the same
		// "CodeList" key read here.
		codeValue = myIntent.getStringExtra("CodeList");

		footerBar = (FooterBar) findViewById(R.id.footer_bar);
		footerBar.setImageButtonMode(getResources().getDrawable(
				R.drawable.general_btn_long));
		validButton = footerBar.getCentralButton();
		validButton.setText(R.string.listchoise_btn_valid);
		validButton.setOnClickListener(this);
		// Only left and right padding (marge_5) is set, so the long button text keeps clear of the
		// button's edges while top and bottom stay at zero.
		validButton.setPadding(
				(int) getApplicationContext().getResources().getDimension(
						R.dimen.marge_5),
				0,
				(int) getApplicationContext().getResources().getDimension(
						R.dimen.marge_5), 0);

		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(true, true);
		headerBar.gettVTitle().setText(
				getString(R.string.listdetail_text_bartitle));

		cancelButton = headerBar.getButtonLeft();
		cancelButton.setText(R.string.addproductcode_btn_cancel);
		cancelButton.setOnClickListener(this);

		mementoButton = headerBar.getButtonRight();
		// The right header button shows only an image background, so its text is cleared.
		mementoButton.setText("");
		mementoButton.setOnClickListener(this);
		mementoButton.setBackgroundResource(R.drawable.scan_go_ean);

		lvLists = (ListView) findViewById(R.id.lv_list);
		listName = (EditText) findViewById(R.id.et_listlabel);
		listName.setTypeface(Typeface.createFromAsset(
				getApplicationContext().getAssets(), "HelveticaNeue.ttf"),
				Typeface.NORMAL);
		listName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getResources()
				.getDimension(R.dimen.police_8));
		listName.setTextColor(Color.BLACK);
		// The label comes from the cached list map keyed by codeValue; disabling the field and
		// setting TYPE_NULL makes it display-only, with no keyboard.
		listName.setText(DataManager.getInstance(this)
				.getShoppingListsList().get(codeValue).getLabel());
		listName.setEnabled(false);
		listName.setInputType(InputType.TYPE_NULL);

		// The tutorial panel must be hidden before any list is shown.
		toggleList();

		// Cached items are drawn at once, so the screen is not empty while the network request
		// below is pending.
		updateList();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
		params.put("code", codeValue);

		// The request carries the shopper context and the list code; its answer arrives in onOK,
		// which redraws the list.
		WSMessage request = new WSMessage(
				WSType.GET_SHOPPING_LIST_ITEM, params, this);
		NetworkManager.getInstance().callWS(request, true,
				RequestType.GET, this);

	}

	@Override
	public void onClick(final View v) {

		if (v == mementoButton) {
			Intent myIntent = new Intent(this, ReminderAdd.class);
			myIntent.putExtra("CodeList", codeValue);
			startActivityForResult(myIntent, UPDATE_LIST);
		} else if (v == validButton) {
			// The list is made the trip list first, then the basket is emptied, so the new trip
			// starts from this list with no leftover products.
			DataManager.getInstance(this).chooseTripList(codeValue);
			DataManager.getInstance(this).freeCurrentBasket();
			if (DataManager.getInstance(this).getPromotions().isEmpty())   {
				startActivity(new Intent(this, ShoppingCartList.class));
			}
			else {

				Intent myIntent = new Intent(this, PromoStartTrip.class);
				myIntent.putExtra(PromoStartTrip.KEY_TOBASKETLIST, PromoStartTrip.VALUE_TOBASKET);
				
				// The CLOSE_CHOOSE_LIST result tells ChoiseShoppingLists, which started this
				// screen, to finish as well. The intent is non-null because that screen ignores
				// results whose data is null.
				Intent returnIntent = new Intent();
				setResult(ChoiseShoppingListDetail.CLOSE_CHOOSE_LIST, returnIntent);
				
				startActivity(myIntent);
			
			}
			finish();
		} else if (v == cancelButton) {
			finish();
		}

	}

	/**
	 * Hides the tutorial layout and shows the list view and the memento button.
	 */
	private void toggleList() {

		findViewById(R.id.rl_tuto).setVisibility(View.GONE);
		findViewById(R.id.lv_list).setVisibility(View.VISIBLE);
		mementoButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Only GET_SHOPPING_LIST_ITEM answers are handled. If no item list exists yet for codeValue,
	 * an empty one is stored first so that synchroniseList has an entry to update. The version
	 * arrives as a string, and Integer.parseInt throws NumberFormatException when it is not
	 * numeric.
	 */
	@Override
	public void onOK(final WSMessage wsMessage) {

		if (wsMessage.getWs() == WSType.GET_SHOPPING_LIST_ITEM) {
			HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(
					wsMessage);
			if (DataManager.getInstance(this).getShoppingListItems(codeValue) == null)
				DataManager.getInstance(this).getShoppinglists()
						.put(codeValue, new ArrayList<MshopShoppingListItem>());
			DataManager.getInstance(this).synchroniseList(
					codeValue,
					Integer.parseInt((String) result
							.get(DataManager.PARAM_VERSION)),
					(String) result.get(DataManager.PARAM_LABEL),
					(ArrayList<MshopShoppingListItem>) result
							.get(DataManager.PARAM_ITEMS));
			updateList();

		}
	}

	/**
	 * Redraws after ReminderAdd returns with data; a null intent, as from pressing back, leaves
	 * the list as it is.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			switch (requestCode) {
			case UPDATE_LIST:
				updateList();
			}
		}
	}

	/**
	 * Builds one row map for ExAdapter. police is a font asset name, or "" for the default font,
	 * as used for unit and barcode rows.
	 */
	public Map<String, ?> createObject(final String title,
			final String modify,
			final MshopShoppingListItem itemShop,
			final String police) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("title", title);
		item.put("modify", modify);
		item.put("item", itemShop);
		item.put(ExAdapter.KEY_POLICE, police);
		return item;
	}

	/**
	 * @brief : check if a string is contain within a list of strings
	 * @param key
	 * @param items
	 * @return true if the string is found
	 */
	private boolean containWithValue(final String key,
			final ArrayList<String> items) {
		boolean contain = false;
		for (String item : items) {
			if (item.equalsIgnoreCase(key)) {
				contain = true;
				break;
			}
		}
		return contain;
	}

	/**
	 * Two passes build the sections. The first pass collects department codes in first-seen order,
	 * skipping FREEFORM items, and puts "notes" once at the front when any FREEFORM item exists.
	 * For example, items A(UNIT), B(BARCODE), note(FREEFORM), A(UNIT) give ["notes","A","B"]. The
	 * second pass fills one section per key. When items is null or empty, nothing is rebuilt and
	 * the previous adapter stays.
	 */
	private void updateList() {
		ArrayList<MshopShoppingListItem> items = DataManager.getInstance(this)
				.getShoppingListItems(codeValue);
		if (items != null && !items.isEmpty()) {
			ArrayList<String> presentDepartments = new ArrayList<String>();
			lvAdapter = new SeparatedListAdapter(this,
					R.layout.list_section_title);
			String newCode;
			for (MshopShoppingListItem item : items) {
				newCode = item.getDepartmentCode();
				if (!containWithValue(newCode, presentDepartments)
						&& !item.getItemType().getType()
								.equalsIgnoreCase("FREEFORM")) {
					presentDepartments.add(newCode);
				} else if (!containWithValue("notes", presentDepartments)
						&& item.getItemType().getType()
								.equalsIgnoreCase("FREEFORM")) {
					// Inserting at index 0 makes the notes section appear above every department
					// section.
					presentDepartments.add(0, "notes");
				}
			}
			ExAdapter adapt;
			ArrayList<List<Map<String, ?>>> sections = new ArrayList<List<Map<String, ?>>>();
			ArrayList<String> separator = new ArrayList<String>();
			// sections and separator grow together, so the same index pairs each section with its
			// title.
			for (String depKey : presentDepartments) {
				sections.add(new LinkedList<Map<String, ?>>());
				if (depKey.equalsIgnoreCase("notes")) {
					separator.add(getString(R.string.reminder_text_general));
				}
				else {
					separator.add(DataManager.getInstance(this)
							.getDepartmentsSet().get(depKey));
				}
				for (MshopShoppingListItem item : items) {
					newCode = item.getDepartmentCode();
					// Only UNIT rows, labelled by their need unit, and BARCODE rows, labelled by
					// their freeform text, are added; any other type in a matching department adds
					// no row.
					if (newCode.equalsIgnoreCase(depKey)) {
						if (item.getItemType().getType()
								.equalsIgnoreCase("UNIT")) {
							sections.get(sections.size() - 1).add(
									createObject(
											item.getNeedUnit().getLabel(),
											Boolean.toString(false), item, ""));
						} else if (item.getItemType().getType()
								.equalsIgnoreCase("BARCODE")) {
							sections.get(sections.size() - 1).add(
									createObject(item.getFreeform(),
											Boolean.toString(false), item, ""));
						}
					}
					// FREEFORM items go only into the notes section and use the segoesc.ttf font,
					// whatever their department code is.
					if (item.getItemType().getType()
							.equalsIgnoreCase("FREEFORM")
							&& depKey.equalsIgnoreCase("notes")) {
						sections.get(sections.size() - 1).add(
								createObject(item.getFreeform(),
										Boolean.toString(false), item,
										"segoesc.ttf"));
					}
				}
			}
			// Each section's title is found through its index in sections.
			for (List<Map<String, ?>> section : sections) {
				adapt = new ExAdapter(this, R.layout.list_section_elem, section);
				lvAdapter.addSection(separator.get(sections.indexOf(section)),
						adapt);
			}
			// The first visible row and its pixel offset are saved before the adapter is replaced
			// and restored after it, so a refresh keeps the scroll position; the offset is 0 when
			// no row is visible.
			int index = lvLists.getFirstVisiblePosition();
			View v = lvLists.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			lvLists.setAdapter(lvAdapter);
			lvLists.setSelectionFromTop(index, top);
		}
	}

	/**
	 * The back key closes this screen; false is returned for every key.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			finish();
			return false;
		}
		return false;

	}
}
