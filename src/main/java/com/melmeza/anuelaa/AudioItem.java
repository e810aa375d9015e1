package com.melmeza.anuelaa;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote file that can be cached,
 * or a live stream.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kind of track. The codes are those of the screens' track_types arrays; a playlist file
	 * (.m3u, .pls) is expanded into the tracks it lists.
	 */
	public enum Type {
		ASSET("asset"), FILE("file"), STREAM("stream");

		final String code;

		Type(String code) {
			this.code = code;
		}

		boolean isLiveStream() {
			return this == STREAM;
		}

		/** The type of a track_types code; an unknown code is a remote file. */
		static Type of(String code) {
			for (Type t : values()) {
				if (t.code.equalsIgnoreCase(code)) {
					return t;
				}
			}
			return FILE;
		}
	}

	public String title, artist, album, year, genre, description, uri;
	public Type type;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	boolean isCacheable() {
		return type == Type.FILE;
	}

	boolean hasShareableUri() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	boolean isSameAs(AudioItem o) {
		return o != null && equal(uri, o.uri) && equal(title, o.title) && type == o.type;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.isSameAs(b));
	}

	/** An item with no track, standing for "nothing playing". */
	static AudioItem empty() {
		return new AudioItem("", "", "", Type.FILE);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] { title, artist, album, year, genre, description, uri,
				type == null ? null : type.name() });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] s = in.createStringArray();
			AudioItem item = new AudioItem(s[6], s[0], s[5], s[7] == null ? null : Type.valueOf(s[7]));
			item.artist = s[1];
			item.album = s[2];
			item.year = s[3];
			item.genre = s[4];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
