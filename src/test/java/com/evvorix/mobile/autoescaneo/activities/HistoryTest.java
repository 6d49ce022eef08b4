/*
 * Checks the offers and past-trip screens against the service: the store list, a store's offer
 * pages and its PDF catalogue, the past-trip list cut to the history length, and a past trip's
 * lines with its receipt to view or mail. It also covers turning a past trip into a shopping list.
 * pastTrip pays trips on the service so the screens have history to load, and openPastTrip builds
 * on it to reach a HistoricDetail whose lines have loaded. rows, activeDot and assertPdf read what
 * the screens show or hand to other apps. Several tests end by expiring the session to follow the
 * failure path.
 */
package com.evvorix.mobile.autoescaneo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evvorix.mobile.autoescaneo.AppTestBase;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopHistoricListItem;
import com.evvorix.mobile.autoescaneo.view.PageCounter;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * Offers and past trips: the stores and their offers, past trips, a receipt, a list from a trip.
 */
public class HistoryTest extends AppTestBase {

	/** A trip in a store driven to payment on the service: codes scanned, checkout, till. */
	static void pastTrip(String ctx, String store, String... codes) {
		server.startTrip(ctx, store, false);
		// Each code is added with quantity 1, so repeating a code gives that product a quantity of
		// two.
		for (String code : codes)
			call("trip/AddProductByQuantity", "shopperCtx", ctx, "codeValue", code, "codeType", "EAN13", "quantity", "1");
		// Then come the checkout scan, a no to assistance and the till's payment, which are the
		// steps the end-of-trip screens drive.
		call("trip/EndOfTrip", "shopperCtx", ctx, "codeType", "CODE_128", "codeValue", "SALIDA0001");
		call("trip/RequiresAssistance", "shopperCtx", ctx, "demand", "false");
		server.pay(ctx);
	}

	static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		// Each row view is built fresh from the adapter with nothing to reuse, and rows are joined
		// by "|", so two stores read "Tienda Centro\n|Tienda Norte\n|"; with no adapter yet the
		// result is empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			s.append(texts(list.getAdapter().getView(i, null, list))).append("|");
		return s.toString();
	}

	/** The PDF file a started intent hands over, checked to hold the text. */
	static void assertPdf(android.net.Uri uri, String text) throws Exception {
		// Only a file URI can be read straight from disk; the bytes are read as ASCII, so the text
		// must sit uncompressed in the PDF, and a failure prints the whole file.
		assertEquals("file", uri.getScheme());
		String pdf = new String(Files.readAllBytes(new File(uri.getPath()).toPath()), "US-ASCII");
		assertTrue(pdf, pdf.startsWith("%PDF") && pdf.contains(text));
	}

	static int activeDot(PageCounter counter) {
		// Index of the first dot drawn from the active drawable, or -1 when none is.
		for (int i = 0; i < counter.getChildCount(); i++)
			if (shadowOf(((ImageView) counter.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.general_img_pagecounter_active)
				return i;
		return -1;
	}

	/** From the store list, a store's offers screen as OffersList opens it. */
	static PromoChoosenShop openStore(OffersList offers, int row) throws Exception {
		((ListView) offers.findViewById(R.id.lv_list)).performItemClick(null, row, row);
		// OffersList opens the store after a service reply, so the intent is awaited rather than
		// read at once.
		Intent shop = nextScreen(5000);
		assertOpens(PromoChoosenShop.class, shop);
		return launch(PromoChoosenShop.class, shop);
	}

	@Test
	public void storesOffersSwipeAndCatalogue() throws Exception {
		loggedIn();
		OffersList offers = launch(OffersList.class);
		ListView list = offers.findViewById(R.id.lv_list);
		// The adapter is set only once the store list arrives from the service.
		waitFor(() -> list.getAdapter() != null, 5000);
		assertEquals(str(R.string.offerslist_text_title), texts(offers.findViewById(R.id.rl_total)).trim());
		// Exactly two stores, in this order.
		assertTrue(rows(list), rows(list).matches("Tienda Centro\n[|]Tienda Norte\n[|]"));

		PromoChoosenShop shop = openStore(offers, 1);
		// Tienda Norte has no catalogue: after 300 ms its button has started no screen, and the
		// latest dialog is still the same object as before the click.
		android.app.Dialog before = ShadowDialog.getLatestDialog();
		shop.findViewById(R.id.btn_central_standard).performClick();
		Thread.sleep(300);
		assertNull("no catalogue: nothing happens", shadowOf(shop).getNextStartedActivity());
		assertEquals(before, ShadowDialog.getLatestDialog());

		shop = openStore(offers, 0);
		assertEquals("Volver\nTienda Centro\n", texts(shop.findViewById(R.id.headerBar1)));
		View pages = shop.findViewById(R.id.viewFlipper1);
		PageCounter counter = shop.findViewById(R.id.pc_promo);
		assertEquals(2, counter.getChildCount());
		// Three swipes one way over the two pages end on the second dot, and one swipe the other
		// way brings back the first.
		for (int i = 0; i < 3; i++) swipe(pages, 300, 150);
		assertEquals(1, activeDot(counter));
		swipe(pages, 150, 300);
		assertEquals(0, activeDot(counter));

		shop.findViewById(R.id.btn_central_standard).performClick();
		// The catalogue is fetched and written as a PDF before the viewer starts, hence the longer
		// 10 s wait.
		Intent viewer = nextScreen(10000);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertPdf(viewer.getData(), "Catalogo de ofertas - Tienda Centro");

		// With the session expired, the same button shows the network error dialog instead of a
		// viewer.
		server.expire(DataManager.getInstance().getShopperID());
		shop.findViewById(R.id.btn_central_standard).performClick();
		waitFor(() -> dialogText().contains(str(R.string.modal_networkerror_text_content)), 5000);
	}

	@Test
	public void pastTripsAsManyAsTheHistoryLengthAllows() throws Exception {
		String ctx = server.ctxOf(loggedIn());
		// Six paid trips, then the list is opened with history lengths 0, 5 and 10; it shows 0, 5
		// and all 6, so the length acts as a cap.
		for (int i = 0; i < 6; i++) pastTrip(ctx, "0101", "8412345000010");
		int[] shown = new int[3];
		for (int n = 0; n < 3; n++) {
			DataManager.getInstance().setHistoryLenght(n * 5);
			ListView list = launch(HistoricsList.class).findViewById(R.id.lv_list);
			waitFor(() -> list.getAdapter() != null, 5000);
			shown[n] = list.getAdapter().getCount();
		}
		assertEquals("[0, 5, 6]", java.util.Arrays.toString(shown));
	}

	/** A shopper with one past trip (2 milks, one at half price, and a bread), opened from the list. */
	static HistoricDetail openPastTrip() throws Exception {
		pastTrip(server.ctxOf(loggedIn()), "0101", "8412345678905", "8412345678905", "8412345000010");
		// A length of 5 is enough for the one trip; its row shows the store label, the store, a
		// date line of any form and the total.
		DataManager.getInstance().setHistoryLenght(5);
		ListView list = launch(HistoricsList.class).findViewById(R.id.lv_list);
		waitFor(() -> list.getAdapter() != null, 5000);
		assertTrue(rows(list), rows(list).matches(str(R.string.historiclist_text_store) + "\nTienda Centro\n.+\n2.69€\n[|]"));
		list.performItemClick(null, 0, 0);
		Intent intent = nextScreen(5000);
		assertOpens(HistoricDetail.class, intent);
		HistoricDetail trip = launch(HistoricDetail.class, intent);
		ListView lines = trip.findViewById(R.id.lv_list);
		// Lines load after the screen opens; the helper returns only once at least one is there.
		waitFor(() -> lines.getAdapter().getCount() > 0, 5000);
		return trip;
	}

	@Test
	public void pastTripShowsItsLinesAndReceiptToViewOrMail() throws Exception {
		HistoricDetail trip = openPastTrip();
		MshopHistoricListItem item = trip.getIntent().getParcelableExtra(HistoricDetail.KEY_ID);
		// The header repeats the store and the item's date in the device locale's form.
		assertEquals("Tienda Centro\n" + item.getDateHeure().toLocaleString() + "\n", texts(trip.findViewById(R.id.rl_header)));
		// Milk shows quantity 2, with 1.78 € before and 1.34 € after the offer; the total of 2.69
		// € is 1.34 € plus the bread's 1.35 €.
		assertEquals("2\nLeche entera 1 l\n1.78 €\n | \n1.34 €\n|1\nPan de molde 460 g\n1.35 €\n|", rows(trip.findViewById(R.id.lv_list)));
		assertEquals("2.69 €", texts(trip.findViewById(R.id.tv_totalprice)).trim());

		trip.findViewById(R.id.btn_central_standard).performClick();
		Intent viewer = nextScreen(10000);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		assertPdf(viewer.getData(), "Ticket " + item.getId() + " - Tienda Centro");

		trip.findViewById(R.id.btn_left_left).performClick();
		Intent chooser = nextScreen(10000);
		// The mail goes through a chooser, so the send intent is the chooser's EXTRA_INTENT and
		// the receipt PDF is its EXTRA_STREAM.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(str(R.string.historicdetail_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertPdf(mail.getParcelableExtra(Intent.EXTRA_STREAM), "Total: ");

		// Reopened with its ticket cleared, the screen has no receipt to show or mail, so both
		// buttons are disabled.
		item.setTicket("");
		trip = launch(HistoricDetail.class, new Intent(trip, HistoricDetail.class).putExtra(HistoricDetail.KEY_ID, (android.os.Parcelable) item));
		assertFalse(trip.findViewById(R.id.btn_central_standard).isEnabled());
		assertFalse(trip.findViewById(R.id.btn_left_left).isEnabled());
	}

	@Test
	public void listFromPastTripOnTheServiceOrKeptOnThePhone() throws Exception {
		HistoricDetail trip = openPastTrip();
		String ctx = DataManager.getInstance().getShopperID();
		// The list the button creates is named with the trip's date as displayed, so the expected
		// label is read from the intent's item.
		String label = ((MshopHistoricListItem) trip.getIntent().getParcelableExtra(HistoricDetail.KEY_ID)).getDateHeure().toLocaleString();
		trip.findViewById(R.id.btn_right_right_alter).performClick();
		waitFor(() -> dialogText().contains(str(R.string.modal_addlisthisto_text_content)), 5000);
		// The new list is the first on the service and holds both products of the trip.
		JSONObject list = call("shopper/GetListOfShoppingList", "shopperCtx", ctx).getJSONArray("shoppingList").getJSONObject(0);
		assertEquals(label, list.getString("label"));
		String items = call("shopper/GetShoppingListItem", "shopperCtx", ctx, "code", list.getString("code")).getJSONArray("items").toString();
		assertTrue(items, items.contains("8412345678905") && items.contains("8412345000010"));

		clickDialog(android.app.AlertDialog.BUTTON_POSITIVE);
		// With the session expired the list cannot reach the service, yet the same dialog appears
		// and the list is kept on the phone under the same label.
		server.expire(ctx);
		trip.findViewById(R.id.btn_right_right_alter).performClick();
		waitFor(() -> dialogText().contains(str(R.string.modal_addlisthisto_text_content)), 5000);
		assertEquals(label, DataManager.getInstance().getShoppingListsAsArrayList().get(0).getLabel());
	}

	@Test
	public void addToListWaitsForThePastTripsLines() throws Exception {
		HistoricDetail trip = openPastTrip();
		// The add-to-list button is enabled only once lines have loaded: reopened with an expired
		// session, the lines never arrive, and after the latest dialog closes the button stays
		// disabled.
		assertTrue(trip.findViewById(R.id.btn_right_right_alter).isEnabled());
		server.expire(DataManager.getInstance().getShopperID());
		HistoricDetail failed = launch(HistoricDetail.class, trip.getIntent());
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		assertFalse(failed.findViewById(R.id.btn_right_right_alter).isEnabled());
	}
}
