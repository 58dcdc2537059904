/*
 * Runs the app's activities under Robolectric and checks the group tabs, station lists, name
 * filtering, playback requests, station details, favourites, recents and saved state against the
 * presets in RadioDatabase. setUp empties the database's favourites and registers a local receiver
 * that records the preset of every PLAY broadcast into plays, and tearDown undoes both and
 * destroys every activity recorded in started. startMain sets the main field that tab reads, so
 * tab may only be used after startMain. After each UI action the tests call idle before asserting,
 * so that posted work such as list filtering has run.
 */
package com.alrofen.another_radio;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alrofen.another_radio.adapter.PresetAdapter;
import com.alrofen.another_radio.bean.Group;
import com.alrofen.another_radio.bean.Preset;
import com.alrofen.another_radio.util.PresetUtils;
import com.alrofen.another_radio.util.RadioDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StationsTest {
	/**
	 * Action of the local broadcast that asks for a station to be played; the tests both catch it
	 * and send it themselves to imitate playing a station.
	 */
	private static final String PLAY = "com.alrofen.another_radio.PLAY";
	/**
	 * Every controller a test builds is added here so tearDown can destroy it; a test that
	 * destroys one itself removes it first.
	 */
	private final List<ActivityController<?>> started = new ArrayList<>();
	/**
	 * Presets from PLAY broadcasts in arrival order, so one click must leave exactly one entry.
	 */
	private final List<Preset> plays = new ArrayList<>();
	private final BroadcastReceiver playCatcher = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Same "preset" extra key that the recents tests use when they send PLAY themselves.
			plays.add(intent.getParcelableExtra("preset"));
		}
	};
	private App app;
	private RadioDatabase db;
	private MainActivity main;

	@Before
	public void setUp() {
		app = (App) RuntimeEnvironment.getApplication();
		db = RadioDatabase.getInstance();
		for (Preset p : db.getFavorites()) {
			db.removeFavorite(p.id); // the database singleton outlives each test's App
		}
		// Registered before any activity starts, so a PLAY sent during an activity's creation is
		// caught as well.
		LocalBroadcastManager.getInstance(app).registerReceiver(playCatcher, new IntentFilter(PLAY));
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(playCatcher);
		// Only activities not yet destroyed are destroyed, such as the bare StationListActivity,
		// which is only created and left finishing.
		for (ActivityController<?> c : started) {
			if (!c.get().isDestroyed()) c.destroy();
		}
	}

	private MainActivity startMain() {
		// setup() takes the activity through create, start and resume, so its views and tab
		// fragments exist before idle.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		started.add(c);
		idle();
		// Stores the activity in main for tab and the star tests, then returns it.
		return main = c.get();
	}

	private static void idle() {
		try {
			// The condition is never true, so this returns only when the 100 limit runs out,
			// giving queued work that long to run.
			Host.idleUntil(() -> false, 100);
		} catch (InterruptedException e) {
			// Wraps the checked exception so tests fail without declaring throws.
			throw new AssertionError(e);
		}
	}

	private View tab(int page) {
		((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
		idle();
		// "android:switcher:<pager id>:<page>" is the tag FragmentPagerAdapter gives its pages; it
		// is found only after setCurrentItem and idle have created that page, e.g. page 7 gives
		// "android:switcher:<id>:7".
		return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<>();
		Adapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			Object o = a.getItem(i);
			// Group tabs hold Group items and station lists hold Preset items; any other item type
			// throws ClassCastException.
			out.add(o instanceof Group ? ((Group) o).name : ((Preset) o).name);
		}
		return out;
	}

	private static ListView type(View root, String text) {
		((EditText) root.findViewById(R.id.filter_text)).setText(text);
		idle();
		// Same ListView as before; read after idle so that the filter has been applied to the
		// text.
		return root.findViewById(R.id.list_view);
	}

	private static void longPress(ListView list, int position) {
		// Calls the listener directly with a null view and id equal to position, so the listener
		// must work from position alone.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
	}

	private static String text(AlertDialog dialog, int id) {
		// The id must exist in the dialog's layout, otherwise findViewById gives null and this
		// throws.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private Preset preset(int id) {
		for (Preset p : db.getPresets()) {
			if (p.id == id) return p;
		}
		// Fails the test at once when an expected preset id is not in the database.
		throw new AssertionError("no preset " + id);
	}

	@Test
	public void groupTabsOpenTheStationListOfTheTappedGroup() {
		startMain();
		// Each row is page, expected "type" extra, group names in order, filter text and its only
		// match; "CLASS" matches "Classical" ignoring case and "many" matches inside "Germany".
		Object[][] tabs = {
				{3, "genre", asList("Jazz", "Rock", "Classical", "Pop"), "CLASS", "Classical"},
				{4, "lang", asList("English", "German", "French"), "fr", "French"},
				{5, "country", asList("USA", "UK", "Germany", "France"), "many", "Germany"},
				{6, "more", asList("News", "Sports"), "sport", "Sports"}};
		for (Object[] t : tabs) {
			View root = tab((Integer) t[0]);
			assertEquals(t[2], names(root.findViewById(R.id.list_view)));
			ListView list = type(root, (String) t[3]);
			assertEquals(asList(t[4]), names(list));
			list.performItemClick(null, 0, 0);
			// getNextStartedActivity removes the intent it returns, so each iteration sees only
			// the activity its own click started.
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(StationListActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(t[1], next.getStringExtra("type"));
			assertEquals(t[4], next.getStringExtra("value"));
		}
	}

	@Test
	public void stationListFiltersPlaysAndShowsDetails() {
		// Opens the list the way a group tab does, with the type and value extras.
		Intent intent = new Intent(app, StationListActivity.class).putExtra("type", "genre").putExtra("value", "Jazz");
		ActivityController<StationListActivity> c = Robolectric.buildActivity(StationListActivity.class, intent).setup();
		started.add(c);
		View root = c.get().getWindow().getDecorView();
		assertEquals(asList("Jazz Lounge", "Smooth Nights"), names(root.findViewById(R.id.list_view)));
		ListView list = type(root, "smooth");
		assertEquals(asList("Smooth Nights"), names(list));
		// Clicking the only filtered row sends PLAY for Smooth Nights, whose id is 4, and shows
		// the connecting dialog.
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals(1, plays.size());
		assertEquals(4, plays.get(0).id);
		AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(connecting.isShowing());
		assertNotNull(connecting.findViewById(R.id.connecting_wave));
		longPress(list, 0);
		assertEquals("Smooth Nights", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.station_name));

		// Without extras the activity must toast and finish, so it is only created, not resumed.
		ActivityController<StationListActivity> bare = Robolectric.buildActivity(StationListActivity.class).create();
		started.add(bare);
		assertEquals("Can't find data!", ShadowToast.getTextOfLatestToast());
		assertTrue(bare.get().isFinishing());
	}

	@Test
	public void allStationsTabListsSortedFiltersPlaysAndShowsDetails() {
		startMain();
		View root = tab(7);
		assertEquals(asList("Classic Hall", "Jazz Lounge", "News Talk", "Radio Chanson", "Rock Wave",
				"Smooth Nights", "Sports Live"), names(root.findViewById(R.id.list_view)));
		// "TALK" matches News Talk ignoring case; clicking it both broadcasts preset 6 and makes
		// it app.currentPreset.
		ListView list = type(root, "TALK");
		assertEquals(asList("News Talk"), names(list));
		list.performItemClick(null, 0, 0);
		idle();
		assertEquals(1, plays.size());
		assertEquals(6, plays.get(0).id);
		assertEquals(6, app.currentPreset.id);
		longPress(list, 0);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("News Talk", text(details, R.id.station_name));
		assertEquals("N/A", text(details, R.id.station_lang_country));
		assertEquals("News", text(details, R.id.station_genres));
	}

	@Test
	public void stationDetailsShowTheStationAndToggleTheFavourite() {
		startMain();
		ListView list = tab(7).findViewById(R.id.list_view);
		// Position 1 of the name-sorted list is Jazz Lounge, preset 1.
		longPress(list, 1);
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Jazz Lounge", text(details, R.id.station_name));
		assertEquals("English / USA", text(details, R.id.station_lang_country));
		assertEquals("Jazz", text(details, R.id.station_genres));
		assertEquals("Servers: 2", text(details, R.id.station_server));
		assertEquals("Relaxed jazz around the clock.", text(details, R.id.station_description));
		// The button label shows the current favourite state and a click toggles it, so the second
		// long press shows the opposite label.
		assertEquals("Add to favorites", details.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(db.isFavorite(1));
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());

		longPress(list, 1);
		details = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove from favorites", details.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(db.isFavorite(1));
		assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());

		Preset noServers = preset(1);
		// Changes only this Preset object, to check that null servers are shown as a count of 0.
		noServers.servers = null;
		PresetUtils.showStationDetail(main, noServers);
		assertEquals("Servers: 0", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.station_server));
	}

	@Test
	public void starTogglesTheCurrentStationAndFavoritesTabFollows() {
		startMain();
		// Fetched before any change, so the asserts below check that the same list updates itself
		// when favourites change.
		ListView favorites = tab(2).findViewById(R.id.list_view);
		View star = main.findViewById(R.id.fav_icon);
		// The star acts on app.currentPreset, so setting it directly avoids playing; favourites
		// keep insertion order, Rock Wave (2) then Classic Hall (3).
		app.currentPreset = preset(2);
		star.performClick();
		app.currentPreset = preset(3);
		star.performClick();
		idle();
		assertTrue(db.isFavorite(2) && db.isFavorite(3));
		assertEquals(asList("Rock Wave", "Classic Hall"), names(favorites));
		// currentPreset is still 3, so this third click removes Classic Hall.
		star.performClick();
		idle();
		assertFalse(db.isFavorite(3));
		assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("Rock Wave"), names(favorites));
	}

	@Test
	public void recentsTabListsPlayedStationsNewestFirstOnce() {
		startMain();
		ListView recents = tab(0).findViewById(R.id.list_view);
		// Plays 1, 5, then 1 again: the replay moves 1 to the front without a duplicate, giving
		// [1, 5].
		for (int id : new int[] {1, 5, 1}) {
			LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PLAY).putExtra("preset", preset(id)));
			idle();
		}
		assertEquals(asList("Jazz Lounge", "Radio Chanson"), names(recents));
	}

	@Test
	public void mainActivityRestoresSavedStationServerAndRecents() {
		startMain();
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PLAY).putExtra("preset", preset(1)));
		idle();
		app.addRecentSong("Artist - Song");
		// Runs the full shutdown so the activity can save its state; the App fields are then
		// cleared so the second startMain must restore them from what was saved.
		started.remove(0).pause().stop().destroy();
		app.currentPreset = null;
		app.currentServer = null;
		app.setRecentPresets(null);
		app.setRecentSongs(null);

		startMain();
		assertEquals(1, app.currentPreset.id);
		// Preset 1 has two servers; this expects the jazz128 one to be restored.
		assertEquals("http://localhost:8000/jazz128", app.currentServer.url);
		assertEquals(1, app.getRecentPresets().size());
		assertEquals(1, app.getRecentPresets().get(0).id);
		assertEquals(asList("Artist - Song"), app.getRecentSongs());
	}

	@Test
	public void adapterFilterMatchesNameSubstringIgnoringCase() {
		PresetAdapter adapter = new PresetAdapter(app);
		List<Preset> all = db.getPresets();
		// Sorted by Preset's natural order so that getPreset(0) is the single match.
		Collections.sort(all);
		adapter.setData(all);
		String[][] cases = {{"LOUNGE", "Jazz Lounge"}, {"s l", "Sports Live"}, {"rock", "Rock Wave"}, {"xyz"}, {""}};
		for (String[] c : cases) {
			boolean[] done = {false};
			// Filtering finishes asynchronously; the callback sets the flag that idleUntil waits
			// on for up to 5000.
			adapter.getFilter().filter(c[0], count -> done[0] = true);
			try {
				assertTrue(Host.idleUntil(() -> done[0], 5000));
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// An empty filter keeps all 7 presets; otherwise a row with a name expects 1 match and
			// a bare row such as {"xyz"} expects 0.
			int expected = c[0].isEmpty() ? 7 : c.length - 1;
			assertEquals(c[0], expected, adapter.getCount());
			if (expected == 1) assertEquals(c[1], adapter.getPreset(0).name);
		}
	}

	@Test
	public void databaseFavoritesAddOnceAndRemoveOnlyPresent() {
		Preset rock = preset(2);
		assertFalse(db.isFavorite(2));
		// addFavorite gives true only on first add and removeFavorite only when the id was
		// present; 99 is never a favourite.
		assertTrue(db.addFavorite(rock));
		assertFalse(db.addFavorite(rock));
		assertTrue(db.isFavorite(2));
		assertEquals(1, db.getFavorites().size());
		assertEquals("Rock Wave", db.getFavorites().get(0).name);
		assertTrue(db.removeFavorite(2));
		assertFalse(db.removeFavorite(2));
		assertFalse(db.removeFavorite(99));
		assertFalse(db.isFavorite(2));
	}

	@Test
	public void addRecentPresetPutsNewestFirstOnceAndKeepsFifty() {
		// Adding ids 1 to 60 with a cap of 50 keeps the newest, 60 down to 11.
		for (int id = 1; id <= 60; id++) {
			Preset p = new Preset();
			p.id = id;
			app.addRecentPreset(p);
		}
		List<Preset> recents = app.getRecentPresets();
		assertEquals(50, recents.size());
		assertEquals(60, recents.get(0).id);
		assertEquals(11, recents.get(49).id);
		Preset again = new Preset();
		again.id = 30;
		app.addRecentPreset(again);
		// Read from the list fetched earlier, so the test relies on getRecentPresets returning the
		// live list.
		assertEquals(50, recents.size());
		// Re-adding id 30 puts the new object first and drops the old entry, so the size stays 50
		// and 11 is still last.
		assertSame(again, recents.get(0));
		int count = 0;
		for (Preset p : recents) if (p.id == 30) count++;
		assertEquals(1, count);
		assertEquals(11, recents.get(49).id);
	}
}
