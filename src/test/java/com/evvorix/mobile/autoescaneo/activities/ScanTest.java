/*
 * Tests the barcode screens inside an open trip at store 0101: adding to the basket with a
 * quantity, removing from it, adding to a shopping list, and the checkout scan that ends the trip.
 * Each test holds a barcode picture through hold and opens a screen with scanScreen, which plays
 * the surface creation so the camera reads that picture. The test then waits for the screen to
 * finish or for a dialog to show. inATrip gives every test a fresh trip and empty local basket and
 * trip list. closeScreens tears down every screen opened, clears the held picture and restores the
 * scan timeout, since these outlast a single test.
 */
package com.evvorix.mobile.autoescaneo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.evvorix.mobile.autoescaneo.AppTestBase;
import com.evvorix.mobile.autoescaneo.MshopActivity;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Basket;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopStore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.camera.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Scanning in a trip at store 0101: into and out of the basket, onto a list, and the checkout's
 * end-of-trip code, with barcode pictures held in front of the stand-in camera.
 */
public class ScanTest extends AppTestBase {
	/**
	 * Shopper ID for service calls, set before each test.
	 */
	private String ctx;
	/**
	 * App data the screens read and write; every check on the basket or the lists goes through it.
	 */
	private DataManager data;
	/**
	 * Every controller that scanScreen builds, so closeScreens can take each one down after the
	 * test.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Lets a test shorten the scan screens' timeout. */
	abstract static class Timeout extends MshopActivity {
		/**
		 * TIMER_BARCODE is static and shared by every scan screen, so a value set here lasts until
		 * closeScreens puts back 15000 ms.
		 */
		static void set(int ms) { TIMER_BARCODE = ms; }
	}

	@Before
	public void inATrip() throws Exception {
		ctx = server.ctxOf(loggedIn());
		server.startTrip(ctx, "0101", false);
		data = DataManager.getInstance(RuntimeEnvironment.getApplication());
		// The store comes from the service's trip state, so the screens see the same store as the
		// trip.
		data.setCurrentStore(new MshopStore(call("shopper/GetTripState", "shopperCtx", ctx).getJSONObject("store")));
		// Trip list and basket are emptied because the data object is fetched through getInstance
		// and would otherwise carry over earlier tests' scans.
		data.eraseTripList(RuntimeEnvironment.getApplication());
		data.freeCurrentBasket();
	}

	@After
	public void closeScreens() {
		// Pausing, stopping and destroying each screen ends its camera and timers before the next
		// test.
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
		System.clearProperty(CameraManager.PICTURE_PROPERTY);
		Timeout.set(15000);
	}

	/** Opens a scan screen and gives it the surface the system would create. */
	private <T extends AddAProduct> T scanScreen(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		T scan = controller.get();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scan.findViewById(R.id.camera_surface))
				.getFakeSurfaceHolder();
		// Calling surfaceCreated on every callback registered with the view's holder starts the
		// camera, as the system would when the surface appears.
		for (SurfaceHolder.Callback c : holder.getCallbacks()) c.surfaceCreated(holder);
		return scan;
	}

	private <T extends AddAProduct> T scanScreen(Class<T> screen) {
		return scanScreen(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	@Test
	public void scansEan13Ean8AndUpcAIntoTheBasketWithTheQuantity() throws Exception {
		// Each row gives the held format, the code in the picture and the 13-digit key the basket
		// uses: EAN-8 96385074 is padded with five zeros to 0000096385074, and UPC-A 036000291452
		// with one zero to 0036000291452.
		Object[][] codes = {{BarcodeFormat.EAN_13, "8412345678905", "8412345678905"},
				{BarcodeFormat.EAN_8, "96385074", "0000096385074"}, {BarcodeFormat.UPC_A, "036000291452", "0036000291452"}};
		for (Object[] code : codes) {
			hold((BarcodeFormat) code[0], (String) code[1]);
			AddAProduct scan = scanScreen(AddAProduct.class);
			assertTrue(texts(scan.getWindow().getDecorView()).contains(str(R.string.msg_default_status)));
			((EditText) scan.findViewById(R.id.et_number)).setText("2");
			waitFor(scan::isFinishing, 5000);
			assertEquals(1, shadowOf(scan).getResultCode());
			assertEquals(code[2] + " x2", 2, data.getCurrentBasket().getProductNumber((String) code[2]));
		}
		// Three distinct products give one basket entry each.
		assertEquals(3, data.getCurrentBasket().getBasketList().size());
	}

	@Test
	public void unknownCodeOffersRetryOrTypingTheCode() throws Exception {
		hold(BarcodeFormat.EAN_13, "8412345999994");
		AddAProduct scan = scanScreen(AddAProduct.class);
		waitFor(() -> scan.retryDialog.isShowing(), 5000);
		assertTrue(dialogText().contains(str(R.string.modal_addproduct_text_A2_content)));
		assertTrue(dialogText().contains(str(R.string.modal_addproduct_btn_A2_ean)));
		// Retrying with the same unknown code still held brings the retry dialog back.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> scan.retryDialog.isShowing(), 5000);
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		Intent typing = shadowOf(scan).getNextStartedActivity();
		assertOpens(AddAProductCode.class, typing);
		// Typing the code instead carries the default quantity of 1 along.
		assertEquals("1", typing.getStringExtra("productQuantity"));
	}

	@Test
	public void noFrameShowsTheRetryDialogThenTheGiveUpDialog() throws Exception {
		// With no picture held, no frame ever has a code, and 300 ms makes the timeout fire
		// quickly.
		Timeout.set(300);
		AddAProduct scan = scanScreen(AddAProduct.class);
		waitFor(() -> dialogText().contains(str(R.string.modal_addproduct_text_A2_content)), 3000);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialogText().contains(str(R.string.modal_addproduct_text_A1_content)), 3000);
		// The first timeout offers a retry; the second gives up, and confirming that closes the
		// screen.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(scan.isFinishing());
	}

	@Test
	public void refusesQuantityZeroAndAProductTheStoreDoesNotSell() throws Exception {
		call("trip/CancelCurrentTrip", "shopperCtx", ctx);
		// The trip moves to store 0202, where the product held below is refused.
		server.startTrip(ctx, "0202", false);
		AddAProduct scan = scanScreen(AddAProduct.class);
		EditText quantity = scan.findViewById(R.id.et_number);
		quantity.performClick();
		quantity.setText("0");
		quantity.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// A quantity of 0 is put back to 1, and an alert explains it.
		assertEquals("1", quantity.getText().toString());
		assertTrue(dialogText().contains(str(R.string.quantityProductAlert)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);

		// Held after the screen is open, so a later frame reads it.
		hold(BarcodeFormat.EAN_13, "8412345000027");
		waitFor(() -> scan.failureDialog.isShowing(), 5000);
		assertTrue(texts(scan.failureDialog.getWindow().getDecorView()).contains(str(R.string.modal_addproduct_text_A1_content)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(scan.isFinishing());
		// The service basket stays empty: nothing was added.
		assertEquals(0, call("trip/GetShopperBasket", "shopperCtx", ctx).getJSONArray("basket").length());
	}

	@Test
	public void scansAProductOutOfTheBasketAndTellsWhenItIsNotThere() throws Exception {
		call("trip/AddProductByQuantity", "shopperCtx", ctx, "codeValue", "8412345678905", "codeType", "EAN13", "quantity", "2");
		// The local basket is loaded from the service's basket, so removal finds 2 and leaves 1.
		data.setCurrentBasket(new Basket(call("trip/GetShopperBasket", "shopperCtx", ctx).getJSONArray("basket")));
		hold(BarcodeFormat.EAN_13, "8412345678905");
		RemoveAProduct scan = scanScreen(RemoveAProduct.class);
		waitFor(scan::isFinishing, 5000);
		assertEquals(1, data.getCurrentBasket().getProductNumber("8412345678905"));

		// A product not in the basket gives the A3 message, and the screen closes on confirm.
		hold(BarcodeFormat.UPC_A, "036000291452");
		scan = scanScreen(RemoveAProduct.class);
		waitFor(() -> dialogText().contains(str(R.string.modal_removeproduct_text_A3_content)), 5000);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(scan.isFinishing());
	}

	@Test
	public void scansAProductOntoAShoppingListOrTypesItOnTheListsOwnScreen() throws Exception {
		data.addShoppingList(new MshopShoppingList("Semana", "L1", 1), RuntimeEnvironment.getApplication());
		Intent list = new Intent(RuntimeEnvironment.getApplication(), ScanProductList.class).putExtra("CodeList", "L1");
		// With a short timeout, the EAN-8 picture ends in the retry dialog on the list screen; its
		// negative button opens the list's code screen with the same list code.
		Timeout.set(300);
		hold(BarcodeFormat.EAN_8, "96385074");
		ScanProductList refused = scanScreen(ScanProductList.class, list);
		waitFor(() -> refused.retryDialog.isShowing(), 3000);
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		Intent typing = shadowOf(refused).getNextStartedActivity();
		assertOpens(ScanProductListCode.class, typing);
		assertEquals("the list's own code screen", "L1", typing.getStringExtra("CodeList"));

		// The timeout is restored before the successful scan so it has time to finish.
		Timeout.set(15000);
		hold(BarcodeFormat.UPC_A, "036000291452");
		ScanProductList scan = scanScreen(ScanProductList.class, list);
		waitFor(scan::isFinishing, 5000);
		assertEquals(1, shadowOf(scan).getResultCode());
		// The list stores the padded 13-digit key, as the basket does.
		assertEquals("0036000291452", data.getShoppingListItems("L1").get(0).getBarcode().getCodeValue());
	}

	@Test
	public void scansTheCheckoutCodeAndEndsTheTrip() throws Exception {
		FinishShopping scan = scanScreen(FinishShopping.class);
		assertTrue(texts(scan.getWindow().getDecorView()).contains(str(R.string.finishtrip_text_overlay)));
		// Promotions must load before the code is held, so the screen has them when it leads on to
		// PromoEndTrip.
		waitFor(() -> !data.getPromotions().isEmpty(), 5000);
		hold(BarcodeFormat.CODE_128, "SALIDA0001");
		assertOpens(PromoEndTrip.class, nextScreen(5000));
		// The service now has the trip at QUESTION_MARK.
		assertEquals("QUESTION_MARK", tripStatus());
	}

	@Test
	public void aWrongCheckoutCodeLeavesTheTripOpen() throws Exception {
		hold(BarcodeFormat.CODE_128, "ABC-1234");
		FinishShopping scan = scanScreen(FinishShopping.class);
		waitFor(() -> scan.failureDialog.isShowing(), 5000);
		assertTrue(texts(scan.failureDialog.getWindow().getDecorView()).contains(str(R.string.modal_endtripscan_text_A2_content)));
		// The trip stays at TRIP_STARTED, and no screen starts.
		assertEquals("TRIP_STARTED", tripStatus());
		assertEquals(null, shadowOf(scan).getNextStartedActivity());
	}

	private String tripStatus() throws Exception {
		// Reads the trip's status code from the service, not from local data.
		return call("shopper/GetTripState", "shopperCtx", ctx).getJSONObject("status").getString("code");
	}
}
