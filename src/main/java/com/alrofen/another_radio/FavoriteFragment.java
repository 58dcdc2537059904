/*
 * Shows the saved favorites from RadioDatabase and keeps them current. A receiver on the app's
 * LocalBroadcastManager reloads the adapter when the UPDATED action arrives, so changes made
 * elsewhere appear without recreating the fragment. A tap broadcasts a PLAY action carrying the
 * chosen Preset through the same manager, leaving playback to whichever component listens for it.
 * A long press opens the station detail instead. The receiver lives from onCreate to onDestroy
 * rather than with the view, so it also refreshes the adapter while the view is torn down.
 */
package com.alrofen.another_radio;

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
import com.alrofen.another_radio.util.RadioDatabase;

import java.util.List;

public class FavoriteFragment extends Fragment implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {
    private PresetAdapter adapter;
    private ListView listView;
    /**
     * Held in a field because onDestroy must unregister the exact instance that onCreate
     * registered.
     */
    private  BroadcastReceiver updateReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PresetAdapter(getActivity());
        RadioDatabase db = RadioDatabase.getInstance();
        List<Preset> list = db.getFavorites();
        adapter.addPresets(list);
        // Reloads the favorite list from the database on each update broadcast. The list is
        // cleared first so entries are not duplicated, and then the view is notified.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("com.alrofen.another_radio.FavoriteFragment.UPDATED".equals(action)) {
                    RadioDatabase db = RadioDatabase.getInstance();
                    List<Preset> list = db.getFavorites();
                    adapter.clearPresets();
                    adapter.addPresets(list);
                    // Without this call ListView keeps drawing stale rows. LocalBroadcastManager
                    // delivers sendBroadcast on the main thread, so changing the adapter here
                    // happens on the UI thread.
                    adapter.notifyDataSetChanged();
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.alrofen.another_radio.FavoriteFragment.UPDATED");
        // Registered on the application-wide LocalBroadcastManager, so only broadcasts from this
        // process arrive. onDestroy() unregisters it from the same instance, and the two calls must stay
        // paired.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppContextHolder.getApplication());
        localBroadcastManager.registerReceiver(updateReceiver,filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.favorite_view,container,false);
        listView = (ListView)v.findViewById(R.id.list_view);
        listView.setEmptyView(v.findViewById(R.id.empty_view));
        listView.setOnItemClickListener(this);
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppContextHolder.getApplication());
        localBroadcastManager.unregisterReceiver(updateReceiver);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Preset preset = adapter.getPreset(position);
        // The action string is the only link to playback: a receiver must be registered for
        // exactly this action and read the "preset" extra, or the tap has no effect.
        Intent intent = new Intent("com.alrofen.another_radio.PLAY");
        intent.putExtra("preset", preset);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppContextHolder.getApplication());
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Preset preset = adapter.getPreset(position);
        PresetUtils.showStationDetail(getActivity(), preset);
        // Returning true consumes the long press, so ListView does not also deliver onItemClick,
        // which would start playback.
        return true;
    }
}
