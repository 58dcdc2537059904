/*
 * Feeds station lists to a list view. The whole list can be replaced, appended to or emptied; each
 * station's name drives the filter, and each row shows that name.
 */
package com.alrofen.another_radio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrofen.another_radio.R;
import com.alrofen.another_radio.bean.Preset;

import java.util.List;

/**
 * Lists stations by name.
 */
public class PresetAdapter extends NameFilterAdapter<Preset> {

	public PresetAdapter(Context context) {
		super(context);
	}

	@Override
	String nameOf(Preset item) {
		return item.name;
	}

	public void setData(List<Preset> presets) {
		// The adapter keeps the caller's list itself, not a copy, so later addPresets and
		// clearPresets change that list too.
		items = presets;
		shown = items;
		notifyDataSetChanged();
	}

	/**
	 * As in setData, the shown list is reset to the full list, so any active filter is dropped.
	 */
	public void addPresets(List<Preset> presets) {
		items.addAll(presets);
		shown = items;
	}

	public void clearPresets() {
		items.clear();
	}

	public Preset getPreset(int position) {
		return shown.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.preset_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.preset_name)).setText(getPreset(position).name);
		return convertView;
	}
}
