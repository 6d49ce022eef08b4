/*
 * Shows the day's promotions as swipeable image pages and lets the shopper add a promoted product
 * to the trip list or open the store's promotional catalogue as a PDF. onCreate builds one flipper
 * page per promotion from the data manager. The flipper's displayed child index then serves as the
 * index into that same promotion list everywhere else, so the two must stay in step. Swipes in
 * onTouch move the page and refresh the add button; a tap on add sends a product-info request
 * whose reply lands in onOK, which appends the product to the trip list and disables the button.
 * The catalogue button starts an inner background task that downloads the PDF to external storage
 * under a progress dialog and then hands it to a viewer.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.ListItemType;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.ProductItem;
import com.evvorix.mobile.autoescaneo.data.atomic.Promotion;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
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
import java.util.HashMap;

/**
 * Listens to its own flipper for swipes, to its buttons for clicks and to the progress dialog for
 * cancellation, so one instance handles all three event sources.
 */
public class PromoStartTrip extends MshopActivity implements View.OnTouchListener, View.OnClickListener,
        DialogInterface.OnCancelListener {
    private ButtonOverlayed addToList;
    /**
     * Image views in promotion order, so view i belongs to promotion i and to flipper page i.
     */
    private ArrayList<ImageUrlCacheView> promotions;
    private ViewFlipper vFlipper;
    private ProgressDialog progressDl;
    /**
     * Destinations read from the intent extra KEY_TOBASKETLIST. Back only finishes this screen,
     * basket opens ShoppingCart first, and list opens ShoppingCartList first.
     */
    public static final int VALUE_TOBACK = 0;
    public static final int VALUE_TOBASKET = 1;
    public static final int VALUE_TOLIST = 2;
    public static String KEY_TOBASKETLIST = "basketlist";
    private int toDestination;

    private PageCounter pageCounter = null;

    /**
     * X position of the last ACTION_DOWN on the flipper; reset to 0 after each ACTION_UP.
     */
    private float oldX = 0;
    /**
     * Zero-based index of the page shown, kept beside the flipper so swipes stop at the first and
     * last promotion instead of wrapping around.
     */
    private int currentPageCount = 0;
    private ButtonOverlayed close;
    /**
     * Current PDF download, kept so that cancelling the progress dialog can stop it.
     */
    private AsynchPdfDl dowloadTask;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);

        this.setContentView(R.layout.promo_starttrip);
        // Defaults to VALUE_TOBACK when the caller passes no destination.
        toDestination = getIntent().getIntExtra(KEY_TOBASKETLIST, VALUE_TOBACK);
        footerBar = (FooterBar) findViewById(R.id.footerBar1);
        vFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
        headerBar = (HeaderBar) findViewById(R.id.headerBar1);
        addToList = (ButtonOverlayed) findViewById(R.id.bo_add_shopping_list);

        pageCounter = (PageCounter) findViewById(R.id.pc_promo);

        footerBar.setImageButtonMode(getResources().getDrawable(R.drawable.general_btn_large));
        footerBar.getCentralButton().setText(R.string.daypromo_btn_catalogue);
        footerBar.getCentralButton().setOnClickListener(this);

        headerBar.confButton(true, false);
        close = headerBar.getButtonLeft();
        close.setText(getString((R.string.tuto_btn_close)));
        close.setOnClickListener(this);
        addToList.setOnClickListener(this);
        headerBar.gettVTitle().setText(getString(R.string.daypromo_text_title));

        promotions = new ArrayList<ImageUrlCacheView>();
        Log.i("", "get promotions: " + DataManager.getInstance(this).getPromotions());
        // Builds one centred page per promotion in list order, which is what lets
        // getDisplayedChild() index the promotion list later.
        for (Promotion promotion : DataManager.getInstance(this).getPromotions()) {
            RelativeLayout relativeLayout = new RelativeLayout(this);
            ViewGroup.LayoutParams relativeParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            relativeLayout.setLayoutParams(relativeParams);
            relativeLayout.setGravity(Gravity.CENTER);

            ImageUrlCacheView img = new ImageUrlCacheView(this);
            // download the promotion image
            img.getImg(getString(R.string.CONF_url_server_prod) + promotion.getImageUrl());
            img.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
          img.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Caps the image at 80% of the screen width plus one pixel; for example, a 720 px wide
            // display gives (int)(576 + 1) = 577.
            img.setMaxWidth((int) (0.8 * getWindowManager().getDefaultDisplay().getWidth() + 1));
            relativeLayout.addView(img);

            //check if the item is in the tripList

            for (MshopShoppingListItem item : DataManager.getInstance(this).getTripList()) {

                // Marks a promotion as added when any trip item's barcode equals its product code
                // ignoring case, e.g. product "abc" matches barcode "ABC". Promotions or items
                // without a code are skipped, and this activity never sets the flag back to false.
                if (promotion.getProduct() != null && item.getBarcode() != null) {
                    if (item.getBarcode().getCodeValue().equalsIgnoreCase(promotion.getProduct())) {
                        promotion.setAdded(true);
                    }
                }

            }
            promotions.add(img);
            vFlipper.addView(relativeLayout);
        }

        // The counter starts with one slot per promotion, matching the number of pages added
        // above.
        pageCounter.init(DataManager.getInstance(this).getPromotions().size());

        vFlipper.setVerticalScrollBarEnabled(false);
        vFlipper.setHorizontalScrollBarEnabled(false);
        vFlipper.setOnTouchListener(this);
        vFlipper.setInAnimation(this, R.anim.in_animation);
        vFlipper.setOutAnimation(this, R.anim.out_animation);
        // With no promotions the add button is removed from the layout. When the first promotion
        // has no product, either null or the text "null", the button is only made invisible, so
        // its space is kept.
        if (!DataManager.getInstance(this).getPromotions().isEmpty()) {
            if (DataManager.getInstance(this).getPromotions().get(vFlipper.getDisplayedChild()).getProduct() != null
                    && !DataManager.getInstance(this).getPromotions().get(vFlipper.getDisplayedChild()).getProduct().equalsIgnoreCase("null")) {
                updateAddBtnState();
            } else {
                addToList.setVisibility(View.INVISIBLE);
            }
        } else {
            addToList.setVisibility(View.GONE);
        }
    }


    /**
     * Shows the add button disabled when the displayed promotion is already in the trip list and
     * enabled otherwise. Callers must ensure the list is non-empty and the promotion has a
     * product.
     */
    private void updateAddBtnState() {
        if (DataManager.getInstance(this).getPromotions().get(vFlipper.getDisplayedChild()).isAdded()) {
            addToList.setEnabled(false);
            addToList.setBackgroundResource(R.drawable.daypromo_btn_addtolist_disabled);
        } else {
            addToList.setEnabled(true);
            addToList.setBackgroundResource(R.drawable.daypromo_btn_addtolist);
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only touches on the flipper are handled. Returning true for every event is what keeps
        // ACTION_UP arriving after ACTION_DOWN.
        if (v == vFlipper) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    oldX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    // A leftward drag of more than 100 px moves forward; for example, down at 400
                    // and up at 250 gives 150. A rightward drag of more than 100 px moves back,
                    // and anything shorter is ignored.
                    if (oldX - event.getX() > 100) {
                        vFlipper.setInAnimation(this, R.anim.in_animation);
                        vFlipper.setOutAnimation(this, R.anim.out_animation);
                        // Bounds are checked against currentPageCount, so a swipe past the last
                        // page does nothing rather than wrapping to the first.
                        if (currentPageCount < DataManager.getInstance(this).getPromotions().size() - 1) {
                            vFlipper.showNext();
                            pageCounter.nextPage();
                            currentPageCount++;
                            // After the move, the add button is shown only if the new page's
                            // promotion has a real product code, and its enabled state follows the
                            // added flag.
                            if (DataManager.getInstance(this).getPromotions().get(vFlipper.getDisplayedChild()).getProduct() != null
                                    && !DataManager.getInstance(this).getPromotions().get(vFlipper.getDisplayedChild()).getProduct()
                                    .equalsIgnoreCase("null")) {
                                addToList.setVisibility(View.VISIBLE);
                                updateAddBtnState();
                            } else {
                                addToList.setVisibility(View.INVISIBLE);
                            }
                        }
                    } else if (oldX - event.getX() < -100) {
                        vFlipper.setInAnimation(this, R.anim.in_animation_back);
                        vFlipper.setOutAnimation(this, R.anim.out_animation_back);
                        // A backward swipe on the first page does nothing.
                        if (currentPageCount > 0) {
                            vFlipper.showPrevious();
                            pageCounter.previousPage();
                            currentPageCount--;
                            if (DataManager.getInstance(this).getPromotions().get(vFlipper.getDisplayedChild()).getProduct() != null
                                    && !DataManager.getInstance(this).getPromotions().get(vFlipper.getDisplayedChild()).getProduct()
                                    .equalsIgnoreCase("null")) {
                                addToList.setVisibility(View.VISIBLE);
                                updateAddBtnState();
                            } else {
                                addToList.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    oldX = 0;
                    break;

                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leads to the destination screen as the close button does, then finishes. Returning
        // false leaves the key event unconsumed for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch (toDestination) {
                case VALUE_TOBASKET:
                    startActivity(new Intent(this, ShoppingCart.class));
                    break;
                // Without a break this case runs into default, which only breaks.
                case VALUE_TOLIST:
                    startActivity(new Intent(this, ShoppingCartList.class));
                default:
                    break;
            }
            finish();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == footerBar.getCentralButton()) {
            // The catalogue opens only when the current store has one; otherwise the tap does
            // nothing. The URL joins the server, web-service and PDF path settings with the store
            // code and the shopper ID, separated by a slash.
            if (DataManager.getInstance(this).getCurrentStore().HasPromorCatalog()) {
                // load PDF
                loadAndDisplayPdf(getString(R.string.CONF_url_server_prod) + getString(R.string.CONF_url_ws_prod)
                        + getString(R.string.CONF_url_complement_pdf_promo) + DataManager.getInstance(this).getCurrentStore().getCode() + "/"
                        + DataManager.getInstance(this).getShopperID());
            }
        } else if (v == addToList) {
            // Asks the server for details of the displayed promotion's product. The reply is
            // handled in onOK, because this activity is passed as the callback.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("shopperCtx", DataManager.getInstance(this).getShopperID());
            params.put("codeValue", DataManager.getInstance(this).getPromotions().get(vFlipper.getDisplayedChild()).getProduct());
            params.put("codeType", ShoppingCart.EAN_13_SUBSITUTION);
            WSMessage request = new WSMessage(WSType.GET_PRODUCT_INFO, params, this);
            NetworkManager.getInstance().callWS(request, true, NetworkManager.RequestType.GET, this);
        } else if (v == close) {
            switch (toDestination) {
                case VALUE_TOBASKET:
                    startActivity(new Intent(this, ShoppingCart.class));
                    break;
                case VALUE_TOLIST:
                    startActivity(new Intent(this, ShoppingCartList.class));
                default:
                    break;
            }
            finish();
        }
    }

    @Override
    public void onOK(WSMessage wsMessage) {
        // Only product-info replies are handled, matched by service name ignoring case.
        if (wsMessage.getWs().getNom().equalsIgnoreCase(WSType.GET_PRODUCT_INFO.getNom())) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> result = DataManager.getInstance(PromoStartTrip.this).ParseResponse(wsMessage);
            // ParseResponse returns an untyped map, and the product sits under PARAM_PRODUCT.
            ProductItem product = (ProductItem) result.get(DataManager.PARAM_PRODUCT);

            // Wraps the returned product as a BARCODE trip item, filed under the department of its
            // need unit.
            MshopShoppingListItem newItem = new MshopShoppingListItem(new ListItemType("BARCODE"), product.getCode(),
                    product.getNeedUnit().getDepartment_id(), product);
            DataManager.getInstance(PromoStartTrip.this).getTripList().add(newItem);
            // The promotion marked is the one on screen when the reply arrives, found again
            // through the flipper's displayed child.
            DataManager.getInstance(PromoStartTrip.this).getPromotions().get(vFlipper.getDisplayedChild()).setAdded(true);
            addToList.setEnabled(false);
            addToList.setBackgroundResource(R.drawable.daypromo_btn_addtolist_disabled);
            popAddOK(this);
        }
    }

    /**
     * Confirms the addition with a dialog whose only button closes it; current is used just to
     * load the button label.
     */
    protected void popAddOK(final Activity current) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        TextView myMsg = new TextView(this);
        myMsg.setText(R.string.modal_addproductpromo_text_content);
        myMsg.setGravity(Gravity.CENTER_HORIZONTAL);
        myMsg.setTextColor(Color.WHITE);
        builder.setView(myMsg).setPositiveButton(current.getString(R.string.modal_btn_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onDestroy() {
        // Detaches the promotion pages before the base activity tears down.
        vFlipper.removeAllViews();
        super.onDestroy();
    }

    /**
     * Handling PDF documents
     */
    private void loadAndDisplayPdf(String pdfUrl) {
        // Creates a fresh task for each request, since an AsyncTask can be executed only once. The
        // dialog can be cancelled but not dismissed by tapping outside it, and cancelling it goes
        // to onCancel.
        Log.d("PDF URL", pdfUrl);
        dowloadTask = new AsynchPdfDl();
        String[] params = {pdfUrl};
        progressDl = new ProgressDialog(this);
        progressDl.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDl.setCancelable(true);
        progressDl.setCanceledOnTouchOutside(false);
        String waitingMessage = getResources().getString(R.string.msg_loading_waiter);
        progressDl.setMessage(waitingMessage);
        progressDl.setOnCancelListener(this);

        // The task starts before the dialog is shown. Both are held by this activity and are
        // reached again from the task callbacks.
        dowloadTask.execute(params);
        progressDl.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Asks the download task to stop, interrupting its thread. onPostExecute then does not
        // run, and onCancelled closes the streams instead.
        dowloadTask.cancel(true);
    }

    /**
     * Handling PDF Documents
     */
    private class AsynchPdfDl extends AsyncTask<String, Integer, String> {

        /**
         * The connection and streams are fields so that onCancelled and the finally block can
         * close them.
         */
        private HttpURLConnection connection = null;
        private InputStream input = null;
        private FileOutputStream output = null;

        @Override
        protected String doInBackground(String... urls) {
            // Turns loadPdf's result code into a string, "0" or "-1", for onPostExecute.
            return "" + loadPdf(urls[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is closed first on every outcome. "0" opens the viewer and "-1" shows the
            // network error popup.
            progressDl.cancel();
            if (result.equalsIgnoreCase("0")) {
                displayPdf();
            } else if (result.equalsIgnoreCase("-1")) {
                standardPopUpError("", getString(R.string.modal_networkerror_text_content));
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Moves the dialog bar to the percentage published by loadPdf.
            progressDl.setProgress(values[0]);
            super.onProgressUpdate(values);
        }

        /**
         * Load pdf file
         *
         * @param url the url to download file from
         * @return 0 for all right, -1 for error
         */
        private int loadPdf(String url) {
            URL urlToDownload = null;
            // The address is parsed only when the data manager reports production mode, and a
            // malformed URL returns -1 at once.
            if (DataManager.getInstance(PromoStartTrip.this).isProd()) {
                try {
                    urlToDownload = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return -1;
                }
            }
            try {
                connection = (HttpURLConnection) urlToDownload.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                int pdfLength = connection.getContentLength();
                // Each download overwrites the same file in external storage, so displayPdf opens
                // the latest one.
                output = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), PDF_FILENAME));
                input = connection.getInputStream();
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                // Reads in 1 KB blocks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) > 0) {
                    total += count;
                    // progress is only known when the server sends a content length
                    if (pdfLength > 0) {
                        // The division is done in long before the cast, e.g. 512000 bytes of
                        // 1024000 gives 51200000 / 1024000 = 50 percent.
                        publishProgress((int) (total * 100 / pdfLength));
                    }
                    output.write(data, 0, count);
                }
                output.close();
                input.close();
                return 0;
            } catch (FileNotFoundException e1) {

            } catch (Exception e) {
                // Any other failure, such as a dropped connection or a failed write, is reported
                // as -1.
                e.printStackTrace();
                return -1;
            } finally {
                // On a failure the streams are still open; closing them again after a full
                // download does nothing.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Disconnecting in finally releases the connection on success and on failure
                // alike.
                if (connection != null) connection.disconnect();
            }
            // Reached only after the empty FileNotFoundException handler, so a missing resource or
            // an unwritable target also reports -1, without a stack trace.
            return -1;
        }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread after cancel. It closes whichever streams the download opened,
            // so the partial file is released.
            try {
                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            super.onCancelled();
        }

        private void displayPdf() {
            // Opens the file written by loadPdf in an installed PDF viewer; nothing happens if the
            // file does not exist.
            File file = new File(Environment.getExternalStorageDirectory(), PDF_FILENAME);
            if (file != null) {
                if (file.exists()) {
                    Uri path = Uri.fromFile(file);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(path, "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // With no PDF viewer installed the intent cannot be resolved, so
                        // ActivityNotFoundException is caught and a short toast is shown instead.
                        Toast.makeText(PromoStartTrip.this, "No Application Available to View PDF", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

}
