/*
 * Walks the app from Splash through each screen it starts on its own, printing every screen's
 * class name and visible text, and stops when no further screen follows.
 */
package com.evvorix.mobile.autoescaneo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evvorix.mobile.autoescaneo.activities.Splash;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric is the host. Launches Splash against the stand-in store
 * service, lets the main looper run, and prints each screen that opens and what it shows.
 * Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		Activity screen = launch(Splash.class);
		while (screen != null) {
			System.out.println("== " + screen.getClass().getSimpleName() + "\n"
					+ texts(screen.getWindow().getDecorView()));
			Intent next = null;
			// Up to 250 rounds of one looper run plus 20 ms of sleep, so the walk waits about 5 s
			// for each next screen before it ends.
			for (int i = 0; i < 250 && next == null; i++) {
				shadowOf(android.os.Looper.getMainLooper()).idle();
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				Thread.sleep(20);
			}
			// The next screen is built from the class its intent names and is given that intent,
			// so its extras arrive as the app set them.
			screen = next == null ? null : Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}
}
