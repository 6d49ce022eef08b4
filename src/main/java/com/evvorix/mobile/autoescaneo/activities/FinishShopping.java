/*
 * Ends a shopping trip by scanning a barcode with the camera flow inherited from AddAProduct. On
 * creation it requests the end-of-trip promotions, and onOK stores them in DataManager. A decoded
 * barcode is sent as an END_OF_TRIP request; when it succeeds the next screen is PromoEndTrip if
 * promotions are stored, or AssistanceChoise if the list is empty. Cancel and the back key both
 * clear the stored promotions and return to ShoppingCart. onOK also routes CANCEL_CURRENT_TRIP and
 * REQUIRES_ASSISTANCE responses, choosing the next screen from the returned status code.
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
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.barcodeutils.ResultHandler;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Status;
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
 * Class to finish the shopping trip using the barcode scanner
 * 
 */
public class FinishShopping extends AddAProduct implements View.OnClickListener {

	/** {@inheritDoc}*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finish_shopping_scan);

		// A partir del context podemos instanciar los componentes propios de la activity  
		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.gettVTitle().setText(R.string.finishshopping_text_bartitle);

		// This activity is the surface's SurfaceHolder callback, so the inherited camera code
		// follows the preview surface's lifecycle; the push-buffers type is the one older Android
		// versions require for a camera preview.
		cameraPreviewHolder = (SurfaceView) findViewById(R.id.camera_surface);
		cameraPreviewHolder.getHolder().addCallback(this);
		cameraPreviewHolder.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		CameraManager.init(getApplication());

		headerBar.confButton(true, false);

		cancelButton = headerBar.getButtonLeft();
		cancelButton.setText(R.string.finishshopping_btn_cancel);
		cancelButton.setOnClickListener(this);

		headerBar.setButtonRightImage(getResources().getDrawable(R.drawable.scan_go_ean));

		footerBar = (FooterBar) findViewById(R.id.footer_bar);
		footerBar.setImageOnlyMode(getResources().getDrawable(R.drawable.general_img_alcampologo));

		// The same overlay text is restored by resetStatusView, so the two places must be kept in
		// step.
		statusView.setText(R.string.finishtrip_text_overlay);

		super.initConst();

		// Launch the end of trip promotions request
		HashMap<String, String> params = new HashMap<String, String>();
		// This request runs while scanning is already possible; its response is stored in onOK,
		// and the END_OF_TRIP branch reads that stored list to pick the next screen, so the result
		// depends on this response arriving first.
		params.put("storeCode", DataManager.getInstance(this).getCurrentStore().getCode());
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
		WSMessage request = new WSMessage(WSType.GET_PROMOTION_AT_END_OF_TRIP, params, this);
		NetworkManager.getInstance().callWS(request, false,
				NetworkManager.RequestType.GET, this);
	}

	/**
	 * Restores the end-of-trip overlay text and makes both the status text and the viewfinder
	 * visible again.
	 */
	@Override
	protected void resetStatusView() {
		statusView.setText(R.string.finishtrip_text_overlay);
		statusView.setVisibility(View.VISIBLE);
		viewfinderView.setVisibility(View.VISIBLE);
	}

	/** {@inheritDoc}*/
	@Override
	protected void handleDecodeInternally(Result rawResult, ResultHandler resultHandler, Bitmap barcode) {
		// A code has been read, so the inactivity timer is stopped before the request is sent.
		inactivityTimer.shutdown();

		// Launch end of trip requester with the scanned barcode
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
		// The code type is the fixed ShoppingCart constant; the value is the decoded text as shown
		// by the result handler.
		params.put("codeType", ShoppingCart.EAN_13_SUBSITUTION);
		params.put("codeValue", resultHandler.getDisplayContents().toString());
		WSMessage request = new WSMessage(WSType.END_OF_TRIP, params, this);
		NetworkManager.getInstance().callWS(request, false,
				NetworkManager.RequestType.GET, this);
	}

	/** {@inheritDoc}*/
	@Override
	public void onClick(View v) {
		// The promotions fetched on creation are cleared so they are not carried back into the
		// cart flow.
		if (v == cancelButton) {
			DataManager.getInstance(this).getPromotions().clear();
			startActivity(new Intent(this, ShoppingCart.class));
			finish();
		}
	}

	/**
	 * failureDialog is shown by onKO when END_OF_TRIP fails. It is not cancelable, so only OK dismisses it.
	 */
	@Override
	protected void instanciateFailureDialog(Activity current) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);				
		TextView myMsg = new TextView(this);
		myMsg.setText(R.string.modal_endtripscan_text_A2_content);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);

		builder.setView(myMsg)
		.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(current.getString(R.string.modal_btn_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		failureDialog = builder.create();
	}

	/**
	 * Unlike the failure dialog, this one keeps the builder's default cancelable setting, so the
	 * back key can also dismiss it.
	 */
	@Override
	protected void instanciateRetryDialog(Activity current) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);				
		TextView myMsg = new TextView(this);
		myMsg.setText(R.string.modal_endtripscan_text_A1_content);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);

		builder.setView(myMsg)
		.setPositiveButton(current.getString(R.string.modal_finishshopping_btn_A2_retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int id) {
				dialog.cancel();
			}
		});

		retryDialog = builder.create();
	}

	/** {@inheritDoc}*/
	@SuppressWarnings("unchecked")
	@Override
	public void onOK(WSMessage wsMessage) {
		if (wsMessage.getWs() == WSType.CANCEL_CURRENT_TRIP) {
			finish();
		}
		else if (wsMessage.getWs() == WSType.END_OF_TRIP) {
			if(DataManager.getInstance(this).getPromotions().isEmpty()){
				startActivity(new Intent(this, AssistanceChoise.class));
			}
			else{
				startActivity(new Intent(this, PromoEndTrip.class));
			}
			finish();
		}
		else if(wsMessage.getWs() == WSType.GET_PROMOTION_AT_END_OF_TRIP){
			HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
			DataManager.getInstance(this).setPromotions((ArrayList) result.get(DataManager.PARAM_PROMOTIONS));

		}
		else if (wsMessage.getWs() == WSType.REQUIRES_ASSISTANCE) {
			HashMap<String, Object> result = DataManager.getInstance(this).ParseResponse(wsMessage);
			Status statut = (Status) result.get(DataManager.PARAM_STATUT);
			if(statut.getCode().equalsIgnoreCase(Status.WAITING_ASSISTANCE)){
				startActivity(new Intent(this, AssistanceWaiting.class));
				finish();
			}
			else if(statut.getCode().equalsIgnoreCase(Status.QUESTION_MARK)){
				startActivity(new Intent(this, AssistanceWaiting.class));
				finish();
			}
			else if(statut.getCode().equalsIgnoreCase(Status.WAITING_TO_PAY)){
				startActivity(new Intent(this, PaymentWaiting.class));
				finish();
			}
			else{
				startActivity(new Intent(this, AssistanceWaiting.class));
				finish();
			}
		}
	}

	/** {@inheritDoc}*/
	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
		// The failure dialog is shown only for END_OF_TRIP errors, but for any failed request
		// every pending timeout timer is cancelled and purged before the superclass handles the
		// error.
		if (wsMessage.getWs() == WSType.END_OF_TRIP) {
			failureDialog.show();
		}

		for (Timer timer : timeouts) {
			timer.cancel();
			timer.purge();				
		}
		
		super.onKO(wsMessage, error);
	}

	/** {@inheritDoc}*/
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{ 
		// Back behaves like the cancel button: promotions are cleared and the cart is reopened.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			DataManager.getInstance(this).getPromotions().clear();
			startActivity(new Intent(this, ShoppingCart.class));
			finish();
		}
		// False is returned even after finishing, so the key event is reported as not handled.
		return false;
	}
}
