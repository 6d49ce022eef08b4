/*
 * Drives a shopper's trip against the service in server, from the basket through the checkout
 * scan, the end-of-trip promotions and the assistance question, then on to the waiting screens,
 * the till's payment and its confirmation. trip logs in and fills the trip on the service, while
 * choose and scanner open the screens where the flow starts. Each test then follows the intents
 * that every screen starts, using nextScreen. assertStillWaiting checks that nothing moves on too
 * early, and asking spots a poll in flight, so that the last test can pause a screen while its
 * reply is held back.
 */
package com.evvorix.mobile.autoescaneo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ViewFlipper;

import com.evvorix.mobile.autoescaneo.AppTestBase;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.ListItemType;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.google.zxing.BarcodeFormat;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

/**
 * End of a trip: the assistance choice, waiting for staff or an audit, payment and its confirmation.
 */
public class EndTripTest extends AppTestBase {
	/**
	 * Shopper ID that trip reads from DataManager; every service call and server step in a test
	 * passes it as shopperCtx.
	 */
	private String ctx;

	/** A logged-in shopper with two loaves in a trip in the store, if asked closed at the checkout (QUESTION_MARK). */
	private void trip(String store, boolean closed) throws Exception {
		loggedIn();
		ctx = DataManager.getInstance(RuntimeEnvironment.getApplication()).getShopperID();
		// The trip is opened on the service directly, so the app's screens start from a trip that
		// already exists.
		server.startTrip(ctx, store, false);
		call("trip/AddProductByQuantity", "shopperCtx", ctx, "codeValue", "8412345000010", "codeType", "EAN13", "quantity", "2");
		if (closed) call("trip/EndOfTrip", "shopperCtx", ctx, "codeType", "EAN13", "codeValue", "SALIDA0001");
	}

	/** Answers the assistance question with the given button; the screen it opens. */
	private Intent choose(int button) throws Exception {
		AssistanceChoise choice = launch(AssistanceChoise.class);
		assertTrue(shown(choice).contains(str(R.string.assistancechoise_text_subtitle)));
		choice.findViewById(button).performClick();
		// The next screen may start only after a service reply, so it is awaited for up to 5000 ms
		// rather than read at once; the choice screen must also finish so it is not left under the
		// new one.
		Intent next = nextScreen(5000);
		waitFor(choice::isFinishing, 2000);
		return next;
	}

	private static void assertStillWaiting() throws Exception {
		// Gives background polls 1.5 s to act, then runs whatever they posted to the main thread;
		// if still no screen was started, the flow is waiting as it should.
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Opens the checkout scanner and lets the camera start; the scanner. */
	private static FinishShopping scanner(Intent intent) throws Exception {
		FinishShopping scan = launch(FinishShopping.class, intent);
		SurfaceView surface = scan.findViewById(R.id.camera_surface);
		// The surface is handed over directly so the scanner starts its camera and reads the
		// picture already held.
		scan.surfaceCreated(surface.getHolder());
		return scan;
	}

	@Test
	public void finishFromTheBasketAsksAboutTheTripListScansTheCheckoutAndShowsTheEndOfTripPromotions() throws Exception {
		trip("0101", false);
		DataManager.getInstance(RuntimeEnvironment.getApplication()).getTripList()
				.add(new MshopShoppingListItem(new ListItemType("FREEFORM"), "huevos", "010000"));
		ShoppingCart cart = launch(ShoppingCart.class);
		cart.findViewById(R.id.button_right).performClick();
		assertTrue(dialogText().contains(str(R.string.entrip_productinfo_text_A1_content)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		Intent next = shadowOf(cart).getNextStartedActivity();
		assertOpens(FinishShopping.class, next);
		assertTrue(cart.isFinishing());

		// The picture is held before the scanner opens, so the first frame it reads carries the
		// checkout code.
		hold(BarcodeFormat.CODE_128, "SALIDA0001");
		FinishShopping scan = scanner(next);
		next = nextScreen(5000);
		// Cleared once the scan has led on, so later camera frames carry no code.
		System.clearProperty("camera.picture");
		assertOpens(PromoEndTrip.class, next);
		waitFor(scan::isFinishing, 2000);

		PromoEndTrip promo = launch(PromoEndTrip.class, next);
		// Store 0101 gives one end-of-trip promotion page, and the promotion screen moves on to
		// the assistance question by itself within 5 s.
		assertEquals(1, ((ViewFlipper) promo.findViewById(R.id.viewFlipper1)).getChildCount());
		assertOpens(AssistanceChoise.class, nextScreen(5000));
		waitFor(promo::isFinishing, 2000);
	}

	@Test
	public void withoutEndOfTripPromotionsTheCheckoutScanGoesStraightToTheAssistanceQuestion() throws Exception {
		trip("0202", false);
		ShoppingCart cart = launch(ShoppingCart.class);
		cart.findViewById(R.id.button_right).performClick();
		hold(BarcodeFormat.CODE_128, "SALIDA0001");
		// No dialog is answered here: the cart's started intent goes straight to the scanner.
		scanner(shadowOf(cart).getNextStartedActivity());
		Intent next = nextScreen(5000);
		System.clearProperty("camera.picture");
		assertOpens(AssistanceChoise.class, next);
	}

	@Test
	public void payWithoutAssistanceWaitsForTheTillThenConfirmsAndRecordsThePastTrip() throws Exception {
		trip("0101", true);
		Intent next = choose(R.id.bto_no);
		assertOpens(PaymentWaiting.class, next);
		PaymentWaiting waiting = launch(PaymentWaiting.class, next);
		assertTrue(shown(waiting).contains(str(R.string.payment_text_subtitle)));
		// The flashing notice must appear within 4 s, and after that nothing may open until the
		// till pays.
		waitFor(() -> waiting.findViewById(R.id.tvc_flash_waiting).getVisibility() == View.VISIBLE, 4000);
		assertStillWaiting();

		server.pay(ctx);
		next = nextScreen(4000);
		assertOpens(PaymentConfirm.class, next);
		waitFor(waiting::isFinishing, 2000);
		PaymentConfirm done = launch(PaymentConfirm.class, next);
		assertTrue(shown(done).contains(str(R.string.paymentconfirm_text_subtitlegreen)));
		// The confirmation closes itself; afterwards the service lists exactly one past trip, with
		// the total it recorded.
		waitFor(done::isFinishing, 5000);

		JSONArray past = call("shopper/GetListOfHistorics", "shopperCtx", ctx, "limit", "5").getJSONArray("historics");
		assertEquals(1, past.length());
		assertEquals("270", past.getJSONObject(0).getString("total"));
	}

	@Test
	public void assistanceWaitsForStaffThenPaymentAndAnAuditShowsItsMessage() throws Exception {
		trip("0101", true);
		Intent next = choose(R.id.bto_yes);
		assertOpens(AssistanceWaiting.class, next);
		// Asking for help gives a plain wait, with no audit flag in the intent.
		assertFalse(next.hasExtra(AssistanceWaiting.KEY_AUDIT));
		AssistanceWaiting waiting = launch(AssistanceWaiting.class, next);
		assertTrue(shown(waiting).contains(str(R.string.assistancewait_text_subtitle)));
		assertStillWaiting();
		server.endAssistance(ctx);
		assertOpens(PaymentWaiting.class, nextScreen(4000));
		waitFor(waiting::isFinishing, 2000);

		// A second trip with an audit requested: even answering no leads to AssistanceWaiting,
		// which shows the audit message and closes on its left button.
		trip("0101", true);
		server.requestAudit(ctx);
		next = choose(R.id.bto_no);
		assertOpens(AssistanceWaiting.class, next);
		AssistanceWaiting audit = launch(AssistanceWaiting.class, next);
		assertTrue(shown(audit).contains(str(R.string.modal_audit_text_content)));
		audit.findViewById(R.id.button_left).performClick();
		assertTrue(audit.isFinishing());
	}

	@Test
	public void repliesThatLandAfterThePauseStillOpenPaymentAndItsConfirmation() throws Exception {
		trip("0101", true);
		// The staff's reply is queued while a poll is pending and the screen is being paused;
		// payment must still open once that reply lands.
		ActivityController<AssistanceWaiting> waiting = Robolectric.buildActivity(AssistanceWaiting.class, choose(R.id.bto_yes)).setup();
		server.endAssistance(ctx);
		pauseWithAPollQueued(waiting);
		Intent next = nextScreen(5000);
		assertOpens(PaymentWaiting.class, next);

		// PaymentWaiting polls from its timer's thread: the till's answer reaches a poll sent before the pause.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<PaymentWaiting> paying = Robolectric.buildActivity(PaymentWaiting.class, next).setup();
		synchronized (server) { // the service answers nothing until the lock is released
			server.pay(ctx);
			// Waits up to 3 s for such a poll to be blocked inside the service call, then pauses
			// the screen before the lock is released, so the till's reply arrives after the pause.
			for (long end = System.currentTimeMillis() + 3000; !asking(before); Thread.sleep(20))
				if (System.currentTimeMillis() > end) throw new AssertionError("no poll");
			paying.pause();
		}
		// The payment confirmation must still open from the reply that landed after the pause.
		assertOpens(PaymentConfirm.class, nextScreen(5000));
	}

	/** Whether a thread started since then is waiting for PaymentWaiting's request to the service. */
	private static boolean asking(Set<Thread> before) {
		// A thread matches only if it is new since the snapshot and its stack shows both
		// PaymentWaiting.CallWebService and NetworkManager.processWS, meaning the request is under
		// way inside the service call.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			String stack = Arrays.toString(t.getValue());
			if (!before.contains(t.getKey()) && stack.contains("PaymentWaiting.CallWebService") && stack.contains("NetworkManager.processWS")) return true;
		}
		return false;
	}
}
