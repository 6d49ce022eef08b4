/*
 * Shows one past shopping trip. The history entry passed in the launch intent supplies the store,
 * the date and the receipt reference, and a GET_HISTORIC_ITEM request fetches the trip's lines,
 * which onOK turns into list rows and a euro total. The header's alternative button sends those
 * lines back as a new shopping list through an UPDATE_SHOPPING_LIST PUT; both result callbacks set
 * UPDATE_LISTS as the result and show the same confirmation popup. The two footer buttons download
 * the receipt PDF to external storage through an AsyncTask that shares the progress dialog field
 * with the activity: the base task opens the file in a viewer, and the subclass mails it instead.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.adapters.ProductAdapter;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Basket;
import com.evvorix.mobile.autoescaneo.data.atomic.BasketItem;
import com.evvorix.mobile.autoescaneo.data.atomic.ListItemType;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopHistoricListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.view.BasketListElement;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.TextViewCustomFont;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoricDetail extends MshopActivity implements View.OnClickListener, DialogInterface.OnCancelListener {

	/**
	 * Intent extra key under which the caller puts the Parcelable history entry; onCreate reads it
	 * back and needs it present, since the store, date, ticket and id all come from it.
	 */
	public static String KEY_ID = "basket_id";

	private ButtonOverlayed addToList = null;
	private Basket basket = null;
	private ButtonOverlayed cancel = null;
	private MshopHistoricListItem currentList = null;
	private ImageView imageView = null;
	private ProductAdapter lvAdapter = null;
	private ListView productLV = null;
	private TextViewCustomFont tvTotalPrice = null;

	/**
	 * Task that is currently running, kept so onCancel can stop it when the user dismisses the
	 * progress dialog; it is replaced on every download.
	 */
	private AsynchPdfDl dowloadTask;
	/**
	 * Dialog shared with the running task, which pushes percentages into it and cancels it in
	 * onPostExecute.
	 */
	private ProgressDialog progressDl;

	/**
	 * Launch the pdf download task
	 * 
	 * @param pdfUrl
	 */
	private void loadAndDisplayPdf(String pdfUrl, AsynchPdfDl asynch) {
		Log.d("PDF URL", pdfUrl);
		// The task is stored before it starts so that onCancel always finds the one the dialog
		// belongs to.
		dowloadTask = asynch;
		String[] params = { pdfUrl };
		progressDl = new ProgressDialog(this);
		progressDl.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog can be dismissed with back but not by an outside touch, and dismissing it
		// calls onCancel, which aborts the download.
		progressDl.setCancelable(true);
		progressDl.setCanceledOnTouchOutside(false);
		String waitingMessage = getResources().getString(R.string.msg_loading_waiter);
		progressDl.setMessage(waitingMessage);
		progressDl.setOnCancelListener(this);
		// An AsyncTask instance can run only once, which is why each click hands in a freshly
		// built task.
		dowloadTask.execute(params);
		progressDl.show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// cancel(true) interrupts doInBackground; the task's onCancelled then closes its streams,
		// and onPostExecute is not called, so no viewer or mail is started.
		dowloadTask.cancel(true);
	}

	@Override
	public void onClick(View v) {
		// dispatch on the button clicked
		if (v == footerBar.getCentralButton()) {
			// The receipt URL is the server base string followed by the entry's ticket path; this
			// button downloads the receipt and opens it in a viewer.
			loadAndDisplayPdf(getString(R.string.CONF_url_server_prod) + currentList.getTicket(),
					new AsynchPdfDl());
		} else if (v == addToList) {
			// Builds {"list":{"label":date}, "items":[...], "shopperCtx":id, "action":create} and
			// sends its text as the single JSON_KEY parameter of a PUT; the answer comes back in
			// onOK or onKO as UPDATE_SHOPPING_LIST.
			JSONObject paramList = new JSONObject();
			JSONObject finalJson = new JSONObject();
			try
            {
                paramList.put("label",currentList.getDateHeure().toLocaleString());
                finalJson.put("list",paramList);
                JSONArray itemList = new JSONArray();
                MshopShoppingListItem tmp;
                // basket is only assigned in onOK, and this button stays disabled until then, so
                // the loop always has the fetched lines.
                for(BasketItem item : basket.getBasketList())
                {
                    // Each trip line becomes a BARCODE item carrying the product code and the
                    // department id of the product's need unit.
                    tmp = new MshopShoppingListItem(
                            new ListItemType("BARCODE"),
                            item.getProduct().getCode(),
                            item.getProduct().getNeedUnit().getDepartment_id(),
                            item.getProduct());
                    itemList.put(tmp.ToJson());
                }

                finalJson.put("items", itemList);
                finalJson.put("shopperCtx", DataManager.getInstance(this).getShopperID());
                finalJson.put("action", MshopShoppingList.ACTION_CREATE);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            HashMap<String, String> finalParam = new HashMap<String, String>();
            finalParam.put("JSON_KEY",finalJson.toString());

            WSMessage request = new WSMessage(WSType.UPDATE_SHOPPING_LIST,finalParam,this);
            NetworkManager.getInstance().callWS(request, true, NetworkManager.RequestType.PUT, this);
		} else if (v == cancel) {
			finish();
		} else if (v == footerBar.getLLeftButton()) {
			// Same receipt URL as the central button, but the mailing task attaches the downloaded
			// file to an email instead of opening it.
			loadAndDisplayPdf(getString(R.string.CONF_url_server_prod) + currentList.getTicket(),
					new AsynchLoadPdf());
		}
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shopping_cart);

		// footer bar parameters
		footerBar = (FooterBar)findViewById(R.id.footer_bar);
		footerBar.setImageButtonMode(getResources().getDrawable(R.drawable.general_btn_long));
		footerBar.getCentralButton().setOnClickListener(this);
		footerBar.getCentralButton().setText(R.string.historicdetail_btn_toreceipt);
		footerBar.getLLeftButton().setVisibility(View.VISIBLE);
		footerBar.getLLeftButton().setOnClickListener(this);

		// Header bar parameters
		headerBar = (HeaderBar)findViewById(R.id.header_bar);
		headerBar.confButton(true, false);
		headerBar.gettVTitle().setText(getString(R.string.historicdetail_text_bartitle));
		// Header bar left button parameters
		cancel = headerBar.getButtonLeft();
		cancel.setText(getString(R.string.offerslist_text_cancel));
		cancel.setOnClickListener(this);

		// Header bar right alternative button parameters
		addToList = (ButtonOverlayed)findViewById(R.id.btn_right_right_alter);
		addToList.setVisibility(View.VISIBLE);
		addToList.setOnClickListener(this);
		// Enabled once the trip's lines have come, since the list is made from them.
		addToList.setEnabled(false);

		// total price parameter
		tvTotalPrice = (TextViewCustomFont)findViewById(R.id.tv_totalprice);
		tvTotalPrice.setTypeFace(this, "HelveticaNeue.ttf");

		// subtitle parameter, the subtitle is hidden
		((TextViewCustomFont)findViewById(R.id.tvc_subtitle)).setText(R.string.historicdetail_text_title);
		findViewById(R.id.tvc_subtitle).setVisibility(View.GONE);
		findViewById(R.id.rl_header).setVisibility(View.VISIBLE);

		// Everything below reads from this entry, so launching without the KEY_ID extra leaves
		// currentList null.
		currentList = getIntent().getParcelableExtra(KEY_ID);

		// Set date and store name
		((TextViewCustomFont)findViewById(R.id.tvc_store)).setText(currentList.getStore().getLabel());
		((TextViewCustomFont)findViewById(R.id.tvc_date)).setText(currentList.getDateHeure().toLocaleString());

		// Customize plist
		productLV = (ListView)findViewById(R.id.lv_list);
		imageView = (ImageView)findViewById(R.id.iv_tuto);

		// set adapter for the new adapter
		lvAdapter =
				new ProductAdapter(this, R.layout.basket_list_title, R.layout.historic_list_element,
						new ArrayList<BasketListElement>());

		// Binding the empty adapter first shows a 0.00 total until the server's lines arrive.
		setProductAdapter();

		imageView.setVisibility(View.GONE);
		productLV.setVisibility(View.VISIBLE);

		// handle the case where there is not pdf associated
		if (currentList.getTicket().equals("")) {
			footerBar.getCentralButton().setEnabled(false);
			footerBar.getLLeftButton().setEnabled(false);
		}

		// get the informations from server
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
		params.put("item", currentList.getId());

		// The reply is handled by onOK under GET_HISTORIC_ITEM, which fills the list and enables
		// the add-to-list button.
		WSMessage request = new WSMessage(WSType.GET_HISTORIC_ITEM, params, this);
		NetworkManager.getInstance().callWS(request, true, NetworkManager.RequestType.GET, this);

	}

	/**
	 * async task to load pdf and save it to external storage
	 */
	private class AsynchPdfDl extends AsyncTask<String, Integer, String> {

		/**
		 * Set by loadPdf when the download starts; the mailing subclass reads it in onPostExecute.
		 */
		protected File attachmentFile = null;
		/**
		 * Connection and streams are fields rather than locals so that onCancelled, which runs
		 * after doInBackground is interrupted, can close them.
		 */
		private HttpURLConnection connection = null;
		private FileOutputStream fileOutput = null;
		private InputStream in = null;

		// display the pdf previously dl and saved
		private void displayPdf() {
			// get the pdf with his name
			File file = new File(Environment.getExternalStorageDirectory(), PDF_FILENAME);

			// Once Document is downloaded, start activity to see it
			if (file != null && file.exists()) {
				// Build uri
				Uri path = Uri.fromFile(file);
				// Opens the saved file with any app that handles application/pdf; if none is
				// installed a toast is shown instead.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    Toast.makeText(HistoricDetail.this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                }
			}
		}

		@Override
		protected String doInBackground(String... params) {

			// The int result becomes the string "0" for success or "-1" for any failure, which
			// onPostExecute compares.
			return loadPdf(params[0]) + "";
		}

		private int loadPdf(String Url) {
			URL url = null;
			// get the pdf only if we are on the prod server
			if (DataManager.getInstance(HistoricDetail.this).isProd()) {
				try {
					url = new URL(Url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return -1;
				}
			}

			try

			{
				connection = (HttpURLConnection)url.openConnection();
				connection.setRequestMethod("GET");
				connection.connect();
				final int fileSize = connection.getContentLength();

				// Every download writes to the same PDF_FILENAME in the external storage root,
				// replacing the previous receipt; displayPdf reopens it by that name.
				attachmentFile = new File(Environment.getExternalStorageDirectory(), PDF_FILENAME);
				fileOutput = new FileOutputStream(attachmentFile);

				in = connection.getInputStream();

				byte[] buffer = new byte[1024]; // Adjust if you want
				long total = 0;

				int bufferLength = 0; // used to store a temporary size of the buffer
				// Copies in 1024-byte chunks until read reports no more data.
				while ((bufferLength = in.read(buffer)) > 0) {
					total += bufferLength;

					// Percentage is bytes so far times 100 over Content-Length; for example 512 of
					// 2048 bytes gives 51200 / 2048 = 25.
					publishProgress((int)(total * 100) / fileSize);
					fileOutput.write(buffer, 0, bufferLength);
				}

				// Close streams
				fileOutput.close();
				in.close();

				return 0;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			} finally {
				// Released whatever the outcome, so a failure part way leaves nothing open.
				try {
					if (fileOutput != null) fileOutput.close();
					if (in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (connection != null) connection.disconnect();
			}

		}

		/**
		 * to close all streams to release ressources
		 */
		@Override
		protected void onCancelled() {
			// close input and output streams
			try
			{
				if (fileOutput != null)
				{
					fileOutput.close();

				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// http input stream
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			super.onCancelled();
		}

		@Override
		protected void onPostExecute(String result) {
			progressDl.cancel();
			// Success opens the saved PDF; a failure closes the dialog and shows the network error
			// popup.
			if (result.equalsIgnoreCase("0")) {
					displayPdf();
			} else if (result.equalsIgnoreCase("-1")) {
				standardPopUpError("", getString(R.string.modal_networkerror_text_content));
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the percentage computed in loadPdf, shown on the horizontal bar.
			progressDl.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

	}
	
	/**
	 * to intercept back key pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if (keyCode == KeyEvent.KEYCODE_BACK ) {
	    	finish();
	    }
	    return false;
	}

	/**
	 * when the web service request did not work
	 */
	@Override
	public void onKO(WSMessage wsMessage, ArrayList<WSError> error) {
		// A failed list upload still stores a list locally, labelled with the trip date but
		// without items, reports UPDATE_LISTS to the caller and shows the same confirmation as
		// success.
		if (wsMessage.getWs() == WSType.UPDATE_SHOPPING_LIST)
		{
            MshopShoppingList newList = new MshopShoppingList(currentList.getDateHeure().toLocaleString());
            DataManager.getInstance(this).addShoppingList(newList, this);
            Intent resultIntent = new Intent();
            setResult(HistoricsList.UPDATE_LISTS, resultIntent);
			popCreationOK(this);
		}
	}

	/**
	 * what to do when the web service request succeeded
	 */
	@Override
	public void onOK(WSMessage wsMessage) {

		// GET ITEMS
		if (wsMessage.getWs() == WSType.GET_HISTORIC_ITEM) {
			// ParseResponse returns a map of parsed objects; the trip lines are under
			// PARAM_BASKET.
			HashMap<String, Object> result =
					DataManager.getInstance(this).ParseResponse(wsMessage);
			basket = (Basket)result.get(DataManager.PARAM_BASKET);

			updateBasketList(basket);			
			// The basket is now set, so building a shopping list from it is possible.
			addToList.setEnabled(true);
		}
		else if (wsMessage.getWs() == WSType.UPDATE_SHOPPING_LIST)
		{
			// The response is parsed for its side effects only; the returned map is not used here.
			DataManager.getInstance(this).ParseResponse(wsMessage);
            Intent resultIntent = new Intent();
            setResult(HistoricsList.UPDATE_LISTS, resultIntent);
			popCreationOK(this);
		}

	}

	/**
	 * pop when the operation went through
	 * 
	 * @param current
	 */
	protected void popCreationOK(final Activity current)
	{
		// The OK button only closes the popup, so the user stays on this screen after adding the
		// list.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		TextView myMsg = new TextView(this);
		myMsg.setText(R.string.modal_addlisthisto_text_content);
		myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
		myMsg.setTextColor(Color.WHITE);

		builder.setView(myMsg)
				.setPositiveButton(current.getString(R.string.modal_btn_ok),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * method used to send mail with attachment
	 * 
	 * @param file
	 */
	public void sendMailWithAttachment(File file) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[0]);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.historicdetail_mail_subject));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				getString(R.string.historicdetail_mail_content));
		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"
				+ file.getAbsolutePath()));
		// The chooser lets the user pick a mail app; the PDF is attached by its file URI as
		// EXTRA_STREAM.
		startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 2);
	}

	/**
	 * Every adapter swap goes through here, so the total always matches the rows shown.
	 */
	private void setProductAdapter() {
		productLV.setAdapter(lvAdapter);
		updateTotalPrice();
	}

	/**
	 * update the list with the new list
	 * 
	 * @param basket
	 */
	private void updateBasketList(Basket basket) {
		final ArrayList<BasketListElement> elems = new ArrayList<BasketListElement>();

		for (BasketItem basketItem : basket.getBasketList()) {
			elems.add(new BasketListElement(this, basketItem));
		}

		// The scroll position is saved before the adapter is replaced so that setSelectionFromTop
		// can put the user back where they were; an empty list gives index 0 and top 0.
		int index = productLV.getFirstVisiblePosition();
		View v = productLV.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		// set adapter
		lvAdapter =
				new ProductAdapter(this, R.layout.basket_list_title, R.layout.historic_list_element,
						elems);

		setProductAdapter();
		// display listview after computing
		productLV.setSelectionFromTop(index, top);
		imageView.setVisibility(View.GONE);
		productLV.setVisibility(View.VISIBLE);
	}

	/**
	 * update the text view with the total price
	 */
	private void updateTotalPrice()
	{
		// Sums each row's total price; with no rows the label reads 0.00.
		double total = 0.0d;
		for (BasketListElement product : lvAdapter.getItems())
		{
			total += product.getTotalPrice();
		}
		// Rounds to two decimals, e.g. 12.5 becomes "12.50", followed by the euro symbol;
		// String.format uses the default locale, so the decimal mark may be a comma.
		String sumFormated = String.format("%.2f", total);

		tvTotalPrice.setText(sumFormated + " "
				+ getResources().getString(R.string.euro_symbol));
	}

	/**
	 * async task that downloads the pdf and sends it by mail
	 */
	private class AsynchLoadPdf extends AsynchPdfDl {

		@Override
		protected void onPostExecute(String result) {
			// Same result codes as the base task, but on success the downloaded file is mailed
			// instead of opened.
			progressDl.cancel();
			if (result.equalsIgnoreCase("0")) {
					sendMailWithAttachment(attachmentFile);
			} else if (result.equalsIgnoreCase("-1")) {
				standardPopUpError("", getString(R.string.modal_networkerror_text_content));
			}

		}

	}

}
