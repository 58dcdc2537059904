/*
 * Shows every stored preset in a sorted list that can be filtered by text. The adapter is built
 * and filled in onCreate, before any view exists, and onCreateView attaches it to the list. A tap
 * broadcasts a PLAY intent carrying the chosen preset, and a long press opens that station's
 * detail dialog.
 */
package com.alrofen.another_radio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.alrofen.another_radio.adapter.PresetAdapter;
import com.alrofen.another_radio.bean.Preset;
import com.alrofen.another_radio.util.AppContextHolder;
import com.alrofen.another_radio.util.PresetUtils;
import com.alrofen.another_radio.util.RadioDatabase;

import java.util.Collections;
import java.util.List;

public class AllStationFragment extends Fragment implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private PresetAdapter adapter;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new PresetAdapter(getActivity());
		// The presets are sorted in place by Preset's natural ordering before they reach the
		// adapter, so that comparison sets the list order, not the database.
		List<Preset> presets = RadioDatabase.getInstance().getPresets();
		Collections.sort(presets);
		adapter.setData(presets);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.all_station_view, container, false);
		listView = (ListView) root.findViewById(R.id.list_view);
		// When there are no rows, either because none are stored or because the filter hides them
		// all, the list shows the empty view instead.
		listView.setEmptyView(root.findViewById(R.id.empty_view));
		listView.setOnItemClickListener(this);
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(this);
		listView.setAdapter(adapter);
		EditText filtertext = (EditText) root.findViewById(R.id.filter_text);
		filtertext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each change re-runs the adapter's filter on the whole current text, not just the
				// changed characters.
				adapter.getFilter().filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Preset preset = adapter.getPreset(position);
		Intent intent = new Intent("com.alrofen.another_radio.PLAY");
		intent.putExtra("preset", preset);
		// The broadcast goes through the application context rather than getActivity(), so sending
		// it does not need the fragment to be attached.
		LocalBroadcastManager.getInstance(AppContextHolder.getApplication()).sendBroadcast(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Preset preset = adapter.getPreset(position);
		PresetUtils.showStationDetail(getActivity(), preset);
		// Returning true consumes the long press, so a normal click is not also delivered.
		return true;
	}

}
