/*
 * Shows the shopper's trip list as sections by department, with freeform reminders gathered under
 * one general section placed first. onCreate wires the header and footer buttons, then updateList
 * rebuilds a SeparatedListAdapter from DataManager's trip list and keeps the scroll position.
 * Screens opened for result with UPDATE_LIST trigger a rebuild when they return a data Intent.
 * Tapping a row flips its checked flag only while Wi-Fi or mobile data is connected, then rebuilds
 * the list.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.adapters.ExAdapter;
import com.evvorix.mobile.autoescaneo.adapters.SeparatedListAdapter;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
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

public class ShoppingCartList extends MshopActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Extra set to true when ReminderAdd is opened from this screen.
	 */
	public static final String KEY_INTRIP = "intrip";
	
	/**
	 * Request code for every child screen whose result should redraw the list; onActivityResult
	 * reacts to no other code.
	 */
	public static final int UPDATE_LIST = 1;

	private ButtonOverlayed mementoButton = null, scanButton = null,
			basketButton = null, removeButton = null, promoButton = null;

	private ListView lvLists = null;

	private SeparatedListAdapter lvAdapter = null;

	private TextViewCustomFont listName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);

		setContentView(R.layout.list_detail);

		// *** Initializing boxes ***
		footerBar = (FooterBar) findViewById(R.id.footer_bar);
		// The footer's central button becomes the scan button, which opens AddAProduct.
		footerBar.setCustomMode();
		scanButton = footerBar.getCentralButton();
		scanButton.setOnClickListener(this);

		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(false, true);
		headerBar.gettVTitle().setText(getString(R.string.listtobuy_text_bartitle));

		// The header's right button is reused as the reminder button: its text is cleared so only
		// the background drawable shows.
		mementoButton = headerBar.getButtonRight();
		mementoButton.setText("");
		mementoButton.setOnClickListener(this);
		mementoButton.setBackgroundResource(R.drawable.scan_go_ean);

		lvLists = (ListView) findViewById(R.id.lv_list);

		// The editable label is hidden and replaced by a read-only label holding the trip list
		// name from DataManager.
		findViewById(R.id.et_listlabel).setVisibility(View.GONE);
		listName = (TextViewCustomFont) findViewById(R.id.tvc_listlabel);
		listName.setVisibility(View.VISIBLE);
		listName.setTypeFace(this, "HelveticaNeue.ttf");
		listName.setTextColor(Color.BLACK);
		listName.setText(DataManager.getInstance(ShoppingCartList.this)
				.getTripListName());

		// *** Initialising buttons ***
		basketButton = footerBar.getRRightButton();
		removeButton = footerBar.getLLeftButton();
		promoButton = footerBar.getRLeftButton();
		basketButton.setOnClickListener(this);
		basketButton
				.setBackgroundResource(R.drawable.shoppingcart_btn_pictobasket);
		removeButton.setOnClickListener(this);
		promoButton.setOnClickListener(this);

		findViewById(R.id.rl_tuto).setVisibility(View.GONE);
		findViewById(R.id.rl_tuto_alternative).setVisibility(View.VISIBLE);

		// Sets the initial visibility; updateList makes the same empty-or-not choice again once
		// the adapter is built.
		if (DataManager.getInstance(ShoppingCartList.this).getTripList()
				.isEmpty())
			toggleTuto();
		else
			toggleList();

		// Construction de la liste
		updateList();
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity. The remove button does nothing unless a current basket
		// exists and holds at least one product.
		if (v == mementoButton) {
			Intent intent = new Intent(ShoppingCartList.this, ReminderAdd.class);
			intent.putExtra(KEY_INTRIP, true);
			startActivityForResult(intent, UPDATE_LIST);
		} else if (v == basketButton) {
			startActivity(new Intent(this,
					ShoppingCart.class));
			// Finishing here means going back from ShoppingCart does not return to this list.
			finish();
		} else if (v == removeButton && DataManager.getInstance(ShoppingCartList.this).getCurrentBasket() != null
				&& !DataManager.getInstance(ShoppingCartList.this).getCurrentBasket().getBasketList().isEmpty()) {
			startActivityForResult(new Intent(this,
					RemoveAProduct.class), UPDATE_LIST);
		} else if (v == scanButton) {
			startActivityForResult(
					new Intent(this, AddAProduct.class),
					UPDATE_LIST);
		} else if (v == footerBar.getRLeftButton()) {
			Intent intent = new Intent(this, PromoStartTrip.class);
			intent.putExtra(PromoStartTrip.KEY_TOBASKETLIST, PromoStartTrip.VALUE_TOBACK);
			this.startActivity(intent);
		}
	}

	/**
	 * Only toggleList shows the reminder button; toggleTuto leaves it as it was.
	 */
	private void toggleList() {
		findViewById(R.id.rl_tuto_alternative).setVisibility(View.GONE);
		findViewById(R.id.lv_list).setVisibility(View.VISIBLE);
		mementoButton.setVisibility(View.VISIBLE);
	}

	private void toggleTuto() {
		findViewById(R.id.rl_tuto_alternative).setVisibility(View.VISIBLE);
		findViewById(R.id.lv_list).setVisibility(View.GONE);
	}

	@Override
	public void onOK(WSMessage wsMessage) {

		super.onOK(wsMessage);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child that finishes without setting a data Intent, even with UPDATE_LIST, leaves the
		// list as it is.
		if (data != null) {
			switch (requestCode) { // *******To Redraw the page*******

			case UPDATE_LIST:
				updateList();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Builds one row map for ExAdapter; checked arrives as "true" or "false" from the boolean, and
	 * police is empty for product rows and "segoesc.ttf" for reminders.
	 */
	public Map<String, ?> createObject(String title, String modify,
			String checked, MshopShoppingListItem itemShop, String police) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("title", title);
		item.put("modify", modify);
		item.put(ExAdapter.KEY_CHECKED, checked);
		item.put("item", itemShop);
		item.put(ExAdapter.KEY_POLICE, police);
		return item;
	}

	/**
	 * Case-insensitive linear search; an empty list gives false.
	 */
	private boolean containWithValue(String value, ArrayList<String> values) {
		boolean find = false;
		for (String string : values) {
			if (string.equalsIgnoreCase(value)) {
				find = true;
				break;
			}
		}
		return find;

	}

	/**
	 * Rebuilds every section from scratch. If the list is empty the tutorial view is shown and the
	 * old adapter is left in place but hidden.
	 */
	private void updateList() {
		ArrayList<MshopShoppingListItem> items = DataManager.getInstance(
				ShoppingCartList.this).getTripList();

		if (items.isEmpty()) {
			toggleTuto();
		} else {
			ArrayList<String> orderDepartments = new ArrayList<String>();
			lvAdapter = new SeparatedListAdapter(ShoppingCartList.this,
					R.layout.list_section_title);

			toggleList();

			// Collects section keys in first-seen order, with "notes" pushed to the front.
			// Example: items D1 UNIT, a FREEFORM, D2 BARCODE, d1 UNIT give [notes, D1, D2], since
			// "d1" matches D1 ignoring case.
			for (MshopShoppingListItem item : items) {
				String newCode = item.getDepartmentCode();
				if (!containWithValue(newCode, orderDepartments)
						&& !item.getItemType().getType()
								.equalsIgnoreCase("FREEFORM")) {
					orderDepartments.add(newCode);
				} else if (!containWithValue("notes", orderDepartments)
						&& item.getItemType().getType()
								.equalsIgnoreCase("FREEFORM")) {
					orderDepartments.add(0, "notes");
				}
			}
			// array and orderedList grow together, so index i pairs a section title with its rows.
			ArrayList<List<Map<String, ?>>> array = new ArrayList<List<Map<String, ?>>>();
			ArrayList<String> orderedList = new ArrayList<String>();

			for (String depKey : orderDepartments) {

				array.add(new LinkedList<Map<String, ?>>());
				if (depKey.equalsIgnoreCase("notes"))
					orderedList.add(getString(R.string.reminder_text_general));
				else
					orderedList.add(DataManager
							.getInstance(ShoppingCartList.this)
							.getDepartmentsSet().get(depKey));
				// Only UNIT and BARCODE items become department rows. A department whose items are
				// of another type gets a section with no rows.
				for (MshopShoppingListItem item : items) {
					String newCode = item.getDepartmentCode();

					if (newCode.equalsIgnoreCase(depKey)) {
						if (item.getItemType().getType()
								.equalsIgnoreCase("UNIT")) {
							array.get(array.size() - 1).add(
									createObject(item.getNeedUnit().getLabel(),
											"false", item.isChecked() + "",
											item, ""));
						} else if (item.getItemType().getType()
								.equalsIgnoreCase("BARCODE")) {
							array.get(array.size() - 1).add(
									createObject(item.getFreeform(), "false",
											item.isChecked() + "", item, ""));
						}

					}
					// controller le freeform(Remiders)
					if (item.getItemType().getType()
							.equalsIgnoreCase("FREEFORM")
							&& depKey.equalsIgnoreCase("notes")) {
						array.get(array.size() - 1).add(
								createObject(item.getFreeform(), "false", item
										.isChecked() + "", item,
										"segoesc.ttf"));
					}

				}
			}

			// Each section gets its own ExAdapter, added under its title in the order of
			// orderDepartments.
			for (int i = 0; i < array.size(); i++) {
				ExAdapter adapt = new ExAdapter(ShoppingCartList.this,
						R.layout.list_elem_selectable, array.get(i));
				lvAdapter.addSection(orderedList.get(i),
						adapt);
			}
			// Captures the first visible position and its pixel offset before setAdapter resets
			// the scroll, so that ticking a row does not jump the list to the top.
			int index = lvLists.getFirstVisiblePosition();
			View v = lvLists.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			lvLists.setAdapter(lvAdapter);
			lvLists.setOnItemClickListener(ShoppingCartList.this);
			lvLists.setSelectionFromTop(index, top);
			toggleList();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A checked state changes only with Wi-Fi or mobile data connected. Otherwise HomePop2 is
		// opened and the item is left untouched.
		if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() || (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected())){
			
			// The row map's "item" entry is the MshopShoppingListItem stored by createObject.
			MshopShoppingListItem item = (MshopShoppingListItem) ((Map<String, ?>) parent
					.getAdapter().getItem(position)).get("item");
			if (item.isChecked() == false)
				item.setChecked(true);
			else
				item.setChecked(false);
			// Redraws so the row shows its new checked state.
			updateList();	
		}
	
		else
			startActivity(new Intent(getApplicationContext(),HomePop2.class));

	}

	/**
	 * Asks whether to cancel the trip. Yes sends a CANCEL_CURRENT_TRIP GET request with shopperCtx
	 * set to the shopper ID, and the reply comes back to this activity. No only closes the dialog.
	 * The current activity is used only for the button labels.
	 */
	protected void popUpPreventCancel(Activity current) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(R.string.quittrip_productinfo_text_A1_content);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
				.setPositiveButton(current.getString(R.string.modal_btn_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								HashMap<String, String> params = new HashMap<String, String>();
								params.put(
										"shopperCtx",
										DataManager.getInstance(
												ShoppingCartList.this)
												.getShopperID());
								WSMessage request = new WSMessage(
										WSType.CANCEL_CURRENT_TRIP, params,
										ShoppingCartList.this);
								NetworkManager.getInstance().callWS(
										request, false,
										NetworkManager.RequestType.GET, ShoppingCartList.this);
							}
						})
				.setNegativeButton(current.getString(R.string.modal_btn_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
