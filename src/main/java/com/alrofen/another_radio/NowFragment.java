/*
 * Shows the station and song held on the shared App object, and keeps that display in step with
 * local broadcasts. Player start and title updates refresh the song line and the wave animation,
 * player stop resets them, and station updates redraw the station block. The receiver is
 * registered when a view is created and removed when that view is destroyed. The buttons open
 * three things: a dialog that picks another server of the current preset by storing it in
 * App.serverIndex and broadcasting PLAY, the station detail, and a recent-songs dialog whose rows
 * launch a web search.
 */
package com.alrofen.another_radio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrofen.another_radio.bean.Server;
import com.alrofen.another_radio.util.AppContextHolder;
import com.alrofen.another_radio.util.PresetUtils;

import java.util.List;

public class NowFragment extends Fragment implements View.OnClickListener {
	/**
	 * These are assigned in onCreateView and read by the update methods, which the receiver calls
	 * later.
	 */
	private TextView stationNameView, stationLangCountryView,
			stationGenresView;
	private Button bitrateButton, stationInfoButton;
	private ImageView waveView;
	private TextView currentSongView;
	
	/**
	 * Holds the shared playback state read here: currentPreset, currentServer, playing, songTitle
	 * and serverIndex.
	 */
	private App app;
	private BroadcastReceiver receiver;
	/**
	 * Holds the most recent bitrate dialog so its row listener can dismiss it; each call to
	 * showBitrateDialog overwrites it.
	 */
	AlertDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) getActivity().getApplication();
		// Created once per fragment but registered anew for each view.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.alrofen.another_radio.PLAYER_STARTED".equals(action)) {
					updateNowPlaying();
				}
				else if ("com.alrofen.another_radio.PLAYER_STOPPED".equals(action)) {
					resetNowPlaying();
				}
				else if ("com.alrofen.another_radio.NowFragment.TITLE_UPDATE".equals(action)) {
					updateNowPlaying();
				}
				else if ("com.alrofen.another_radio.NowFragment.STATION_UPDATE".equals(action)) {
					updateStationInfo();
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.now_view, container, false);
		
		stationNameView = (TextView) contentView.findViewById(R.id.station_name);
		stationLangCountryView = (TextView) contentView.findViewById(R.id.station_lang_country);
		stationGenresView = (TextView) contentView.findViewById(R.id.station_genres);
		bitrateButton = (Button) contentView.findViewById(R.id.server_bitrate_button);
		stationInfoButton = (Button) contentView.findViewById(R.id.station_info_button);
		bitrateButton.setOnClickListener(this);
		stationInfoButton.setOnClickListener(this);
		
		waveView = (ImageView) contentView.findViewById(R.id.wave);
		currentSongView = (TextView) contentView.findViewById(R.id.current_song);
		waveView.setOnClickListener(this);
		currentSongView.setOnClickListener(this);
		// The current state is drawn before the receiver is registered, so the view is correct
		// even if no broadcast follows; when nothing is playing, the wave and song line keep their
		// layout defaults.
		updateStationInfo();
		if (app.playing) {
			updateNowPlaying();
		}
		IntentFilter intentFilter = new IntentFilter("com.alrofen.another_radio.NowFragment.TITLE_UPDATE");
		intentFilter.addAction("com.alrofen.another_radio.NowFragment.STATION_UPDATE");
		intentFilter.addAction("com.alrofen.another_radio.PLAYER_STARTED");
		intentFilter.addAction("com.alrofen.another_radio.PLAYER_STOPPED");
		// Registration and removal both go through the application context's
		// LocalBroadcastManager, so they reach the same instance.
		LocalBroadcastManager.getInstance(AppContextHolder.getApplication())
				.registerReceiver(receiver, intentFilter);
		return contentView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Paired with the registration in onCreateView, so broadcasts stop reaching the update
		// methods once the view is gone.
		LocalBroadcastManager.getInstance(AppContextHolder.getApplication())
			.unregisterReceiver(receiver);
	}
	
	private void updateStationInfo() {
		// The station block needs both a preset and a server; if either is null, only the
		// placeholder name shows and the other four widgets are hidden with INVISIBLE, which keeps
		// their layout space.
		if (app.currentPreset == null || app.currentServer == null) {
			stationNameView.setText(getString(R.string.no_station_record));
			stationLangCountryView.setVisibility(View.INVISIBLE);
			stationGenresView.setVisibility(View.INVISIBLE);
			bitrateButton.setVisibility(View.INVISIBLE);
			stationInfoButton.setVisibility(View.INVISIBLE);
		}
		else {
			stationNameView.setText(app.currentPreset.name);
			stationLangCountryView.setVisibility(View.VISIBLE);
			stationGenresView.setVisibility(View.VISIBLE);
			bitrateButton.setVisibility(View.VISIBLE);
			stationInfoButton.setVisibility(View.VISIBLE);
			// A non-empty "more" replaces the genres line, and the language/country line then
			// shows the n_a string.
			if (TextUtils.isEmpty(app.currentPreset.more)) {
				stationLangCountryView.setText(app.currentPreset.lang + " / " + app.currentPreset.country);
				stationGenresView.setText(app.currentPreset.genres);
			}
			else {
				stationLangCountryView.setText(getString(R.string.n_a));
				stationGenresView.setText(app.currentPreset.more);
			}
			// For example, a bitrate of 128 is shown as "128kps".
			bitrateButton.setText(app.currentServer.bitrate + "kps");
		}
	}
	
	private void updateNowPlaying() {
		if (waveView != null) {
			// The background is set again before start() so that getBackground() returns the
			// animation, even after resetNowPlaying swapped in the static ps1 image.
			waveView.setBackgroundResource(R.drawable.now_song_wave);
			final AnimationDrawable ani = (AnimationDrawable) waveView.getBackground();
			ani.start();
		}
		if (currentSongView != null) {
			// A null or empty title shows "...", the same text resetNowPlaying uses.
			currentSongView.setText(TextUtils.isEmpty(app.songTitle) ? "..." : app.songTitle);
		}
	}
	
	private void resetNowPlaying() {
		if (currentSongView != null) {
			currentSongView.setText("...");
		}
		if (waveView != null) {
			// Replacing the background drops the running animation drawable, so the wave stops.
			waveView.setBackgroundResource(R.drawable.ps1);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@SuppressLint("InflateParams")
	private void showBitrateDialog() {
		// The servers are parsed from the current preset on every click; a null or empty result
		// makes the button do nothing.
		List<Server> servers = PresetUtils.parseServers(app.currentPreset);
		if (servers != null && servers.size() > 0) {
			int size = servers.size();
			final String[] items = new String[size];

			for (int i = 0; i < size; ++i) {
				// The server currently in use is marked with an asterisk
				if (i == app.serverIndex) {
					// For example, with serverIndex 1 and a bitrate of 64, row 1 reads " * Server
					// 2:     64kps"; the leading spaces on the other rows keep them aligned.
					items[i] = " * Server " + (i + 1) + ":     " + servers.get(i).bitrate + "kps";
				}
				else {
					items[i] = "   Server " + (i + 1) + ":     " + servers.get(i).bitrate + "kps";
				}
			}
			
			View changeBitrateView = LayoutInflater.from(getActivity()).inflate(R.layout.change_bitrate_view, null);
			ListView listView = (ListView) changeBitrateView.findViewById(R.id.list_view);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.song_item, R.id.song_name);
			adapter.addAll(items);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view,
						int position, long id) {
					// The row position is used directly as the server index because the items were
					// built in the parsed order; the choice is stored on App before PLAY is sent,
					// and this PLAY intent carries no extras.
					app.serverIndex = position;
					Intent intent = new Intent("com.alrofen.another_radio.PLAY");
					LocalBroadcastManager.getInstance(AppContextHolder.getApplication())
							.sendBroadcast(intent);
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});
			
			// The builder sets no content, so the inflated view is put straight into the shown
			// dialog's window, replacing its default layout.
			dialog = new AlertDialog.Builder(getActivity())
							.show();
			dialog.getWindow().setContentView(changeBitrateView);
		}
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		switch(viewId) {
		// Both the wave and the song title open the recent songs list
		case R.id.wave:
		case R.id.current_song:
			showRecentSongs();
			break;
		case R.id.server_bitrate_button:
			showBitrateDialog();
			break;
		case R.id.station_info_button:
			// Does nothing when no preset is held.
			if (app.currentPreset != null) {
				PresetUtils.showStationDetail(getActivity(), app.currentPreset);
			}
			break;
		}
	}
	
	@SuppressLint("InflateParams")
	private void showRecentSongs() {
		// An empty list leaves the dialog showing empty_view.
		List<String> songs = app.getRecentSongs();
		
		View recentSongsView = LayoutInflater.from(getActivity())
										.inflate(R.layout.recent_songs_view, null, false);
		
		ListView listView = (ListView) recentSongsView.findViewById(R.id.list_view);
		listView.setEmptyView(recentSongsView.findViewById(R.id.empty_view));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.song_item, R.id.song_name);
		adapter.addAll(songs);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Adapter listAdapter = parent.getAdapter();
				// The song text is read back from the list's own adapter, turned into a URL by
				// buildSearchUrl, and opened with ACTION_VIEW by whichever app handles it.
				String song = (String) listAdapter.getItem(position);
				String url = PresetUtils.buildSearchUrl(song);
				Intent searchIntent = new Intent(Intent.ACTION_VIEW);
				searchIntent.setData(Uri.parse(url));
				startActivity(searchIntent);
			}
		});
		
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).show();
		dialog.getWindow().setContentView(recentSongsView);
		// Limit the dialog to 70% of the screen height
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		DisplayMetrics dm = new DisplayMetrics(); 
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// For example, a 1920-pixel-tall display gives a height of 1344.
		lp.height = (int) (dm.heightPixels * 0.7f);
		dialog.getWindow().setAttributes(lp);
	}
}
