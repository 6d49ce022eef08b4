/*
 * Camera screen that scans a product barcode and asks the server to subtract that product from the
 * shopper's basket. It inherits the camera, timer and dialog machinery from AddAProduct. onCreate
 * wires the views, builds the dialogs and arms the first scan timeout. handleDecodeInternally then
 * turns an accepted scan into a SUBSTRACT_PRODUCT request, and the network layer reports back to
 * this activity, where onKO maps error codes to dialogs. The dialogs are built in onCreate because
 * a response can show them at any time after the first scan.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.barcodeutils.ResultHandler;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

/**
 * Barcode screen that removes a product from the basket. It reuses the AddAProduct scanning flow
 * and adds notInBasketDialog for the case where the product is not in the basket.
 */
public class RemoveAProduct extends AddAProduct {
    /**
     * Built once in onCreate. onKO calls show() on it directly, so it must exist before any
     * request is answered.
     */
    protected AlertDialog notInBasketDialog = null;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,true);
        setContentView(R.layout.remove_product_scan);

        headerBar = (HeaderBar)findViewById(R.id.header_bar);
        headerBar.confButton(true, true);
        headerBar.gettVTitle().setText(R.string.removeproduct_text_bartitle);
        footerBar = (FooterBar) findViewById(R.id.footer_bar);
        footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.general_img_alcampologo));

        cameraPreviewHolder = (SurfaceView)findViewById(R.id.camera_surface);

        // Registers this activity as the surface callback so the camera can start once the preview
        // surface exists. SURFACE_TYPE_PUSH_BUFFERS is needed for camera previews on old Android
        // versions and is ignored on newer ones.
        cameraPreviewHolder.getHolder().addCallback(this);
        cameraPreviewHolder.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        CameraManager.init(getApplication());

        cancelButton = headerBar.getButtonLeft();
        eanButton = headerBar.getButtonRight();

        cancelButton.setText(R.string.addproductcode_btn_cancel);
        cancelButton.setOnClickListener(this);

        eanButton.setOnClickListener(this);
        headerBar.setButtonRightImage(this.getResources().getDrawable(R.drawable.scan_go_ean));

        // All three dialogs are created before any scan can finish, since handleDecodeInternally
        // and onKO show them without creating them.
        instanciateFailureDialog(this);
        instanciateRetryDialog(this);
        instanciateNotInBasketDialog(this);
        super.initConst();
        toAddProd = false;

        // Both lists are sized by threshold and filled in step, so the Timer and the
        // TimerTaskCustom at index i belong together.
        timeouts = new ArrayList<Timer>(threshold);
        timerTasks = new ArrayList<TimerTaskCustom>(threshold);

        for(int i = 0; i < threshold;i++){
            timeouts.add(new Timer());
            timerTasks.add(new TimerTaskCustom());
        }

        // Only the timer at index tryNumber is armed, and it runs its task after TIMER_BARCODE
        // milliseconds. The other entries stay idle.
        timeouts.get(tryNumber).schedule(timerTasks.get(tryNumber),TIMER_BARCODE);

    }
    @Override
    protected void handleDecodeInternally(Result rawResult, ResultHandler resultHandler, Bitmap barcode) {
        Log.d("sbradaradgeant",rawResult.getBarcodeFormat().toString());
        // Only EAN-13, EAN-8, UPC-A and CODE_128 are accepted. Any other format shows retryDialog and sends
        // no request.
        if(!rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.EAN_13.getName())
                && !rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.EAN_8.getName())
                && !rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.UPC_A.getName())
                && !rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.CODE_128.getName()))
        {
            retryDialog.show();
        }
        else {
            // Every timer is cancelled before the request goes out, so no scan timeout fires while
            // the server answers. A cancelled Timer cannot be scheduled again, so these lists have
            // to be rebuilt before any reuse.
            for(Timer timer : timeouts){
                timer.cancel();
                timer.purge();
            }
            inactivityTimer.shutdown();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("shopperCtx",DataManager.getInstance(this).getShopperID());

            // UPC-A and EAN-8 codes are left-padded with zeros to EAN-13 length
            if(rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.UPC_A.getName())){
                // For example, the UPC-A code 036000291452 is sent as 0036000291452. The EAN-8
                // code 96385074 becomes 0000096385074, which is 13 digits in both cases.
                params.put("codeValue","0"+resultHandler.getDisplayContents().toString());
            }
            else if(rawResult.getBarcodeFormat().toString().equalsIgnoreCase(BarcodeFormat.EAN_8.getName())){
                params.put("codeValue","00000"+resultHandler.getDisplayContents().toString());
            }
            else {
                params.put("codeValue", resultHandler.getDisplayContents().toString());
            }
            // codeType is the EAN-13 substitution value for every accepted format, CODE_128
            // included.
            params.put("codeType",ShoppingCart.EAN_13_SUBSITUTION);

            WSMessage request = new WSMessage(WSType.SUBSTRACT_PRODUCT, params, this);
            // Sent as GET with this activity as the callback, so the outcome arrives in onKO below
            // or in the inherited onOK.
            NetworkManager.getInstance().callWS(request, false, NetworkManager.RequestType.GET, this);

        }

    }

	
    /**
     * The builder and the TextView use this activity, and current only supplies the OK label. Back
     * cannot dismiss the dialog. OK cancels it and then closes the whole scan screen.
     */
    protected void instanciateNotInBasketDialog(Activity current){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView myMsg = new TextView(this);
        myMsg.setText(R.string.modal_removeproduct_text_A3_content);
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

        notInBasketDialog = builder.create();

    }

    @Override
    public void onKO(WSMessage wsMessage, ArrayList<WSError> error){
        // The parent's handling runs first, then each returned error is checked in turn. A list
        // holding several known codes shows several dialogs, and unknown codes add nothing beyond
        // the parent's reaction.
        super.onKO(wsMessage,error);
        for(WSError wsError : error) {
            if(wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_DATABASE_ERROR)){
                failureDialog.show();
            }
            else if(wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_STORE_ERROR)){
                failureDialog.show();
            }
            else if(wsError.getCode().equalsIgnoreCase(WSError.PRODUCT_NOT_IN_BASKET_ERROR)){
                notInBasketDialog.show();
            }
            else if(wsError.getCode().equalsIgnoreCase(WSError.BASKET_EXPIRED)){
                // When isProd() is true, an expired basket just closes this screen. Otherwise
                // basketExpiredPopUp is shown.
                if(DataManager.getInstance(this).isProd())
                    finish();
                else
                    basketExpiredPopUp();
            }
        }
    }


}
