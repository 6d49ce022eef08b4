/*
 * Builds the main menu and sends each of its buttons to another screen, while it refreshes the
 * need unit and department sets in the background. onCreate sends both list requests with the
 * version of the set held locally. Their answers come back through onOK, which parses them into
 * DataManager and saves the configuration. When the intent asks for it, a modal lets the user
 * resume the open trip or cancel it on the server. The back key asks before closing the app.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.NetworkManager.RequestType;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.HashMap;

/**
 * Main menu: starts a trip and opens the lists, the offers, the past trips, the settings and the
 * app information. Opened with ShoppingCart.KEY_INFO = INFO_BASKET it offers to resume the trip
 * left running.
 */
public class Home extends MshopActivity implements OnClickListener {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(true, true);
		headerBar.setButtonLeftImage(getResources().getDrawable(R.drawable.home_btn_settings));
		headerBar.setButtonRightImage(getResources().getDrawable(R.drawable.home_btn_info));
		headerBar.getButtonLeft().setOnClickListener(this);
		headerBar.getButtonRight().setOnClickListener(this);

		findViewById(R.id.bo_start_trip).setOnClickListener(this);
		findViewById(R.id.bo_shopping_list).setOnClickListener(this);
		findViewById(R.id.bo_offers).setOnClickListener(this);
		findViewById(R.id.bo_previous_trip).setOnClickListener(this);

		// Need units and departments feed the list suggestions and section titles.
		HashMap<String, String> params = new HashMap<String, String>();
		// Both requests carry the shopper ID and the version of the locally stored set; the
		// version number becomes text through string concatenation.
		params.put("shopperCtx", DataManager.getInstance().getShopperID());
		params.put("version", "" + DataManager.getInstance().getNeedUnitSet().getVersion());
		NetworkManager.getInstance().callWS(new WSMessage(WSType.GET_NEEDUNIT_LIST, params, this),
				false, RequestType.GET, this);
		params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager.getInstance().getShopperID());
		params.put("version", "" + DataManager.getInstance().getDepartmentsSet().getVersion());
		NetworkManager.getInstance().callWS(new WSMessage(WSType.GET_DEPARTMENTS_LIST, params, this),
				false, RequestType.GET, this);

		// Only this extra value opens the resume modal; any other value, or no extra at all,
		// leaves the menu as it is.
		if (ShoppingCart.INFO_BASKET.equals(getIntent().getStringExtra(ShoppingCart.KEY_INFO))) {
			restoreTripPopUp();
		}
	}

	@Override
	public void onClick(View v) {
		// Header buttons are matched by instance and the four menu buttons by id; every target
		// except Settings opens on top of Home, which stays on the back stack.
		if (v == headerBar.getButtonLeft()) {
			// Settings opens a new Home when it is done.
			startActivity(new Intent(this, Settings.class));
			finish();
		} else if (v == headerBar.getButtonRight()) {
			startActivity(new Intent(this, Information.class));
		} else if (v.getId() == R.id.bo_start_trip) {
			startActivity(new Intent(this, StartTrip.class));
		} else if (v.getId() == R.id.bo_shopping_list) {
			startActivity(new Intent(this, ShoppingLists.class));
		} else if (v.getId() == R.id.bo_offers) {
			startActivity(new Intent(this, OffersList.class));
		} else if (v.getId() == R.id.bo_previous_trip) {
			startActivity(new Intent(this, HistoricsList.class));
		}
	}

	@Override
	public void onOK(WSMessage wsMessage) {
		// Each list answer is parsed and the configuration saved as soon as that answer arrives,
		// independently of the other request.
		if (wsMessage.getWs() == WSType.GET_NEEDUNIT_LIST || wsMessage.getWs() == WSType.GET_DEPARTMENTS_LIST) {
			DataManager.getInstance().ParseResponse(wsMessage);
			DataManager.getInstance().saveConf(this);
		} else if (wsMessage.getWs() != WSType.CANCEL_CURRENT_TRIP) {
			// The base class would finish Home once the trip is cancelled.
			super.onOK(wsMessage);
		}
	}

	/**
	 * The modal cannot be dismissed with the back key or a touch outside, so the user must choose.
	 * Resume opens ShoppingCart over Home. Cancel sends CANCEL_CURRENT_TRIP, whose success onOK
	 * swallows, so Home stays open either way.
	 */
	private void restoreTripPopUp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView myMsg = new TextView(this);
		myMsg.setText(R.string.modal_home_text_restore_content);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.modal_home_btn_restore_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								startActivity(new Intent(Home.this, ShoppingCart.class));
							}
						})
				.setNegativeButton(getString(R.string.modal_home_btn_restore_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("shopperCtx", DataManager.getInstance().getShopperID());
								NetworkManager.getInstance().callWS(
										new WSMessage(WSType.CANCEL_CURRENT_TRIP, params, Home.this),
										false, RequestType.GET, Home.this);
							}
						});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity does not close at once. Only the
		// dialog's yes button finishes Home, and no just cancels the dialog. Every other key gets
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView myMsg = new TextView(this);
			myMsg.setText(R.string.modal_quitapp_text_content);
			myMsg.setTextColor(Color.WHITE);
			builder.setView(myMsg)
					.setPositiveButton(getString(R.string.modal_btn_yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							})
					.setNegativeButton(getString(R.string.modal_btn_no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			builder.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
