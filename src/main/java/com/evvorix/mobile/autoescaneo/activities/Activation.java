package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopStore;
import com.evvorix.mobile.autoescaneo.data.atomic.Status;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity waiting for the shopper's trip to start, then opening ChoiseTripType
 */
public class Activation extends MshopActivity {

    /**
     * Timer to call web service GetTripState periodically
     */
    private Timer wsCaller = null;

    @Override
    protected void onPause() {
        super.onPause();
        // There is no null check, so this relies on the timer having been set in onCreate or
        // onResume. onOK cancels it without clearing the field, so it is still non-null here.
        wsCaller.cancel();
        wsCaller.purge();
        wsCaller = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new timer is created only after onPause has cleared the field; the first resume keeps
        // the one started in onCreate. A cancelled Timer cannot take new tasks, so a fresh
        // instance is needed.
        if (wsCaller == null) {
            wsCaller = new Timer();
            wsCaller.schedule(new TimerTask() {
                public void run() {

                    // This runs on the timer's background thread; CallWebService hands the actual
                    // request over to the UI thread.
                    CallWebService();
                }
            }, 1000, TIMER_WS_PERIOD);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onPause normally clears the timer first, and this guard keeps the second cleanup from
        // touching a null field.
        if (wsCaller != null) {
            wsCaller.cancel();
            wsCaller.purge();
            wsCaller = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** Ask to DataManager to notify status of Battery */
        DataManager.getInstance(getApplicationContext()).
                setMustNotifyBattery(true);

        setContentView(R.layout.activation);

        /** Configuration of FooterBar */
        footerBar = (FooterBar) findViewById(R.id.footer_bar);
        /** Set Image in FooterBar */
        footerBar.setImageOnlyMode(getResources().
                getDrawable(R.drawable.general_img_alcampologo));
        
         /** Configuration of HeaderBar */
        headerBar = (HeaderBar) findViewById(R.id.header_bar);
        headerBar.confButton(false, false);
        headerBar.gettVTitle().
                setText(getString(R.string.activation_text_bartitle));
        
         /** HelveticaNeue Font for TextView subtitle and mail address */
        ((TextViewCustomFont)findViewById(R.id.tv_subtitle)).
                setTypeFace(this, "HelveticaNeue.ttf");
        ((TextViewCustomFont)findViewById(R.id.tv_mail)).
                setText(((TextViewCustomFont)findViewById(R.id.tv_mail)).
                getText() + " " + DataManager.getInstance(getApplicationContext()).getEmail());
        ((TextViewCustomFont)findViewById(R.id.tv_mail)).
                setTypeFace(this, "HelveticaNeue.ttf");
        
                // Polling starts here, before onResume; onResume then finds a non-null timer and
                // skips creating a second one. The first poll runs after 1000 ms, then every
                // TIMER_WS_PERIOD ms.
                wsCaller = new Timer();
        wsCaller.schedule(new TimerTask() {
            public void run() {

                CallWebService();
            }
        }, 1000, TIMER_WS_PERIOD);
    }

    /**
     * Launch Web Service
     */
    private void CallWebService() {
        /**
         * Run the web service call on the UI thread
         */
        runOnUiThread(callGetTripStarted);
    }

    @Override
    public void onOK(WSMessage wsMessage) {
        // Polls that are already in flight can still answer after finish(), and the isFinishing()
        // checks keep ChoiseTripType from being started more than once.
        if (wsMessage.getWs() == WSType.GET_TRIP_STATE) {
            /** GetTripState succefully executed */

            /** Get response from GetTripState */
            HashMap<String, Object> result = DataManager.getInstance(this).
                    ParseResponse(wsMessage);

            /** Statut of web service */
            Status statut = (Status) result.get(DataManager.PARAM_STATUT);

            /**
             * Trip has started
             */
            if (statut.getCode().
                    equalsIgnoreCase(Status.TRIP_STARTED) && !isFinishing()) {
                /** Set shop in DataManager */
                DataManager.getInstance(this).
                        setCurrentStore((MshopStore) result.
                        get(DataManager.PARAM_STORE));
                /**
                 * Stop the timer: Call Web Service
                 */
                // A poll posted before onPause can answer after onPause has cleared the field.
                if (wsCaller != null) {
                    wsCaller.cancel();
                    // The field is not cleared after cancelling, so a later onPause can still call
                    // cancel on it.
                    wsCaller.purge();
                }
                /** Start the chose activity */
                startActivity(new Intent(getApplicationContext(),
                        ChoiseTripType.class));
                finish();
            }
        } else if (wsMessage.getWs() == WSType.GET_MSHOP_STORE_PARAMETER &&
                !isFinishing()) {
            /**
             * Stop the timer: Call Web Service
             */
            if (wsCaller != null) {
                wsCaller.cancel();
                wsCaller.purge();
            }
            /** Start the chose activity */
            startActivity(new Intent(getApplicationContext(),
                    ChoiseTripType.class));
            finish();
        }else if (wsMessage.getWs() == WSType.CANCEL_CURRENT_TRIP &&
                !isFinishing()) {
            /**
             * Stop the timer: Call Web Service
             */
            if (wsCaller != null) {
                wsCaller.cancel();
                wsCaller.purge();
            }
            // Once the trip is cancelled, the activity closes without opening another screen.
            finish();
        }

    }

    /**
     * Runnable For Web Service GetTripState
     */
    private Runnable callGetTripStarted = new Runnable() {
        public void run() {
            /** Data for call WS GetTripState */
            HashMap<String, String> params = new HashMap<String, String>();
            /** Add shopper context to send at ws */
            params.put("shopperCtx", DataManager.getInstance(Activation.this)
                    .getShopperID());
            /** WS */
            WSMessage request = new WSMessage(
                    WSType.GET_TRIP_STATE, params, Activation.this);

            /**
             * GET web service GetTripState
             */
            NetworkManager.getInstance().callWS(request, false,
                    NetworkManager.RequestType.GET, Activation.this);
        }
    };
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only BACK sends CancelCurrentTrip, and the activity closes when that response reaches
        // onOK, not here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
           /** Data for call WS CancelCurrentTrip */
            HashMap<String, String> params = new HashMap<String, String>();
            /** Add shopper context to send at ws */
            params.put("shopperCtx", DataManager.getInstance(getApplicationContext())
                    .getShopperID());
            /** WS */
            WSMessage request = new WSMessage(
                    WSType.CANCEL_CURRENT_TRIP, params, this);

            /**
             * GET web service CancelCurrentTrip
             */
            NetworkManager.getInstance().callWS(request, false,
                    NetworkManager.RequestType.GET, this);
        }
       // This returns false for every key, so no key event is reported as consumed.
       return false;
    }
}
