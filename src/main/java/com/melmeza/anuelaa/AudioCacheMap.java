package com.melmeza.anuelaa;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries of one cache file, by key (the track's uri). Every method is synchronized: the
 * workers read and write maps on their own threads.
 */
public class AudioCacheMap {
	public interface CacheListener {
		/** Called as (key, file path, deleted) whenever the map deletes a cached file. */
		void onFileDeleted(String key, String filePath, boolean deleted);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/** Where cached files go; AudioCacheService sets it when it starts. */
	static String directory;

	public StatusListener statusListener;
	public CacheListener cacheListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(CacheListener listener) {
		cacheListener = listener;
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	synchronized CacheItem.CacheState getState(String key) {
		return items.containsKey(key) ? items.get(key).state : CacheItem.CacheState.NONE;
	}

	void setStatus(String key, CacheItem.CacheState state) {
		StatusListener listener;
		synchronized (this) {
			item(key).state = state;
			listener = statusListener;
		}
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	/** The playback resume position of the track. */
	synchronized void updateProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/** Sets the cached flag: the entry's file is kept and the map needs saving with it. */
	synchronized void setNeedsSave(String key, boolean cached) {
		item(key).cached = cached;
	}

	synchronized boolean isCached(String key) {
		return items.containsKey(key) && items.get(key).cached && items.get(key).fileName != null;
	}

	synchronized boolean isTracked(String key) {
		return items.containsKey(key);
	}

	synchronized String getPath(String key) {
		return items.containsKey(key) ? items.get(key).fileName : null;
	}

	/** A new path replaces the entry's file: an older cached file is deleted and the listener told. */
	void setPath(String key, String path) {
		String old;
		synchronized (this) {
			old = getPath(key);
			item(key).fileName = path;
		}
		if (old != null && !old.equals(path) && new File(old).exists()) {
			boolean deleted = new File(old).delete();
			CacheListener listener = cacheListener;
			if (listener != null) {
				listener.onFileDeleted(key, old, deleted);
			}
		}
	}

	/** A path in getDirectory() for the key's download that no file has yet. */
	String getTempPath(String key) {
		String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		String base = getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + name;
		String path = base;
		for (int n = 1; new File(path).exists(); n++) {
			path = base + "." + n;
		}
		return path;
	}

	String getDirectory() {
		return directory;
	}

	synchronized CacheItem getItem(String key) {
		return items.containsKey(key) ? items.get(key) : CacheItem.empty();
	}

	/** Copies the other map's entries into this one; the other map's entry wins a conflict. */
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new HashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	synchronized void write(OutputStream out) throws IOException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem i = e.getValue();
				json.put(e.getKey(), new JSONObject().put("state", i.state.name()).put("cached", i.cached)
						.put("path", i.fileName).put("progress", i.progress));
			}
			out.write(json.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static AudioCacheMap read(InputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try {
			JSONObject json = new JSONObject(Playlist.readText(in));
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				JSONObject o = json.getJSONObject(key);
				CacheItem item = map.item(key);
				item.state = CacheItem.CacheState.valueOf(o.getString("state"));
				item.cached = o.getBoolean("cached");
				item.fileName = o.optString("path", null);
				item.progress = o.optInt("progress");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}
}
