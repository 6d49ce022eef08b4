/*
 * Drives the account screens end to end against StoreServer. Each test makes its own shopper with
 * a new identity, acts on views directly, then checks dialog text, the next started Intent,
 * DataManager's state or what the service reports. The helpers set text without key events, click
 * and read the newest dialog, pick an entry from a chooser dialog, and set a birthdate through its
 * dialog. Several tests call resetApp midway to act as a new launch, which keeps preferences but
 * drops the singletons.
 */
package com.evvorix.mobile.autoescaneo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evvorix.mobile.autoescaneo.utils.RegistrationUtils.md5;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.AppTestBase;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Account jobs: register, activate, log in, reset the password, settings, and the Home hub.
 */
public class AccountTest extends AppTestBase {

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Returns the newest dialog's text, which belongs to an older dialog if this click showed
	 * none, or "" when no dialog has shown at all.
	 */
	private static String click(Activity a, int id) {
		a.findViewById(id).performClick();
		return dialogText();
	}

	private static void pick(Activity a, int button, int pos) {
		a.findViewById(button).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.alert_list);
		// Clicks the entry at pos, counted from 0, in the dialog's list; the clicked view passed
		// is null.
		list.performItemClick(null, pos, pos);
	}

	private static void birthdate(Activity a, int year) {
		// Sets the third of February of the given year, since DatePicker months start at 0, then
		// confirms the dialog.
		a.findViewById(R.id.information_birthdate_date_picker).performClick();
		((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.information_birthdate_dp)).updateDate(year, 1, 3);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
	}

	private static Login login(String email, String password) {
		Login login = launch(Login.class);
		type(login, R.id.mail_edittext, email);
		type(login, R.id.password_edittext, password);
		return login;
	}

	/**
	 * Each click fixes only the field named by the previous error, so the assertions pin the order
	 * of the form's checks from first name to the terms box; changing that order in the form
	 * breaks this test.
	 */
	@Test
	public void registerChecksEachFieldThenWaitsForActivation() throws Exception {
		RegistrationActivity reg = launch(RegistrationActivity.class);
		String[] id = newIdentity();
		int r = R.id.registration;
		assertTrue(click(reg, r).contains(str(R.string.registration_error_first_name)));
		// A single "-" passes the first-name check, since the next error is about the last name.
		type(reg, R.id.information_first_name_et, "-");
		assertTrue(click(reg, r).contains(str(R.string.registration_error_last_name)));
		type(reg, R.id.information_first_name_et, "Eva");
		type(reg, R.id.information_last_name_et, "Sanz");
		assertTrue(click(reg, r).contains(str(R.string.registration_error_document_id_type)));
		pick(reg, R.id.information_document_id_type_btn, 0);
		assertTrue(click(reg, r).contains(str(R.string.registration_error_document_id_number_empty)));
		type(reg, R.id.information_document_id_number_et, id[1]);
		assertTrue(click(reg, r).contains(str(R.string.registration_error_birthdate_empty)));
		// A future year gives the incorrect-date error; a date ten years back passes that check,
		// but the minor error only shows once the e-mail format is valid.
		birthdate(reg, 2100);
		assertTrue(click(reg, r).contains(str(R.string.registration_error_birthdate_incorrect)));
		birthdate(reg, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 10);
		assertTrue(click(reg, r).contains(str(R.string.registration_error_email_format)));
		type(reg, R.id.information_email_et, id[0]);
		assertTrue(click(reg, r).contains(str(R.string.registration_error_birthdate_minor)));
		birthdate(reg, 1985);
		assertTrue(click(reg, r).contains(str(R.string.registration_error_email_confirmation)));
		type(reg, R.id.information_email_confirm_et, id[0]);
		assertTrue(click(reg, r).contains(str(R.string.registration_error_alcampo_card)));
		// Entry 2 of the loyalty card chooser is accepted, as is entry 0 of the document type
		// chooser above.
		pick(reg, R.id.information_has_loyality_card_btn, 2);
		assertTrue(click(reg, r).contains(str(R.string.registration_error_postal_code_empty)));
		type(reg, R.id.information_postal_code_et, "28001");
		assertTrue(click(reg, r).contains(str(R.string.registration_error_password_format)));
		type(reg, R.id.information_password_et, PASSWORD);
		assertTrue(click(reg, r).contains(str(R.string.registration_error_password_confirmation)));
		type(reg, R.id.information_password_confirmation_et, PASSWORD);
		assertTrue(click(reg, r).contains(str(R.string.registration_error_cgu)));
		((CheckBox) reg.findViewById(R.id.agree_checkbox)).setChecked(true);
		reg.findViewById(r).performClick();

		// Once the terms box is ticked, the form registers and opens Validation, carrying the
		// plain password as "user_password".
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertOpens(Validation.class, next);
		assertEquals(PASSWORD, next.getStringExtra("user_password"));
		// The service's mail to that address must name NotifyActivation, and the stored last name
		// shows that the form's value reached the service.
		assertTrue(server.mail(id[0]).contains("NotifyActivation"));
		assertEquals("Sanz", call("registration/ConnectShopper", "email", id[0], "password",
				md5(PASSWORD)).getJSONObject("shopper_infos").getString("lastname"));

		// The same e-mail, then another e-mail with the same document, then a wrong check letter.
		reg.findViewById(r).performClick();
		// The form keeps its values after the first registration, so this second click sends the
		// same e-mail again.
		assertTrue(dialogText().contains(str(R.string.registration_already_registered)));
		type(reg, R.id.information_email_et, "otro" + id[0]);
		type(reg, R.id.information_email_confirm_et, "otro" + id[0]);
		assertTrue(click(reg, r).contains(str(R.string.alert_message_id_number_already_used)));
		// Keeps the eight digits and puts A after them, or B when the right letter was A, so the
		// letter never matches.
		type(reg, R.id.information_document_id_number_et, id[1].substring(0, 8) + (id[1].endsWith("A") ? "B" : "A"));
		assertTrue(click(reg, r).contains(str(R.string.registration_error_document_id_number_incorrect)));
	}

	/**
	 * For each agreement view, a bare ACTION_DOWN at (5, 5) opens Information, whose
	 * "conditionType" extra chooses the asset its web view loads.
	 */
	@Test
	public void termsAndWifiTermsOpenFromTheForm() throws Exception {
		RegistrationActivity reg = launch(RegistrationActivity.class);
		String[] files = {"condition", "cgu.html", "wifi_condition", "cgu_wifi.html"};
		int[] views = {R.id.wv_agreement, R.id.wv_wifi_agreement};
		for (int i = 0; i < 2; i++) {
			reg.findViewById(views[i]).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
			Intent terms = shadowOf(reg).getNextStartedActivity();
			assertEquals(files[2 * i], terms.getStringExtra("conditionType"));
			Information info = launch(Information.class, terms);
			assertEquals("file:///android_asset/" + files[2 * i + 1],
					shadowOf((android.webkit.WebView) info.findViewById(R.id.wv_cguhtml)).getLastLoadedUrl());
			// The asset must also be in the app's assets and contain the terms heading.
			assertTrue(new String(info.getAssets().open(files[2 * i + 1]).readAllBytes(), "UTF-8").contains("<h3>Condiciones"));
			info.findViewById(R.id.button_left).performClick();
			assertTrue(info.isFinishing());
		}
	}

	/**
	 * The link is expired before Validation opens, and the status check below shows that the
	 * resend leaves the shopper waiting for activation.
	 */
	@Test
	public void validationResendsTheLinkAndOpensHomeOnceActivated() throws Exception {
		String email = registered(false);
		server.expireActivationLink(email);
		DataManager.getInstance(RuntimeEnvironment.getApplication()).setEmail(email);
		ActivityController<Validation> c = Robolectric.buildActivity(Validation.class, new Intent(
				RuntimeEnvironment.getApplication(), Validation.class).putExtra("user_password", PASSWORD)).setup();
		Validation v = c.get();
		type(v, R.id.mail_edittext, "no es un correo");
		// An address that is not an e-mail gets the A1 dialog.
		assertTrue(click(v, R.id.btn_central_standard).contains(str(R.string.modal_network_text_A1_content)));
		type(v, R.id.mail_edittext, email);
		v.findViewById(R.id.btn_central_standard).performClick();
		assertEquals("WAITING_ACTIVATION", call("registration/ConnectShopper", "email", email, "password",
				md5(PASSWORD)).getJSONObject("status").getString("code"));

		server.activate(email);
		// Validation polls on a timer, so nextScreen waits up to 5 s for Home after activation.
		Intent home = nextScreen(5000);
		assertOpens(Home.class, home);
		// Home is opened with FLAG_ACTIVITY_CLEAR_TOP, and by then DataManager holds the service's
		// context and the plain password.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals(server.ctxOf(email), DataManager.getInstance().getShopperID());
		assertEquals(PASSWORD, DataManager.getInstance().getCurrentShopper().getInfos().getPassword());
		c.pause().stop(); // stops the polling timer
	}

	@Test
	public void loginOpensHomeAndTellsEachRefusal() throws Exception {
		String email = registered(true);
		// Each refusal has its own dialog: bad e-mail format (A1), short password (A3), wrong
		// password, and unknown e-mail.
		assertTrue(click(login("mal", PASSWORD), R.id.login).contains(str(R.string.modal_network_text_A1_content)));
		assertTrue(click(login(email, "corta"), R.id.login).contains(str(R.string.modal_network_text_A3_content)));
		assertTrue(click(login(email, "otraclave1"), R.id.login).contains(str(R.string.alert_message_login_auth_error)));
		assertTrue(click(login(newIdentity()[0], PASSWORD), R.id.login).contains(str(R.string.alert_message_reset_credentials_failed)));

		// A shopper still waiting is sent to Validation while the link is valid; once it has
		// expired, login shows a dialog whose positive button leads to a dialog with the
		// validation subtitle.
		String waiting = registered(false);
		Login l = login(waiting, PASSWORD);
		l.findViewById(R.id.login).performClick();
		assertOpens(Validation.class, shadowOf(l).getNextStartedActivity());
		server.expireActivationLink(waiting);
		assertTrue(click(login(waiting, PASSWORD), R.id.login).contains(str(R.string.alert_message_shopper_not_yet_activated)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialogText().contains(str(R.string.valid_text_subtitle)));

		l = login(email, PASSWORD);
		l.findViewById(R.id.login).performClick();
		assertOpens(Home.class, shadowOf(l).getNextStartedActivity());
		// A successful login stores the service's context for that e-mail as the shopper ID.
		assertEquals(server.ctxOf(email), DataManager.getInstance().getShopperID());

		// The stored e-mail logs in at the next launch.
		resetApp();
		launch(Splash.class);
		Intent home = nextScreen(6000);
		assertOpens(Home.class, home);
		// Here Splash gives Home no KEY_INFO, unlike the launch with a running trip, where it is
		// INFO_BASKET.
		assertEquals(null, home.getStringExtra(ShoppingCart.KEY_INFO));
	}

	/**
	 * With no e-mail typed, the button only asks for one; with an e-mail, it asks for confirmation
	 * before resetting.
	 */
	@Test
	public void forgottenPasswordIsReset() throws Exception {
		String email = registered(true);
		assertTrue(click(login("", ""), R.id.forget_password_button).contains(str(R.string.alert_message_reset_credentials_input_mail)));
		assertTrue(click(login(email, ""), R.id.forget_password_button).contains(str(R.string.alert_message_reset_credentials)));
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialogText().contains(str(R.string.alert_message_reset_credentials_success)));
		// The new password is the mail's last word, since the greedy ".* " removes everything up
		// to the last space.
		String password = server.mail(email).replaceAll(".* ", "");
		Login l = login(email, password);
		l.findViewById(R.id.login).performClick();
		assertOpens(Home.class, shadowOf(l).getNextStartedActivity());
	}

	@Test
	public void tripLeftRunningIsResumedOrCancelledAtLaunch() throws Exception {
		String email = loggedIn();
		// A trip is started on the service for the stored context, so Splash finds it at launch.
		server.startTrip(server.ctxOf(email), "0101", false);
		launch(Splash.class);
		Intent intent = nextScreen(6000);
		assertEquals(ShoppingCart.INFO_BASKET, intent.getStringExtra(ShoppingCart.KEY_INFO));

		Home home = launch(Home.class, intent);
		assertTrue(dialogText().contains(str(R.string.modal_home_text_restore_content)));
		// Accepting the restore dialog opens ShoppingCart; declining it on a second launch keeps
		// Home open and ends the trip, so the service then reports OUT_OF_TRIP.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertOpens(ShoppingCart.class, shadowOf(home).getNextStartedActivity());

		home = launch(Home.class, intent);
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		assertEquals("OUT_OF_TRIP", call("shopper/GetShopperState", "email", email, "versionParam", "9")
				.getJSONObject("status").getString("code"));
	}

	@Test
	public void homeOpensEachScreenAndAsksBeforeQuitting() throws Exception {
		loggedIn();
		Home home = launch(Home.class);
		// Home fills DataManager's unit and department sets when it launches.
		assertTrue(DataManager.getInstance().getNeedUnitSet().size() > 0);
		assertTrue(DataManager.getInstance().getDepartmentsSet().size() > 0);
		// The two arrays are read in step: the button at index i must open the screen at index i.
		int[] buttons = {R.id.bo_start_trip, R.id.bo_shopping_list, R.id.bo_offers, R.id.bo_previous_trip, R.id.button_right};
		Class<?>[] screens = {StartTrip.class, ShoppingLists.class, OffersList.class, HistoricsList.class, Information.class};
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			assertOpens(screens[i], shadowOf(home).getNextStartedActivity());
		}
		Information info = launch(Information.class);
		info.findViewById(R.id.button_right).performClick();
		assertOpens(Didacticiel.class, shadowOf(info).getNextStartedActivity());

		// Back asks before quitting: the negative button keeps Home open and the positive one
		// finishes it.
		back(home);
		assertTrue(dialogText().contains(str(R.string.modal_quitapp_text_content)));
		clickDialog(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(home.isFinishing());
		back(home);
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());

		HomePop2 pop = launch(HomePop2.class);
		pop.findViewById(R.id.bok1).performClick();
		assertTrue(pop.isFinishing());
	}

	@Test
	public void settingsEditsTheProfileAndKeepsPreferences() throws Exception {
		String email = loggedIn();
		Home home = launch(Home.class);
		home.findViewById(R.id.button_left).performClick();
		assertOpens(Settings.class, shadowOf(home).getNextStartedActivity());

		Settings s = launch(Settings.class);
		assertEquals("Ana", ((TextView) s.findViewById(R.id.information_first_name_et)).getText().toString());
		assertFalse(s.findViewById(R.id.information_document_id_number_et).isEnabled());
		type(s, R.id.information_first_name_et, "Marta");
		// An empty password field still lets the form save, and the old password keeps working, as
		// the ConnectShopper call below shows.
		type(s, R.id.information_password_et, "");
		s.findViewById(R.id.button_right).performClick();
		assertOpens(Home.class, shadowOf(s).getNextStartedActivity());
		assertEquals("Marta", call("registration/ConnectShopper", "email", email, "password",
				md5(PASSWORD)).getJSONObject("shopper_infos").getString("firstname"));

		s = launch(Settings.class);
		// Auto login is switched off and option3 sets the history length to 10; after resetApp,
		// both are read back from preferences.
		s.findViewById(R.id.togglebutton_always_connected).performClick();
		s.findViewById(R.id.option3).performClick();
		back(s);
		assertOpens(Home.class, shadowOf(s).getNextStartedActivity());
		resetApp();
		DataManager data = DataManager.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(10, data.getHistoryLenght());
		assertFalse(data.isAutoLog());
	}

	@Test
	public void logOutAndCancelTheAccount() throws Exception {
		String email = loggedIn();
		Settings s = launch(Settings.class);
		s.findViewById(R.id.button_left).performClick();
		assertTrue(dialogText().contains(str(R.string.modal_deco_text_content)));
		// Logging out returns to Splash and leaves the stored e-mail empty once DataManager is
		// rebuilt.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertOpens(Splash.class, shadowOf(s).getNextStartedActivity());
		resetApp();
		assertEquals("", DataManager.getInstance(RuntimeEnvironment.getApplication()).getEmail());

		email = loggedIn();
		s = launch(Settings.class);
		assertTrue(click(s, R.id.cancel_shopper).contains(str(R.string.modal_cancel_account_text_content)));
		// Cancelling the account returns to Splash and marks the next launch as the first; the
		// service no longer knows the e-mail, so login fails as for an unknown address.
		clickDialog(AlertDialog.BUTTON_POSITIVE);
		assertOpens(Splash.class, shadowOf(s).getNextStartedActivity());
		assertTrue(DataManager.getInstance().isFirstLaunch());
		assertTrue(click(login(email, PASSWORD), R.id.login).contains(str(R.string.alert_message_reset_credentials_failed)));
	}

	@Test
	public void passwordAndIdentityGoInTheBodyAndSettingsKeepTheWifiAnswer() throws Exception {
		RegistrationActivity reg = launch(RegistrationActivity.class);
		String[] id = newIdentity();
		// Fields and values are read in step, and the wifi box is never ticked during
		// registration.
		int[] fields = {R.id.information_first_name_et, R.id.information_last_name_et, R.id.information_document_id_number_et,
				R.id.information_email_et, R.id.information_email_confirm_et, R.id.information_postal_code_et,
				R.id.information_password_et, R.id.information_password_confirmation_et};
		String[] values = {"Eva", "Sanz", id[1], id[0], id[0], "28001", PASSWORD, PASSWORD};
		for (int i = 0; i < fields.length; i++) type(reg, fields[i], values[i]);
		pick(reg, R.id.information_document_id_type_btn, 0);
		pick(reg, R.id.information_has_loyality_card_btn, 2);
		birthdate(reg, 1985);
		((CheckBox) reg.findViewById(R.id.agree_checkbox)).setChecked(true);
		reg.findViewById(R.id.registration).performClick();
		ActivityController<Validation> c = Robolectric.buildActivity(Validation.class, shadowOf(reg).getNextStartedActivity()).setup();
		server.activate(id[0]);
		assertOpens(Home.class, nextScreen(5000));
		c.pause().stop();

		// Saving Settings twice must leave the wifi box unticked each time, so a save does not
		// change that answer.
		for (int i = 0; i < 2; i++) {
			Settings s = launch(Settings.class);
			assertFalse(((CheckBox) s.findViewById(R.id.wifi_checkbox)).isChecked());
			s.findViewById(R.id.button_right).performClick();
			assertOpens(Home.class, shadowOf(s).getNextStartedActivity());
		}
		Login l = login(id[0], PASSWORD);
		l.findViewById(R.id.login).performClick();
		assertOpens(Home.class, shadowOf(l).getNextStartedActivity());
		// No NetworkManager log line for a call may hold the MD5 of the password or the document
		// number.
		for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("NetworkManager"))
			if (log.msg.startsWith("llamada que hago")) assertFalse(log.msg, log.msg.contains(md5(PASSWORD)) || log.msg.contains(id[1]));
	}

	@Test
	public void validationResendsTheLinkToANewAddressAndPollsThatAddress() throws Exception {
		// Two shoppers are waiting: the stored e-mail is the first, and the address typed into
		// Validation is the second.
		String old = registered(false), email = registered(false);
		DataManager.getInstance(RuntimeEnvironment.getApplication()).setEmail(old);
		ActivityController<Validation> c = Robolectric.buildActivity(Validation.class, new Intent(
				RuntimeEnvironment.getApplication(), Validation.class).putExtra("user_password", PASSWORD)).setup();
		type(c.get(), R.id.mail_edittext, email);
		assertTrue(click(c.get(), R.id.btn_central_standard).contains(str(R.string.modal_nexmailsent_text_content)));
		// Only the new address is activated, so reaching Home shows that polling follows it, and
		// the current shopper's e-mail confirms which one was used.
		server.activate(email);
		assertOpens(Home.class, nextScreen(5000));
		assertEquals(email, DataManager.getInstance().getCurrentShopper().getInfos().getEmail());
		c.pause().stop();
	}
}
