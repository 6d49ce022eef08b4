/*
 * Camera screen that scans a product and adds it to a shopping list rather than the basket. Launch
 * extras choose the target: an "intrip" extra selects the trip list, and otherwise the list named
 * by the "CodeList" extra is used. An accepted scan requests GET_PRODUCT_INFO. onOK then wraps the
 * product as a BARCODE list item, adds it unless an equal item is present, returns result 1 and
 * closes. The typed-code screen ScanProductListCode is started for result with the same extras.
 * Its data-carrying return on request code 1 is passed on the same way, while a return without
 * data rebuilds the scan timers.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.barcodeutils.ResultHandler;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.ListItemType;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.ProductItem;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

public class ScanProductList extends AddAProduct{
    /**
     * Name of the target shopping list. It stays empty in trip mode, and is null when not in trip
     * mode if the CodeList extra is absent.
     */
    private String codeValue = "";
    /**
     * True when the intent carries an "intrip" extra at all; the extra's value is never read.
     */
    private boolean isInTrip = false;

    /**
     * Fixes threshold, which sizes the per-try timer lists, at 3 for this screen.
     */
    @Override
    protected void defineThreshold(){
        threshold = 3;
    }



    /**
     * Same non-cancelable dialog shape as the other scan screens, but with the alternative
     * message. OK closes this screen without calling setResult, so the caller receives no data.
     */
    @Override
    protected void instanciateFailureDialog(Activity current){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView myMsg = new TextView(this);
        myMsg.setText(current.getString(R.string.modal_addproduct_text_A1_content_alternative));
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextColor(Color.WHITE);
        builder.setView(myMsg)
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(current.getString(R.string.modal_btn_ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        failureDialog = builder.create();

    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Uses the one-argument parent onCreate, whereas the removal screens pass an extra true.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_product_scan);

        isInTrip = getIntent().hasExtra("intrip");
        if(!isInTrip)
            codeValue = getIntent().getStringExtra("CodeList");

        headerBar = (HeaderBar)findViewById(R.id.header_bar);
        headerBar.confButton(true, true);
        headerBar.gettVTitle().setText(R.string.addproduct_text_bartitle);

        cancelButton = headerBar.getButtonLeft();
        cancelButton.setText(getString(R.string.tuto_btn_close));
        cancelButton.setOnClickListener(this);

        footerBar = (FooterBar) findViewById(R.id.footer_bar);
        footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.general_img_alcampologo));

        cameraPreviewHolder = (SurfaceView)findViewById(R.id.camera_surface);
        cameraPreviewHolder.getHolder().addCallback(this);
        cameraPreviewHolder.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        CameraManager.init(getApplication());

        eanButton = headerBar.getButtonRight();
        eanButton.setOnClickListener(this);
        headerBar.setButtonRightImage(this.getResources().getDrawable(R.drawable.scan_go_ean));

        // Only the failure and retry dialogs are built, since this screen has no basket-related
        // errors to show.
        instanciateFailureDialog(this);
        instanciateRetryDialog(this);

        super.initConst();
        // Set to true here, while both removal screens set it to false.
        toAddProd = true;



    }

    /**
     * Replaces the parent's click handling: only the EAN button and the close button react.
     */
    @Override
    public void onClick(View v) {
        if(v == eanButton) {
            toEanScreen();
        }
        else if (v == cancelButton ){
            finish();
        }
    }

    protected void toEanScreen(){
        // Timers are stopped before leaving, so no scan timeout fires while the typed-code screen
        // is in front. onActivityResult rebuilds them if the user comes back without data.
        for(Timer timer : timeouts){
            timer.cancel();
            timer.purge();
        }
        inactivityTimer.shutdown();
        Intent intent = new Intent(this, ScanProductListCode.class);
        // Passes on the same mode, so the typed-code screen adds to the same list.
        if(isInTrip)
            intent.putExtra("intrip",isInTrip);
        else
            intent.putExtra("CodeList",codeValue);
        // Request code 1 is the only one onActivityResult acts on.
        this.startActivityForResult(intent, 1);

    }

    @Override
    protected void handleDecodeInternally(Result rawResult, ResultHandler resultHandler, Bitmap barcode) {
        // EAN-8 is not accepted here, unlike in RemoveAProduct, so it shows retryDialog.
        if(!rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.EAN_13.getName())
                && !rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.UPC_A.getName())
                && !rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.CODE_128.getName()))
        {
            retryDialog.show();
        }
        else {
            for(Timer timer : timeouts){
                timer.cancel();
                timer.purge();
            }
            inactivityTimer.shutdown();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("shopperCtx",DataManager.getInstance(this).getShopperID());

            // UPC-A codes are left-padded with a zero to EAN-13 length
            if(rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.UPC_A.getName())){
                // For example, the UPC-A code 036000291452 is sent as 0036000291452.
                params.put("codeValue","0"+resultHandler.getDisplayContents().toString());
            }
            else {
                params.put("codeValue", resultHandler.getDisplayContents().toString());

            }
            params.put("codeType",ShoppingCart.EAN_13_SUBSITUTION);

            // Only product details are requested here; the list change itself happens in onOK.
            WSMessage request = new WSMessage(WSType.GET_PRODUCT_INFO, params, this);
            NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);

        }
    }

    @Override
    public void onOK(WSMessage wsMessage) {
        super.onOK(wsMessage);
        // Reads the ProductItem that the parsed response holds under PARAM_PRODUCT.
        HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
        ProductItem product = (ProductItem) result.get(DataManager.PARAM_PRODUCT);

        // Items created from scans are typed BARCODE and built from the product code and the
        // department id of its need unit.
        MshopShoppingListItem newItem = new MshopShoppingListItem(new ListItemType("BARCODE"), product.getCode(), product.getNeedUnit().getDepartment_id(), product);
        if (isInTrip) {
            // Trip list additions are not followed by saveLists here, unlike shopping list
            // additions.
            if(!AlreadyInList(DataManager.getInstance(getApplicationContext()).getTripList(),newItem ))
                DataManager.getInstance(getApplicationContext()).getTripList().add(newItem);
        }
        else{
            if(!AlreadyInList(DataManager.getInstance(getApplicationContext()).getShoppingListItems(codeValue),newItem )){
                DataManager.getInstance(getApplicationContext()).getShoppingListItems(codeValue).add(newItem);
                DataManager.getInstance(getApplicationContext()).saveLists(getApplicationContext());
            }
        }
        // Result 1 with an empty intent is returned even when the item was already in the list, so
        // every successful lookup ends the screen the same way.
        Intent resultIntent = new Intent();
        setResult(1, resultIntent);
        finish();
    }
    /**
     * Linear scan with isEqualTo. It returns true on the first match, and false for an empty list
     * or when nothing matches.
     */
    private boolean AlreadyInList(ArrayList<MshopShoppingListItem> items, MshopShoppingListItem newItem){
        boolean found;
        for(MshopShoppingListItem item : items){
            if(item.isEqualTo(newItem)) {
                found = true;
                return found;
            }
        }
        found=false;
        return found;
    }

    @Override
    public void onKO(WSMessage wsMessage, ArrayList<WSError> error){
        // Only the two unknown-product codes get the failure dialog here; other codes get only the
        // parent's handling.
        super.onKO(wsMessage,error);
        for(WSError wsError : error) {
            if(wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_DATABASE_ERROR)){
                failureDialog.show();
            }
            else if(wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_STORE_ERROR)){
                failureDialog.show();
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null intent means the typed-code screen closed without a result, for example when the
        // user pressed Back. The timers cancelled in toEanScreen are cleared and rebuilt so
        // scanning resumes with new Timer objects.
        if(data == null ){
            clearTimerNTasks();
            initTimerNTasks();
        }
        else{

            // With data and request code 1, result 1 is passed on to this screen's caller and the
            // screen closes. The child's resultCode is not checked. Other request codes leave the
            // timers stopped.
            switch(requestCode) {
                case 1 :
                    Intent resultIntent = new Intent();
                    setResult(1, resultIntent);
                    finish();
                    break;
                default:
                    break;

            }
        }
    }



}
