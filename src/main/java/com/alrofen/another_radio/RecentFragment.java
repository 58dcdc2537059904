/*
 * Lists recently played presets from App and keeps the list current through an UPDATED local
 * broadcast, which reloads the adapter from App.getRecentPresets. Tapping a row sends PLAY with
 * the chosen preset as an extra, and a long press shows that preset's station detail. The adapter
 * and receiver live from onCreate to onDestroy, while each new view reattaches the ListView to
 * that same adapter.
 */
package com.alrofen.another_radio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alrofen.another_radio.adapter.PresetAdapter;
import com.alrofen.another_radio.bean.Preset;
import com.alrofen.another_radio.util.AppContextHolder;
import com.alrofen.another_radio.util.PresetUtils;

import java.util.List;

public class RecentFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private App app;
	private BroadcastReceiver receiver;
	private ListView listView;
	/**
	 * Shared by the receiver and every view, so updates that arrive while no view exists still
	 * land in it.
	 */
	private PresetAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (App) getActivity().getApplication();
		adapter = new PresetAdapter(getActivity());
		List<Preset> list = app.getRecentPresets();
		adapter.addPresets(list);
		// Registered here rather than with the view, so the adapter keeps updating while no view
		// exists. It is removed in onDestroy().
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.alrofen.another_radio.RecentFragment.UPDATED".equals(action)) {
					// The list is cleared and refilled in full rather than merged, so removals and
					// reordering show up; notifyDataSetChanged then redraws any attached list.
					adapter.clearPresets();
					adapter.addPresets(app.getRecentPresets());
					adapter.notifyDataSetChanged();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter("com.alrofen.another_radio.RecentFragment.UPDATED");
		LocalBroadcastManager.getInstance(AppContextHolder.getApplication())
				.registerReceiver(receiver, intentFilter);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.recent_stations_view, container, false);
		listView = (ListView) contentView.findViewById(R.id.list_view);
		listView.setEmptyView(contentView.findViewById(R.id.empty_view));
		listView.setOnItemClickListener(this);
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(this);
		// The adapter is attached after the listeners, reusing the instance built in onCreate.
		listView.setAdapter(adapter);
		return contentView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(AppContextHolder.getApplication())
				.unregisterReceiver(receiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Preset preset = adapter.getPreset(position);
		Intent playIntent = new Intent("com.alrofen.another_radio.PLAY");
		// The preset travels as an intent extra, so Preset must be Parcelable or Serializable for
		// this call to compile.
		playIntent.putExtra("preset", preset);
		LocalBroadcastManager.getInstance(AppContextHolder.getApplication())
				.sendBroadcast(playIntent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Preset preset = adapter.getPreset(position);
		PresetUtils.showStationDetail(getActivity(), preset);
		// Returning true consumes the long press, so onItemClick does not also fire and start
		// playback.
		return true;
	}
}
