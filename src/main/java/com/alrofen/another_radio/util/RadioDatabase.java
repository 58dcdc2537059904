/*
 * Wraps one SQLite database file as a process-wide singleton: init opens it read-write once, and
 * getInstance hands out the same object afterwards. Queries read groups from the keys table and
 * station presets from the preset and favorite tables, mapping each row to a Preset by fixed
 * column position. Favorites are stored as full copies of preset rows keyed by id. When no
 * database was opened, the reads return empty lists and the writes and checks return false.
 */
package com.alrofen.another_radio.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alrofen.another_radio.bean.Group;
import com.alrofen.another_radio.bean.Preset;

import java.util.ArrayList;
import java.util.List;

public class RadioDatabase {
	private String dbPath;
	private SQLiteDatabase database;
	
	/**
	 * Set by the first init call; later init calls with any path leave it unchanged.
	 */
	private static RadioDatabase instance;
	
	public static void init(String dbPath){
		if (instance == null) {
			instance = new RadioDatabase(dbPath);
			instance.openDatabase();
		}
	}
	
	public static RadioDatabase getInstance(){
		if (instance == null) {
			// Any access before init fails here, so init must run before the first caller of
			// getInstance.
			throw new RuntimeException("Call init method first!");
		}
		return instance;
	}
	
	private RadioDatabase(String dbPath){
		this.dbPath = dbPath;
	}
	
	private void openDatabase(){
		// A null path leaves database null, which every query method checks before use.
		if (database == null && dbPath != null) {
			database = SQLiteDatabase.openDatabase(dbPath, null,
					SQLiteDatabase.OPEN_READWRITE);
		}
	}
	
	public List<Group> getGroupsByType(int type){
		List<Group> groups = new ArrayList<Group>();
		if (database != null) {
			// Each matching row of keys becomes a Group of its name and size; a type with no rows
			// gives an empty list.
			Cursor cursor = database.query("keys", new String[]{"name", "size"}, "type=?", new String[]{String.valueOf(type)}, null, null, null);
			while(cursor.moveToNext()){
				String name = cursor.getString(0);
				int size = cursor.getInt(1);
				Group group = new Group(name, size);
				groups.add(group);
			}
			cursor.close();
		}
		return groups;
	}
	
	public List<Preset> getPresets(){
		List<Preset> presets = new ArrayList<Preset>();
		if (database != null) {
			// The Preset fields below are read by index, so this column order must match the
			// getString and getInt positions.
			String col[] = {"id", "name", "lang", "country", "genres", "more", "description", "desc", "servers", "quality"};
			Cursor cursor = database.query("preset", col, null, null, null, null, null);
			if (cursor != null) {
				while(cursor.moveToNext()){
					Preset preset = new Preset();
					preset.id = cursor.getInt(0);
					preset.name = cursor.getString(1);
					preset.lang = cursor.getString(2);
					preset.country = cursor.getString(3);
					preset.genres = cursor.getString(4);
					preset.more = cursor.getString(5);
					preset.description = cursor.getString(6);
					preset.desc = cursor.getString(7);
					preset.servers = cursor.getString(8);
					preset.quality = cursor.getInt(9);
					presets.add(preset);
				}
				cursor.close();
			}
		}
		return presets;
	}
	
	public List<Preset> searchPresets(String kw, int type){
		List<Preset> presets = new ArrayList<Preset>();
		if (database != null) {
			
			String col[] = {"id", "name", "lang", "country", "genres", "more", "description", "desc", "servers", "quality"};
			Cursor cursor = null;
			// type: 0 genres, 1 language, 2 country, 3 more
			switch (type) {
			// Type 0 matches any genres text containing the keyword, so "rock" becomes the pattern
			// %rock% and matches "classic rock"; types 1 to 3 need an exact match.
			case 0:
				cursor = database.query("preset", col, "genres LIKE ?", new String[]{"%" + kw + "%"}, null, null, null);
				break;
			case 1:
				cursor = database.query("preset", col, "lang=?", new String[]{kw}, null, null, null);
				break;
			case 2:
				cursor = database.query("preset", col, "country=?", new String[]{kw}, null, null, null);
				break;
			case 3:
				cursor = database.query("preset", col, "more=?", new String[]{kw}, null, null, null);
				break;
			}
			// Any type outside 0 to 3 leaves the cursor null and returns an empty list.
			if (cursor != null) {
				while(cursor.moveToNext()){
					Preset preset = new Preset();
					preset.id = cursor.getInt(0);
					preset.name = cursor.getString(1);
					preset.lang = cursor.getString(2);
					preset.country = cursor.getString(3);
					preset.genres = cursor.getString(4);
					preset.more = cursor.getString(5);
					preset.description = cursor.getString(6);
					preset.desc = cursor.getString(7);
					preset.servers = cursor.getString(8);
					preset.quality = cursor.getInt(9);
					presets.add(preset);
				}
				cursor.close();
			}
		}
		return presets;
	}
	
	public boolean isFavorite(int id){
		if (database != null) {
			String col[] = {"id"};
			Cursor cursor = database.query("favorite", col, "id=?", new String[]{String.valueOf(id)}, null, null, null);
			try {
				// A row with this id means the preset is a favorite; the finally block closes the
				// cursor on both the found and not-found paths.
				if (cursor.moveToFirst()) {
					return true;
				}
			} finally{
				cursor.close();
			}
		}
		return false;
	}
	
	public boolean addFavorite(Preset preset){
		if (database == null) {
			return false;
		}
		// A preset already stored is rejected with false rather than inserted twice.
		if (isFavorite(preset.id)) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("id", preset.id);
		values.put("name", preset.name);
		values.put("lang", preset.lang);
		values.put("country", preset.country);
		values.put("genres", preset.genres);
		values.put("more", preset.more);
		values.put("description", preset.description);
		values.put("desc", preset.desc);
		values.put("servers", preset.servers);
		values.put("quality", preset.quality);
		// insert returns -1 on failure, which becomes false.
		long result = database.insert("favorite", null, values);
		return -1 != result;
	}
	
	public boolean removeFavorite(int id){
		if (database == null) {
			return false;
		}
		int result = database.delete("favorite", "id=?", new String[]{String.valueOf(id)});
		// True when at least one row with this id was deleted, false when none matched.
		return 0 != result;
	}
	
	public List<Preset> getFavorites(){
		List<Preset> presets = new ArrayList<Preset>();
		if (database != null) {
			// Same column order and mapping as getPresets, read from the favorite table.
			String col[] = {"id", "name", "lang", "country", "genres", "more", "description", "desc", "servers", "quality"};
			Cursor cursor = database.query("favorite", col, null, null, null, null, null);
			if (cursor != null) {
				while(cursor.moveToNext()){
					Preset preset = new Preset();
					preset.id = cursor.getInt(0);
					preset.name = cursor.getString(1);
					preset.lang = cursor.getString(2);
					preset.country = cursor.getString(3);
					preset.genres = cursor.getString(4);
					preset.more = cursor.getString(5);
					preset.description = cursor.getString(6);
					preset.desc = cursor.getString(7);
					preset.servers = cursor.getString(8);
					preset.quality = cursor.getInt(9);
					presets.add(preset);
				}
				cursor.close();
			}
		}
		return presets;
	}
}
