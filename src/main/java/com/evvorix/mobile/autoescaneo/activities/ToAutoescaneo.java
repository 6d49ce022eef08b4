/*
 * Shows a barcode image fetched for the current shopper ID and polls the trip-state service until
 * the server reports the shopper out of the trip, then closes the screen. A java.util.Timer fires
 * on its own thread, so each tick goes through CallWebService, which posts callGetTripStarted to
 * the UI thread to build and send the GET_TRIP_STATE request. Answers come back to onOK. onCreate
 * starts the first timer, and onResume only makes one when the field is null, so each visible
 * period has one timer; onPause cancels and clears it. Pressing Back asks the server to cancel the
 * trip, and that answer also ends the screen.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Status;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.ImageUrlCacheView;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class ToAutoescaneo extends MshopActivity {

	private ImageUrlCacheView barCode = null;
	/**
	 * Polling timer; null means no timer is running, which is the signal onResume checks.
	 */
	private Timer wsCaller = null;
	
 	@Override
	protected void onPause() {
 		super.onPause();
 		try {
			// A cancelled Timer cannot schedule again; nulling it tells onResume to build a new one.
			wsCaller.cancel();
			wsCaller.purge();
			wsCaller = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			if (wsCaller == null) {
				wsCaller = new Timer();
				wsCaller.schedule(new TimerTask() {
					@Override
					public void run() {
						CallWebService();
					}
				}, 1000, TIMER_WS_PERIOD);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onStop() {
		super.onStop();
		// onPause has normally cleared the field by this point; the check keeps this from acting
		// on a null timer.
		if (wsCaller != null) {
			wsCaller.cancel();
			wsCaller.purge();
		}
	}
	
 	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_trip);
        
        //FOOTER BAR
        footerBar = (FooterBar) findViewById(R.id.footer_bar);
        footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.general_img_alcampologo));
        
        
        //HEADER BAR
		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(false, false);
		headerBar.gettVTitle().setText(getString(R.string.starttrip_text_bartitle));

		((TextViewCustomFont)findViewById(R.id.tv_subtitle)).setTypeFace(this, "HelveticaNeue.ttf");
		((TextViewCustomFont)findViewById(R.id.tv_subtitle)).setText(R.string.autoescaneo_text_subtitle);
		
		barCode = (ImageUrlCacheView) findViewById(R.id.iucv_bar_code);
		// The image address joins the server base, the self-scan path and the shopper ID with no
		// separator, so the resources must carry any slashes themselves.
		barCode.getImg(getString(R.string.CONF_url_server_prod)+
				getString(R.string.CONF_url_autoescaneao_prod)+
				DataManager.getInstance(this).getShopperID());
		
 		//FULL SCREEN WIDTH
		barCode.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		// Minimum width is 80% of the display width, truncated to an int: a 720-pixel-wide screen
		// gives 576.
		barCode.setMinimumWidth((int)(this.getWindowManager().getDefaultDisplay().getWidth()*0.8));
		barCode.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		// The onResume that follows onCreate finds this timer and does not start a second one. The
		// first poll comes after 1000 ms, then one every TIMER_WS_PERIOD ms.
		wsCaller = new Timer();

        wsCaller.schedule(new TimerTask() {

            @Override
            public void run() {
                CallWebService();

            }
        }, 1000, TIMER_WS_PERIOD);
    }

    private void CallWebService()
    {
        // Timer ticks run off the UI thread, so the request is posted to the UI thread and this
        // call returns at once.
        runOnUiThread(callGetTripStarted);
    }
 	
    private Runnable callGetTripStarted = new Runnable() {
        public void run()
        {	
    		HashMap<String, String> params = new HashMap<String, String>();
    		params.put("shopperCtx", DataManager.getInstance(ToAutoescaneo.this).getShopperID());
            WSMessage request = new WSMessage(WSType.GET_TRIP_STATE, params, ToAutoescaneo.this);
            // The activity is both the message owner and the listener, so the answer arrives in
            // onOK.
            NetworkManager.getInstance().callWS(request,false,NetworkManager.RequestType.GET,ToAutoescaneo.this);
        };
    };

	
	@Override
	public void onOK(WSMessage wsMessage) {
		if(wsMessage.getWs()==WSType.GET_TRIP_STATE){
			HashMap<String, Object> result = DataManager.getInstance(ToAutoescaneo.this).ParseResponse(wsMessage);
			Status statut = (Status) result.get(DataManager.PARAM_STATUT);
			// Any other status keeps the screen open and the polling going.
			if (statut.getCode().equalsIgnoreCase(Status.OUT_OF_TRIP)) {
				// A poll posted before onPause can answer after onPause has cleared the field.
				if (wsCaller != null) {
					wsCaller.cancel();
					wsCaller.purge();
				}
				finish();
			}
		}else if (wsMessage.getWs() == WSType.CANCEL_CURRENT_TRIP) {
			wsCaller.cancel();
			wsCaller.purge();
			// Clears the image view's cache before the screen closes.
			barCode.flushCash();
			finish();
		}
	}

	
 	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
    		HashMap<String, String> params = new HashMap<String, String>();
    		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
            WSMessage request = new WSMessage(WSType.CANCEL_CURRENT_TRIP, params, this);
            NetworkManager.getInstance().callWS(request,false,NetworkManager.RequestType.GET,this);
		}
		// Returns false for every key, Back included; only Back sends the cancel request, and
		// other keys send nothing.
		return false;
	}
}
