/*
 * Displays the offer that DataManager holds as the one to show, and clears that offer when the
 * user leaves. onCreate finishes at once if no offer is set. Otherwise it shows the image (when
 * there is a usable image URL) and loads the description as HTML into a WebView. The close button
 * and the back key both set the offer to null and finish.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Offer;
import com.evvorix.mobile.autoescaneo.view.ButtonOverlayed;
import com.evvorix.mobile.autoescaneo.view.ImageUrlCacheView;

/**
 * Activity presenting the popup image and description for an offer.
 * The image is sized relative to the screen width.
 */
public class PromoPopUp
	extends MshopActivity
	implements View.OnClickListener {

	private ButtonOverlayed close = null;
	private WebView description = null;
	private ImageUrlCacheView img = null;

	@Override
	public void onClick(View v) {
		if (close == v) {
			// Clearing the offer means a later launch with no new offer set finishes straight
			// away.
			DataManager.getInstance(this).setToBeDisplayedOffer(null);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an offer, no layout is set and the activity finishes right away.
		if (DataManager.getInstance(this).getToBeDisplayedOffer() == null) {
			Log.d("", "OFFER EST NULL");
			finish();
		}
		//Go on
		else {
			this.setContentView(R.layout.promo_popup);

			img = (ImageUrlCacheView) this.findViewById(R.id.iucv_promoimg);
			description = (WebView) findViewById(R.id.wv_promodescription);
			close = (ButtonOverlayed) this.findViewById(R.id.popup_fermer);

			Offer o = DataManager.getInstance(this).getToBeDisplayedOffer();
			Log.d("", "offer : " + o);
			Log.d("", "img : " + o.getImageUrl());

			//if the Offers have a image, display It:

			if (DataManager.getInstance(this).getToBeDisplayedOffer().getImageUrl() != null && !DataManager.getInstance(this).getToBeDisplayedOffer().getImageUrl().equalsIgnoreCase("null")) {
				// The image is shown only when its URL is non-null and not the text "null" in any
				// letter case; otherwise the view is hidden with GONE.
				img.getImg(getString(R.string.CONF_url_server_prod) + DataManager.getInstance(this).getToBeDisplayedOffer().getImageUrl());
				// Square box of 40% of the display width; 720 px gives a minimum of 288 and a
				// maximum of 289.
				img.setMinimumWidth((int) (getWindowManager().getDefaultDisplay().getWidth() * 0.40));
				img.setMaxWidth((int) (getWindowManager().getDefaultDisplay().getWidth() * 0.40 + 1));
				img.setMinimumHeight((int) (getWindowManager().getDefaultDisplay().getWidth() * 0.40));
				img.setMaxHeight((int) (getWindowManager().getDefaultDisplay().getWidth() * 0.40 + 1));
				img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			} else {
				img.setVisibility(View.GONE);
			}

			// JavaScript is off. The description string is loaded as UTF-8 HTML with no base URL.
			description.getSettings().setJavaScriptEnabled(false);
			description.loadDataWithBaseURL(null, DataManager.getInstance(this).getToBeDisplayedOffer().getDescription(), "text/html",
					"UTF-8", null);

			close.setOnClickListener(this);
		}
	};
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back clears the offer in the same way as the close button before finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DataManager.getInstance(this).setToBeDisplayedOffer(null);
			finish();
		}
		return false;
	}

}
