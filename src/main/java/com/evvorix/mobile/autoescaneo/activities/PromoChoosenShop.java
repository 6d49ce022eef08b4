/*
 * Shows the store's promotions as a swipeable image carousel with a page counter, and lets the
 * user download the store's PDF catalogue and open it in an outside viewer. onCreate builds one
 * centred image page per promotion read from DataManager. onTouch turns horizontal drags of more
 * than 100 pixels into page flips, keeping currentPageCount and the page counter in step. The
 * footer's central button builds the PDF URL and starts an AsynchPdfDl behind a cancellable
 * progress dialog. That task writes the file to external storage, reports a percentage to the
 * dialog and, on success, opens the file with an ACTION_VIEW intent.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Promotion;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;
import com.evvorix.mobile.autoescaneo.view.ImageUrlCacheView;
import com.evvorix.mobile.autoescaneo.view.PageCounter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PromoChoosenShop
	extends MshopActivity
	implements View.OnTouchListener,
	View.OnClickListener,
	DialogInterface.OnCancelListener {

	//--------------------------------
	//Values enum constants for final call
	public final static int VALUE_TOBACK = 0;
	public final static int VALUE_TOBASKET = 1;
	public final static int VALUE_TOLIST = 2;
	//--------------------------------
	//EXTRA:
	public static String KEY_TOBASKETLIST = "basketlist";
	/**
	 * Intent extra read in onCreate; when present, its string becomes the header title instead of
	 * the default promotion title.
	 */
	public static String KEY_STORE_NAME = "store_name";

	//Progress dialog

	private ProgressDialog progressDl;

	//Asynch task
	private AsynchPdfDl dowloadTask;

	//Other UI atoms
	private ButtonOverlayed close = null;
	//---------------------------------------------------------------
	private ArrayList<ImageUrlCacheView> promotions;
	private ViewFlipper vFlipper;
	private PageCounter pageCounter = null;
	/**
	 * X position of the last ACTION_DOWN, compared with the ACTION_UP position to detect a swipe;
	 * it is reset to 0 after each release.
	 */
	private float oldX = 0;
	/**
	 * Zero-based index of the page on show, kept between 0 and the promotion count minus 1, so the
	 * flipper never wraps from the last page to the first.
	 */
	private int currentPageCount = 0;

	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.promo_starttrip);

		
		footerBar = (FooterBar) findViewById(R.id.footerBar1);
		vFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		headerBar = (HeaderBar) findViewById(R.id.headerBar1);
		pageCounter = (PageCounter)findViewById(R.id.pc_promo);

		/************************
		 * Buton addoffer founfdBtn
		 ******/
		findViewById(R.id.bo_add_shopping_list).setVisibility(View.INVISIBLE);

		/************************
		 * Central button
		 ******/
		footerBar.setImageButtonMode(getResources().getDrawable(R.drawable.general_btn_large));
		footerBar.getCentralButton().setText(R.string.daypromo_btn_catalogue);

		// Clicks are handled in onClick, which starts the catalogue download.
		footerBar.getCentralButton().setOnClickListener(this);

		/******************************
		 * HeaderBar btn
		 **************/
		headerBar.confButton(true, false);
		close = headerBar.getButtonLeft();
		close.setText(getString(R.string.offerslist_text_cancel));
		// Closing only finishes this activity; the promotion list in DataManager is left as it is.
		close.setOnClickListener(this);

		/************************
		 * Header
		 ******/

		//bingding title
		if (getIntent().hasExtra(KEY_STORE_NAME)) {
			headerBar.gettVTitle().setText(getIntent().getStringExtra(KEY_STORE_NAME));
		}
		//by default put a title.
		else {
			headerBar.gettVTitle().setText(getString(R.string.daypromo_text_title));
		}

		/****************
		 * ViewFLipper param
		 ***************/		
		promotions = new ArrayList<ImageUrlCacheView>();
		// Each promotion becomes one flipper page: a full-size, centred RelativeLayout holding an
		// image fetched from the production server base URL followed by the promotion's own image
		// path.
		for (Promotion promotion : DataManager.getInstance(this).getPromotions())
		{
			RelativeLayout relativeLayout = new RelativeLayout(this);
			relativeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			relativeLayout.setGravity(Gravity.CENTER);
			
			ImageUrlCacheView img = new ImageUrlCacheView(this);
			img.getImg(getString(R.string.CONF_url_server_prod) + promotion.getImageUrl());

			img.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Caps the image at 80% of the display width plus one pixel; a 720-pixel display gives
			// 576.0 + 1 = 577.
			img.setMaxWidth((int) (getWindowManager().getDefaultDisplay().getWidth() * 0.80 + 1));
			
			relativeLayout.addView(img);
			promotions.add(img);
			vFlipper.addView(relativeLayout);
		}
		// The counter is sized from the same list as the pages, so its position matches the
		// flipper's child index.
		pageCounter.init(DataManager.getInstance(this).getPromotions().size());
		vFlipper.setVerticalScrollBarEnabled(false);
		vFlipper.setHorizontalScrollBarEnabled(false);
		vFlipper.setOnTouchListener(this);

		// Forward animations are the default; onTouch switches them before each flip.
		vFlipper.setInAnimation(this, R.anim.in_animation);
		vFlipper.setOutAnimation(this, R.anim.out_animation);
	}

	/**
	 * Swipe handling: ACTION_DOWN records X, and ACTION_UP compares it with the release X to pick
	 * the next page, the previous page or nothing.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == vFlipper) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
					   oldX = event.getX();
					   break;
			case MotionEvent.ACTION_UP:
					   // A left drag of more than 100 px moves forward, e.g. down at 400 and up at
					   // 250 gives 150. With 3 promotions the index stops at 2, so a further swipe
					   // does nothing.
					   if ( (oldX - (event.getX())) > 100   ) {
						// Animations are set again on every flip because a backward swipe may have
						// replaced them.
						vFlipper.setInAnimation(this, R.anim.in_animation);
						vFlipper.setOutAnimation(this, R.anim.out_animation);
						if (currentPageCount < DataManager.getInstance(this).getPromotions().size() - 1) {					
							vFlipper.showNext();
							pageCounter.nextPage();
							currentPageCount++;
						}
					} else if ( (oldX - event.getX()) < -100 ) {
						vFlipper.setInAnimation(this, R.anim.in_animation_back);
						vFlipper.setOutAnimation(this, R.anim.out_animation_back);
						// On the first page a right swipe only changes the animations and does not
						// flip.
						if (currentPageCount > 0) {
							vFlipper.showPrevious();
							pageCounter.previousPage();
							currentPageCount--;
						}
					}
					   oldX = 0;
					   break;
			}
		}
		// Returning true consumes ACTION_DOWN, which is what makes the matching ACTION_UP reach
		// this listener.
		return true;
	}

	/**
	 * The close button finishes the activity. The central button downloads the catalogue only when
	 * the current store reports one; otherwise the click does nothing.
	 */
	@Override
	public void onClick(View v) {
		
		if (v == close) {
			finish();
		} else if ((v == footerBar.getCentralButton())) {
			if (DataManager.getInstance(this).getCurrentStore().HasPromorCatalog()) {
				// URL is server base + web-service path + PDF path + store code + "/" + shopper
				// ID.
				this.loadAndDisplayPdf(getString(R.string.CONF_url_server_prod) + getString(R.string.CONF_url_ws_prod)
						+ getString(R.string.CONF_url_complement_pdf_promo)
						+ DataManager.getInstance(this).getCurrentStore().getCode() + "/" + DataManager.getInstance(this).getShopperID());
			}
		}
	}


	@Override
	public void onOK(WSMessage wsMessage) {
		super.onOK(wsMessage);

	}

	/********
	 * Manage PDF
	 */

	private void loadAndDisplayPdf(String pdfUrl) {
		// Each request gets a new task, because an AsyncTask instance can be executed only once.
		// The horizontal dialog receives the task's percentage updates.
		Log.d("PDF URL",pdfUrl);

		//Asyn task init
		dowloadTask = new AsynchPdfDl();
		String[] params = {pdfUrl};

		//Darwing progress dialog
		progressDl = new ProgressDialog(this);
		progressDl.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDl.setCancelable(true);
		// The dialog can be dismissed with back but not by touching outside it, and cancelling it
		// calls onCancel, which stops the download.
		progressDl.setCanceledOnTouchOutside(false);
		String waitingMessage = this.getResources().getString(R.string.msg_loading_waiter);
		progressDl.setMessage(waitingMessage);
		progressDl.setOnCancelListener(this);

		//execute
		dowloadTask.execute(params);
		//show dialog
		progressDl.show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// cancel(true) interrupts the worker thread, and onCancelled then runs instead of
		// onPostExecute, so the PDF is not opened.
		dowloadTask.cancel(true);
	}

	/********************************************
	 * 
	 * Asynch task class to manage the reading of pdf file.
	 */
	private class AsynchPdfDl
		extends AsyncTask<String, Integer, String> {

		
		//-----------------------
		
		private HttpURLConnection connection = null;
		/**
		 * Streams are kept as fields so that onCancelled, on the UI thread, can close the ones
		 * loadPdf opened.
		 */
		private InputStream inputStream = null;
		private FileOutputStream outputStream = null;

		@Override
		protected String doInBackground(String... urls) {
			// The int result becomes a string: "0" for a complete download and "-1" for any
			// failure.
			return "" + loadPdf(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			// The dialog is closed first, whether the download succeeded or failed.
			progressDl.cancel();
			//Success
			if (result.equalsIgnoreCase("0")) {
				displayPdf();
			}
			//error
			else if (result.equalsIgnoreCase("-1")) {
				standardPopUpError("", getString(R.string.modal_networkerror_text_content));
			}
		}

		//progress
		@Override
		protected void onProgressUpdate(Integer... values) {
			// values[0] is the 0–100 percentage from loadPdf, which matches the dialog's default
			// maximum of 100.
			progressDl.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		//-----------subfuncs-----------------
		/**
		 * Opens the downloaded pdf file
		 */
		private void displayPdf() {
			// Same external-storage path under PDF_FILENAME that loadPdf writes.
			File file = new File(Environment.getExternalStorageDirectory(), PDF_FILENAME);
			//open
			if (file != null && file.exists()) {
				Uri path = Uri.fromFile(file);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path, "application/pdf");

				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// With no app able to open PDFs, the user gets a toast instead of a crash.
					Toast.makeText(PromoChoosenShop.this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Closes whatever streams the interrupted download left open; each close failure is
			// only logged, so the second close still runs.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			super.onCancelled();
		}

		/**
		 * Obtains a PDF from a given URL
		 * 
		 * @param Url
		 * @return int
		 */
		private int loadPdf(String Url) {
			URL url = null;
			// The URL is built only in production mode.
			if (DataManager.getInstance(PromoChoosenShop.this).isProd()) {
				try {
					url = new URL(Url);

					Log.i("", "url que se pasa: " + url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					// A malformed URL stops here with -1, before any connection is opened.
					return -1;
				}
			}

			// outside prod the url stays null, the failure is caught below and reported as -1
			try {
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.connect();

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int pdfLength = connection.getContentLength();
				// download the file
				outputStream = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), PDF_FILENAME));
				inputStream = connection.getInputStream();
				// Copies in 1 KB chunks. total is a long, so total * 100 cannot overflow int on
				// files larger than about 21 MB.
				byte[] buffer = new byte[1024];
				long total = 0;
				int count = 0;
				// read returns -1 at end of stream, which ends the loop; a read of 0 would also
				// stop it.
				while ((count = inputStream.read(buffer)) > 0) {
					total += count;

					// Progress is a percentage of the reported content length, e.g. 51200 of
					// 102400 bytes gives 50; with no length reported there is none.
					if (pdfLength > 0)
						this.publishProgress((int) (total * 100 / pdfLength));
					// writing to file
					outputStream.write(buffer, 0, count);
				}

				outputStream.close();
				inputStream.close();
				// 0 tells onPostExecute to open the saved file.
				return 0;

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return -1;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			} finally {
				// On a failure the streams are still open; closing them again after a full
				// download does nothing.
				try {
					if (outputStream != null) outputStream.close();
					if (inputStream != null) inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (connection != null) connection.disconnect();
			}
		}

	}
}
