/*
 * Robolectric checks of MainActivity's first screen. They cover the database copied into place
 * with its seven stations, the eight tabs with Now playing selected, tab taps and back navigation,
 * the Now tab filled from a station saved in shared preferences, the play button with no station,
 * and the ad behaviour. Each test starts the activity through start(), which runs the pending
 * main-looper work so posted setup has finished, and tearDown destroys it.
 */
package com.alrofen.another_radio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrofen.another_radio.bean.Preset;
import com.alrofen.another_radio.util.PresetUtils;
import com.alrofen.another_radio.util.RadioDatabase;
import com.alrofen.another_radio.util.RawResourceCopier;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final App app = (App) RuntimeEnvironment.getApplication();
	/**
	 * This is set by start() and stays null in tests that never start the activity, which tearDown
	 * allows for.
	 */
	private ActivityController<MainActivity> controller;

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs everything posted to the main looper during setup, so the asserts see the finished
		// screen.
		shadowOf(getMainLooper()).idle();
		return controller.get();
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a static that outlives the test: its receivers go with the activity.
		if (controller != null) controller.destroy();
	}

	private static ViewGroup tabs(MainActivity a) {
		// The tab strip's first child is its tab row, whose children are the tab TextViews in page
		// order.
		return (ViewGroup) ((ViewGroup) a.findViewById(R.id.titles)).getChildAt(0);
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void startsOnNowTabWithEightTabsAndEmptyPlayerBar() {
		MainActivity a = start();
		// Starting the activity must leave the database file at app.databasePath.
		assertTrue(new File(app.databasePath).isFile());
		assertEquals(7, RadioDatabase.getInstance().getPresets().size());
		String[] titles = {"Recents", "Now playing", "Favorites", "Genre", "Language", "Country",
				"Others", "All stations"};
		ViewGroup tabs = tabs(a);
		assertEquals(titles.length, tabs.getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) tabs.getChildAt(i)).getText().toString());
			// Only index 1, Now playing, is selected at start, which matches the pager's current
			// item checked next.
			assertEquals(i == 1, tabs.getChildAt(i).isSelected());
		}
		assertEquals(1, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("Another Radio", text(a, R.id.station_label));
		assertTrue(a.findViewById(R.id.play_button).isEnabled());
		assertEquals(View.VISIBLE, a.findViewById(R.id.fav_icon).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.buffer).getVisibility());
	}

	@Test
	public void failedDatabaseCopyLeavesNoFileBehind() {
		// A failed copy returns null and deletes its partial file, so repeating the copy fails the
		// same way instead of finding a file left behind.
		assertNull(RawResourceCopier.copyRawResource(app, "broken.db", 0));
		assertFalse(new File(app.getFilesDir(), "broken.db").exists());
		assertNull(RawResourceCopier.copyRawResource(app, "broken.db", 0));
	}

	@Test
	public void tabTapChangesPageAndBackReturnsToNowThenFinishes() {
		MainActivity a = start();
		ViewPager pager = a.findViewById(R.id.pager);
		// Index 5 is the Country tab in the title list above.
		tabs(a).getChildAt(5).performClick();
		assertEquals(5, pager.getCurrentItem());
		assertTrue(tabs(a).getChildAt(5).isSelected());
		assertFalse(tabs(a).getChildAt(1).isSelected());

		// The first back press from another tab only returns to Now playing; the second, made from
		// Now playing, finishes the activity.
		a.onBackPressed();
		assertEquals(1, pager.getCurrentItem());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	/** Saves the station with its first server as MainActivity saves it, then starts the app. */
	private MainActivity startWithSavedStation(int id) {
		Preset p = null;
		// Keeps the last preset whose id matches.
		for (Preset each : RadioDatabase.getInstance().getPresets()) {
			if (each.id == id) p = each;
		}
		Gson gson = new Gson();
		// This is the preferences file MainActivity reads, opened in private mode 0. commit writes
		// synchronously, so the values are stored before the activity starts.
		app.getSharedPreferences("MainActivity", 0).edit()
				.putString("preset", gson.toJson(p))
				.putString("server", gson.toJson(PresetUtils.parseServers(p).get(0)))
				.commit();
		return start();
	}

	@Test
	public void nowTabShowsRestoredStation() {
		// Station 1 has a language, a country and genres, and the label and name both show its
		// name.
		MainActivity a = startWithSavedStation(1);
		assertEquals("Jazz Lounge", text(a, R.id.station_label));
		assertEquals("Jazz Lounge", text(a, R.id.station_name));
		assertEquals("English / USA", text(a, R.id.station_lang_country));
		assertEquals("Jazz", text(a, R.id.station_genres));
		assertEquals("128kps", text(a, R.id.server_bitrate_button));
		assertEquals(View.VISIBLE, a.findViewById(R.id.station_info_button).getVisibility());
	}

	@Test
	public void nowTabShowsMoreTextInsteadOfLanguageAndGenres() {
		MainActivity a = startWithSavedStation(6);
		assertEquals("News Talk", text(a, R.id.station_name));
		assertEquals("N/A", text(a, R.id.station_lang_country));
		assertEquals("News", text(a, R.id.station_genres));
		// The bitrate label ends in "kps" in both cases: 128 for station 1's first server and 64
		// for station 6's.
		assertEquals("64kps", text(a, R.id.server_bitrate_button));
	}

	@Test
	public void playWithoutStationAsksForOneOnGenreTab() {
		MainActivity a = start();
		// With no saved station, the tap shows a toast and moves the pager to index 3, the Genre
		// tab, without starting playback.
		a.findViewById(R.id.play_button).performClick();
		assertEquals("No station chosen, find one", ShadowToast.getTextOfLatestToast());
		assertEquals(3, ((ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertFalse(app.playing);
	}

	@Test
	public void bannerHidesAfterFailedLoadAndUnfilledInterstitialKeepsAdClock() {
		MainActivity a = start();
		// The banner is already GONE after start, and no interstitial is ready to show.
		assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
		assertFalse(a.showInterstitial());

		// The last-ad time is pushed four minutes back: 4 * 60 * 1000 = 240000 ms.
		long old = System.currentTimeMillis() - 4 * 60 * 1000;
		app.lastAdTime = old;
		// A player-start broadcast then shows the Started toast. The unchanged lastAdTime shows
		// that an interstitial that never appeared does not reset the clock.
		LocalBroadcastManager.getInstance(a)
				.sendBroadcast(new Intent("com.alrofen.another_radio.PLAYER_STARTED"));
		// LocalBroadcastManager delivers through the main looper, so the looper must be idled
		// before the checks.
		shadowOf(getMainLooper()).idle();
		assertEquals("Started", ShadowToast.getTextOfLatestToast());
		assertEquals(old, app.lastAdTime);
	}
}
