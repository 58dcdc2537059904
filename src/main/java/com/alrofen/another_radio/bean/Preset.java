/*
 * A plain station record that Android can parcel. writeToParcel and the private Parcel constructor
 * must handle the fields in the same order and with the same types: ints for id and quality,
 * strings for all the rest. CREATOR is the field Android looks up to rebuild an instance from a
 * Parcel.
 */
package com.alrofen.another_radio.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One station, as a row of the preset and favorite tables. It travels as the "preset" extra,
 * is saved with Gson and sorts by name.
 */
public class Preset implements Parcelable, Comparable<Preset> {
	public int id;
	public String name;
	public String lang;
	public String country;
	public String genres;
	public String more;
	public String description;
	public String desc;
	// The JSON list of the station's servers, read by PresetUtils.parseServers
	public String servers;
	public int quality;

	public Preset() {
	}

	/**
	 * Reads the fields back in exactly the order writeToParcel writes them. A new field must be
	 * added at the same place in both methods.
	 */
	private Preset(Parcel in) {
		id = in.readInt();
		name = in.readString();
		lang = in.readString();
		country = in.readString();
		genres = in.readString();
		more = in.readString();
		description = in.readString();
		desc = in.readString();
		servers = in.readString();
		quality = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(lang);
		dest.writeString(country);
		dest.writeString(genres);
		dest.writeString(more);
		dest.writeString(description);
		dest.writeString(desc);
		dest.writeString(servers);
		dest.writeInt(quality);
	}

	@Override
	public int describeContents() {
		// None of the fields is a file descriptor, so no content flags are reported.
		return 0;
	}

	public static final Creator<Preset> CREATOR = new Creator<Preset>() {
		@Override
		public Preset createFromParcel(Parcel in) {
			return new Preset(in);
		}

		@Override
		public Preset[] newArray(int size) {
			return new Preset[size];
		}
	};

	@Override
	public int compareTo(Preset another) {
		// Uses plain String.compareTo, which is case sensitive: "Zeta" sorts before "alpha"
		// because uppercase letters have lower char values.
		return name.compareTo(another.name);
	}
}
