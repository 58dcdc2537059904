/*
 * End-to-end Robolectric tests of playback against a local stream server, started once for the
 * class on its default port. Before each test the MPEG decoder is added, Host's service is reset,
 * MainActivity is started, and player broadcasts are recorded in events without their package
 * prefix. Host.serveUntil then moves the looper and runs RadioServiceAAC on demand until an
 * expected event arrives. The tests cover a tapped station from connect to stop, a server that is
 * down, picking another server, recent-song search, the notification's buttons, phone calls, the
 * player's retry and errors, and how titles are built from metadata.
 */
package com.alrofen.another_radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alrofen.another_radio.bean.Preset;
import com.alrofen.another_radio.util.RadioDatabase;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import radio.stream.meta.StreamMetadata;
import radio.stream.server.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * PORT + 1 is expected to refuse connections, and PORT + 2 hosts a server that the retry test
	 * stops and starts itself.
	 */
	private static final int PORT = StreamServer.defaultPort();
	private static StreamServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private App app;
	/**
	 * Short action names in arrival order, added on the main thread as broadcasts are delivered.
	 */
	private final List<String> events = new ArrayList<>();

	@BeforeClass
	public static void startServer() throws IOException {
		server = new StreamServer(PORT);
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		Host.addMpegDecoder();
		// The static service left over from an earlier test must not be reused.
		Host.service = null;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		app = (App) activity.getApplication();
		IntentFilter filter = new IntentFilter("com.alrofen.another_radio.PLAYER_STARTED");
		filter.addAction("com.alrofen.another_radio.PLAYER_STOPPED");
		filter.addAction("com.alrofen.another_radio.PLAY");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The prefix is stripped so asserts can use short names such as PLAY.
				events.add(intent.getAction().replace("com.alrofen.another_radio.", ""));
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a static that outlives the test: its receivers go with the activity.
		controller.destroy();
		// Destroying the service and stopping the player keep playback from running into the next
		// test.
		if (Host.service != null) {
			Host.service.destroy();
		}
		RadioPlayer.stop();
	}

	private Preset station(int id) {
		for (Preset p : RadioDatabase.getInstance().getPresets()) {
			if (p.id == id) {
				return p;
			}
		}
		throw new AssertionError("no station " + id);
	}

	private void play(Preset preset) {
		Intent play = new Intent("com.alrofen.another_radio.PLAY");
		// Plays a station without a tap: the station travels as the Parcelable "preset" extra of
		// the local PLAY broadcast.
		play.putExtra("preset", preset);
		LocalBroadcastManager.getInstance(app).sendBroadcast(play);
	}

	private View nowView(int id) {
		// The Now tab is found by its fragment type, because the fragment manager can hold several
		// pages' fragments at once.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof NowFragment) {
				return f.getView().findViewById(id);
			}
		}
		throw new AssertionError("no Now tab");
	}

	private int imageOf(int buttonId) {
		// Robolectric records which drawable resource a drawable was created from, which tells the
		// play image from the stop image.
		return shadowOf(((ImageButton) activity.findViewById(buttonId)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void tappedStationConnectsStartsShowsTitlesAndStops() throws Exception {
		// Index 7 is the All stations tab; its fragment must exist before the list is searched.
		activity.<ViewPager>findViewById(R.id.pager).setCurrentItem(7);
		ListView list = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof AllStationFragment) {
				list = f.getView().findViewById(R.id.list_view);
			}
		}
		// Position 1 in the list is the station checked below as Jazz Lounge.
		list.performItemClick(null, 1, 1);

		// The app first asks for the service, which serveUntil creates; by then a connecting
		// dialog is already showing.
		assertTrue(Host.serveUntil(() -> Host.service != null, 5000));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Allows up to 20 s for the stream to connect, decode and start.
		assertTrue(Host.serveUntil(() -> events.contains("PLAYER_STARTED"), 20000));
		assertEquals("Jazz Lounge", app.currentPreset.name);
		assertEquals(R.drawable.stop_play_button, imageOf(R.id.play_button));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buffer).getVisibility());
		// Once playback starts, the connecting dialog is gone and the service shows a foreground
		// notification titled with the station.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Notification notification = shadowOf(Host.service.get()).getLastForegroundNotification();
		assertEquals("Jazz Lounge", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		TextView song = (TextView) nowView(R.id.current_song);
		// A title from the stream's metadata contains " - ", and the same text becomes the first
		// recent song.
		assertTrue(Host.serveUntil(() -> song.getText().toString().contains(" - "), 20000));
		assertEquals(song.getText().toString(), app.getRecentSongs().get(0));

		// The same button now stops playback.
		activity.findViewById(R.id.play_button).performClick();
		assertTrue(Host.serveUntil(() -> events.contains("PLAYER_STOPPED"), 5000));
		assertFalse(app.playing);
		assertEquals(R.drawable.start_play_button, imageOf(R.id.play_button));
	}

	@Test
	public void stationWhoseServerIsDownEndsInPlayFailedWithItsDetail() throws Exception {
		Preset down = station(2);
		// Points the station's only server at PORT + 1, using the same JSON form that the servers
		// field holds.
		down.servers = "[{\"url\":\"http://localhost:" + (PORT + 1) + "/rock\",\"bitrate\":128}]";
		play(down);
		// The station must end with a stop and must never have started.
		assertTrue(Host.serveUntil(() -> events.contains("PLAYER_STOPPED"), 30000));
		assertFalse(events.contains("PLAYER_STARTED"));
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.play_failed), shadowOf(failed).getTitle().toString());
		// The failed dialog's negative button opens a second dialog that shows the error's detail
		// text.
		failed.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// 50 ms of looper time lets the new dialog appear.
		Host.idleUntil(() -> false, 50);
		AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(detail != failed && detail.isShowing());
		assertFalse(shadowOf(detail).getMessage().toString().isEmpty());
	}

	@Test
	public void serverDialogMarksCurrentServerAndPickReplaysOnIt() throws Exception {
		play(station(1));
		// Waits up to 1 s without asserting, just to let the play request be handled.
		Host.serveUntil(() -> Host.service != null, 1000);
		nowView(R.id.server_bitrate_button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView servers = dialog.getWindow().findViewById(R.id.list_view);
		// The current server is marked with an asterisk; the bitrates, 128 and 64, come from
		// station 1's server list.
		assertEquals(" * Server 1:     128kps", servers.getAdapter().getItem(0));
		assertEquals("   Server 2:     64kps", servers.getAdapter().getItem(1));

		// Picking the second server closes the dialog and plays again on that server, whose URL
		// goes to the service as the "url" extra.
		servers.performItemClick(null, 1, 1);
		Host.idleUntil(() -> false, 50);
		assertEquals(64, app.currentServer.bitrate);
		assertEquals("http://localhost:8000/jazz64", shadowOf(app).getNextStartedService().getStringExtra("url"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void recentSongOpensItsSearch() {
		// A song added by hand appears in the list that a tap on the song line opens. Picking it
		// opens a web search for the song, with its spaces encoded as +.
		app.addRecentSong("Mara Quill - Blue Harbour");
		nowView(R.id.current_song).performClick();
		ListView songs = ShadowAlertDialog.getLatestAlertDialog().getWindow().findViewById(R.id.list_view);
		songs.performItemClick(null, 0, 0);
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, search.getAction());
		assertEquals("https://www.google.com/search?q=Mara+Quill+-+Blue+Harbour", search.getDataString());
	}

	@Test
	public void notificationReturnsToNowAndItsCloseStopsAndCloses() {
		// The notification is built from app.currentPreset, which here is station 3.
		app.currentPreset = station(3);
		RadioServiceAAC service = Robolectric.buildService(RadioServiceAAC.class).create().get();
		// onReady is called directly, with no stream, just to post the foreground notification.
		service.onReady();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The RemoteViews are inflated into a real view so that their buttons can be clicked.
		View view = notification.contentView.apply(app, new FrameLayout(app));
		assertEquals("Classic Hall", ((TextView) view.findViewById(R.id.notifacation_station)).getText().toString());

		activity.<ViewPager>findViewById(R.id.pager).setCurrentItem(5);
		// The main button opens MainActivity without the close flag, and delivering that intent
		// moves the pager from tab 5 back to Now playing.
		view.findViewById(R.id.notifacation_main).performClick();
		Intent main = shadowOf(app).getNextStartedActivity();
		assertFalse(main.getBooleanExtra("close", false));
		activity.onNewIntent(main);
		assertEquals(1, activity.<ViewPager>findViewById(R.id.pager).getCurrentItem());

		// The close button sends CLEAR_TOP with close set, which finishes the activity, clears
		// playing and asks for the service to stop.
		view.findViewById(R.id.notifacation_close).performClick();
		Intent close = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.onNewIntent(close);
		assertTrue(activity.isFinishing());
		assertFalse(app.playing);
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void ringingCallStopsPlaybackAndItsEndResumes() throws Exception {
		play(station(5));
		assertTrue(Host.serveUntil(() -> events.contains("PLAYER_STARTED"), 20000));
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Cleared so the next checks only see events that the call causes.
		events.clear();

		// A ringing call stops playback at once: playing is false before any looper step, and the
		// stop broadcast follows.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(app.playing);
		assertTrue(Host.idleUntil(() -> events.contains("PLAYER_STOPPED"), 1000));

		// Going back to idle resumes playback, which needs serveUntil to start the service again.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(Host.serveUntil(() -> events.contains("PLAYER_STARTED"), 20000));
		assertTrue(app.playing);
	}

	@Test
	public void dropoutAfterStartRetriesAfterThirtySecondsErrorBeforeStartIsReported() throws Exception {
		// A server on a port of its own, so stopping it leaves the shared one running.
		StreamServer own = new StreamServer(PORT + 2);
		own.start();
		List<String> calls = new ArrayList<>();
		PlaybackListener listener = new PlaybackListener() {
			public void onReady() { calls.add("ready"); }
			public void onMetadata(StreamMetadata metadata) { }
			public void onBuffering(int percent) { }
			public void onEnded(int errorState) { calls.add("ended"); }
			public void onError(Throwable error) { calls.add("error"); }
		};
		RadioPlayer.play("http://localhost:" + (PORT + 2) + "/news", listener);
		assertTrue(Host.idleUntil(() -> calls.contains("ready"), 20000));
		// The stream drops after it has started; the server stays down for 3 s of waiting and then
		// comes back.
		own.stop();
		Host.idleUntil(() -> false, 3000);
		own.start();
		calls.clear();
		// Within the next 500 ms there is no callback at all: a drop after start reports neither
		// an error nor an end.
		Host.idleUntil(() -> false, 500);
		assertTrue(calls.isEmpty());
		// Jumping the looper 30 s ahead lets the delayed retry run; it connects again and reports
		// ready, with no error and no end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(Host.idleUntil(() -> calls.contains("ready"), 20000));
		assertFalse(calls.contains("error") || calls.contains("ended"));
		own.stop();

		calls.clear();
		// A path the shared server does not serve fails before ready, and the failure is reported
		// first as an error.
		RadioPlayer.play("http://localhost:" + PORT + "/nowhere", listener);
		assertTrue(Host.idleUntil(() -> !calls.isEmpty(), 20000));
		assertEquals("error", calls.get(0));
	}

	@Test
	public void titleIsArtistDashTitleOrWhicheverIsPresent() throws Exception {
		RadioServiceAAC service = Robolectric.buildService(RadioServiceAAC.class).create().get();
		List<String> titles = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				titles.add(intent.getStringExtra("title"));
			}
		}, new IntentFilter("com.alrofen.another_radio.PLAYER_TITLE"));
		// The first two arguments form the title: both give "A - B", either one alone gives
		// itself, and neither gives an empty title.
		service.onMetadata(new StreamMetadata("A", "B", null, null, null, null, null, null));
		service.onMetadata(new StreamMetadata("A", null, null, null, null, null, null, null));
		service.onMetadata(new StreamMetadata(null, "B", null, null, null, null, null, null));
		service.onMetadata(new StreamMetadata(null, null, null, null, null, null, null, null));
		// Lets the main looper deliver the four queued broadcasts in order.
		Host.idleUntil(() -> false, 50);
		assertEquals(List.of("A - B", "A", "B", ""), titles);
	}
}
