/*
 * Works with station presets: parses a preset's JSON server list, shows a station detail dialog,
 * and adds or removes favorites through the RadioDatabase singleton, which must already be
 * initialized. Each successful favorite change sends a local broadcast so listeners can refresh,
 * and the detail dialog calls the same add and remove methods. It also builds a web search URL for
 * a keyword.
 */
package com.alrofen.another_radio.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.alrofen.another_radio.R;
import com.alrofen.another_radio.bean.Preset;
import com.alrofen.another_radio.bean.Server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class PresetUtils {
	/**
	 * Created lazily on the first parseServers call and reused afterwards.
	 */
	private static Gson gson;
	/**
	 * Returns null both for a null preset and for a servers string Gson cannot parse, so callers
	 * must treat null as no servers.
	 */
	public static List<Server> parseServers(Preset preset) {
		if (gson == null) {
			gson = new GsonBuilder().create();
		}
		List<Server> servers;
		if (preset != null) {
			try {
				servers = gson.fromJson(preset.servers, new TypeToken<List<Server>>(){}.getType());
			} catch (Exception e) {
				servers = null;
				e.printStackTrace();
			}
		} else {
			servers = null;
		}
		return servers;
	}
	
	@SuppressLint("InflateParams")
	public static void showStationDetail(final Context context, final Preset preset){
		View view = LayoutInflater.from(context).inflate(R.layout.station_detail_view, null, false);
		TextView name = (TextView)view.findViewById(R.id.station_name);
		TextView langCountry = (TextView)view.findViewById(R.id.station_lang_country);
		TextView genres = (TextView)view.findViewById(R.id.station_genres);
		TextView server = (TextView)view.findViewById(R.id.station_server);
		TextView description = (TextView)view.findViewById(R.id.station_description);
		
		name.setText(preset.name);
		// When more is empty, the language, country and genres are shown; otherwise language and
		// country read N/A and the more text takes the genres slot.
		if (TextUtils.isEmpty(preset.more)) {
			langCountry.setText(preset.lang + " / " + preset.country);
			genres.setText(preset.genres);
		} else {
			langCountry.setText("N/A");
			genres.setText(preset.more);
		}
		
		List<Server> servers = PresetUtils.parseServers(preset);
		// A null server list counts as zero, so the label always ends in a number.
		server.setText(context.getString(R.string.server_count) + (servers == null ? 0 : servers.size()));
		
		description.setText(preset.description);
		
		// Checked once when the dialog opens, so the button label and its action both use that
		// state even if favorites change while it is showing.
		final boolean isFav = RadioDatabase.getInstance().isFavorite(preset.id);
		
		new AlertDialog.Builder(context)
		.setView(view)
		.setNegativeButton(context.getString(R.string.ok), null)
		.setPositiveButton(isFav ? context.getString(R.string.d_favorite) : context.getString(R.string.a_favorite),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isFav) {
					if (PresetUtils.removeFromFavorites(context, preset.id)) {
						ToastUtil.showToast(context, context.getString(R.string.removed_from_fav));
					} else {
						ToastUtil.showToast(context, context.getString(R.string.removed_failed));
					}
				} else {
					if (PresetUtils.addToFavorites(context, preset)) {
						ToastUtil.showToast(context, context.getString(R.string.added_to_fav));
					} else {
						ToastUtil.showToast(context, context.getString(R.string.add_failed));
					}
				}
			}
		})
		.show();
	}
	
	public static boolean addToFavorites(Context context, Preset preset){
		if (RadioDatabase.getInstance().addFavorite(preset)) {
			// The broadcast is sent only when the insert succeeds; a duplicate id or a failed
			// insert returns false without notifying anyone.
			Intent intent = new Intent("com.alrofen.another_radio.FavoriteFragment.UPDATED");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean removeFromFavorites(Context context, int id){
		if (RadioDatabase.getInstance().removeFavorite(id)) {
			Intent intent = new Intent("com.alrofen.another_radio.FavoriteFragment.UPDATED");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			return true;
		} else {
			return false;
		}
	}
	
	
	/**
	 * Encodes the keyword as UTF-8 form data, so "jazz radio" becomes q=jazz+radio; if that
	 * encoding is unavailable, the raw keyword is appended instead.
	 */
	public static String buildSearchUrl(String kw){
		String url = null;
		try {
			url = "https://www.google.com/search?q=" + URLEncoder.encode(kw, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			url = "https://www.google.com/search?q=" + kw;
		}
		return url;
	}
}
