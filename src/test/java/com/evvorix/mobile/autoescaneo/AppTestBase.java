/*
 * Shared base for Robolectric tests. It starts one in-process StoreServer for the run and clears
 * the DataManager and NetworkManager singletons before each test. Its helpers call the service
 * directly, create shoppers, launch screens, run the main looper until a condition holds, read
 * screen and dialog text, and fake touches and camera pictures. Tests usually create a shopper
 * with registered or loggedIn, launch a screen, act on its views, then check the next started
 * Intent or the service's state.
 */
package com.evvorix.mobile.autoescaneo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.Shopper;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;
import com.evvorix.mobile.autoescaneo.utils.RegistrationUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.BitMatrix;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import storeservice.StoreServer;

/**
 * Runs the app's screens in Robolectric against the stand-in store service, each test with fresh
 * app singletons and preferences.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String PASSWORD = "secreto123";
	protected static StoreServer server;
	/**
	 * Incremented for each identity and added to its number, so two calls with the same nanoTime
	 * reading still get different numbers.
	 */
	private static int shoppers = 0;

	@BeforeClass
	public static void startServer() throws Exception {
		// The field is static, so the server starts once per JVM on a fixed port and every test
		// class shares it, along with the shoppers earlier tests left on it.
		if (server == null) {
			server = StoreServer.start(8085);
		}
	}

	/** The service's reply to a path under ws/, given as key, value, key, value... */
	protected static JSONObject call(String path, String... keyValues) {
		Map<String, String> params = new HashMap<String, String>();
		// Pairs are read two at a time; an odd count makes the last key read past the array and
		// throw ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
		for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
		return server.call(path, params);
	}

	/** A new e-mail and a DNI with its check letter, both unknown to the service. */
	protected static String[] newIdentity() {
		// For example, n = 10000000 gives n % 23 = 14, which picks the fifteenth letter of the
		// table, Z, so the document is 10000000Z; the e-mail is built from the same n.
		int n = 10000000 + (int) (System.nanoTime() % 80000000L) + ++shoppers;
		return new String[] {"comprador" + n + "@correo.example", n + "" + "TRWAGMYFPDXBNJZSQVHLCKE".charAt(n % 23)};
	}

	/** Registers a shopper as the registration screen does; activated if asked. Returns the e-mail. */
	protected static String registered(boolean activated) {
		String[] id = newIdentity();
		// The password goes out as its MD5 hash, while tests keep the plain PASSWORD to type into
		// screens.
		call("registration/RegisterShopper", "email", id[0], "password", RegistrationUtils.md5(PASSWORD),
				"firstname", "Ana", "lastname", "Ruiz", "secondLastName", "Gil", "idDocumentType", "1",
				"idDocumentNo", id[1], "birthDate", "01/02/1980", "hasLoyaltyCard", "0", "postalCode", "28001",
				"acceptMarketingMessage", "1", "wifiAuth", "0", "lang", "es_ES", "platform", "android",
				"terminalUniqueId", "test");
		if (activated) server.activate(id[0]);
		return id[0];
	}

	/** An activated shopper, logged in on the phone as Login leaves it. Returns the e-mail. */
	protected static String loggedIn() throws Exception {
		String email = registered(true);
		JSONObject infos = call("registration/ConnectShopper", "email", email,
				"password", RegistrationUtils.md5(PASSWORD)).getJSONObject("shopper_infos");
		Shopper shopper = new Shopper(infos);
		// The profile comes from the service, and the plain password is set on it by hand here.
		shopper.getInfos().setPassword(PASSWORD);
		DataManager data = DataManager.getInstance(RuntimeEnvironment.getApplication());
		data.setCurrentShopper(shopper);
		data.setEmail(email);
		data.setShopperID(server.ctxOf(email));
		// Writes this state to preferences, so it survives resetApp and a later
		// DataManager.getInstance reads it back.
		data.saveConf(RuntimeEnvironment.getApplication());
		return email;
	}

	@Before
	public void resetApp() throws Exception {
		// Nulls each class's private static "instance" field by reflection so that the next
		// getInstance builds a fresh object; renaming that field makes this throw
		// NoSuchFieldException.
		for (Class<?> c : new Class<?>[] {DataManager.class, NetworkManager.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		// A device has an id; Robolectric's has none.
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "robolectric");
	}

	protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		// setup() runs create, start, post-create, resume and visible, so the returned screen is
		// already showing.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> screen) {
		return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Runs the main looper, with real time passing, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		// This is a do-while, so the condition is checked at least once even with a timeout of 0.
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			// The real sleep between looper runs lets work on other threads, such as network
			// calls, finish and post its results.
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	/** The next screen started, waiting for it up to a few seconds. */
	protected static Intent nextScreen(long timeoutMs) throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the lambda keeps it in the
		// array; a second call would give the following intent or null.
		waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
				timeoutMs);
		return next[0];
	}

	protected static void assertOpens(Class<?> screen, Intent intent) {
		org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** All the text the latest dialog shows, its message view and buttons included. */
	protected static String dialogText() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		return d == null ? "" : texts(d.getWindow().getDecorView());
	}

	protected static String texts(View v) {
		// Hidden or gone views give nothing, their children included; Buttons are TextViews, so
		// their labels are collected too, one per line.
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				s.append(texts(((ViewGroup) v).getChildAt(i)));
		return s.toString();
	}

	protected static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** What a screen shows. */
	protected static String shown(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	protected static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A finger's swipe across the middle of a view, from and to x within it, delivered through its window. */
	protected static void swipe(View view, float fromX, float toX) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Both events use the view's vertical middle in window coordinates, with no ACTION_MOVE
		// between them.
		float y = at[1] + view.getHeight() / 2f;
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + fromX, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] + toX, y, 0));
	}

	/** Holds a 640x480 picture of a barcode, made with zxing's writer, in front of the camera. */
	protected static void hold(BarcodeFormat format, String text) throws Exception {
		// The 400x150 code is centred on the picture: (640 - 400) / 2 = 120 and (480 - 150) / 2 =
		// 165 are the offsets used below.
		BitMatrix m = new MultiFormatWriter().encode(text, format, 400, 150);
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 480; y++)
			for (int x = 0; x < 640; x++)
				img.setRGB(x, y, 0xFFFFFF);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				if (m.get(x, y)) img.setRGB(120 + x, 165 + y, 0);
		File f = File.createTempFile("barcode", ".png");
		f.deleteOnExit();
		ImageIO.write(img, "png", f);
		// The picture's path goes into the system property CameraManager.PICTURE_PROPERTY, which
		// stays set for later tests in the same JVM.
		System.setProperty(CameraManager.PICTURE_PROPERTY, f.getPath());
	}

	/** Clicks a button of the latest AlertDialog (AlertDialog.BUTTON_POSITIVE or _NEGATIVE). */
	protected static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pauses a screen while a poll its timer has posted waits for the main thread, as when the user leaves just then. */
	protected static void pauseWithAPollQueued(ActivityController<?> screen) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		// After the looper is drained, waits while it stays idle, for up to 3 s, until the timer
		// thread posts the next poll; the pause then comes before that poll has run.
		for (long end = System.currentTimeMillis() + 3000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(20))
			if (System.currentTimeMillis() > end) throw new AssertionError("no poll");
		screen.pause();
	}

	/** The object as a parcel gives it back, e.g. from an intent's extras. */
	protected static <T extends Parcelable> T parcelled(T object, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		object.writeToParcel(parcel, 0);
		// Rewinds to the start so that createFromParcel reads what writeToParcel just wrote.
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}
}
