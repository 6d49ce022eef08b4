/*
 * Chooses what the web view shows from the intent's conditionType extra. The two terms variants
 * load an HTML file from the app's assets, named by a string resource, and show only the close
 * button. The default builds a small HTML page from two strings and adds a tutorial button. Any
 * header click closes the screen.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.view.HeaderBar;

/**
 * Shows the terms of use (extra conditionType "condition"), the Wi-Fi terms ("wifi_condition"),
 * or, without the extra, the app information with a way to the tutorial.
 */
public class Information extends MshopActivity implements OnClickListener {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information);

		headerBar = (HeaderBar) findViewById(R.id.header_bar);
		headerBar.gettVTitle().setText(R.string.info_text_bartitle);
		headerBar.getButtonLeft().setText(R.string.info_btn_close);
		headerBar.getButtonLeft().setOnClickListener(this);

		String conditionType = getIntent().getStringExtra("conditionType");
		WebView webView = (WebView) findViewById(R.id.wv_cguhtml);
		// An unknown value falls through to the information page, just as a missing extra does.
		if ("condition".equals(conditionType)) {
			headerBar.confButton(true, false);
			webView.loadUrl("file:///android_asset/" + getString(R.string.cgu_file));
		} else if ("wifi_condition".equals(conditionType)) {
			headerBar.confButton(true, false);
			webView.loadUrl("file:///android_asset/" + getString(R.string.cgu_wifi_complete_file));
		} else {
			headerBar.confButton(true, true);
			headerBar.getButtonRight().setText(R.string.info_btn_tutorial);
			headerBar.getButtonRight().setOnClickListener(this);
			// The MIME type declares UTF-8, so non-ASCII characters in the two strings are read as
			// such.
			webView.loadData("<h3>" + getString(R.string.information_title) + "</h3><p>"
					+ getString(R.string.information_label) + "</p>", "text/html; charset=utf-8", "utf-8");
		}
	}

	@Override
	public void onClick(View v) {
		// Close and tutorial both end this screen; the tutorial is started first, so it opens in
		// this screen's place.
		if (v == headerBar.getButtonRight()) {
			startActivity(new Intent(this, Didacticiel.class));
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen; false is returned for every key, so no key is reported as
		// handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}
}
