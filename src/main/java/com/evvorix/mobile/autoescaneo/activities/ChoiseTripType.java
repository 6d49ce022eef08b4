/*
 * Starts a shopping trip: the shopper either shops without a list or picks a shopping list, and
 * cancel or back abandons the current trip. onCreate requests GET_PROMOTION_OF_THE_DAY for the
 * current store, and onOK stores the promotions in DataManager, where the list detail screen later
 * checks whether any exist. The list button requests GET_SHOPPING_LISTS; onOK merges and saves
 * them, then opens ChoiseShoppingLists or shows a dialog when there are none. Cancel and back only
 * send CANCEL_CURRENT_TRIP, and the screen closes when onOK receives that answer.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.NetworkManager.RequestType;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class is ability to display Scan'n Go header and footer screen. It can
 * be used to start a scan'n'go process
 */
public class ChoiseTripType extends MshopActivity implements OnClickListener {

	/** The cancelButton ButtonOverlayed */
	private ButtonOverlayed cancelButton = null;

	/** The startButton ButtonOverlayed */
	private ButtonOverlayed startButton = null;

	/** The startListButton ButtonOverlayed */
	private ButtonOverlayed startListButton = null;

	/**
	 * A modal the user cannot dismiss by tapping outside; OK only closes it, so the shopper stays
	 * on this screen to choose again.
	 */
	private void showNoListDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final TextView myMsg = new TextView(this);
		myMsg.setText(getString(R.string.choisetrip_productinfo_text_A1_content));
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(R.string.modal_btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
		builder.create().show();

	}

	@Override
	protected void notImplementedYetPopUp() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final TextView myMsg = new TextView(this);
		myMsg.setText("not implemented yet");
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);
		builder.setView(myMsg)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(R.string.modal_btn_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
		builder.create().show();

	}

	@Override
	public void onClick(final View v) {
		if (v == startButton) {

			// Any previously chosen trip list is erased, so a free trip does not carry over a
			// list's items.
			DataManager.getInstance(this).eraseTripList(this);

			Intent myIntent = new Intent(this, PromoStartTrip.class);
			myIntent.putExtra(PromoStartTrip.KEY_TOBASKETLIST,
					PromoStartTrip.VALUE_TOBASKET);
			startActivity(myIntent);
			finish();

		} else if (v == startListButton) {
			// The lists are not opened here; the next screen opens only after onOK has merged the
			// answer.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("shopperCtx", DataManager.getInstance(this)
					.getShopperID());
			WSMessage request = new WSMessage(
					WSType.GET_SHOPPING_LISTS, params, this);
			NetworkManager.getInstance().callWS(request, true,
					RequestType.GET, this);

		} else if (v == cancelButton) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("shopperCtx", DataManager.getInstance(this)
					.getShopperID());
			WSMessage request = new WSMessage(
					WSType.CANCEL_CURRENT_TRIP, params, this);
			NetworkManager.getInstance().callWS(request, false,
					RequestType.GET, this);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.choise_trip_type);

		footerBar = (FooterBar) findViewById(R.id.footer_bar);
		footerBar.setImageOnlyMode(getResources().getDrawable(
				R.drawable.general_img_alcampologo));

		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.confButton(true, false);
		headerBar.gettVTitle().setText(
				getString(R.string.choisetype_text_bartitle));

		cancelButton = headerBar.getButtonLeft();
		cancelButton.setText(R.string.addproductcode_btn_cancel);
		cancelButton.setOnClickListener(this);

		startButton = (ButtonOverlayed) findViewById(R.id.bo_start_shop);
		startListButton = (ButtonOverlayed) findViewById(R.id.bo_start_shop_list);

		startButton.setOnClickListener(this);
		startListButton.setOnClickListener(this);

		// The promotions of the day are fetched for the current store as soon as the screen opens,
		// so they are stored before a list is chosen.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("storeCode", DataManager.getInstance(this).getCurrentStore()
				.getCode());
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
		WSMessage request = new WSMessage(
				WSType.GET_PROMOTION_OF_THE_DAY, params, this);
		NetworkManager.getInstance().callWS(request, false,
				RequestType.GET, this);

	}

	/**
	 * Back does not finish directly. It sends the cancel request, and onOK closes the screen when
	 * the answer comes back.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("shopperCtx", DataManager.getInstance(this)
					.getShopperID());
			WSMessage request = new WSMessage(
					WSType.CANCEL_CURRENT_TRIP, params, this);
			NetworkManager.getInstance().callWS(request, false,
					RequestType.GET, this);
			return false;

		}
		return false;

	}

	@Override
	public void onOK(final WSMessage wsMessage) {

		if (wsMessage.getWs() == WSType.CANCEL_CURRENT_TRIP) {
			finish();
		} else if (wsMessage.getWs() == WSType.GET_PROMOTION_OF_THE_DAY) {
			// The parsed promotions replace those stored in DataManager; ChoiseShoppingListDetail
			// reads them to choose between the cart and the promotion screen.
			DataManager.getInstance(this).setPromotions(
					(ArrayList) DataManager.getInstance(this)
							.ParseResponse(wsMessage)
							.get(DataManager.PARAM_PROMOTIONS));
		} else if (wsMessage.getWs() == WSType.GET_SHOPPING_LISTS) {
			HashMap<String, Object> result = DataManager.getInstance(this)
					.ParseResponse(wsMessage);
			ArrayList<MshopShoppingList> shoppinglists = (ArrayList<MshopShoppingList>) result
					.get(DataManager.PARAM_SHOPPING_LISTS);
			// The fetched lists are merged into the stored ones and saved, and the count is
			// checked after the merge. With zero lists the dialog is shown and the screen stays;
			// otherwise the chooser opens and this screen closes.
			DataManager.getInstance(this).synchroWithLists(shoppinglists);
			DataManager.getInstance(this).saveLists(this);
			if (DataManager.getInstance(this).getShoppingListsList().size() == 0) {
				showNoListDialog();
			} else {

				startActivity(new Intent(this, ChoiseShoppingLists.class));
				finish();
			}
		}

	}
}
