/*
 * Robolectric tests that drive the shopping-list screens outside a trip against the test service:
 * browsing, creating, deleting in edit mode, renaming, removing and adding items, and sharing. The
 * helpers form a chain. fromHome must run before unit, because the need units that unit looks up
 * are only there once Home has loaded them. newList returns the intent whose CodeList extra names
 * the new list. open launches ShoppingListDetail for that code and waits for its loading dialog to
 * close. rows turns the visible list into text that can be compared. Items placed in DataManager's
 * per-list collections before open are what the detail screen then shows.
 */
package com.evvorix.mobile.autoescaneo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evvorix.mobile.autoescaneo.AppTestBase;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Barcode;
import com.evvorix.mobile.autoescaneo.data.atomic.ListItemType;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.ProductItem;
import com.evvorix.mobile.autoescaneo.view.FooterBar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * Shopping lists outside a trip: browse, create, delete, open and edit, add items, share.
 */
public class ShoppingListsTest extends AppTestBase {

	/**
	 * Fetched again on each call; the tests rely on it being the instance the screens read, since
	 * lists and items edited through it appear on screen.
	 */
	private static DataManager data() {
		return DataManager.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Waits until the loading dialog of a call is gone. */
	private static void settle() throws Exception {
		// Polls for up to 5000 ms. The condition also holds when no dialog was ever shown, because
		// a null latest dialog is not an instance of ProgressDialog.
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog) || !d.isShowing();
		}, 5000);
	}

	/** Home, which loads the need units and departments; returns what its lists button opens. */
	private static Intent fromHome() {
		Home home = launch(Home.class);
		home.findViewById(R.id.bo_shopping_list).performClick();
		// getNextStartedActivity removes the intent it returns from the queue, so later checks
		// only see activities started afterwards; it is null when the click started nothing.
		return shadowOf(home).getNextStartedActivity();
	}

	/** Creates a list through ShoppingListNew; returns the intent it opens. */
	private static Intent newList(String name) {
		ShoppingListNew screen = launch(ShoppingListNew.class);
		((EditText) screen.findViewById(R.id.et_listName)).setText(name);
		screen.findViewById(R.id.button_right).performClick();
		// Null when creating starts no screen, which the offline test uses to detect a failed
		// service call.
		return shadowOf(screen).getNextStartedActivity();
	}

	private static ShoppingListDetail open(String code) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShoppingListDetail.class).putExtra("CodeList", code);
		ShoppingListDetail detail = launch(ShoppingListDetail.class, i);
		// Rows read right after open therefore show the items the detail screen fetched, not an
		// empty list.
		settle();
		return detail;
	}

	private static FooterBar footer(Activity screen) {
		return screen.findViewById(R.id.footer_bar);
	}

	private static String rows(Activity screen) {
		ListView lv = screen.findViewById(R.id.lv_list);
		StringBuilder s = new StringBuilder();
		// Each row view is built fresh from the adapter with no recycled view. Department headers
		// and items are rows alike, and each row's text ends in a newline, as the expected strings
		// show.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) s.append(texts(lv.getAdapter().getView(i, null, lv)));
		return s.toString();
	}

	private static MshopShoppingListItem unit(String code) {
		// Files a UNIT item under its need unit's department; an unknown code, or a set not yet
		// loaded, leaves nothing to read getDepartment_id from.
		return new MshopShoppingListItem(new ListItemType("UNIT"), data().getNeedUnitSet().get(code),
				data().getNeedUnitSet().get(code).getDepartment_id());
	}

	private static JSONObject onService(String code) {
		// Asks the service directly with the shopper's id, independent of the phone's copy. A
		// deleted list returns an errors array instead of a label.
		return call("shopper/GetShoppingListItem", "shopperCtx", data().getShopperID(), "code", code);
	}

	@Test
	public void browseShowsTheTutorialThenTheListsOfTheService() throws Exception {
		loggedIn();
		Intent lists = fromHome();
		assertOpens(ShoppingLists.class, lists);
		ShoppingLists screen = launch(ShoppingLists.class, lists);
		settle();
		assertTrue(texts(screen.findViewById(R.id.rl_tuto)).contains(str(R.string.listlists_text_subtitlebold)));
		footer(screen).getCentralButton().performClick();
		assertOpens(ShoppingListNew.class, shadowOf(screen).getNextStartedActivity());

		String code = newList("Semana").getStringExtra("CodeList");
		// Clearing both local collections and saving them mimics a phone that never saw the list,
		// so the row that appears next can only come from the service.
		data().getShoppingListsList().clear(); // another phone
		data().getShoppinglists().clear();
		data().saveLists(RuntimeEnvironment.getApplication());
		screen = launch(ShoppingLists.class);
		settle();
		assertEquals(View.GONE, screen.findViewById(R.id.rl_tuto).getVisibility());
		assertEquals("Semana\n", rows(screen));
		ListView lv = screen.findViewById(R.id.lv_list);
		// A null view at position 0 still fires the list's item click listener, which opens the
		// detail for that row.
		lv.performItemClick(null, 0, 0);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		assertOpens(ShoppingListDetail.class, detail);
		assertEquals(code, detail.getStringExtra(ShoppingLists.KEY_LIST));
	}

	@Test
	public void createAListOrKeepItOnThePhoneWhenTheServiceFails() throws Exception {
		String email = loggedIn();
		ShoppingListNew screen = launch(ShoppingListNew.class);
		View confirm = screen.findViewById(R.id.button_right);
		// Confirm is off while the name box is empty and turns on as soon as it holds text.
		assertFalse(confirm.isEnabled());
		((EditText) screen.findViewById(R.id.et_listName)).setText("Fiesta");
		assertTrue(confirm.isEnabled());
		confirm.performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertOpens(ShoppingListDetail.class, next);
		assertTrue(screen.isFinishing());
		String code = next.getStringExtra("CodeList");
		assertEquals("Fiesta", onService(code).getString("label"));
		assertEquals(str(R.string.listdetail_new_text_bartitle),
				texts(launch(ShoppingListDetail.class, next).findViewById(R.id.tvc_title)).trim());

		// Once the shopper's context has expired on the service, creating a list fails: no screen
		// opens and the list stays on the phone.
		server.expire(server.ctxOf(email));
		assertNull(newList("Sin conexión"));
		assertEquals(2, data().getShoppingListsList().size());
		// Exactly one of the two phone lists is not temporary: the one the service accepted.
		for (String c : data().getShoppingListsList().keySet())
			assertEquals(!c.equals(code), data().getShoppingListsList().get(c).isTempList());
	}

	@Test
	public void deleteAListInEditMode() throws Exception {
		loggedIn();
		String code = newList("Semana").getStringExtra("CodeList");
		ShoppingLists screen = launch(ShoppingLists.class);
		settle();
		// The right button enters edit mode. In edit mode each row shows its modify control, and a
		// row click deletes the list instead of opening it.
		screen.findViewById(R.id.button_right).performClick();
		ListView lv = screen.findViewById(R.id.lv_list);
		assertEquals(View.VISIBLE, lv.getAdapter().getView(0, null, lv).findViewById(R.id.bo_modify).getVisibility());
		lv.performItemClick(null, 0, 0);
		// The list is gone from the service as well as the phone, and with no lists left the
		// tutorial shows again.
		assertEquals("UNKNOWN_SHOPPING_LIST", onService(code).getJSONArray("errors").getJSONObject(0).getString("code"));
		assertTrue(data().getShoppingListsList().isEmpty());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rl_tuto).getVisibility());
	}

	@Test
	public void openAListRenameItRemoveAnItemAndLeaveSavesIt() throws Exception {
		loggedIn();
		fromHome();
		String code = newList("Semana").getStringExtra("CodeList");
		ArrayList<MshopShoppingListItem> items = data().getShoppingListItems(code);
		items.add(unit("NU01"));
		items.add(unit("NU02"));
		items.add(new MshopShoppingListItem(new ListItemType("FREEFORM"), "Velas", DataManager.CODE_DEPARTMENT_REMINDER));
		items.add(unit("NU04"));
		ShoppingListDetail detail = open(code);
		// Rows group items by department with notes first. Velas, added third as a FREEFORM
		// reminder, still appears under Notas before Alimentación and Bebidas.
		assertEquals("Notas\nVelas\nAlimentación\nLeche\nPan\nBebidas\nAgua\n", rows(detail));

		detail.findViewById(R.id.button_right).performClick();
		EditText label = detail.findViewById(R.id.et_listlabel);
		assertTrue(label.isEnabled());
		label.setText("Semana 2");
		ListView lv = detail.findViewById(R.id.lv_list);
		// Position 6 is Agua (0 Notas, 1 Velas, 2 Alimentación, 3 Leche, 4 Pan, 5 Bebidas, 6
		// Agua). In edit mode the click removes it, and the empty Bebidas header disappears with
		// it.
		lv.performItemClick(null, 6, 0);
		detail.findViewById(R.id.button_right).performClick();
		assertFalse(label.isEnabled());
		assertEquals("Notas\nVelas\nAlimentación\nLeche\nPan\n", rows(detail));

		// Leaving finishes with UPDATE_LIST and saves to the service the new label and the three
		// remaining items: Velas, Leche and Pan.
		detail.findViewById(R.id.button_left).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(ShoppingListDetail.UPDATE_LIST, shadowOf(detail).getResultCode());
		JSONObject saved = onService(code);
		assertEquals("Semana 2", saved.getString("label"));
		assertEquals(3, saved.getJSONArray("items").length());

		// The phone's items are emptied before reopening, so the rows can only come from the copy
		// the detail loads from the service.
		items.clear();
		assertEquals("the service's newer version", "Notas\nVelas\nAlimentación\nLeche\nPan\n", rows(open(code)));
	}

	@Test
	public void whenTheServiceFailsTheListsStayOnThePhone() throws Exception {
		String email = loggedIn();
		String code = newList("Semana").getStringExtra("CodeList");
		ShoppingLists screen = launch(ShoppingLists.class);
		settle();
		server.expire(server.ctxOf(email));
		newList("Local");
		screen.findViewById(R.id.button_right).performClick();
		ListView lv = screen.findViewById(R.id.lv_list);
		// The order of the two lists is not fixed, so first is Semana's row: 0 when the text
		// starts with it, otherwise 1.
		int first = rows(screen).startsWith("Semana") ? 0 : 1;
		lv.performItemClick(null, first, 0);
		// Deleting the list the service holds fails with the network error dialog. Deleting the
		// phone-only Local list at 1 - first then succeeds.
		assertTrue(dialogText().contains(str(R.string.modal_networkerror_text_content)));
		lv.performItemClick(null, 1 - first, 0);
		assertEquals("Semana\n\n", rows(screen));

		ShoppingListDetail detail = open(code);
		detail.findViewById(R.id.button_right).performClick();
		((EditText) detail.findViewById(R.id.et_listlabel)).setText("Semana 2");
		detail.findViewById(R.id.button_left).performClick();
		assertTrue(detail.isFinishing());
		// Even with the service unreachable, leaving the detail keeps the typed label in the
		// phone's copy.
		assertEquals("Semana 2", data().getShoppingListsList().get(code).getLabel());
	}

	@Test
	public void addAnItemFromTheSuggestionsOrAsANote() throws Exception {
		loggedIn();
		fromHome();
		String code = newList("Semana").getStringExtra("CodeList");
		ShoppingListDetail detail = open(code);
		// The left footer button opens ReminderAdd for new items.
		footer(detail).getLLeftButton().performClick();
		Intent add = shadowOf(detail).getNextStartedActivity();
		assertOpens(ReminderAdd.class, add);

		ReminderAdd screen = launch(ReminderAdd.class, add);
		EditText box = screen.findViewById(R.id.et_searchbox);
		box.performClick();
		assertEquals("", box.getText().toString());
		box.setText("pa");
		// Typing pa narrows the suggestions to these two rows. Choosing row 1, Pañuelos, adds it
		// and closes the screen.
		assertEquals("Pan\nPañuelos\n", rows(screen));
		((ListView) screen.findViewById(R.id.lv_list)).performItemClick(null, 1, 0);
		assertTrue(screen.isFinishing());

		screen = launch(ReminderAdd.class, add);
		box = screen.findViewById(R.id.et_searchbox);
		box.performClick();
		box.setText("Velas");
		// A typed name added with bo_add becomes a note, and the screen finishes with result 1.
		screen.findViewById(R.id.bo_add).performClick();
		assertEquals(1, shadowOf(screen).getResultCode());
		// The detail only redraws when the result arrives, so it is delivered by hand with the
		// same intent and code 1. Velas lands under Notas and Pañuelos under Droguería.
		shadowOf(detail).receiveResult(add, 1, new Intent());
		assertEquals("Notas\nVelas\nDroguería\nPañuelos\n", rows(detail));
	}

	@Test
	public void addAProductByTypingItsBarcode() throws Exception {
		loggedIn();
		fromHome();
		String code = newList("Semana").getStringExtra("CodeList");
		ShoppingListDetail detail = open(code);
		footer(detail).getCentralButton().performClick();
		Intent scan = shadowOf(detail).getNextStartedActivity();
		assertOpens(ScanProductList.class, scan);
		ScanProductList camera = launch(ScanProductList.class, scan);
		camera.findViewById(R.id.button_right).performClick();
		Intent typed = shadowOf(camera).getNextStartedActivity();
		assertOpens(ScanProductListCode.class, typed);

		ScanProductListCode screen = launch(ScanProductListCode.class, typed);
		EditText value = screen.findViewById(R.id.et_codeValue);
		// A nine-digit value is rejected with the A1 dialog without waiting for the service.
		value.setText("841234567");
		screen.findViewById(R.id.button_right).performClick();
		assertTrue(dialogText().contains(str(R.string.modal_addproductcode_text_A1_content)));

		// A full-length code the service does not know brings the A2 dialog, and its positive
		// button closes the screen.
		value.setText("8412345999999");
		screen.findViewById(R.id.button_right).performClick();
		settle();
		assertTrue(dialogText().contains(str(R.string.modal_addproductcode_text_A2_content)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());

		// The same known code is added twice and each screen finishes with result 1, yet the list
		// ends with a single line for it.
		for (int i = 0; i < 2; i++) {
			screen = launch(ScanProductListCode.class, typed);
			((EditText) screen.findViewById(R.id.et_codeValue)).setText("8412345678905");
			screen.findViewById(R.id.button_right).performClick();
			settle();
			assertEquals(1, shadowOf(screen).getResultCode());
		}
		// Results travel back up the chain by hand: the typing screen to the camera, which passes
		// 1 on, then the camera to the detail.
		shadowOf(camera).receiveResult(typed, 1, new Intent());
		assertEquals(1, shadowOf(camera).getResultCode());
		shadowOf(detail).receiveResult(scan, 1, new Intent());
		assertEquals("Alimentación\nLeche entera 1 l\n", rows(detail));
	}

	@Test
	public void shareAListByMailGroupedByDepartment() throws Exception {
		loggedIn();
		fromHome();
		String code = newList("Semana").getStringExtra("CodeList");
		ShoppingListDetail detail = open(code);
		footer(detail).getRRightButton().performClick();
		// An empty list starts no share at all.
		assertNull("an empty list is not shared", shadowOf(detail).getNextStartedActivity());

		ArrayList<MshopShoppingListItem> items = data().getShoppingListItems(code);
		items.add(unit("NU01"));
		items.add(unit("NU02"));
		items.add(unit("NU04"));
		// Velas, inserted at index 0, still goes into its Notas section. In the mail each
		// department is followed by tab-dash item lines and a blank line, while ListSharing's
		// editable text omits the blank lines between sections.
		items.add(0, new MshopShoppingListItem(new ListItemType("FREEFORM"), "Velas", DataManager.CODE_DEPARTMENT_REMINDER));
		footer(detail).getRRightButton().performClick();
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// The share goes through a chooser that wraps a SEND intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(str(R.string.listsharing_text_object_content), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = str(R.string.listsharing_text_content1) + "Semana\n\nNotas\n\t - Velas\n\n"
				+ "Alimentación\n\t - Leche\n\t - Pan\n\nBebidas\n\t - Agua\n\n\n" + str(R.string.listsharing_text_content2);
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));

		Intent share = new Intent(RuntimeEnvironment.getApplication(), ListSharing.class).putExtra("CodeList", code);
		ListSharing sharing = launch(ListSharing.class, share);
		assertEquals(str(R.string.listsharing_text_content1) + "Semana\n\nNotas\n\t - Velas\nAlimentación\n\t - Leche\n\t - Pan\n"
				+ "Bebidas\n\t - Agua\n\n" + str(R.string.listsharing_text_content2),
				((EditText) sharing.findViewById(R.id.et_content)).getText().toString());
	}

	@Test
	public void aLongSpanishListNameComesBackWholeFromTheService() throws Exception {
		loggedIn();
		// Each ña is three bytes in UTF-8 (ñ is two), so 300 of them make 900 bytes. A reader that
		// decodes byte chunks one at a time would split some ñ and corrupt the name.
		String name = "Mañana " + "ña".repeat(300); // 900 bytes and more: some read ends inside an ñ
		newList(name);
		data().getShoppingListsList().clear(); // another phone
		data().getShoppinglists().clear();
		ShoppingLists screen = launch(ShoppingLists.class);
		settle();
		// The name read back from the service alone must match exactly.
		assertEquals(name + "\n", rows(screen));
	}

	@Test
	public void itemsOfEachKindComeBackFromAParcel() throws Exception {
		loggedIn();
		fromHome();
		// The JSON uses unquoted keys, which org.json accepts when parsing.
		MshopShoppingListItem product = new MshopShoppingListItem(new ListItemType("BARCODE"),
				new Barcode(new JSONObject("{codeType:EAN13,codeValue:'8412345678905'}")),
				"000001", new ProductItem(new JSONObject(
						"{code:{codeType:EAN13,codeValue:'8412345678905'},label:'Leche entera 1 l',price:'0.99',needUnit:NU01}")));
		for (MshopShoppingListItem item : new MshopShoppingListItem[] {unit("NU02"), product,
				new MshopShoppingListItem(new ListItemType("FREEFORM"), "Velas", DataManager.CODE_DEPARTMENT_REMINDER)}) {
			// Each kind (UNIT, BARCODE with its product, FREEFORM) is written to a parcel and read
			// back through CREATOR, then compared with isEqualTo.
			assertTrue(item.isEqualTo(parcelled(item, MshopShoppingListItem.CREATOR)));
		}
	}

	@Test
	public void leavingInEditModeSendsTheTypedName() throws Exception {
		loggedIn();
		String code = newList("Semana").getStringExtra("CodeList");
		ShoppingListDetail detail = open(code);
		detail.findViewById(R.id.button_right).performClick();
		((EditText) detail.findViewById(R.id.et_listlabel)).setText("Semana 2");
		// The label is sent without pressing the right button a second time, because leaving while
		// still in edit mode saves what was typed.
		detail.findViewById(R.id.button_left).performClick();
		assertTrue(detail.isFinishing());
		assertEquals("Semana 2", onService(code).getString("label"));
		assertEquals("Semana 2", data().getShoppingListsList().get(code).getLabel());
	}

	@Test
	public void shareAnEmptyListOrOneWhoseDepartmentsAlternate() throws Exception {
		loggedIn();
		fromHome();
		String code = newList("Semana").getStringExtra("CodeList");
		Intent share = new Intent(RuntimeEnvironment.getApplication(), ListSharing.class).putExtra("CodeList", code);
		// An empty list's text is only the header, the name and blank lines.
		assertEquals(str(R.string.listsharing_text_content1) + "Semana\n\n\n" + str(R.string.listsharing_text_content2),
				((EditText) launch(ListSharing.class, share).findViewById(R.id.et_content)).getText().toString());

		ArrayList<MshopShoppingListItem> items = data().getShoppingListItems(code);
		items.add(unit("NU01"));
		items.add(unit("NU02"));
		items.add(unit("NU04"));
		ShoppingListDetail detail = open(code);
		footer(detail).getRRightButton().performClick();
		Intent mail = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail puts a blank line after each department. ListSharing's text, checked next, does
		// not.
		assertEquals(str(R.string.listsharing_text_content1) + "Semana\n\nAlimentación\n\t - Leche\n\t - Pan\n\n"
				+ "Bebidas\n\t - Agua\n\n\n" + str(R.string.listsharing_text_content2), mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(str(R.string.listsharing_text_content1) + "Semana\n\nAlimentación\n\t - Leche\n\t - Pan\n"
				+ "Bebidas\n\t - Agua\n\n" + str(R.string.listsharing_text_content2),
				((EditText) launch(ListSharing.class, share).findViewById(R.id.et_content)).getText().toString());
	}
}
