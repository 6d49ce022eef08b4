/*
 * Robolectric tests of the first screens: Splash choosing between the tutorial, Login and Home;
 * the Didacticiel tutorial pages and where its buttons and back key lead; and the FAQ pages. The
 * tests only drive the screens and read which activity each one starts.
 */
package com.evvorix.mobile.autoescaneo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ViewFlipper;

import com.evvorix.mobile.autoescaneo.AppTestBase;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Start of the app: Splash, the tutorial and the FAQ.
 */
public class StartTest extends AppTestBase {

	@Test
	public void splashOpensTutorialOnFirstLaunchThenLogin() throws Exception {
		launch(Splash.class);
		Intent tutorial = nextScreen(5000);
		assertOpens(Didacticiel.class, tutorial);
		// The tutorial is told it came from Splash through KEY_SENDER, and that changes where its
		// buttons lead.
		assertEquals(Splash.class.getName(), tutorial.getStringExtra(Didacticiel.KEY_SENDER));

		// After resetApp the same Splash opens Login, so the tutorial shows only on the first
		// launch.
		resetApp();
		launch(Splash.class);
		assertOpens(Login.class, nextScreen(5000));
	}

	@Test
	public void splashAsksTheServiceForAStoredUnknownEmailAndOpensLogin() throws Exception {
		DataManager data = DataManager.getInstance(RuntimeEnvironment.getApplication());
		// A stored email the service has never seen still leads to Login.
		data.setEmail(newIdentity()[0]);
		data.saveConf(RuntimeEnvironment.getApplication());
		resetApp();
		launch(Splash.class);
		assertOpens(Login.class, nextScreen(5000));
	}

	@Test
	public void tutorialSwipesAndClosesToRegistrationFromSplash() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Didacticiel.class)
				.putExtra(Didacticiel.KEY_SENDER, Splash.class.getName());
		Didacticiel tutorial = launch(Didacticiel.class, intent);
		ViewFlipper pages = tutorial.findViewById(R.id.viewFlipper1);
		assertEquals(4, pages.getChildCount());
		// Five right-to-left swipes over four pages stop at the last index, 3.
		for (int i = 0; i < 5; i++) swipe(pages, 300, 150);
		assertEquals("stops at the last page", 3, pages.getDisplayedChild());
		swipe(pages, 150, 300);
		// A 150 px move back goes one page back. The 80 px move that follows does not count,
		// leaving index 2.
		swipe(pages, 200, 280);
		assertEquals("a short move is no swipe", 2, pages.getDisplayedChild());

		tutorial.findViewById(R.id.button_right).performClick();
		assertOpens(RegistrationActivity.class, shadowOf(tutorial).getNextStartedActivity());
		assertTrue(tutorial.isFinishing());
	}

	@Test
	public void tutorialOpensFaqAndBackGoesToLoginOnlyFromSplash() {
		Didacticiel tutorial = launch(Didacticiel.class);
		tutorial.findViewById(R.id.button_right).performClick();
		// Without the Splash sender the right button starts nothing.
		assertEquals(null, shadowOf(tutorial).getNextStartedActivity());

		tutorial = launch(Didacticiel.class);
		tutorial.findViewById(R.id.button_left).performClick();
		assertOpens(FAQ.class, shadowOf(tutorial).getNextStartedActivity());

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Didacticiel.class)
				.putExtra(Didacticiel.KEY_SENDER, Splash.class.getName());
		tutorial = launch(Didacticiel.class, intent);
		// With the Splash sender, back leads to Login.
		tutorial.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertOpens(Login.class, shadowOf(tutorial).getNextStartedActivity());
	}

	@Test
	public void faqSwipesAndHelpGoesBackToTutorial() {
		FAQ faq = launch(FAQ.class);
		ViewFlipper pages = faq.findViewById(R.id.viewFlipper11);
		assertEquals(3, pages.getChildCount());
		for (int i = 0; i < 4; i++) swipe(pages, 300, 150);
		assertEquals(2, pages.getDisplayedChild());
		faq.findViewById(R.id.button_left).performClick();
		assertOpens(Didacticiel.class, shadowOf(faq).getNextStartedActivity());
		assertTrue(faq.isFinishing());
	}

	@Test
	public void splashLeftBeforeItMovesOnMovesOnWhenShownAgain() throws Exception {
		Class<?>[] next = {Didacticiel.class, Home.class};
		for (int i = 0; i < 2; i++) {
			if (i == 1) loggedIn();
			// The screen is paused and stopped before it moves on, then shown again. It must still
			// move on: to the tutorial on the first pass, to Home once a shopper is logged in.
			ActivityController<Splash> c = Robolectric.buildActivity(Splash.class).setup();
			c.pause().stop();
			c.restart().resume();
			assertOpens(next[i], nextScreen(5000));
		}
	}
}
