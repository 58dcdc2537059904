/*
 * Robolectric checks of MoreActivity and of the sleep timer held by App. A fresh activity is built
 * as a field for each test. tap() finds a button by its text in the screen's list, and
 * nextStarted() pops the latest activity intent the screen launched. The tests cover the timer
 * picker and its countdown, a cancel that returns at once, the timer stopping RadioServiceAAC, the
 * share and feedback choosers, the link buttons, Exit closing MainActivity whether it is running
 * or new, and Back.
 */
package com.alrofen.another_radio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	private final App app = (App) RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	/**
	 * JUnit creates a new test instance for each test, so every test gets its own started
	 * MoreActivity.
	 */
	private final MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();

	/** Taps the More screen's button labelled with this text, as a user would. */
	private void tap(String label) {
		// The content view's first child is the screen's root, and that root's first child is the
		// container of the buttons. Only its direct children are searched, so a button nested
		// deeper is not found.
		ViewGroup list = (ViewGroup) ((ViewGroup) more.findViewById(android.R.id.content)).getChildAt(0);
		list = (ViewGroup) list.getChildAt(0);
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			// contentEquals compares the label with the button's CharSequence text, so styled text
			// still matches.
			if (v instanceof Button && label.contentEquals(((Button) v).getText())) {
				v.performClick();
				return;
			}
		}
		fail("no button " + label);
	}

	private Intent nextStarted() {
		return shadowOf(more).getNextStartedActivity();
	}

	private String pickTimer(int id) {
		more.findViewById(R.id.pick_timer_button).performClick();
		// The picker opens as a dialog, and tapping a choice must close it.
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		picker.findViewById(id).performClick();
		assertFalse(picker.isShowing());
		// Runs 1100 ms of main-looper time so that posted updates to the button's label run before
		// it is read.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		return ((TextView) more.findViewById(R.id.pick_timer_button)).getText().toString();
	}

	@Test
	public void sleepTimerPickerSetsCountdownAndTurnsItOff() {
		String shown = pickTimer(R.id.timer_15);
		int left = app.getSleepTimer();
		// Fifteen minutes is 900 s. Some time may already have passed, so the remaining count only
		// has to be above 890 and at most 900.
		assertTrue("left " + left, left > 890 && left <= 900);
		// The label has the form mm:ss; once a second has passed, 15:00 has become 14:59, hence a
		// 14 or a 15.
		assertTrue(shown, shown.matches("1[45]:\\d\\d"));
		// For example, "14:59" gives 14 * 60 + 59 = 899 seconds.
		int secs = Integer.parseInt(shown.substring(0, 2)) * 60 + Integer.parseInt(shown.substring(3));
		assertTrue(shown, secs > 890 && secs <= 900);

		assertEquals("off", pickTimer(R.id.timer_off));
		assertEquals(0, app.getSleepTimer());
	}

	@Test
	public void sleepTimerCancelledAtOnceEndsItsCountdown() {
		long start = System.currentTimeMillis();
		// Twenty quick start-and-cancel pairs of a 3-second timer. If each cancel waited for its
		// countdown, the loop would take far longer than 2.5 s.
		for (int i = 0; i < 20; i++) {
			app.setSleepTimer(3);
			app.setSleepTimer(0);
		}
		assertTrue("cancel waited for the countdown", System.currentTimeMillis() - start < 2500);
		assertEquals(0, app.getSleepTimer());
	}

	@Test
	public void sleepTimerStopsRadioServiceWhenTimeRunsOut() throws InterruptedException {
		// This only records a start request, so that the later stop request has something to refer
		// to.
		app.startService(new Intent(app, RadioServiceAAC.class));
		// The looper is never advanced in this test, so the stop must come from the countdown's
		// own timing. The loop below polls every 50 ms for up to 6 s of real time.
		app.setSleepTimer(2);
		// Nothing is stopped right after the timer is set.
		assertNull(shadowApp.getNextStoppedService());
		long end = System.currentTimeMillis() + 6000;
		Intent stopped;
		while ((stopped = shadowApp.getNextStoppedService()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertNotNull("service not stopped", stopped);
		assertEquals(RadioServiceAAC.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void shareAndFeedbackOpenChoosers() {
		tap("Share");
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Share", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Listen to internet radio with Another Radio.", send.getStringExtra(Intent.EXTRA_TEXT));

		tap("About");
		// The feedback button sits in the About dialog, not on the screen itself.
		ShadowDialog.getLatestDialog().findViewById(R.id.feedback_button).performClick();
		chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {"feedback@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Another Radio Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void linkButtonsOpenTheirAddresses() {
		String store = "https://play.google.com/store/apps/";
		String[][] links = {
				{"Rate", store + "details?id=com.alrofen.another_radio"},
				{"More apps", store + "developer?id=Example+Developer"},
				{"Stereo game", store + "details?id=com.alrofen.stereo_game"},
				{"Flash game player", store + "details?id=com.alrofen.flashgameplayer"},
				{"Double camera", store + "details?id=com.alrofen.double_camera"},
				{"Microphone amplifier", store + "details?id=net.alrofen.microphone_amplifier"},
		};
		// Each tap pops its own intent, which pairs every label with its address; the label also
		// serves as the failure message.
		for (String[] link : links) {
			tap(link[0]);
			Intent view = nextStarted();
			assertEquals(link[0], Intent.ACTION_VIEW, view.getAction());
			assertEquals(link[0], link[1], view.getDataString());
		}
	}

	/** Taps Exit and returns the intent it sends to MainActivity. */
	private Intent exit() {
		tap("Exit");
		// Exit reaches MainActivity through an intent with CLEAR_TOP and a close extra set to
		// true. The tests below deliver it both to a running activity and to a fresh one.
		Intent close = nextStarted();
		assertEquals(new ComponentName(app, MainActivity.class), close.getComponent());
		assertTrue((close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(close.getBooleanExtra("close", false));
		return close;
	}

	/**
	 * The outcome shared by both Exit paths: playing is cleared, a stop request for
	 * RadioServiceAAC is recorded and MainActivity is finishing.
	 */
	private void assertStoppedAndFinished(MainActivity main) {
		assertFalse(app.playing);
		Intent stopped = shadowApp.getNextStoppedService();
		assertEquals(RadioServiceAAC.class.getName(), stopped.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void exitClosesRunningMainActivity() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// Set by hand so the close path has playback to stop.
		app.playing = true;
		// newIntent delivers the intent to the running activity, as happens when CLEAR_TOP brings
		// an existing instance to the front.
		main.newIntent(exit());
		assertStoppedAndFinished(main.get());
		// Destroyed here so its receivers do not outlive the test.
		main.destroy();
	}

	@Test
	public void exitIntentClosesFreshMainActivity() {
		app.playing = true;
		// Here the close intent is the one the activity is launched with, so the activity must
		// finish during setup.
		assertStoppedAndFinished(Robolectric.buildActivity(MainActivity.class, exit()).setup().get());
	}

	@Test
	public void backFinishesMoreScreen() {
		tap("Back");
		assertTrue(more.isFinishing());
	}
}
