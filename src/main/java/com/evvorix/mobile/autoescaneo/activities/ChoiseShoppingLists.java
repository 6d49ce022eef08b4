/*
 * Lists the shopper's shopping lists and opens ChoiseShoppingListDetail for the one picked,
 * passing its code under KEY_LIST. onCreate loads the stored lists through DataManager.loadLists
 * and shows them. onOK replaces the stored lists with a GET_SHOPPING_LISTS answer, saves them and
 * redraws. A list opens from a row tap or from its check box. When the detail screen returns
 * CLOSE_CHOOSE_LIST this screen finishes too, and back or cancel return to ChoiseTripType.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.ListView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.adapters.ListItemChoisableAdapter;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is able to display existing list and possible to check one of
 * them.
 */
public class ChoiseShoppingLists extends MshopActivity implements
		OnClickListener, OnItemClickListener {
	/** The UPDATE_LISTS static int used for Acivity Result. */
	public static final int UPDATE_LISTS = 1;

	/** The constant to get the intent extra for list code. */
	public static final String KEY_LIST = "CodeList";

	/** The validButton ButtonOverlayed */
	private ButtonOverlayed validButton = null;

	/** The lvLists ListView */
	private ListView lvLists = null;

	/** The lvAdapter ListItemChoisableAdapter */
	private ListItemChoisableAdapter lvAdapter = null;

	/** The cancelButton ButtonOverlayed */
	private ButtonOverlayed cancelButton = null;

	/** The choosen MshopShoppingList */
	private MshopShoppingList choosen = null;

	/** The oldClockedView, used to store previous view */
	private View oldClockedView = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.trip_list_selection);

		footerBar = (FooterBar) findViewById(R.id.footer_bar);
		footerBar.getCentralButton().setVisibility(View.INVISIBLE);

		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(true, false);
		headerBar.gettVTitle()
				.setText(getString(R.string.listchoise_text_bartitle));
		// getDimensionPixelSize already yields pixels, so the PX unit keeps the size from being
		// scaled a second time.
		headerBar.gettVTitle().setTextSize(
				TypedValue.COMPLEX_UNIT_PX,
				getApplicationContext().getResources().getDimensionPixelSize(
						R.dimen.police_13));

		cancelButton = headerBar.getButtonLeft();
		cancelButton.setText(R.string.offerslist_text_cancel);
		cancelButton.setOnClickListener(this);

		lvLists = (ListView) findViewById(R.id.lv_list);
		lvLists.setOnItemClickListener(this);

		// Stored lists are loaded before updateList so that the first adapter has data to show.
		DataManager.getInstance(this).loadLists(this);

		updateList();
	}

	@Override
	public void onClick(final View v) {

		if (v == validButton) {
			// Nothing opens until a list has been chosen.
			if (choosen != null) {
				Intent myIntent = new Intent(this,
						ChoiseShoppingListDetail.class);
				myIntent.putExtra(KEY_LIST, choosen.getCode());
				startActivityForResult(myIntent, 0);
			}

		} else if (v == cancelButton) {

			startActivity(new Intent(this, ChoiseTripType.class));
			finish();

		} else if (v instanceof CheckBox) {
			((ListItemChoisableAdapter) lvLists.getAdapter())
					.check((CheckBox) v);
			
			// The adapter marks the tapped box, then the chosen list is read back from it and its
			// detail opens at once; every launch uses request code 0.
			choosen = ((ListItemChoisableAdapter) lvLists.getAdapter())
			.getCheckedList();
			
			Intent myIntent = new Intent(this,
					ChoiseShoppingListDetail.class);
			myIntent.putExtra(KEY_LIST, choosen.getCode());
			startActivityForResult(myIntent, 0);
		}

	}

	/**
	 * A CANCEL_CURRENT_TRIP answer closes this screen.
	 */
	@Override
	public void onOK(final WSMessage wsMessage) {
		if (wsMessage.getWs() == WSType.GET_SHOPPING_LISTS) {
			HashMap<String, Object> result = DataManager.getInstance(this)
					.ParseResponse(wsMessage);
			
			ArrayList<MshopShoppingList> shoppinglists = (ArrayList<MshopShoppingList>) result
					.get(DataManager.PARAM_SHOPPING_LISTS);
			
			DataManager.getInstance(this).setShoppingListsList(shoppinglists);

			DataManager.getInstance(this).saveConf(this);
			updateList();
		} else if (wsMessage.getWs() == WSType.CANCEL_CURRENT_TRIP) {
			finish();
		}
	}

	/**
	 * When no lists are stored, the current adapter is kept. Otherwise a new adapter is built and
	 * the scroll position is restored as in the detail screen.
	 */
	private void updateList() {

		if (!DataManager.getInstance(
				this).getShoppingListsAsArrayList().isEmpty()) {
			lvAdapter = new ListItemChoisableAdapter(this,
					R.layout.listlists_elem_selectable, DataManager.getInstance(
							this).getShoppingListsAsArrayList(), this);

			int index = lvLists.getFirstVisiblePosition();

			View v = lvLists.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();

			lvLists.setAdapter(lvAdapter);

			lvLists.setSelectionFromTop(index, top);

		}
	}

	/**
	 * pos indexes the adapter's items directly, so the row order must match that list.
	 */
	@Override
	public void onItemClick(final AdapterView<?> l, final View v,
			final int pos, final long id) {
		Intent myIntent = new Intent(this, ChoiseShoppingListDetail.class);
		myIntent.putExtra(KEY_LIST, lvAdapter.items.get(pos).getCode());
		startActivityForResult(myIntent, 0);
	}

	/**
	 * Back returns to the trip-type screen and closes this one.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			startActivity(new Intent(this, ChoiseTripType.class));
			finish();
			return false;
		}
		return false;

	}

	/**
	 * The switch is on resultCode, not requestCode, because every detail launch uses 0. The detail
	 * screen sets CLOSE_CHOOSE_LIST when it goes on to the promotion screen.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			switch (resultCode) {

			case ChoiseShoppingListDetail.CLOSE_CHOOSE_LIST:
				finish();
				break;
			default:
				break;
			}
		}
	}
}
