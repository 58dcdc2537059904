/*
 * Feeds a list of groups to a list view. The base class keeps the full list, the shown list and
 * the name filter; this subclass adds groups, gives each group's name to the filter and fills each
 * row with the name and the station count.
 */
package com.alrofen.another_radio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrofen.another_radio.R;
import com.alrofen.another_radio.bean.Group;

import java.util.List;

/**
 * Lists groups with their station counts.
 */
public class GroupAdapter extends NameFilterAdapter<Group> {

	public GroupAdapter(Context context) {
		super(context);
	}

	@Override
	String nameOf(Group item) {
		return item.name;
	}

	/**
	 * Appends to the full list and makes it the shown list again, so any earlier filter result is
	 * dropped.
	 */
	public void addGroups(List<Group> groups) {
		items.addAll(groups);
		shown = items;
	}

	public Group getGroup(int position) {
		return shown.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when the list view has none to reuse; a reused row keeps its
		// layout and only gets new text.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.group_item, parent, false);
		}
		Group group = getGroup(position);
		((TextView) convertView.findViewById(R.id.group_name)).setText(group.name);
		((TextView) convertView.findViewById(R.id.group_size)).setText(String.valueOf(group.size));
		return convertView;
	}
}
