/*
 * Shows the shopper's shopping lists kept in the DataManager singleton, and lets the user open a
 * list, delete one in edit mode, or create a new one. onCreate first shows whatever lists are
 * stored locally, with a tutorial panel in place of an empty list, then requests
 * GET_SHOPPING_LISTS. onOK merges that reply into the store, saves it and redraws. A temporary
 * list is deleted locally at once. A server list is sent as an UPDATE_SHOPPING_LIST remove
 * request, and its reply deletes it locally through listToDelete. updateList rebuilds the adapter
 * from the store whenever editMode or the data changes.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.adapters.ListItemAdapter;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shopping list activity.
 * 
 */
public class ShoppingLists extends MshopActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Intent extra key that carries the tapped list's code to ShoppingListDetail.
	 */
	public static final String KEY_LIST = "CodeList";
	private ButtonOverlayed addButton = null;
	private ButtonOverlayed cancel = null;
	/**
	 * While true, a row tap deletes the list instead of opening it; each new adapter is also given
	 * this value.
	 */
	private boolean editMode = false;
	/**
	 * Set on an edit-mode tap and read by deleteClickedList when the server answers, so it must
	 * still point at the same list when that reply arrives.
	 */
	private MshopShoppingList listToDelete = null;
	private ListItemAdapter lvAdapter = null;
	private ListView lvLists = null;
	private ButtonOverlayed modifyButton = null;
	/**
	 * Request code shared by the create and detail screens; onActivityResult redraws only for this
	 * code.
	 */
	public static final int UPDATE_LISTS = 1;

	/**
	 * Removes listToDelete from the store by code, then persists the whole store; it needs
	 * listToDelete to be non-null.
	 */
	private void deleteClickedList() {
		DataManager.getInstance(this).deleteList(listToDelete.getCode());
		DataManager.getInstance(this).saveLists(this);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child that finishes without returning an Intent leaves the screen unchanged.
		if (data != null) {
			switch (requestCode) {
				case UPDATE_LISTS:
					// The list is made visible first; updateList then switches back to the
					// tutorial if the store is empty.
					toggleList();
					updateList();
					break;
				default:
					break;
			}
		}
	}

	public void onClick(final View v) {
		if (v == addButton) {
			// Edit mode is left before the creation screen opens, so the user returns to rows in
			// normal mode.
			if (editMode) {
				editMode = false;
				updateList();
			}
			startActivityForResult(new Intent(this, ShoppingListNew.class), UPDATE_LISTS);
		} else if (v == modifyButton) {
			// Flipping the mode needs a new adapter, because editMode is passed in when the
			// adapter is built.
			editMode = !editMode;
			updateList();
		} else if (v == cancel) {
			finish();
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);

		setContentView(R.layout.list_lists);

		footerBar = (FooterBar) findViewById(R.id.footer_bar);
		footerBar.setImageButtonMode(getResources().getDrawable(R.drawable.listlists_btn_addlist));
		addButton = footerBar.getCentralButton();
		addButton.setOnClickListener(this);
		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(true, false);
		headerBar.gettVTitle().setText(getString(R.string.listlists_text_bartitle));
		headerBar.gettVTitle().setTextSize(TypedValue.COMPLEX_UNIT_PX, getApplicationContext().getResources()
				.getDimensionPixelSize(R.dimen.police_14));
		cancel = headerBar.getButtonLeft();
		cancel.setText(getString(R.string.offerslist_text_cancel));
		cancel.setOnClickListener(this);
		modifyButton = headerBar.getButtonRight();
		modifyButton.setText(getString(R.string.listlists_btn_modify));
		modifyButton.setOnClickListener(this);

		lvLists = (ListView) findViewById(R.id.lv_list);
		lvLists.setOnItemClickListener(this);

		// Lists are read from local storage only when none are in memory, so an in-memory state is
		// never replaced here.
		if (DataManager.getInstance(this).getShoppinglists() == null) {
			DataManager.getInstance(this).loadLists(this);
		}

		// Stored lists show at once; the server request below may redraw them when its reply
		// arrives in onOK.
		if (DataManager.getInstance(this).getShoppingListsList().isEmpty()) {
			toggleTuto();
		} else {
			toggleList();
			updateList();
		}

		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());

		// The shopper ID keys the request, and the reply is handled by onOK under
		// GET_SHOPPING_LISTS.
		final WSMessage request = new WSMessage(WSType.GET_SHOPPING_LISTS, params, this);
		NetworkManager.getInstance().callWS(request, true, NetworkManager.RequestType.GET, this);
	}

	@SuppressWarnings("unchecked")
	public void onItemClick(final AdapterView< ? > parent, final View view, final int position, final long id) {

		// In edit mode a tap deletes the tapped list. position indexes getShoppingListsAsArrayList,
		// the same collection the adapter was built from.
		if (editMode) {
			// Guards against a tap on a stale row when the store is already empty.
			if (DataManager.getInstance(this).getShoppingListsAsArrayList().size() > 0) {

				listToDelete = DataManager.getInstance(this).getShoppingListsAsArrayList()
						.get(position);
				// Temporary lists are removed locally with no server call.
				if (listToDelete.isTempList()) {
					DataManager.getInstance(this).deleteList(listToDelete.getCode());
					DataManager.getInstance(this).saveLists(this);
				} else {
					JSONObject paramList = new JSONObject();
					JSONObject finalJson = new JSONObject();

					// {"list":{"label":..., "code":...}, "shopperCtx":..., "action":ACTION_REMOVE}
					try {
						paramList.put("label",
								listToDelete.getLabel().toString());
						paramList.put("code", listToDelete.getCode());
						finalJson.put("list", paramList);
						finalJson.put("shopperCtx", DataManager.getInstance(this).getShopperID());
						finalJson.put("action", MshopShoppingList.ACTION_REMOVE);
						// If a JSONException occurs, whatever part of the object was built is
						// still sent.
						Log.d("DataManager", finalJson.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					final HashMap<String, String> finalParam = new HashMap<String, String>();
					// The whole request body travels as one string under JSON_KEY.
					finalParam.put("JSON_KEY", finalJson.toString());
					final WSMessage request = new WSMessage(WSType.UPDATE_SHOPPING_LIST, finalParam, this);
					NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.PUT, this);
				}
				// A server list's removal above has had its reply, whose onOK deleted the list, so
				// this refresh drops its row too.
				updateList();
			}

		} else {
			final Intent intent = new Intent(this, ShoppingListDetail.class);
			// Outside edit mode, the adapter item at the tapped position supplies the code passed
			// to the detail screen.
			intent.putExtra(KEY_LIST, lvAdapter.getItem(position).getCode());
			startActivityForResult(intent, UPDATE_LISTS);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		// The base onKeyDown is never called, so back, which finishes the screen, is the only key
		// handled here.
		return false;
	}

	@Override
	public void onKO(final WSMessage wsMessage, final ArrayList<WSError> error) {
		super.onKO(wsMessage, error);

		// Only remove requests are examined error by error. UNKNOWN_SHOPPING_LIST means the server
		// does not know the list, so it is dropped locally anyway. Any other code shows the
		// network pop-up, once for each such error.
		if (wsMessage.getWs() == WSType.UPDATE_SHOPPING_LIST) {

			for (WSError wsError : error) {
				if (wsError.getCode().equalsIgnoreCase(WSError.UNKNOWN_SHOPPING_LIST)) {
					deleteClickedList();
				} else {

					standardPopUpError(getString(R.string.modal_network_title_alert),
							getString(R.string.modal_networkerror_text_content));
				}

			}
		}
		// Redraws after every failed request, including a failed GET_SHOPPING_LISTS.
		updateList();
	}

	@Override
	public void onOK(final WSMessage wsMessage) {
		if (wsMessage.getWs() == WSType.GET_SHOPPING_LISTS) {
			HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
			ArrayList<MshopShoppingList> shoppinglists = (ArrayList<MshopShoppingList>) result
					.get(DataManager.PARAM_SHOPPING_LISTS);

			// Server lists are merged into the local store, which is saved before it is checked
			// for emptiness.
			DataManager.getInstance(this).synchroWithLists(shoppinglists);
			DataManager.getInstance(this).saveLists(this);
			if (DataManager.getInstance(this).getShoppingListsList().isEmpty()) {
				toggleTuto();
			} else {
				toggleList();
				updateList();
			}
		} else if (wsMessage.getWs() == WSType.UPDATE_SHOPPING_LIST) {
			// The server confirmed the removal, so the list held in listToDelete is dropped
			// locally.
			deleteClickedList();
		}
	}

	private void toggleList() {
		findViewById(R.id.rl_tuto).setVisibility(View.GONE);
		findViewById(R.id.lv_list).setVisibility(View.VISIBLE);
		modifyButton.setVisibility(View.VISIBLE);
	}

	private void toggleTuto() {
		findViewById(R.id.rl_tuto).setVisibility(View.VISIBLE);
		findViewById(R.id.lv_list).setVisibility(View.GONE);
		modifyButton.setVisibility(View.GONE);
	}

	@SuppressWarnings("unchecked")
	private void updateList() {
		// An empty store shows the tutorial and hides the modify button instead of building an
		// empty adapter.
		if (DataManager.getInstance(this).getShoppingListsAsArrayList().isEmpty()) {
			toggleTuto();
		} else {
			lvAdapter = new ListItemAdapter(this, R.layout.listlists_elem, DataManager.getInstance(this)
					.getShoppingListsAsArrayList(), editMode);

			// Keep the scroll position across the adapter reset
			int index = lvLists.getFirstVisiblePosition();
			View v = lvLists.getChildAt(0);
			// Example: if row 5 is first visible and its top sits 12 px above the list, index is 5
			// and top is -12, and setSelectionFromTop restores that offset. With no child views
			// yet, top is 0.
			int top = (v == null) ? 0 : v.getTop();

			lvLists.setAdapter(lvAdapter);
			// The click listener is set again after each setAdapter call.
			lvLists.setOnItemClickListener(this);
			lvLists.setSelectionFromTop(index, top);

			toggleList();
		}

	}
}
