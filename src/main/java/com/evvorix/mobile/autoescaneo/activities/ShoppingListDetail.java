/*
 * Shows one stored shopping list, picked by the "CodeList" extra, as sections of items grouped by
 * department, with all free-text notes in their own first section. On creation it draws the local
 * copy, then fetches the server copy and rebuilds the rows when it arrives. The modify button
 * toggles an edit mode in which the label can be typed and tapping a row deletes that item. Share
 * mails a plain-text version of the list, while memo and scan open child screens whose return
 * rebuilds the rows. Cancel and back send the label and items to the server, and the activity
 * finishes only when that reply arrives in onOK or onKO.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.adapters.ExAdapter;
import com.evvorix.mobile.autoescaneo.adapters.SeparatedListAdapter;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies to requests sent with callWS(..., this) come back through onOK and onKO, which check the
 * WSType to tell the fetch apart from the update.
 */
public class ShoppingListDetail extends MshopActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, TextView.OnEditorActionListener {

	/**
	 * Used both as the request code for the memo and scan screens and as the result code set
	 * before finishing after a successful update.
	 */
	public static final int UPDATE_LIST = 1;
	/**
	 * Request code for the mail chooser; when it returns, onActivityResult only hides the soft
	 * keyboard.
	 */
	public static final int SHARE_LIST = 2;
	
	/**
	 * Only the presence of this extra is checked, so its value does not matter.
	 */
	public static final String	KEY_CREATE					= "Faux";

	/**
	 * Pseudo department key under which updateList groups every FREEFORM item; its section is
	 * titled from reminder_text_general and placed first.
	 */
	public static final String DEPT_KEY_NOTE = "notes";

	private ButtonOverlayed cancel = null;

	/**
	 * When true, the label is editable and a row tap removes its item; it is also passed to every
	 * row as the string "true" or "false" under "modify".
	 */
	private boolean editMode = false;

	/**
	 * Only chooses which header title is shown.
	 */
	private boolean isNew = false;

	private EditText listName = null;
	
	private SeparatedListAdapter lvAdapter = null;

	private ListView lvLists = null;

	private ButtonOverlayed memoButton = null;

	private ButtonOverlayed modifyButton = null;

	private ButtonOverlayed scanButton = null;

	private ButtonOverlayed shareButton = null;

	/**
	 * Key of the list in DataManager; every lookup of the list and its items uses it.
	 */
	private String codeValue;

	/*
	 * Sends the list label, code and items to the server as an update
	 */
	private void CallUpdateList() {
		// The label is taken from the text field, so a name typed in edit mode is sent too; onOK
		// and onKO then copy the field into the stored list. If a JSONException occurs, the request
		// still goes out with whatever fields were added before the failure.
		JSONObject paramList = new JSONObject();
		// Resulting shape: {"list":{"label","code"}, "items":[...], "shopperCtx", "action"}; the
		// whole object is sent as one string parameter.
		JSONObject finalJson = new JSONObject();
		try {
			paramList
					.put("label",
							listName.getText().toString());
			paramList
					.put("code",
							DataManager.getInstance(this).getShoppingListsList()
									.get(codeValue).getCode());
			finalJson.put("list", paramList);

			JSONArray itemList = new JSONArray();
			for (MshopShoppingListItem item : DataManager.getInstance(this)
					.getShoppingListItems(codeValue)) {
				itemList.put(item.ToJson());
				Log.d("NetworkManager", " itemType = "
						+ item.getItemType().getType().toString());
			}
			finalJson.put("items", itemList);
			finalJson.put("shopperCtx", DataManager
					.getInstance(ShoppingListDetail.this).getShopperID());
			finalJson.put("action",
					MshopShoppingList.ACTION_UPDATE);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.d("POUET", "UPDATE LISTE :" + finalJson.toString());
		HashMap<String, String> finalParam = new HashMap<String, String>();
		finalParam.put("JSON_KEY", finalJson.toString());
		WSMessage request = new WSMessage(
				WSType.UPDATE_SHOPPING_LIST, finalParam, this);
		// The activity stays open until this reply; onOK and onKO both call finish for
		// UPDATE_SHOPPING_LIST.
		NetworkManager.getInstance().callWS(request, false,
				NetworkManager.RequestType.PUT, this);
	}


	/**
	 * Linear, case-insensitive membership test; "dairy" matches "DAIRY".
	 */
	private boolean containWithValue(String value, ArrayList<String> values) {
		for (String string : values) {
			if (string.equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the row map read by ExAdapter; police is a font file name ("segoesc.ttf" for notes)
	 * or an empty string for the other rows.
	 */
	public Map<String, ?> createObject(String title, String modify,
			MshopShoppingListItem itemShop, String police) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("title", title);
		item.put("modify", modify);
		item.put("item", itemShop);
		item.put(ExAdapter.KEY_POLICE, police);
		return item;
	}

	/**
	 * The flag is flipped before updateList so the rows are rebuilt with the new "modify" value.
	 * Leaving edit mode only copies the typed label into the stored list; it reaches the server
	 * later, through CallUpdateList.
	 */
	private void editMod() {
		editMode = !editMode;
		updateList();
		if (!editMode) {
			DataManager.getInstance(this).getShoppingListsList().get(codeValue)
					.setLabel(listName.getText().toString());
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(listName.getWindowToken(), 0);

			listName.setEnabled(false);
			listName.setInputType(InputType.TYPE_NULL);

		} else {
			listName.setEnabled(true);
			listName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
	}

	/**
	 * Body layout: intro text plus label, then for each department its name and one "\t - item"
	 * line per item, then the closing text. Unlike updateList, FREEFORM items stay under their own
	 * department code here rather than under a notes section.
	 */
	private String formatMailContent() {
		MshopShoppingList list = DataManager.getInstance(this)
				.getShoppingListsList().get(codeValue);
		ArrayList<MshopShoppingListItem> items = DataManager.getInstance(this)
				.getShoppingListItems(codeValue);
		String listContent = getString(R.string.listsharing_text_content1)
				+ list.getLabel() + "\n\n";

		ArrayList<String> presentDepartments = new ArrayList<String>();
		// Requires at least one item, since get(0) fails on an empty list; onClick checks isEmpty
		// before calling. The first item's department is seeded here, so the loop skips it.
		presentDepartments.add(items.get(0).getDepartmentCode());
		String newCode;
		// A department is added once, at its first item. Example: departments A, then FREEFORM N,
		// then C gives the order [N, A, C].
		for (MshopShoppingListItem item : items) {
			newCode = item.getDepartmentCode();
			if (!containWithValue(newCode, presentDepartments)) {
				if (item.getItemType().getType().equalsIgnoreCase("FREEFORM")) {
					presentDepartments.add(0, newCode);
				} else {
					presentDepartments.add(newCode);
				}
			}
		}

		ArrayList<List<String>> depListOfItems = new ArrayList<List<String>>();
		ArrayList<String> depListOfName = new ArrayList<String>();
		// Second pass, one per department in order: FREEFORM and BARCODE items contribute their
		// freeform text, UNIT items their need unit label, and any other type is left out.
		for (String depKey : presentDepartments) {
			depListOfItems.add(new LinkedList<String>());
			depListOfName.add(DataManager.getInstance(this)
					.getDepartmentsSet().get(depKey));
			for (MshopShoppingListItem item : items) {
				newCode = item.getDepartmentCode();
				if (newCode.equalsIgnoreCase(depKey)) {
					if (item.getItemType().getType()
							.equalsIgnoreCase("FREEFORM")) {
						depListOfItems.get(depListOfItems.size() - 1).add(
								item.getFreeform());
					} else if (item.getItemType().getType()
							.equalsIgnoreCase("UNIT")) {
						depListOfItems.get(depListOfItems.size() - 1).add(
								item.getNeedUnit().getLabel());
					} else if (item.getItemType().getType()
							.equalsIgnoreCase("BARCODE")) {
						depListOfItems.get(depListOfItems.size() - 1).add(
								item.getFreeform());
					}
				}
			}
		}

		// Example: department "Dairy" with items Milk and Butter adds "Dairy\n\t - Milk\n\t -
		// Butter\n\n".
		for (int i = 0; i < depListOfItems.size(); i++) {
			List<String> itemList = depListOfItems.get(i);
			listContent += depListOfName.get(i)
					+ "\n";
			for (String nameItems : itemList) {
				listContent += "\t - " + nameItems + "\n";
			}
			listContent += "\n";
		}

		listContent += "\n" + getString(R.string.listsharing_text_content2);

		return listContent;
	}

	/* Update list if new item is add */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Switches on the request code only, so the rows are rebuilt on return from memo or scan
		// even if that screen was cancelled.
		switch (requestCode) {
		case UPDATE_LIST:
			updateList();
			break;
		case SHARE_LIST : 
		     getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == modifyButton) {
			editMod();
		} else if (v == shareButton) {
			// Share does nothing when the list is empty, which also keeps formatMailContent from
			// reading the first item of an empty list.
			if (!DataManager.getInstance(this)
					.getShoppingListItems(codeValue).isEmpty()) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				// No recipient is filled in; the user picks one in the mail app.
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {});
				emailIntent
						.putExtra(
								android.content.Intent.EXTRA_SUBJECT,
								getString(R.string.listsharing_text_object_content));
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
						this.formatMailContent());
				// Edit mode is cleared before leaving so that, on return, row taps no longer
				// delete items.
				if (editMode) {
					editMode = false;
					updateList();
				}

				startActivityForResult(
						Intent.createChooser(emailIntent, "Send mail..."),
						ShoppingListDetail.SHARE_LIST);
			}
		} else if (v == memoButton) {
			if (editMode) {
				editMode = false;
				updateList();
			}
			Intent intent =  new Intent(ShoppingListDetail.this, ReminderAdd.class);
			intent.putExtra("CodeList", codeValue);
			editMode = false;
			startActivityForResult(intent, UPDATE_LIST);
		} else if (v == scanButton) {
			if (editMode) {
				editMode = false;
				updateList();
			}
			Intent intent = new Intent(ShoppingListDetail.this,
					ScanProductList.class);
			intent.putExtra("CodeList", codeValue);
			startActivityForResult(intent, UPDATE_LIST);
		} else if (v == cancel) {
			// Cancel does not discard edits: it sends the current label and items, and the reply
			// closes the screen.
			CallUpdateList();
		}

	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.list_detail);

		codeValue = this.getIntent().getStringExtra("CodeList");
		isNew = this.getIntent().hasExtra(KEY_CREATE);

		footerBar = (FooterBar) findViewById(R.id.footer_bar);
		footerBar.setCustomListMode();
		scanButton = footerBar.getCentralButton();
		scanButton.setOnClickListener(this);
		/* Configuring top menu */
		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(true, true);
		if (isNew) {
			headerBar.gettVTitle().setText(
					getString(R.string.listdetail_new_text_bartitle));
		} else {
			headerBar.gettVTitle().setText(
					getString(R.string.listdetail_text_bartitle));
		}
		cancel = headerBar.getButtonLeft();
		cancel.setText(getString(R.string.offerslist_text_cancel));
		cancel.setOnClickListener(this);
		modifyButton = headerBar.getButtonRight();
		modifyButton.setText(getString(R.string.listdetail_btn_modify));
		modifyButton.setOnClickListener(this);

		lvLists = (ListView) findViewById(R.id.lv_list);

		listName = (EditText) findViewById(R.id.et_listlabel);
		listName.setOnEditorActionListener(this);
		TextViewCustomFont tv = ((TextViewCustomFont) findViewById(R.id.tv_subtitle));
		tv.setTypeFace(this, "HelveticaNeueBold.ttf");
		listName.setTypeface(
				Typeface.createFromAsset(getAssets(), "HelveticaNeue.ttf"), Typeface.NORMAL);
		listName.setTextColor(Color.BLACK);
		listName.setText(DataManager.getInstance(this).getShoppingListsList()
				.get(codeValue).getLabel());

		shareButton = footerBar.getRRightButton();
		memoButton = footerBar.getLLeftButton();
		shareButton.setOnClickListener(this);
		memoButton.setOnClickListener(this);

		// Local items, if any, are drawn straight away; otherwise the tutorial view shows until
		// the fetch below brings items.
		if (DataManager.getInstance(this).getShoppingListItems(codeValue) != null
				&& !DataManager.getInstance(this).getShoppingListItems(codeValue)
						.isEmpty()) {
			toggleList();
			updateList();
		} else {
			toggleTuto();
		}

		// Fetches the server copy of this list; onOK merges it into DataManager and redraws.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager
				.getInstance(ShoppingListDetail.this).getShopperID());
		params.put("code", codeValue);

		WSMessage request = new WSMessage(
				WSType.GET_SHOPPING_LIST_ITEM, params, this);
		NetworkManager.getInstance().callWS(request, true,
				NetworkManager.RequestType.GET, this);

		// The label starts read-only; TYPE_NULL also keeps a soft keyboard from opening for it,
		// until editMod enables it.
		listName.setEnabled(false);
		listName.setInputType(InputType.TYPE_NULL);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == listName) {
			if (editMode) {

			}
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Outside edit mode taps are ignored. The adapter returns the row map built by
		// createObject, and its "item" entry is removed from the stored list and saved locally;
		// the server sees the removal only at the next CallUpdateList.
		if (editMode) {
			Map<String, ?> one = (Map<String, ?>) parent.getAdapter().getItem(
					position);
			DataManager.getInstance(this).getShoppingListItems(codeValue)
					.remove((MshopShoppingListItem) one.get("item"));
			DataManager.getInstance(this).saveLists(this);
			updateList();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the same update as the cancel button; the reply handlers finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CallUpdateList();
		}
		return false;
	}

	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
		// On failure the typed label is still stored, and the list is flagged with setToBeUp(true)
		// before closing with no result set.
		if (wsMessage.getWs() == WSType.UPDATE_SHOPPING_LIST) {
			DataManager.getInstance(this).getShoppingListsList().get(codeValue)
					.setLabel(listName.getText().toString());
			DataManager.getInstance(this).getShoppingListsList().get(codeValue)
					.setToBeUp(true);
			finish();
		}
	}

	@Override
	public void onOK(WSMessage wsMessage) {
		// The version comes back as a string and is parsed with Integer.parseInt, which throws
		// NumberFormatException if it is not a number.
		if (wsMessage.getWs() == WSType.GET_SHOPPING_LIST_ITEM) {
			HashMap<String, Object> result = DataManager.getInstance(this)
					.ParseResponse(wsMessage);

			// An empty item list is created first so that synchroniseList and the later
			// updateList, which calls isEmpty, have a list for this code.
			if (DataManager.getInstance(this).getShoppingListItems(codeValue) == null) {
				DataManager.getInstance(this).getShoppinglists()
						.put(codeValue, new ArrayList<MshopShoppingListItem>());
			}
			DataManager.getInstance(this).synchroniseList(
					codeValue,
					Integer.parseInt((String) result
							.get(DataManager.PARAM_VERSION)),
					(String) result.get(DataManager.PARAM_LABEL),
					(ArrayList<MshopShoppingListItem>) result
							.get(DataManager.PARAM_ITEMS));
			// A newer label from the server is shown, so leaving does not send the old one back.
			listName.setText(DataManager.getInstance(this).getShoppingListsList()
					.get(codeValue).getLabel());
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(listName.getWindowToken(), 0);
			updateList();
		} else if (wsMessage.getWs() == WSType.UPDATE_SHOPPING_LIST) {
			HashMap<String, Object> result = DataManager.getInstance(this)
					.ParseResponse(wsMessage);
			MshopShoppingList list = (MshopShoppingList) result
					.get(DataManager.PARAM_MSHOP_SHOPPING_LIST);
			DataManager.getInstance(this).getShoppingListsList().get(codeValue)
					.setLabel(listName.getText().toString());
			Intent resultIntent = new Intent();
			// Only a successful update sets a result; onKO finishes without one.
			this.setResult(UPDATE_LIST, resultIntent);
			// Finish the activity so we can remove it from the activity stack
			finish();
		}
	}

	private void toggleList() {
		findViewById(R.id.rl_tuto).setVisibility(View.GONE);
		findViewById(R.id.lv_list).setVisibility(View.VISIBLE);
	}

	/**
	 * Also hides the keyboard, since the tutorial view replaces the list.
	 */
	private void toggleTuto() {
		findViewById(R.id.rl_tuto).setVisibility(View.VISIBLE);
		findViewById(R.id.lv_list).setVisibility(View.GONE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(listName.getWindowToken(), 0);
	}

	/**
	 * Rebuilds the whole sectioned adapter from DataManager on each call. Sections are ordered
	 * with notes first if any FREEFORM item exists, then departments in the order their first
	 * non-FREEFORM item appears. Example: items [UNIT A, FREEFORM, BARCODE B, UNIT A] give
	 * sections [notes, A, B].
	 */
	private void updateList() {
		ArrayList<MshopShoppingListItem> items = DataManager.getInstance(this)
				.getShoppingListItems(codeValue);
		if (items.isEmpty()) {
			toggleTuto();
		} else {
			ArrayList<String> presentDepartments = new ArrayList<String>();

			lvAdapter = new SeparatedListAdapter(this,
					R.layout.list_section_title);
			toggleList();
			for (MshopShoppingListItem item : items) {
				String newCode = item.getDepartmentCode();
				if (!containWithValue(newCode, presentDepartments)
						&& !item.getItemType().getType()
								.equalsIgnoreCase("FREEFORM")) {
					presentDepartments.add(newCode);
				} else if (!containWithValue(DEPT_KEY_NOTE, presentDepartments)
						&& item.getItemType().getType()
								.equalsIgnoreCase("FREEFORM")) {
					presentDepartments.add(0, DEPT_KEY_NOTE);
				}
			}

			ArrayList<List<Map<String, ?>>> depListOfItems = new ArrayList<List<Map<String, ?>>>();
			ArrayList<String> depListOfName = new ArrayList<String>();
			for (String depKey : presentDepartments) {
				depListOfItems
						.add(new LinkedList<Map<String, ?>>());
				if (depKey.equalsIgnoreCase(DEPT_KEY_NOTE)) {
					depListOfName.add(getString(R.string.reminder_text_general));
				} else {
					depListOfName.add(DataManager.getInstance(ShoppingListDetail.this)
							.getDepartmentsSet().get(depKey));
				}
				// UNIT items show their need unit label and BARCODE items their freeform text,
				// each in their department's section. FREEFORM items are placed only by the check
				// below, into the notes section in the note font, and items of any other type get
				// no row.
				for (MshopShoppingListItem item : items) {
					String newCode = item.getDepartmentCode();
					if (newCode.equalsIgnoreCase(depKey)) {
						if (item.getItemType().getType()
								.equalsIgnoreCase("UNIT")) {
							depListOfItems.get(depListOfItems.size() - 1).add(
									createObject(item.getNeedUnit().getLabel(),
											editMode + "", item, ""));
						} else if (item.getItemType().getType()
								.equalsIgnoreCase("BARCODE")) {
							depListOfItems.get(depListOfItems.size() - 1).add(
									createObject(item.getFreeform(),
											editMode + "", item, ""));
						}
					}
					if (item.getItemType().getType()
							.equalsIgnoreCase("FREEFORM")
							&& depKey.equalsIgnoreCase(DEPT_KEY_NOTE)) {
						depListOfItems.get(depListOfItems.size() - 1).add(
								createObject(item.getFreeform(),
										editMode + "", item, "segoesc.ttf"));
					}
				}
			}

			// One ExAdapter per section, added under that section's title in the same order as
			// presentDepartments.
			for (int i = 0; i < depListOfItems.size(); i++) {
				ExAdapter adapt = new ExAdapter(ShoppingListDetail.this,
						R.layout.list_section_elem, depListOfItems.get(i));
				lvAdapter.addSection(depListOfName.get(i), adapt);
			}

			// The first visible row and its pixel offset are saved before the adapter is replaced
			// and restored after, so a deletion does not jump the list to the top; with no child
			// view yet the offset is 0.
			int index = lvLists.getFirstVisiblePosition();
			View v = lvLists.getChildAt(0);
			int i = (v == null) ? 0 : v.getTop();
			lvLists.setAdapter(lvAdapter);
			lvLists.setOnItemClickListener(this);
			lvLists.setSelectionFromTop(index, i);
		}

	}
}
