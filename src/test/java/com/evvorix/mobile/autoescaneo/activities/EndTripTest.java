package com.evvorix.mobile.autoescaneo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evvorix.mobile.autoescaneo.AppTestBase;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * End of a trip: the assistance choice, waiting for staff or an audit, payment and its confirmation.
 */
public class EndTripTest extends AppTestBase {
	private String ctx;

	/** A logged-in shopper with two loaves in a trip in 0101, closed at the checkout (QUESTION_MARK). */
	private void closedTrip() throws Exception {
		loggedIn();
		ctx = DataManager.getInstance(RuntimeEnvironment.getApplication()).getShopperID();
		server.startTrip(ctx, "0101", false);
		call("trip/AddProductByQuantity", "shopperCtx", ctx, "codeValue", "8412345000010", "codeType", "EAN13", "quantity", "2");
		call("trip/EndOfTrip", "shopperCtx", ctx, "codeType", "EAN13", "codeValue", "SALIDA0001");
	}

	/** Answers the assistance question with the given button; the screen it opens. */
	private Intent choose(int button) throws Exception {
		AssistanceChoise choice = launch(AssistanceChoise.class);
		assertTrue(shown(choice).contains(str(R.string.assistancechoise_text_subtitle)));
		choice.findViewById(button).performClick();
		Intent next = nextScreen(5000);
		assertTrue(choice.isFinishing());
		return next;
	}

	private static String shown(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	private static void assertStillWaiting() throws Exception {
		Thread.sleep(1500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void payWithoutAssistanceWaitsForTheTillThenConfirmsAndRecordsThePastTrip() throws Exception {
		closedTrip();
		Intent next = choose(R.id.bto_no);
		assertOpens(PaymentWaiting.class, next);
		PaymentWaiting waiting = launch(PaymentWaiting.class, next);
		assertTrue(shown(waiting).contains(str(R.string.payment_text_subtitle)));
		waitFor(() -> waiting.findViewById(R.id.tvc_flash_waiting).getVisibility() == View.VISIBLE, 4000);
		assertStillWaiting();

		server.pay(ctx);
		next = nextScreen(4000);
		assertOpens(PaymentConfirm.class, next);
		assertTrue(waiting.isFinishing());
		PaymentConfirm done = launch(PaymentConfirm.class, next);
		assertTrue(shown(done).contains(str(R.string.paymentconfirm_text_subtitlegreen)));
		waitFor(done::isFinishing, 5000);

		JSONArray past = call("shopper/GetListOfHistorics", "shopperCtx", ctx, "limit", "5").getJSONArray("historics");
		assertEquals(1, past.length());
		assertEquals("270", past.getJSONObject(0).getString("total"));
	}

	@Test
	public void assistanceWaitsForStaffThenPaymentAndAnAuditShowsItsMessage() throws Exception {
		closedTrip();
		Intent next = choose(R.id.bto_yes);
		assertOpens(AssistanceWaiting.class, next);
		assertFalse(next.hasExtra(AssistanceWaiting.KEY_AUDIT));
		AssistanceWaiting waiting = launch(AssistanceWaiting.class, next);
		assertTrue(shown(waiting).contains(str(R.string.assistancewait_text_subtitle)));
		assertStillWaiting();
		server.endAssistance(ctx);
		assertOpens(PaymentWaiting.class, nextScreen(4000));
		assertTrue(waiting.isFinishing());

		closedTrip();
		server.requestAudit(ctx);
		next = choose(R.id.bto_no);
		assertOpens(AssistanceWaiting.class, next);
		AssistanceWaiting audit = launch(AssistanceWaiting.class, next);
		assertTrue(shown(audit).contains(str(R.string.modal_audit_text_content)));
		audit.findViewById(R.id.button_left).performClick();
		assertTrue(audit.isFinishing());
	}
}
