package com.alrofen.another_radio;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

/**
 * Lists recently played presets. A click plays one; a long click shows its details.
 */
public class RecentFragment extends android.support.v4.a.g implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private App app;
	private BroadcastReceiver receiver;
	private ListView listView;
	private PresetAdapter adapter;
	
	@Override
	public void f(Bundle savedInstanceState) {
		super.f(savedInstanceState);
		app = (App) d().getApplication();
		adapter = new PresetAdapter(d());
		List<Preset> list = app.getRecentPresets();
		adapter.addItems(list);
		// Registered here rather than with the view, so the adapter keeps updating while no view
		// exists. It is removed in q().
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.alrofen.another_radio.RecentFragment.UPDATED".equals(action)) {
					// Clearing first replaces the list instead of appending to it.
					// notifyDataSetChanged then makes the ListView redraw.
					adapter.clearItems();
					adapter.addItems(app.getRecentPresets());
					adapter.notifyDataSetChanged();
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter("com.alrofen.another_radio.RecentFragment.UPDATED");
		android.support.v4.b.c.a(AppContextHolder.getContext())
				.a(receiver, intentFilter);
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View a(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.recent_stations_view, container, false);
		listView = (ListView) contentView.findViewById(R.id.list_view);
		listView.setEmptyView(contentView.findViewById(R.id.empty_view));
		listView.setOnItemClickListener(this);
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(this);
		listView.setAdapter(adapter);
		return contentView;
	}
	
	@Override
	public void q() {
		super.q();
		android.support.v4.b.c.a(AppContextHolder.getContext())
				.a(receiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Preset preset = adapter.getPreset(position);
		Intent playIntent = new Intent("com.alrofen.another_radio.PLAY");
		// Unlike the server dialog's PLAY broadcast, this one carries the chosen preset under
		// "preset". putExtra requires Preset to be Parcelable or Serializable.
		playIntent.putExtra("preset", preset);
		android.support.v4.b.c.a(AppContextHolder.getContext())
				.a(playIntent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Preset preset = adapter.getPreset(position);
		PresetUtils.showStationDetail(d(), preset);
		// Returning true consumes the long press, so no regular click follows it.
		return true;
	}
}
