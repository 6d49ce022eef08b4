/*
 * Lists the shopper's past trips. onCreate asks the server for GET_LIST_OF_HISTORICS, limited to
 * the configured history length, and onOK parses the reply into entries shown through a freshly
 * built adapter. Tapping an entry opens HistoricDetail with that entry as a Parcelable extra, and
 * the left header button or the back key closes the screen.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.adapters.HistoricsItemAdapter;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopHistoricListItem;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoricsList extends MshopActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	public static final String KEY_LIST = "CodeList";
    /**
     * Result code that HistoricDetail sets after a trip has been turned into a shopping list.
     */
    public static final int UPDATE_LISTS = 1;
	private ArrayList<MshopHistoricListItem> historicList;
	private ListView lvLists = null;
	private HistoricsItemAdapter lvAdapter = null;
	private ButtonOverlayed cancel = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offers_list);

		footerBar = (FooterBar)findViewById(R.id.footer_bar);
		footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.general_img_alcampologo));

		headerBar = (HeaderBar)findViewById(R.id.header_bar);
		headerBar.confButton(true, false);
		headerBar.gettVTitle().setText(getString(R.string.historiclist_text_bartitle));
		cancel = headerBar.getButtonLeft();
		cancel.setText(getString(R.string.offerslist_text_cancel));
		cancel.setOnClickListener(this);
		
		// The total row of the shared layout has no meaning for a list of trips, so it is hidden.
		findViewById(R.id.rl_total).setVisibility(View.GONE);


		lvLists = (ListView)findViewById(R.id.lv_list);
		lvLists.setOnItemClickListener(this);

		// get the informations from server
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
        // The history length from DataManager caps how many trips the server returns.
        params.put("limit", ""+DataManager.getInstance(this).getHistoryLenght());
		WSMessage request = new WSMessage(WSType.GET_LIST_OF_HISTORICS, params, this);
		NetworkManager.getInstance().callWS(request, true, NetworkManager.RequestType.GET, this);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
	{
		// The entry is passed under HistoricDetail.KEY_ID, the key HistoricDetail reads in
		// onCreate, and must be Parcelable for the cast.
		Intent intent = new Intent(HistoricsList.this, HistoricDetail.class);
		// store the selected
		intent.putExtra(HistoricDetail.KEY_ID,(Parcelable) lvAdapter.getItem(pos));
		startActivity(intent);

	}

	@Override
	public void onOK(WSMessage wsMessage)
	{
		if (wsMessage.getWs() == WSType.GET_LIST_OF_HISTORICS)
		{
			HashMap<String, Object> result =
					DataManager.getInstance(this).ParseResponse(wsMessage);
			// PARAM_HISTORICS holds the parsed entries; the cast is unchecked, and the list then
			// backs the adapter.
			historicList = (ArrayList<MshopHistoricListItem>)result.get(DataManager.PARAM_HISTORICS);
			updateList();
		}
	}

	/**
	 * update the list with the new list
	 */
	private void updateList() {

		lvAdapter = new HistoricsItemAdapter(this, R.layout.listhistoric_elem, historicList, false);
		// Scroll position is read before setAdapter resets it, then restored with
		// setSelectionFromTop.
		int index = lvLists.getFirstVisiblePosition();
		View v = lvLists.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();
		lvLists.setAdapter(lvAdapter);
		lvLists.setOnItemClickListener(this);
		lvLists.setSelectionFromTop(index, top);

	}

	/**
	 * to intercept back key pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
	    }
	    return false;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v)
	{
		if (v == cancel)
		{
			finish();
		}

	}
}
