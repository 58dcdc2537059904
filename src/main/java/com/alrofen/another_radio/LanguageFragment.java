/*
 * Lists the groups of type 1 from RadioDatabase, filtered live by the text box. Tapping one opens
 * StationListActivity with type "lang" and the group name. Loading happens once in onCreate.
 * onCreateView only inflates the layout, wires the watcher and click listener, and attaches that
 * already-filled adapter, so a recreated view needs no new query.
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

public class LanguageFragment extends Fragment implements AdapterView.OnItemClickListener{
    private GroupAdapter adapter;
    private ListView listView;
    private EditText filterText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new GroupAdapter(getActivity());
        RadioDatabase db = RadioDatabase.getInstance();
        List<Group> list = db.getGroupsByType(1);
        adapter.addGroups(list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.group_view,container,false);
        filterText = (EditText)v.findViewById(R.id.filter_text);
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes the whole current text on every keystroke. Android's Filter runs off the
                // UI thread, so the visible rows follow a moment later.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView = (ListView)v.findViewById(R.id.list_view);
        // Displayed automatically while the adapter is empty, including when no group matches the
        // typed text.
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Group group = adapter.getGroup(position);
        Intent intent = new Intent(getActivity(), StationListActivity.class);
        // The type string tells StationListActivity which kind of group the value names; "lang"
        // here, "country" and "genre" elsewhere.
        intent.putExtra("type", "lang");
        intent.putExtra("value", group.name);
        startActivity(intent);
    }
}
