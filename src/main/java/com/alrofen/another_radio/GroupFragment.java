/*
 * Shows a filterable list of groups loaded from RadioDatabase when the fragment is created. Typing
 * in the filter box narrows what the adapter shows, and tapping a row opens StationListActivity
 * for that group's name. The adapter is built once in onCreate and outlives each view, so every
 * view made by onCreateView reattaches the same adapter and its data.
 */
package com.alrofen.another_radio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.alrofen.another_radio.adapter.GroupAdapter;
import com.alrofen.another_radio.bean.Group;
import com.alrofen.another_radio.util.RadioDatabase;

import java.util.List;

public class GroupFragment extends Fragment
			implements AdapterView.OnItemClickListener {
	private ListView listView;
	private EditText filterText;
	private GroupAdapter adapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new GroupAdapter(getActivity());
		// The query runs on the calling thread during onCreate, so the adapter is already filled
		// when onCreateView attaches it.
		List<Group> groups = RadioDatabase.getInstance()
										  .getGroupsByType(3);
		adapter.addGroups(groups);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.group_view, container, false);
		filterText = (EditText) contentView.findViewById(R.id.filter_text);
		filterText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The filter is re-run on every change with the whole current text, not only the
				// changed span.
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
		listView = (ListView) contentView.findViewById(R.id.list_view);
		// Shown in place of the list whenever the adapter reports no rows.
		listView.setEmptyView(contentView.findViewById(R.id.empty_view));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		return contentView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position comes from the list, so it indexes the rows the adapter is currently
		// showing.
		Group group = adapter.getGroup(position);
		Intent listIntent = new Intent(getActivity(), StationListActivity.class);
		// StationListActivity receives the fixed "type" of "more" and the group's name as "value".
		listIntent.putExtra("type", "more");
		listIntent.putExtra("value", group.name);
		startActivity(listIntent);
	}
}
