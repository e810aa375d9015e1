package com.melmeza.anuelaa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * The player service that every screen drives.
 */
public class AudioService extends Service {
	/** Mixed case: the screens read the STATE extra with valueOf(). */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/** The playlists that the playlist managers have handed over, by id. */
	private static final Map<String, Playlist> library = new HashMap<>();

	static void onPlaylistLoaded(Playlist p) {
		putInLibrary(p);
	}

	static void onPlaylistExpanded(Playlist p) {
		putInLibrary(p);
	}

	private static void putInLibrary(Playlist p) {
		synchronized (library) {
			library.put(p.id, p);
		}
	}

	static Playlist findPlaylist(String id) {
		synchronized (library) {
			return library.get(id);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
