package com.evvorix.mobile.autoescaneo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evvorix.mobile.autoescaneo.AppTestBase;
import com.evvorix.mobile.autoescaneo.R;

import org.junit.Test;

/**
 * A trip in a store: start, basket, promotions, products, trip list, abandon, low battery.
 */
public class TripTest extends AppTestBase {

	/** A logged-in shopper whose trip the entrance terminal has started in this store; returns the shopperCtx. */
	private static String inStore(String store) throws Exception {
		String ctx = server.ctxOf(loggedIn());
		server.startTrip(ctx, store, false);
		return ctx;
	}

	@Test
	public void basketShowsItsRowsAndTotal() throws Exception {
		String ctx = inStore("0101");
		call("trip/AddProductByQuantity", "shopperCtx", ctx, "codeValue", "8412345678905", "quantity", "2");
		ShoppingCart cart = launch(ShoppingCart.class);
		ListView list = cart.findViewById(R.id.lv_list);
		assertEquals(1, list.getAdapter().getCount());
		String shown = texts(cart.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Leche entera 1 l"));
	}
}
