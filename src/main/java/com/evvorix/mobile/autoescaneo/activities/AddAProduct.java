/*
 * Lets the shopper scan a product barcode and sends it, with the quantity typed in a field, to the
 * server as an add-by-quantity request. When the server answers with an updated basket, the
 * activity finishes with result 1. The surface callbacks and onResume open the camera and start a
 * CaptureActivityHandler, whose decoded results come back through handleDecode and then
 * handleDecodeInternally. Alongside scanning, a list of one-shot timers, one slot per allowed try,
 * fires TimerTaskCustom, which posts timerTaskRunnable to the UI thread to offer a retry or to
 * give up. tryNumber indexes the live slot and is shared by the timer setup, onPause, onResume and
 * the dialogs. Server replies arrive through onOK and onKO, and the EAN button hands over to a
 * manual code entry screen whose answer is handled in onActivityResult.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.client.android.camera.CameraManager;
import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.barcodeutils.CaptureActivityHandler;
import com.evvorix.mobile.autoescaneo.barcodeutils.DecodeFormatManager;
import com.evvorix.mobile.autoescaneo.barcodeutils.InactivityTimer;
import com.evvorix.mobile.autoescaneo.barcodeutils.ResultHandler;
import com.evvorix.mobile.autoescaneo.barcodeutils.ResultHandlerFactory;
import com.evvorix.mobile.autoescaneo.barcodeutils.ViewfinderView;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Basket;
import com.evvorix.mobile.autoescaneo.data.atomic.BasketItem;
import com.evvorix.mobile.autoescaneo.data.atomic.Offer;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.ProductQuantityEditText;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity permettant d'ajouter un produit au panier
 */
public class AddAProduct extends MshopActivity implements SurfaceHolder.Callback,
        View.OnClickListener, ProductQuantityEditText.EditTextImeBackListener {
    private static final String TAG = AddAProduct.class.getSimpleName();

    /**
     * Pause before the preview restarts after a bulk-mode scan, sent as a delayed restart_preview
     * message to the handler.
     */
    private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;
    private static final Set<ResultMetadataType> DISPLAYABLE_METADATA_TYPES = new HashSet<ResultMetadataType>(5);
    protected HeaderBar headerBar;
    protected ViewfinderView viewfinderView;
    protected TextView statusView;
    protected SurfaceView cameraPreviewHolder = null;
    protected ButtonOverlayed cancelButton = null;
    protected ButtonOverlayed eanButton = null;
    protected InactivityTimer inactivityTimer;
    protected AlertDialog failureDialog;
    protected AlertDialog retryDialog;
    /**
     * Number of timer slots; a timeout in the last slot (index threshold - 1) shows failureDialog
     * instead of retryDialog.
     */
    protected int threshold = 2;
    /**
     * One Timer per slot, and only the slot at tryNumber is ever scheduled. onPause sets that slot
     * to null so that onResume knows to rebuild it, and clearTimerNTasks leaves the list empty.
     */
    protected ArrayList<Timer> timeouts = null;
    protected ArrayList<TimerTaskCustom> timerTasks = null;
    /**
     * Chooses both the follow-up screen in toEanScreen (add or remove code entry) and whether onOK
     * checks or unchecks the changed trip list items.
     */
    protected boolean toAddProd = true;
    /**
     * Index into timeouts and timerTasks; only timerTaskRunnable raises it and only
     * onActivityResult resets it, so it stays within 0..threshold - 1.
     */
    protected int tryNumber = 0;
    ProgressDialog progressDialog = null;
    private ProductQuantityEditText number = null;
    /**
     * Null while the camera is closed; created by initCamera and quit and cleared by onPause and
     * by the retry button.
     */
    private CaptureActivityHandler handler;
    /**
     * Whether there is a camera surface.
     */
    private boolean hasSurface;
    /**
     * Set in initConst and again in each onResume from the launching intent; handleDecode branches
     * on it.
     */
    private Source source;
    /**
     * Affiche le dialogue de relance ou d'abandon quand le délai de scan expire
     */
    private final Runnable timerTaskRunnable = new Runnable() {
        @Override
        public void run() {
            // Each timeout either offers one more try or gives up. While tryNumber is below
            // threshold - 1, retryDialog is shown and tryNumber moves to the next timer
            // slot. After that, failureDialog is shown, and its OK finishes the activity.
            // With threshold 2, the first timeout shows retryDialog and the second shows failureDialog. The isShowing
            // checks stop a late timer from stacking a second copy of a dialog that is already
            // open.
            if (tryNumber < threshold - 1 && !retryDialog.isShowing() && !isFinishing()) {
                tryNumber++;
                retryDialog.show();
            }
            else if (tryNumber >= (threshold - 1) && !failureDialog.isShowing()
                    && !isFinishing()) {
                failureDialog.show();
            }
        }
    };

    static {
        DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.ISSUE_NUMBER);
        DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.SUGGESTED_PRICE);
        DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.ERROR_CORRECTION_LEVEL);
        DISPLAYABLE_METADATA_TYPES.add(ResultMetadataType.POSSIBLE_COUNTRY);
    }

    /**
     * Cancels every timer and task and empties both lists, so no stale timeout can fire later.
     * Null entries, left by onPause, are skipped. The lists stay allocated, so callers must have
     * built them first: onCreate does that before any call can reach here.
     */
    protected void clearTimerNTasks() {
        // clear the timers
        for (Timer timer : timeouts) {
            if (timer != null) {
                timer.cancel();
                // purge drops the cancelled task from the timer's queue; a cancelled Timer cannot
                // take new tasks, so these objects are thrown away.
                timer.purge();
            }
        }
        timeouts.clear();

        // clear the timertasks
        for (TimerTaskCustom timertask : timerTasks) {
            if (timertask != null) {
                timertask.cancel();
            }
        }
        timerTasks.clear();
    }

    /**
     * threshold sets the number of timer slots, which is the number of timeouts before failureDialog appears.
     * onCreate calls this before sizing the lists, so an override must set it here.
     */
    protected void defineThreshold() {
        threshold = 2;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    public Handler getHandler() {
        return handler;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    /**
     * Called with each decoded barcode. Only the NONE source has a case, so with NATIVE_APP_INTENT
     * the result is dropped after the inactivity countdown is reset.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        inactivityTimer.onActivity();

        ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);

        switch (source) {
            case NONE:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // In bulk mode nothing is sent to the server: a toast confirms the scan, the
                // preview restarts after the delay and the status text is reset.
                if (prefs.getBoolean("preferences_bulk_mode", false)) {
                    Toast.makeText(
                            this,
                            R.string.msg_bulk_mode_scanned,
                            Toast.LENGTH_SHORT).show();
                    // Wait a moment or else it will scan the same barcode continuously about 3 times
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(R.id.restart_preview, BULK_MODE_SCAN_DELAY_MS);
                    }
                    resetStatusView();
                    return;
                }
                handleDecodeInternally(rawResult, resultHandler, barcode);
                break;

        }
    }

    protected void handleDecodeInternally(Result rawResult, ResultHandler resultHandler, Bitmap barcode) {

        // Only EAN-13, EAN-8, UPC-A and CODE_128 are sent to the server, matched by comparing the
        // format's text with each format name and ignoring case.
        if (rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.EAN_13.getName())
                || rawResult.getBarcodeFormat().toString()
                .equalsIgnoreCase(BarcodeFormat.EAN_8.getName())
                || rawResult.getBarcodeFormat().toString()
                .equalsIgnoreCase(BarcodeFormat.UPC_A.getName())
                || rawResult.getBarcodeFormat().toString()
                .equalsIgnoreCase(BarcodeFormat.CODE_128.getName())) {

            // we have decoded the EAN, we can shut down the timers
            for (Timer timer : timeouts) {
                timer.cancel();
            }
            // The inactivity watch ends here, since a request is now in flight and the screen
            // waits for the reply.
            inactivityTimer.shutdown();

            HashMap<String, String> params = new HashMap<String, String>();

            params.put("shopperCtx", DataManager.getInstance(
                    getApplicationContext()).getShopperID());

            // Shorter codes are left-padded to 13 digits to fit the EAN-13 type sent below. UPC-A
            // "036000291452" (12 digits) becomes "0036000291452", and EAN-8 "96385074" becomes
            // "0000096385074". CODE_128 contents pass unchanged.
            if (rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.UPC_A.getName())) {
                params.put("codeValue", "0" + resultHandler.getDisplayContents().toString());
            } else if (rawResult.getBarcodeFormat().toString()
                    .equalsIgnoreCase(BarcodeFormat.EAN_8.getName())) {
                params.put("codeValue", "00000" + resultHandler.getDisplayContents().toString());
            } else {
                params.put("codeValue", resultHandler.getDisplayContents().toString());
            }

            params.put("codeType", ShoppingCart.EAN_13_SUBSITUTION);
            // The quantity is the field's raw text; the editor listener restores its start value
            // when it is empty or 0.
            params.put("quantity", number.getText().toString());

            WSMessage request = new WSMessage(WSType.ADD_PRODUCT_BY_QUANTITY, params,
                    this);

            // The reply comes back to this activity through onOK or onKO.
            NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);
        } else {
            // Unsupported barcode format, display the retry dialog
            retryDialog.show();
        }
    }

    /**
     * The alert cannot be dismissed with Back. OK only closes it, unlike failureDialog.
     */
    protected AlertDialog infoPopup(Activity current, int stringId) {
        // Used for the empty-or-zero quantity alert raised by the editor listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final TextView myMsg = new TextView(this);
        myMsg.setText(current.getString(stringId));
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextColor(Color.WHITE);
        builder.setView(myMsg)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(current.getString(R.string.modal_btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        return builder.create();
    }

    /**
     * Opens the camera on the given surface and creates the decode handler once; an existing
     * handler is kept. Failures are only logged, so the screen stays without decoding while the
     * timeout timers keep running.
     */
    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.get().openDriver(surfaceHolder);
            // Creating the handler starts the preview, which can also throw a
            // RuntimeException.
            if (handler == null) {
                handler = new CaptureActivityHandler(this, DataManager.getInstance(
                        getApplicationContext()).getDecodeFormats(), "");
            }
        } catch (IOException ioe) {
            Log.w(TAG, ioe);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unexpected error initializating camera", e);
        }
    }

    /**
     * Must run after setContentView, because it looks up views. hasSurface starts false so that
     * the first surfaceCreated opens the camera.
     */
    protected void initConst() {
        inactivityTimer = new InactivityTimer(this);
        source = Source.NONE;

        statusView = (TextView) findViewById(R.id.status_view);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        hasSurface = false;
    }

    /**
     * Rebuilds all slots and schedules only the slot at tryNumber. With threshold 2: the first
     * timeout sets tryNumber to 1 and shows retryDialog; Retry calls this method, which schedules
     * slot 1; when slot 1 fires, 1 >= threshold - 1, so failureDialog appears.
     */
    protected void initTimerNTasks() {

        // the timers of an earlier call are stopped, so that only the new ones fire
        clearTimerNTasks();

        // create the objects
        timeouts = new ArrayList<Timer>(threshold);
        timerTasks = new ArrayList<TimerTaskCustom>(threshold);

        // Each java.util.Timer runs its own background thread, so a slot costs one thread until it
        // is cancelled.
        for (int i = 0; i < threshold; i++) {
            timeouts.add(new Timer());
            timerTasks.add(new TimerTaskCustom());
        }

        // start the 1st timer
        timeouts.get(tryNumber).schedule(timerTasks.get(tryNumber), TIMER_BARCODE);
    }

    /**
     * failureDialog cannot be dismissed with Back, so the only way out is OK, which finishes the activity.
     */
    protected void instanciateFailureDialog(Activity current) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final TextView myMsg = new TextView(this);

        myMsg.setText(current.getString(R.string.modal_addproduct_text_A1_content));
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextColor(Color.WHITE);

        builder.setView(myMsg)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(current.getString(R.string.modal_btn_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                // Closing this dialog ends the screen, so the failure path always
                                // leaves the activity.
                                finish();
                            }
                        });
        failureDialog = builder.create();
    }

    /**
     * Builds the dialog offering a new scan or manual code entry. Unlike the other two dialogs it
     * stays cancelable, so Back closes it without running either button's action.
     */
    protected void instanciateRetryDialog(Activity current) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final TextView myMsg = new TextView(this);

        myMsg.setText(current.getString(R.string.modal_addproduct_text_A2_content));
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextColor(Color.WHITE);

        builder.setView(myMsg)
                .setPositiveButton(current.getString(R.string.modal_addproduct_btn_A2_retry),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                try {
                                    // A timeout that showed retryDialog has already incremented tryNumber,
                                    // so this starts the next slot; an unknown product or format
                                    // did not, so the current slot starts again. Fresh timers are
                                    // built, since a fired or cancelled one cannot be scheduled,
                                    // and any failure here is caught and printed so the dialog
                                    // can still close.
                                    initTimerNTasks();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.cancel();
                                // The camera is fully closed and then reopened through onResume.
                                // hasSurface is still true, so onResume calls initCamera directly.
                                // Its timer branch does nothing, because initTimerNTasks has just
                                // filled the current slot.
                                if (handler != null) {
                                    handler.quitSynchronously();
                                    handler = null;
                                }
                                inactivityTimer.onPause();
                                CameraManager.get().closeDriver();
                                onResume();
                            }
                        })
                .setNegativeButton(current.getString(R.string.modal_addproduct_btn_A2_ean),
                        new DialogInterface.OnClickListener() {
                            // Leads to the manual code screen, which stops every timer before it
                            // opens.
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                                // Clic sur le bouton EAN, ouverture de la saisie manuelle du code
                                toEanScreen();
                            }
                        });

        retryDialog = builder.create();
    }

    /**
     * The manual code screen is the only child started here, always with request code 1. A null
     * intent counts as a cancel: the tries start over from slot 0. Any returned intent passes
     * result 1 up and closes this screen too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) { // Cancel
            // redemarrer les timers
            tryNumber = 0;

            clearTimerNTasks();

            initTimerNTasks();

        } else {

            switch (requestCode) {
                case 1:
                    Intent resultIntent = new Intent();
                    setResult(1, resultIntent);
                    finish();
                    break;

            }

        }
    }

    /**
     * The left header button leaves the screen; the right one opens manual code entry.
     */
    public void onClick(View v) {
        if (v == cancelButton) {
            finish();
        }
        if (v == eanButton) {
            toEanScreen();
        }
    }

    /**
     * The order matters. The views must exist before initConst looks them up. Both dialogs are
     * built before the first timer, which could otherwise fire into an uncreated dialog.
     * defineThreshold runs before the lists are sized.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.add_product_by_quantity_scan);

        headerBar = (HeaderBar) findViewById(R.id.header_bar);
        headerBar.confButton(true, true);
        headerBar.gettVTitle().setText(R.string.addproduct_text_bartitle);
        cancelButton = headerBar.getButtonLeft();
        eanButton = headerBar.getButtonRight();
        cancelButton.setText(R.string.addproductcode_btn_cancel);
        cancelButton.setOnClickListener(this);
        headerBar.setButtonRightImage(this.getResources().getDrawable(R.drawable.scan_go_ean));
        eanButton.setOnClickListener(this);

        cameraPreviewHolder = (SurfaceView) findViewById(R.id.camera_surface);
        cameraPreviewHolder.getHolder().addCallback(this);
        cameraPreviewHolder.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        // Initialize the CameraManager.
        CameraManager.init(getApplication());

        // Initialize the constants
        initConst();
        instanciateFailureDialog(this);
        instanciateRetryDialog(this);

        number = (ProductQuantityEditText) findViewById(R.id.et_number);

        // Tapping the quantity field stops all timeouts while the user types. The current text is
        // stored as the start value and the field is cleared. The keyboard's Back then restarts
        // the timers through onImeBack.
        number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                number.startQuatity(number.getText().toString());
                clearTimerNTasks();
                number.setEditTextImeBackListener(AddAProduct.this);
                number.setText("");
            }
        });

        number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_NULL ||
                        event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    // Finishing the entry restarts the timeouts from the current slot.
                    initTimerNTasks();
                    // An empty or zero entry is put back to the start value. For example, "0" is
                    // replaced by the quantity shown before the tap, and the alert is displayed.
                    if (number.getText().toString().equalsIgnoreCase("")
                            || Integer.valueOf(number.getText().toString()) == 0) {
                        number.setText(number.startQuantity);
                        infoPopup(AddAProduct.this, R.string.quantityProductAlert).show();
                    }
                }
                // Returning false lets the default editor handling run as well, for instance
                // closing the keyboard on DONE.
                return false;
            }
        });

        defineThreshold();

        // create the objects
        timeouts = new ArrayList<Timer>(threshold);
        timerTasks = new ArrayList<TimerTaskCustom>(threshold);

        for (int i = 0; i < threshold; i++) {
            timeouts.add(new Timer());
            timerTasks.add(new TimerTaskCustom());
        }

        // start the 1st timer
        timeouts.get(tryNumber).schedule(timerTasks.get(tryNumber), TIMER_BARCODE);
    }

    /**
     * Stops the inactivity watch and every timer thread, so that no timeout dialog can be posted
     * to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();

        // cancel the allocated timers
        for (Timer timer : timeouts) {
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        }
        timeouts.clear();

        // clear the timertasks
        for (TimerTaskCustom timertask : timerTasks) {
            if (timertask != null) {
                timertask.cancel();
            }
        }
        timerTasks.clear();

        super.onDestroy();

    }

    /**
     * The keyboard was closed with Back during quantity entry, so the timeouts cleared on the tap
     * are restarted.
     */
    public void onImeBack(ProductQuantityEditText ctrl) {
        initTimerNTasks();
    }

    /**
     * Back closes the screen; every key, Back included, is reported as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return false;
    }

    /**
     * Each returned error is checked in turn, so a reply carrying several errors can open more
     * than one dialog. An expired basket closes the screen in production and otherwise shows the
     * popup.
     */
    @Override
    public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
        super.onKO(wsMessage, error);

        if (progressDialog != null) {
            progressDialog.cancel();
        }

        for (WSError wsError : error) {
            // A product unknown to the database leads to the retry or manual entry dialog. A
            // product missing from the store leads to failureDialog, which closes the screen.
            if (wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_DATABASE_ERROR)) {
                retryDialog.show();
            } else if (wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_STORE_ERROR)) {
                failureDialog.show();
            } else if (wsError.getCode().equalsIgnoreCase(WSError.BASKET_EXPIRED)) {

                if (DataManager.getInstance(getApplicationContext()).isProd()) {
                    finish();
                } else {
                    basketExpiredPopUp();
                }
            }
        }
    }

    /**
     * Only add, subtract and add-by-quantity replies are handled; any other reply leaves the
     * screen open.
     */
    @Override
    public void onOK(WSMessage wsMessage) {

        super.onOK(wsMessage);

        if (progressDialog != null) {
            progressDialog.cancel();
        }

        if (wsMessage.getWs().getNom().equalsIgnoreCase(WSType.ADD_PRODUCT.getNom())
                || wsMessage.getWs().getNom().equalsIgnoreCase(WSType.SUBSTRACT_PRODUCT.getNom())
                || wsMessage.getWs().getNom().equalsIgnoreCase(WSType.ADD_PRODUCT_BY_QUANTITY.getNom())) {

            HashMap<String, Object> result = DataManager.getInstance(this)
                    .ParseResponse(wsMessage);

            Basket basket = (Basket) result.get(DataManager.PARAM_BASKET);

            if (result.containsKey(DataManager.PARAM_OFFER)) {
                DataManager.getInstance(this).setToBeDisplayedOffer(
                        (Offer) result.get(DataManager.PARAM_OFFER));
            }

            // compareBaskets receives the new basket while the stored one is still the old, since
            // setCurrentBasket runs only afterwards.
            ArrayList<BasketItem> changedItems = DataManager.getInstance(this).compareBaskets(basket);

            // The products whose items changed are ticked on the trip list when adding, and
            // unticked otherwise.
            if (toAddProd) {
                for (BasketItem basketItem : changedItems) {
                    DataManager.getInstance(this).checkTripListItem(basketItem.getProduct());
                }
            } else {
                for (BasketItem basketItem : changedItems) {
                    DataManager.getInstance(this).uncheckTripListItem(basketItem.getProduct());
                }
            }

            DataManager.getInstance(this).setCurrentBasket(basket);

            // Result 1 matches the value passed up from the manual entry path, so the caller sees
            // the same outcome either way.
            Intent resultIntent = new Intent();
            setResult(1, resultIntent);
            finish();
        }
    }

    /**
     * Only the live slot is cancelled and nulled, because no other slot is scheduled. The null
     * marks it for onResume to rebuild. For example, a pause during slot 0 makes onResume schedule
     * a new slot 0 with a full TIMER_BARCODE delay, so the countdown starts over.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The lists are empty after clearTimerNTasks, for instance while the quantity is being
        // typed, and then there is nothing to stop.
        if (timeouts.size() > 0) {
            // stop the current timer and task for resume purpose
            timeouts.get(tryNumber).cancel();
            timeouts.get(tryNumber).purge();
            timeouts.set(tryNumber, null);

            timerTasks.get(tryNumber).cancel();
            timerTasks.set(tryNumber, null);
        }

        if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        inactivityTimer.onPause();
        CameraManager.get().closeDriver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resume the current timer
        resetStatusView();
        // A slot is rebuilt only when onPause nulled it; an empty list or a live slot is left
        // alone.
        if (timeouts != null && !timeouts.isEmpty() && timeouts.get(tryNumber) == null) {
            timeouts.set(tryNumber, new Timer());
            timerTasks.set(tryNumber, new TimerTaskCustom());
            timeouts.get(tryNumber).schedule(timerTasks.get(tryNumber), TIMER_BARCODE);
        }

        SurfaceView surfaceView = ((SurfaceView) findViewById(R.id.camera_surface));
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // surfaceCreated is not called again for a surface that still exists, so the camera is
        // opened here; otherwise it waits for that callback.
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        Intent intent = getIntent();
        String action = intent == null ? null : intent.getAction();
        if (intent != null && action != null) {
            // initCamera reads the decode formats only when it creates the handler. Formats stored
            // here therefore reach a handler created later, for instance from surfaceCreated.
            if (action.equals("com.google.zxing.client.android.SCAN")) {
                // Scan the formats the intent requested, and return the result
                // to the calling activity.
                source = Source.NATIVE_APP_INTENT;
                DataManager.getInstance(this).setDecodeFormats(
                        DecodeFormatManager.parseDecodeFormats(intent));

                if (intent.hasExtra("SCAN_WIDTH") && intent.hasExtra("SCAN_HEIGHT")) {
                    int width = intent.getIntExtra("SCAN_WIDTH", 0);
                    int height = intent.getIntExtra("SCAN_HEIGHT", 0);
                    // A framing size is applied only when both extras are positive; missing or
                    // zero values keep the default frame.
                    if (width > 0 && height > 0) {
                        CameraManager.get().setManualFramingRect(width, height);
                    }
                }
            } else {
                source = Source.NONE;
                DataManager.getInstance(this).setDecodeFormats(null);
            }
        } else {
            source = Source.NONE;
            DataManager.getInstance(this).setDecodeFormats(null);
        }
        inactivityTimer.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Called on every resume and after each bulk-mode scan, to put back the default status text
     * and show the viewfinder.
     */
    protected void resetStatusView() {
        statusView.setText(R.string.msg_default_status);
        statusView.setVisibility(View.VISIBLE);
        viewfinderView.setVisibility(View.VISIBLE);
    }

    private void showTimeoutDialog() {
        // timer tasks run on a background thread, the dialogs must be shown
        // on the UI thread
        runOnUiThread(timerTaskRunnable);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * The hasSurface guard opens the camera once per surface, even if the callback was registered
     * twice by onCreate and onResume.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    /**
     * With the surface gone, the next onResume waits for surfaceCreated before opening the camera.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Stops every timer and task and the inactivity watch before opening the code entry screen.
     * The lists keep the cancelled objects; on return, onActivityResult either rebuilds them or
     * finishes. Request code 1 is the one onActivityResult expects, and only the add screen
     * receives the typed quantity.
     */
    protected void toEanScreen() {
        for (Timer timer : timeouts) {
            timer.cancel();
            timer.purge();
        }
        for (TimerTask timerTask : timerTasks) {
            timerTask.cancel();
        }

        // stop watching for inactivity
        inactivityTimer.shutdown();
        if (toAddProd) {
            Intent i = new Intent(this, AddAProductCode.class);
            i.putExtra("productQuantity", number.getText().toString());
            startActivityForResult(i, 1);
        } else {
            Intent subtractAProduct = new Intent(this, RemoveAProductCode.class);
            startActivityForResult(subtractAProduct, 1);
        }
    }

    /**
     * The shown code only ever assigns NONE and NATIVE_APP_INTENT.
     */
    private enum Source {
        NATIVE_APP_INTENT, NONE, PRODUCT_SEARCH_LINK, ZXING_LINK
    }

    /**
     * Customized TimerTask implementation
     *
     */
    protected class TimerTaskCustom extends TimerTask {

        @Override
        public void run() {
            showTimeoutDialog();

        }

    }

}
