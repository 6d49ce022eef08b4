/*
 * Displays the home_popup2 layout as a screen of its own and closes when bok1 is pressed, which
 * returns to the screen that started it.
 */
package com.evvorix.mobile.autoescaneo.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;

/**
 * Popup screen telling that neither Wi-Fi nor mobile data is connected; its button closes it.
 */
public class HomePop2 extends MshopActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_popup2);

		findViewById(R.id.bok1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
