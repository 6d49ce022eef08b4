/*
 * Lists the stores returned by GET_STORE_LIST and, when one is tapped, loads its promotions of the
 * day and opens PromoChoosenShop. onCreate sends the store request with the shopper context from
 * DataManager. onItemClick saves the tapped store as the current store before asking for its
 * promotions. Both replies arrive in onOK, which tells them apart by their WSType.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.adapters.OffersItemAdapter;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopStore;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.ArrayList;
import java.util.HashMap;

public class OffersList extends MshopActivity implements AdapterView.OnItemClickListener, View.OnClickListener{

    /** Class data members **/
	private ListView lvLists = null;
	private OffersItemAdapter lvAdapter = null;
	
	/** Buttons **/
	private ButtonOverlayed close;
    /**
     * Last store list received. It is replaced whole on each GET_STORE_LIST reply and handed to a
     * new adapter.
     */
    private ArrayList<MshopStore> storeList;
	
	/** Statics values **/
	public static final String KEY_LIST = "CodeList";
	
    public static final int UPDATE_LISTS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offers_list);

        footerBar = (FooterBar) findViewById(R.id.footer_bar);
        footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.general_img_alcampologo));
		
		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(true,false);
		headerBar.gettVTitle().setText(getString(R.string.offerslist_text_bartitle));
        close = headerBar.getButtonLeft();
        close.setText(getString(R.string.offerslist_text_cancel));
        close.setOnClickListener(this);
		
		TextViewCustomFont tvTitle = (TextViewCustomFont) findViewById(R.id.tvc_listlabel);
		tvTitle.setText(R.string.offerslist_text_title);
		
		lvLists = (ListView) findViewById(R.id.lv_list);
		lvLists.setOnItemClickListener(this);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("shopperCtx",DataManager.getInstance(this).getShopperID());

        WSMessage request = new WSMessage(WSType.GET_STORE_LIST, params,this);
        // The second argument is true for both requests made from this screen.
        NetworkManager.getInstance().callWS(request, true, NetworkManager.RequestType.GET, this);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The adapter's item at the tapped position becomes the current store, and its code is
        // read back from DataManager. The later intent's title therefore comes from the same
        // store.
        DataManager.getInstance(this).setCurrentStore(lvAdapter.getItem(pos));

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("storeCode",DataManager.getInstance(this).getCurrentStore().getCode());
        params.put("shopperCtx",DataManager.getInstance(this).getShopperID());
        WSMessage request = new WSMessage(WSType.GET_PROMOTION_OF_THE_DAY, params,this);
        NetworkManager.getInstance().callWS(request, true, NetworkManager.RequestType.GET, this);
    }

    @Override
    public void onOK(WSMessage wsMessage) {
        // Replies are matched by identity against the WSType constants. A reply of any other type
        // is ignored.
        if(wsMessage.getWs() == WSType.GET_STORE_LIST)
		{
            HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
            storeList = (ArrayList<MshopStore>) result.get(DataManager.PARAM_STORES);

            Log.i("", "lista de tiendas: "+storeList);
            updateList();
		}
        else if(wsMessage.getWs() == WSType.GET_PROMOTION_OF_THE_DAY){
            HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
            // The promotions are kept in DataManager rather than in the intent, and only the store
            // label travels as the KEY_STORE_NAME extra.
            DataManager.getInstance(this).setPromotions((ArrayList)result.get(DataManager.PARAM_PROMOTIONS));
            Intent intent = new Intent(this, PromoChoosenShop.class);
            intent.putExtra(PromoChoosenShop.KEY_STORE_NAME,DataManager.getInstance(this).getCurrentStore().getLabel());
            startActivity(intent);
        }
	}

    /**
     * Updates the store list
     */
    private void updateList()
    {
        // A new adapter is made on every update. The first visible row and its pixel offset are
        // read before setAdapter and reapplied after it, so the scroll position survives. Example:
        // row 5 scrolled 12 px up gives index 5 and top -12. With no rows yet, top falls back to
        // 0.
        lvAdapter = new OffersItemAdapter(this, R.layout.listlists_elem,storeList,false);
        int index = lvLists.getFirstVisiblePosition();
        View v = lvLists.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        lvLists.setAdapter(lvAdapter);
        lvLists.setOnItemClickListener(this);
        lvLists.setSelectionFromTop(index, top);
    }


	
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event)
    {
    		// Back closes the screen, and returning false reports the key as not consumed.
    		if ( keyCode == KeyEvent.KEYCODE_BACK )
    			finish();
		return false;
    }

    @Override
    public void onClick(View v) {
        if (v==close)
            finish();
    }
}
