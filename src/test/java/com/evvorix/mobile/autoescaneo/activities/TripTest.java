/*
 * Robolectric tests of a trip inside a store against the test service: starting and waiting for
 * activation, choosing a trip type, promotions, the basket and product screens, adding and
 * removing by typed code, trip lists, abandoning, low battery, offline fallbacks, and screens
 * paused and resumed mid-wait. inStore must run first in most tests. It logs in, has the service
 * start the trip and stores the store in DataManager. It also fills ctx, the shopper context that
 * add, tripStatus and direct service calls all reuse. next checks which activity a screen started
 * and launches it, so flows can be followed screen by screen.
 */
package com.evvorix.mobile.autoescaneo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.AppTestBase;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Composition;
import com.evvorix.mobile.autoescaneo.data.atomic.ListItemType;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopPromotion;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopStore;
import com.evvorix.mobile.autoescaneo.view.FooterBar;
import com.evvorix.mobile.autoescaneo.view.ProductQuantityEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A trip in a store: start, basket, promotions, products, trip list, abandon, low battery.
 */
public class TripTest extends AppTestBase {
	/**
	 * Set by inStore or directly at the top of a test; every helper that calls the service reads
	 * it.
	 */
	private String ctx;

	/** A logged-in shopper whose trip the entrance terminal has started in this store, the store set as StartTrip sets it. */
	private DataManager inStore(String store) throws Exception {
		ctx = server.ctxOf(loggedIn());
		server.startTrip(ctx, store, false);
		DataManager data = DataManager.getInstance(RuntimeEnvironment.getApplication());
		// The store is taken from the service's trip state, the same way StartTrip fills it, since
		// the trip screens read it from DataManager.
		data.setCurrentStore(new MshopStore(call("shopper/GetTripState", "shopperCtx", ctx).getJSONObject("store")));
		return data;
	}

	private String tripStatus() throws Exception {
		return call("shopper/GetTripState", "shopperCtx", ctx).getJSONObject("status").getString("code");
	}

	private void add(String code, int quantity) {
		// The quantity travels to the service as a string.
		call("trip/AddProductByQuantity", "shopperCtx", ctx, "codeValue", code, "quantity", "" + quantity);
	}

	private static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertOpens(screen, intent);
		return launch(screen, intent);
	}

	@Test
	public void startTripShowsBarcodeThenWelcomesByNameAndOpensTripType() throws Exception {
		String email = loggedIn();
		ctx = server.ctxOf(email);
		StartTrip start = launch(StartTrip.class);
		assertTrue(shown(start).contains(str(R.string.starttrip_text_subtitle)));
		server.startTrip(ctx, "0101", false);
		Intent welcome = nextScreen(5000);
		assertOpens(WelcomePageActivity.class, welcome);
		assertEquals("0101", DataManager.getInstance().getCurrentStore().getCode());
		WelcomePageActivity hello = launch(WelcomePageActivity.class, welcome);
		assertTrue(shown(hello).contains("Ana Ruiz Gil"));
		assertOpens(ChoiseTripType.class, nextScreen(8000));
		// The welcome screen must finish so that the end of the trip returns to Home and not to
		// it.
		waitFor(hello::isFinishing, 2000); // closes, so the end of the trip returns to Home
	}

	@Test
	public void suspendedTripWaitsInActivationUntilStaffStartIt() throws Exception {
		ctx = server.ctxOf(loggedIn());
		launch(StartTrip.class);
		server.startTrip(ctx, "0101", true);
		Intent welcome = nextScreen(5000);
		// A suspended trip asks the welcome screen not to go on to choosing a trip type.
		assertFalse(welcome.getBooleanExtra(WelcomePageActivity.KEY_TO_CHOISE_TRIP, true));
		Activation wait = launch(Activation.class);
		assertTrue(shown(wait).contains(DataManager.getInstance().getEmail()));
		// Nothing may open while the trip is suspended; once staff resume it, ChoiseTripType
		// follows.
		Thread.sleep(1500);
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		server.resumeTrip(ctx);
		assertOpens(ChoiseTripType.class, nextScreen(5000));
	}

	@Test
	public void shopWithoutListShowsTodaysPromotionsThenTheBasket() throws Exception {
		inStore("0101");
		ChoiseTripType type = launch(ChoiseTripType.class);
		assertEquals(2, DataManager.getInstance().getPromotions().size());
		type.findViewById(R.id.bo_start_shop_list).performClick();
		// With no lists on the service, shopping with a list only shows the A1 dialog.
		waitFor(() -> dialogText().contains(str(R.string.choisetrip_productinfo_text_A1_content)), 5000);
		type.findViewById(R.id.bo_start_shop).performClick();
		PromoStartTrip promo = next(type, PromoStartTrip.class);
		promo.findViewById(R.id.button_left).performClick();
		ShoppingCart cart = next(promo, ShoppingCart.class);
		assertEquals(View.VISIBLE, cart.findViewById(R.id.iv_tuto).getVisibility());
	}

	@Test
	public void addTodaysPromotionToTheTripList() throws Exception {
		inStore("0101");
		launch(ChoiseTripType.class).findViewById(R.id.bo_start_shop).performClick();
		PromoStartTrip promo = launch(PromoStartTrip.class);
		View add = promo.findViewById(R.id.bo_add_shopping_list);
		add.performClick();
		waitFor(() -> dialogText().contains(str(R.string.modal_addproductpromo_text_content)), 5000);
		// The day's promotion product is put on the trip list, and its add button is turned off.
		assertEquals("8412345000034", DataManager.getInstance().getTripList().get(0).getBarcode().getCodeValue());
		assertFalse(add.isEnabled());
		View pages = promo.findViewById(R.id.viewFlipper1);
		promo.onTouch(pages, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 400, 100, 0));
		// A drag from x 400 to 250 moves to the next promotion. It has no product, so the add
		// button hides.
		promo.onTouch(pages, android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 250, 100, 0));
		assertEquals("a promotion without product", View.INVISIBLE, add.getVisibility());
	}

	@Test
	public void basketShowsProductsAndTotalAndIsAbandonedAfterConfirming() throws Exception {
		inStore("0101");
		add("8412345678905", 2);
		add("0000096385074", 1);
		ShoppingCart cart = launch(ShoppingCart.class);
		assertEquals(2, ((ListView) cart.findViewById(R.id.lv_list)).getCount());
		String shown = shown(cart);
		assertTrue(shown, shown.contains("Leche entera 1 l") && shown.contains("1.79 €"));
		// The first back only asks for confirmation. Negative keeps the basket open; positive ends
		// the trip, so the service reports OUT_OF_TRIP.
		back(cart);
		assertTrue(dialogText().contains(str(R.string.quittrip_productinfo_text_A1_content)));
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(cart.isFinishing());
		back(cart);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(cart.isFinishing());
		assertEquals("OUT_OF_TRIP", tripStatus());
	}

	@Test
	public void productInfoAddsRemovesSetsQuantityAndRemovesAtZeroAfterConfirming() throws Exception {
		inStore("0101");
		add("8412345000010", 1);
		ShoppingCart cart = launch(ShoppingCart.class);
		ListView list = cart.findViewById(R.id.lv_list);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ProductInformation info = next(cart, ProductInformation.class);
		waitFor(() -> info.findViewById(R.id.bo_add).isEnabled(), 3000);
		EditText number = info.findViewById(R.id.et_number);
		info.findViewById(R.id.bo_add).performClick();
		info.findViewById(R.id.bo_add).performClick();
		info.findViewById(R.id.bo_sub).performClick();
		// Starting from 1, two adds and one sub give 2.
		assertEquals("2", number.getText().toString());
		number.setText("5");
		// A typed quantity only applies when the keyboard action DONE is sent.
		number.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(shown(info).contains("6.75"));
		// An empty quantity counts as zero and asks first. Confirming removes the product from the
		// service basket and finishes with result 1.
		number.setText("");
		number.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(dialogText().contains(str(R.string.modal_productinfo_text_A1_content)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(info.isFinishing());
		assertEquals(1, shadowOf(info).getResultCode());
		assertEquals(0, call("trip/GetShopperBasket", "shopperCtx", ctx).getJSONArray("basket").length());
	}

	@Test
	public void removeByTypedCodeTakesOneOutOrSaysItIsNotInTheBasket() throws Exception {
		inStore("0101");
		add("8412345000010", 2);
		ShoppingCart cart = launch(ShoppingCart.class);
		((FooterBar) cart.findViewById(R.id.footer_bar)).getLLeftButton().performClick();
		assertOpens(RemoveAProduct.class, shadowOf(cart).getNextStartedActivity());
		for (String code : new String[] {"8412345000010", "8412345678905"}) {
			RemoveAProductCode remove = launch(RemoveAProductCode.class);
			((EditText) remove.findViewById(R.id.et_codeValue)).setText(code);
			remove.findViewById(R.id.button_right).performClick();
			// The first code is in the basket and one unit is taken out (2 to 1). The second code
			// is not in it, and the A3 dialog shows instead.
			waitFor(() -> remove.isFinishing() || dialogText().contains(str(R.string.modal_removeproduct_text_A3_content)), 5000);
		}
		assertTrue(dialogText().contains(str(R.string.modal_removeproduct_text_A3_content)));
		assertEquals(1, DataManager.getInstance().getCurrentBasket().getProductNumber("8412345000010"));
	}

	@Test
	public void lowBatteryInAStoreWithSelfScanningLeadsToItsTerminal() throws Exception {
		inStore("0101").setBatteryLevel(20);
		ActivityController<StartTrip> start = Robolectric.buildActivity(StartTrip.class).setup();
		// The entrance barcode is kept so its size can be compared with the terminal's later.
		Drawable entrance = barcode(start.get());
		assertOpens(WelcomePageActivity.class, nextScreen(5000));
		start.pause().stop().destroy();
		ActivityController<ShoppingCart> cart = Robolectric.buildActivity(ShoppingCart.class).setup().pause();
		battery(5);
		// A level of 5 while the basket is paused shows no dialog. After resume it shows the
		// warning, and its negative button leads to ToAutoescaneo.
		assertEquals("not while paused", "", dialogText());
		cart.resume();
		battery(5);
		assertTrue(dialogText().contains(str(R.string.popup_battery_warning)));
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		ToAutoescaneo terminal = next(cart.get(), ToAutoescaneo.class);
		assertTrue(shown(terminal).contains(str(R.string.autoescaneo_text_subtitle)));
		assertTrue("the terminal's own code, not the entrance's", barcode(terminal).getIntrinsicWidth() < entrance.getIntrinsicWidth());
		call("trip/CancelCurrentTrip", "shopperCtx", ctx);
		// Cancelling the trip on the service makes the terminal screen close by itself.
		waitFor(terminal::isFinishing, 5000);
	}

	@Test
	public void lowBatteryElsewhereOffersToCancelTheTrip() throws Exception {
		inStore("0202").setBatteryLevel(20);
		ShoppingCart cart = launch(ShoppingCart.class);
		battery(5);
		// In store 0202 the same drop offers to cancel the trip; negative closes the basket and
		// ends the trip.
		assertTrue(dialogText().contains(str(R.string.modal_battery_text_content)));
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(cart.isFinishing());
		assertEquals("OUT_OF_TRIP", tripStatus());
	}

	/** The barcode picture a screen shows, once it has come from the service. */
	private static Drawable barcode(Activity screen) throws Exception {
		ImageView view = screen.findViewById(R.id.iucv_bar_code);
		// ConstantState is compared rather than the Drawable object, because each getDrawable call
		// can return a new Drawable for the same resource.
		Drawable.ConstantState placeholder = screen.getDrawable(R.drawable.ic_launcher).getConstantState();
		waitFor(() -> view.getDrawable().getConstantState() != placeholder, 5000);
		return view.getDrawable();
	}

	private static void battery(int level) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, level));
		// The broadcast reaches receivers only once the main looper runs its queued work.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void withTheNetworkOffHomePop2OpensInsteadOfTheScanner() throws Exception {
		inStore("0101");
		ShoppingCart cart = launch(ShoppingCart.class);
		ConnectivityManager cm = (ConnectivityManager) cart.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A disconnected mobile network makes the central button open HomePop2 instead of the
		// scanner.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
				android.net.NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
		cart.findViewById(R.id.btn_central_custom).performClick();
		assertOpens(HomePop2.class, shadowOf(cart).getNextStartedActivity());
	}

	@Test
	public void basketWithoutAnOpenTripCloses() throws Exception {
		ctx = server.ctxOf(loggedIn());
		// Without a started trip the basket finishes at once.
		assertTrue(launch(ShoppingCart.class).isFinishing());
	}

	/** A list of mine on the service, as the lists screens make it: zumo by its barcode, and bread. */
	private void myList() throws Exception {
		// Creates the list with a raw PUT to the service's UpdateShoppingList endpoint; reading
		// the response stream is what completes the request.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
				"http://localhost:8085/ws/shopper/UpdateShoppingList").openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.getOutputStream().write(("{action:CREATE,shopperCtx:" + ctx + ",list:{label:Semana},items:[{itemType:BARCODE,freeform:Zumo,"
				+ "barcode:{codeType:EAN13,codeValue:'8412345000034'}},{itemType:UNIT,needUnit:NU04}]}").getBytes());
		c.getInputStream().close();
	}

	private static AddAProductCode typed(String code, String quantity) throws Exception {
		AddAProductCode add = launch(AddAProductCode.class, new Intent(RuntimeEnvironment.getApplication(), AddAProductCode.class)
				.putExtra(AddAProductCode.INTENT_ID_QUANTITY, quantity));
		((EditText) add.findViewById(R.id.et_codeValue)).setText(code);
		add.findViewById(R.id.button_right).performClick();
		return add;
	}

	@Test
	public void shopWithOneOfMyListsThenTickItsItemsByHandAndWhenAdded() throws Exception {
		inStore("0101");
		myList();
		ChoiseTripType type = launch(ChoiseTripType.class);
		type.findViewById(R.id.bo_start_shop_list).performClick();
		Intent choose = nextScreen(5000);
		ListView lists = launch(ChoiseShoppingLists.class, choose).findViewById(R.id.lv_list);
		lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
		ChoiseShoppingListDetail detail = next((Activity) lists.getContext(), ChoiseShoppingListDetail.class);
		waitFor(() -> shown(detail).contains("Zumo") && shown(detail).contains("Pan"), 5000);
		detail.findViewById(R.id.btn_central_standard).performClick();
		PromoStartTrip promo = next(detail, PromoStartTrip.class);
		// The promotion's product is already on the chosen list, so it cannot be added again.
		assertFalse("zumo is on my list already", promo.findViewById(R.id.bo_add_shopping_list).isEnabled());
		promo.findViewById(R.id.button_left).performClick();
		ShoppingCart cart = next(promo, ShoppingCart.class);
		((FooterBar) cart.findViewById(R.id.footer_bar)).getRRightButton().performClick();
		ShoppingCartList trip = next(cart, ShoppingCartList.class);
		ListView items = trip.findViewById(R.id.lv_list);
		assertEquals("Semana", ((TextView) trip.findViewById(R.id.tvc_listlabel)).getText().toString());
		assertEquals(4, items.getCount());
		// Row 1 is ticked by hand. Adding a product by typed code then ticks what remains, so in
		// the end every trip-list item is checked.
		items.performItemClick(null, 1, 0);
		AddAProductCode add = typed("8412345000010", "1");
		waitFor(() -> add.isFinishing(), 5000);
		for (MshopShoppingListItem item : DataManager.getInstance().getTripList()) assertTrue(item.isChecked());
	}

	@Test
	public void addByTypedCodeWithAQuantityThenThePendingOfferShows() throws Exception {
		inStore("0202");
		ShoppingCart cart = launch(ShoppingCart.class);
		cart.findViewById(R.id.btn_central_custom).performClick();
		Intent scan = shadowOf(cart).getNextStartedActivity();
		assertOpens(AddAProduct.class, scan);
		AddAProductCode add = typed("12345", "3");
		assertTrue(dialogText().contains(str(R.string.modal_addproductcode_text_A1_content)));
		// A code the service does not know and one the store does not sell both get the A2 dialog.
		for (String unknownThenNotInStore : new String[] {"8412345999999", "8412345000027"}) {
			((EditText) add.findViewById(R.id.et_codeValue)).setText(unknownThenNotInStore);
			add.findViewById(R.id.button_right).performClick();
			waitFor(() -> dialogText().contains(str(R.string.modal_addproductcode_text_A2_content)), 5000);
			clickDialog(AlertDialog.BUTTON_POSITIVE);
		}
		AddAProductCode pan = typed("8412345000010", "3");
		waitFor(() -> pan.isFinishing(), 5000);
		AddAProductCode milk = typed("8412345678905", "1");
		waitFor(() -> milk.isFinishing(), 5000);
		// Once the basket receives the scan result it shows both products and their total. It then
		// opens the pending offer, and closing the offer clears it from DataManager.
		shadowOf(cart).receiveResult(scan, 1, new Intent());
		assertEquals(2, ((ListView) cart.findViewById(R.id.lv_list)).getCount());
		assertTrue(shown(cart).contains("4.94 €"));
		PromoPopUp offer = next(cart, PromoPopUp.class);
		offer.findViewById(R.id.popup_fermer).performClick();
		assertTrue(offer.isFinishing());
		assertEquals(null, DataManager.getInstance().getToBeDisplayedOffer());
	}

	@Test
	public void aPollThatAnswersAfterThePauseStillOpensTheNextScreen() throws Exception {
		ctx = server.ctxOf(loggedIn());
		ActivityController<StartTrip> start = Robolectric.buildActivity(StartTrip.class).setup();
		barcode(start.get());
		server.startTrip(ctx, "0101", false);
		// A poll still unanswered when the screen pauses must still open the next screen once it
		// answers.
		pauseWithAPollQueued(start);
		assertOpens(WelcomePageActivity.class, nextScreen(5000));
		pauseWithAPollQueued(Robolectric.buildActivity(Activation.class).setup());
		assertOpens(ChoiseTripType.class, nextScreen(5000));
	}

	@Test
	public void welcomeScreenLeftBeforeItsTimeOutOpensNothingUntilItShowsAgain() throws Exception {
		ctx = server.ctxOf(loggedIn());
		server.startTrip(ctx, "0101", false);
		ActivityController<WelcomePageActivity> hello = Robolectric.buildActivity(WelcomePageActivity.class, new Intent(
				RuntimeEnvironment.getApplication(), WelcomePageActivity.class).putExtra(WelcomePageActivity.KEY_TO_CHOISE_TRIP, true));
		hello.setup().pause().stop();
		// Sleeping past the welcome time-out while stopped, then draining the looper, still starts
		// nothing. The next screen only opens after the welcome screen shows again.
		Thread.sleep(5500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		hello.restart().resume();
		assertOpens(ChoiseTripType.class, nextScreen(8000));
	}

	@Test
	public void selfScanningTerminalLeftAndShownAgainStillSeesTheTripEnd() throws Exception {
		inStore("0101");
		ActivityController<ToAutoescaneo> terminal = Robolectric.buildActivity(ToAutoescaneo.class).setup().pause().stop();
		// Shown again after being stopped, the terminal still sees the cancelled trip and closes.
		terminal.restart().resume();
		call("trip/CancelCurrentTrip", "shopperCtx", ctx);
		waitFor(terminal.get()::isFinishing, 5000);
	}

	@Test
	public void afterARestartOnTheTripListItsTicksReachTheListItself() throws Exception {
		DataManager data = inStore("0101");
		MshopShoppingList list = new MshopShoppingList("Semana");
		data.addShoppingList(list, RuntimeEnvironment.getApplication());
		data.getShoppingListItems(list.getCode()).add(new MshopShoppingListItem(
				new ListItemType("FREEFORM"), "Velas", DataManager.CODE_DEPARTMENT_REMINDER));
		data.saveLists(RuntimeEnvironment.getApplication());
		data.chooseTripList(list.getCode());
		data.saveSingleton(RuntimeEnvironment.getApplication());
		// The trip-list choice and the saved list outlive the restart, and row 1 (Velas, under the
		// Notas header) is ticked in the list itself.
		resetApp(); // the phone restarts the app on the trip list screen
		ShoppingCartList trip = launch(ShoppingCartList.class);
		((ListView) trip.findViewById(R.id.lv_list)).performItemClick(null, 1, 0);
		assertTrue(DataManager.getInstance().getShoppingListItems(list.getCode()).get(0).isChecked());
	}

	@Test
	public void aSavedTripListThatTheServiceNoLongerHasLeavesTheNextStartWorking() throws Exception {
		DataManager data = inStore("0101");
		data.addShoppingList(new MshopShoppingList("Semana", "L-1", 1),
				RuntimeEnvironment.getApplication());
		data.chooseTripList("L-1");
		data.saveSingleton(RuntimeEnvironment.getApplication());
		// The list L-1 exists only on the phone. Synchronising drops it, and the saved trip-list
		// choice that pointed to it must not stop Splash from reaching Home.
		launch(ShoppingLists.class); // synchronises with the service, which has no such list
		waitFor(() -> data.getShoppingListsList().isEmpty(), 5000);
		resetApp();
		launch(Splash.class);
		assertOpens(Home.class, nextScreen(8000));
	}

	@Test
	public void aDoubleTapOnShopWithAListClosesBothLoadingDialogs() throws Exception {
		inStore("0101");
		myList();
		View lists = launch(ChoiseTripType.class).findViewById(R.id.bo_start_shop_list);
		lists.performClick();
		// Two taps open two loading dialogs. Both must close without a network error.
		lists.performClick();
		waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof ProgressDialog && d.isShowing()), 5000);
		assertFalse(dialogText().contains(str(R.string.modal_networkerror_text_content)));
	}

	@Test
	public void aPromotionWithItsProductsAndAPriceWithItsUnitComeBackFromAParcel() throws Exception {
		JSONObject product = call("shopper/GetProductInfo", "shopperCtx", server.ctxOf(loggedIn()),
				"codeValue", "8412345678905", "codeType", "EAN13").getJSONObject("product");
		MshopPromotion promo = new MshopPromotion(
				new JSONObject().put("promotionType", "DAY").put("products", new JSONArray().put(product)));
		// A promotion keeps its products through a parcel, and a price keeps its unit.
		assertEquals("Leche entera 1 l", parcelled(promo, MshopPromotion.CREATOR)
				.getProducts().get(0).getLabel());
		Composition price = new Composition(
				new JSONObject("{price:'1.79',unit:{code:L,label:litro}}"));
		price = parcelled(price, Composition.CREATOR);
		assertTrue("1.79".equals(price.getPrice()) && price.getUnit() != null);
	}

	/** The product screen of the basket's first line, as the basket opens it. */
	private static Intent firstLine(ShoppingCart cart) {
		ListView list = cart.findViewById(R.id.lv_list);
		// The row view is passed so the click has the row it would have in a real tap.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return shadowOf(cart).getNextStartedActivity();
	}

	@Test
	public void productInfoQuantityClearedThenKeyboardClosedSubTakesOneOff() throws Exception {
		inStore("0101");
		add("8412345000010", 2);
		ProductInformation info = launch(ProductInformation.class, firstLine(launch(ShoppingCart.class)));
		waitFor(() -> info.findViewById(R.id.bo_add).isEnabled(), 3000);
		ProductQuantityEditText number = info.findViewById(R.id.et_number);
		number.performClick();
		number.setText("");
		// Clearing the box and closing the keyboard with back makes sub work from the previous 2,
		// giving 1 in the box and in the basket.
		number.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		info.findViewById(R.id.bo_sub).performClick();
		assertEquals("1", number.getText().toString());
		assertEquals(1, DataManager.getInstance().getCurrentBasket().getProductNumber("8412345000010"));
	}

	@Test
	public void withoutMobileRadioAndWifiOffTheTripListAndProductInfoOpenHomePop2() throws Exception {
		inStore("0101").getTripList().add(new MshopShoppingListItem(
				new ListItemType("FREEFORM"), "Velas", DataManager.CODE_DEPARTMENT_REMINDER));
		add("8412345000010", 1);
		Intent info = firstLine(launch(ShoppingCart.class));
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no mobile network info, the trip list row, the product screen on open and its
		// central button all lead to HomePop2.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		ShoppingCartList trip = launch(ShoppingCartList.class);
		((ListView) trip.findViewById(R.id.lv_list)).performItemClick(null, 1, 0);
		assertOpens(HomePop2.class, shadowOf(trip).getNextStartedActivity());
		ProductInformation screen = launch(ProductInformation.class, info);
		assertOpens(HomePop2.class, nextScreen(3000));
		((FooterBar) screen.findViewById(R.id.footer_bar)).getCentralButton().performClick();
		assertOpens(HomePop2.class, shadowOf(screen).getNextStartedActivity());
	}
}
