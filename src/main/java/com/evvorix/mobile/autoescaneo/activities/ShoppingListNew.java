/*
 * Creates a new shopping list from a typed name. The confirm button is enabled only while the name
 * is non-empty, and pressing it sends a create request over the same web-service type used for
 * updates, with the action field set to ACTION_CREATE. On success the list is stored with the code
 * and version from the reply, and a detail screen for it opens with the new-list flag. On failure
 * the list is stored locally with its name only. Either way this screen finishes.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingListNew extends MshopActivity implements
		View.OnClickListener, TextWatcher {

	/**
	 * Enabled by afterTextChanged only while the name has text, and disabled again on tap so a
	 * second press cannot send a duplicate create.
	 */
	private ButtonOverlayed confirm = null;
	
	private ButtonOverlayed cancel = null;

	private EditText etListName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);

		setContentView(R.layout.list_new);
		etListName = ((EditText) this.findViewById(R.id.et_listName));
		etListName.addTextChangedListener(this);
		/* Configuring top menu */
		headerBar = (HeaderBar) this.findViewById(R.id.header_bar);
		headerBar.confButton(true, true);
		confirm = headerBar.getButtonRight();
		cancel = headerBar.getButtonLeft();
		cancel.setText(getString(R.string.modal_productinfo_btn_restore_no));
		cancel.setOnClickListener(this);
		headerBar.gettVTitle().setText(R.string.newlist_text_bartitle);
		confirm.setText(R.string.newlist_btn_confirm);
		confirm.setOnClickListener(this);
		confirm.setEnabled(false);
		// toggleSoftInput flips the keyboard's current state rather than forcing it to show.
		etListName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
		            InputMethodManager inputMgr = 
		                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            inputMgr.toggleSoftInput(0, 0);
		        }
				
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == confirm) {
			// The button is not re-enabled here; typing re-enables it through afterTextChanged,
			// and both replies finish the activity.
			confirm.setEnabled(false);
			JSONObject paramList = new JSONObject();
			JSONObject finalJson = new JSONObject();
			try {
				paramList.put(
						"label",
						((TextView) this.findViewById(R.id.et_listName))
								.getText().toString());
				finalJson.put("list", paramList);
				finalJson
						.put("shopperCtx",
								DataManager.getInstance(this).getShopperID());
				finalJson.put("action",
						MshopShoppingList.ACTION_CREATE);
				Log.d("DataManager", finalJson.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Payload shape: {"list":{"label"}, "shopperCtx", "action"}, sent as one string
			// parameter; there is no code or items, unlike the detail screen's update.
			HashMap<String, String> finalParam = new HashMap<String, String>();
			finalParam.put("JSON_KEY", finalJson.toString());
			WSMessage request = new WSMessage(
					WSType.UPDATE_SHOPPING_LIST, finalParam, this);
			NetworkManager.getInstance().callWS(request, false,
					NetworkManager.RequestType.PUT, this);
		} else if (v == cancel) {
			this.finish();
		}
	}

	@Override
	public void onOK(WSMessage wsMessage) {
		if (wsMessage.getWs() == WSType.UPDATE_SHOPPING_LIST) {
			HashMap<String, Object> result = DataManager.getInstance(this)
					.ParseResponse(wsMessage);
			// The label comes from the text field, while the code and version come from the parsed
			// reply.
			MshopShoppingList newList = new MshopShoppingList(
					this.etListName.getText().toString(),
					(String) result.get(DataManager.PARAM_MSHOP_SHOPPING_LIST_CODE),
					(Integer) result.get(DataManager.PARAM_MSHOP_SHOPPING_LIST_VERSION)
					);
			DataManager.getInstance(this).addShoppingList(newList, this);
			this.setResult(ShoppingListDetail.UPDATE_LIST, new Intent());
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(this.findViewById(R.id.et_listName).getWindowToken(), 0);
			Intent intent = new Intent(ShoppingListNew.this, ShoppingListDetail.class);
			intent.putExtra("CodeList", newList.getCode());
			// The detail screen checks only that this extra is present, to show its new-list
			// title.
			intent.putExtra(ShoppingListDetail.KEY_CREATE, "true");
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
		if (wsMessage.getWs() == WSType.UPDATE_SHOPPING_LIST) {
			// The one-argument constructor keeps only the name; the result code 1 has the same
			// value as ShoppingListDetail.UPDATE_LIST.
			MshopShoppingList newList = new MshopShoppingList(
					this.etListName.getText().toString());
			DataManager.getInstance(this).addShoppingList(newList, this);
			Intent resultIntent = new Intent();
			this.setResult(1, resultIntent);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes without sending anything, so nothing is stored.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Any non-empty text enables confirm, including text made only of spaces.
		if (s.length() > 0) {
			confirm.setEnabled(true);
		} else {
			confirm.setEnabled(false);
		}
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
}
