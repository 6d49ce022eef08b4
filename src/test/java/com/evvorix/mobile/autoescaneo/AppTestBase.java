package com.evvorix.mobile.autoescaneo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.network.NetworkManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Runs the app's screens in Robolectric, each test with fresh app singletons and preferences.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void resetApp() throws Exception {
		for (Class<?> c : new Class<?>[] {DataManager.class, NetworkManager.class}) {
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	protected static <T extends Activity> T launch(Class<T> screen) {
		return launch(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Runs the main looper, with real time passing, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	/** The next screen started, waiting for it up to a few seconds. */
	protected static Intent nextScreen(long timeoutMs) throws Exception {
		final Intent[] next = new Intent[1];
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

	/** Clicks a button of the latest AlertDialog (AlertDialog.BUTTON_POSITIVE or _NEGATIVE). */
	protected static void clickDialog(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
