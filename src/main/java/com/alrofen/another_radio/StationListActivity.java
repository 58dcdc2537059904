/*
 * Lists the presets that match a type and value given in the start intent, with live text
 * filtering. Tapping a row broadcasts PLAY with that preset and shows a connecting dialog. A local
 * receiver registered in onCreate closes the dialog on the next started or stopped broadcast. It
 * reports the outcome as a toast, or as a failure dialog when the stopped broadcast carries a
 * message. A long press shows station details, and onDestroy unregisters the receiver.
 */
package com.alrofen.another_radio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrofen.another_radio.adapter.PresetAdapter;
import com.alrofen.another_radio.bean.Preset;
import com.alrofen.another_radio.util.PresetUtils;
import com.alrofen.another_radio.util.RadioDatabase;
import com.alrofen.another_radio.util.ToastUtil;

import java.util.Collections;
import java.util.List;

public class StationListActivity extends Activity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Holds this activity for use inside the anonymous listeners and dialog builders.
	 */
	private Activity activity;
	private PresetAdapter adapter;
	private AlertDialog connectingDialog;
	private AnimationDrawable waveAnimation;
	private BroadcastReceiver receiver;
	private ListView listView;
	private App app;
	private EditText filterText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String type = intent.getStringExtra("type");
		String value = intent.getStringExtra("value");
		int kind = -1;
		// Both extras are required. Without them the screen finishes before any view, adapter or
		// receiver is set up.
		if (TextUtils.isEmpty(type) || TextUtils.isEmpty(value)) {
			ToastUtil.showToast(this, "Can't find data!");
			finish();
			return;
		}
		activity = this;
		app = (App) getApplication();
		setContentView(R.layout.activity_station_list);
		TextView titleView = (TextView) findViewById(R.id.title);
		// The value extra also serves as the screen title.
		titleView.setText(value);
		filterText = (EditText) findViewById(R.id.filter_text);
		filterText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The watcher reads the adapter field only when the text changes, which happens
				// after onCreate has assigned it below.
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
		listView = (ListView) findViewById(R.id.list_view);
		listView.setEmptyView(findViewById(R.id.empty_view));
		listView.setLongClickable(true);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		adapter = new PresetAdapter(this);
		List<Preset> presets = null;
		// The type picks the search kind: genre 0, lang 1, country 2, more 3. For example, type
		// lang with value X calls searchPresets(X, 1). Any other type keeps -1 and skips the
		// search, so the adapter gets no data and the empty view shows.
		if (type.equals("genre")) {
			kind = 0;
		} else if (type.equals("lang")) {
			kind = 1;
		} else if (type.equals("country")) {
			kind = 2;
		} else if (type.equals("more")) {
			kind = 3;
		}
		if (kind != -1) {
			presets = RadioDatabase.getInstance().searchPresets(value, kind);
		}
		if (presets != null) {
			// Sorting in place by Preset's natural ordering sets the display order.
			Collections.sort(presets);
			adapter.setData(presets);
		}
		listView.setAdapter(adapter);

		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Either broadcast ends the connection attempt, so the dialog is closed before the
				// action is checked.
				hideConnecting();
				String action = intent.getAction();
				if ("com.alrofen.another_radio.PLAYER_STARTED".equals(action)) {
					ToastUtil.showToast(activity,
							getString(R.string.player_started), true, true);
				} else if ("com.alrofen.another_radio.PLAYER_STOPPED".equals(action)) {
					final String msg = intent.getStringExtra("msg");
					// A non-empty msg marks a failed start. The dialog shows a generic retry text,
					// and its detail button shows the raw message through showError.
					if (!TextUtils.isEmpty(msg)) {
						new AlertDialog.Builder(activity)
								.setTitle(getString(R.string.play_failed))
								.setMessage(
										getString(R.string.try_again_latter))
								.setPositiveButton(getString(R.string.ok),
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).setNegativeButton(getString(R.string.detail), new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												showError(msg);
											}
										}).show();
					} else {
						// Without msg the stop was ordinary, so only a toast appears.
						ToastUtil.showToast(activity,
								getString(R.string.player_stopped), true, true);
					}
				}
			}
		};
		IntentFilter filter = new IntentFilter("com.alrofen.another_radio.PLAYER_STARTED");
		filter.addAction("com.alrofen.another_radio.PLAYER_STOPPED");
		LocalBroadcastManager.getInstance(this).registerReceiver(
				receiver, filter);
	}
	
	private void showError(String msg) {
		new AlertDialog.Builder(activity).setMessage(msg)
		.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				}).show();
	}

	@SuppressLint("InflateParams")
	private void showConnecting() {
		if (connectingDialog == null) {
			// Built once and not cancelable, so touching outside cannot close it; only the key
			// listener below lets Back end the wait.
			connectingDialog = new AlertDialog.Builder(this).setCancelable(false)
					.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog,
								int keyCode, KeyEvent event) {
							// Back cancels the connection attempt
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getAction() == KeyEvent.ACTION_DOWN) {
								dialog.dismiss();
								LocalBroadcastManager.getInstance(StationListActivity.this)
										.sendBroadcast(new Intent(
												"com.alrofen.another_radio.STOP"));
								return true;
							}
							return false;
						}
					}).show();
			View view = LayoutInflater.from(this).inflate(
					R.layout.connecting_view, null, false);
			ImageView wave = (ImageView) view.findViewById(R.id.connecting_wave);
			wave.setBackgroundResource(R.drawable.connecting);
			waveAnimation = (AnimationDrawable) wave.getBackground();
			waveAnimation.start();
			// As with other AlertDialogs here, the custom view is set after show(), because
			// showing installs the built-in content.
			connectingDialog.getWindow().setContentView(view);
		} else {
			// On reuse, the animation that hideConnecting stopped is started again.
			connectingDialog.show();
			waveAnimation.start();
		}
	}

	private void hideConnecting() {
		if (connectingDialog != null) {
			connectingDialog.dismiss();
			waveAnimation.stop();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Preset preset = adapter.getPreset(position);
		Intent intent = new Intent("com.alrofen.another_radio.PLAY");
		intent.putExtra("preset", preset);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		// The dialog stays up until a started or stopped broadcast arrives or the user presses
		// Back.
		showConnecting();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Preset preset = adapter.getPreset(position);
		PresetUtils.showStationDetail(activity, preset);
		return true;
	}

	public void clickBack(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// app.adPending is true only while this screen is in the foreground.
		app.adPending = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.adPending = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate and stops broadcasts from reaching a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}

}
