package com.melmeza.anuelaa;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a current index, a shuffled order kept beside the list and a
 * repeat mode.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpansionMode { AUTOMATIC }

	/** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	private static final String TAG = "Playlist";

	/**
	 * The builders that the playlist managers make have no Context: asset playlist files are read
	 * through the application context that the screen hands in (isExpandable, PlaylistBuilder).
	 */
	private static Context appContext;

	public String id, name, folder;
	public String owner, cacheDir, version;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	private final List<Integer> order = new ArrayList<>();
	private int currentIndex = -1;

	static void logDebug() {
		Log.d(TAG, "comparing playlists");
	}

	/** Whether any track of the screen's arrays is a playlist file to expand. */
	static boolean isExpandable(Context c, int typesArrayRes, int filesArrayRes) {
		appContext = c.getApplicationContext();
		String[] types = c.getResources().getStringArray(typesArrayRes);
		String[] files = c.getResources().getStringArray(filesArrayRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (needsExpansion(files[i])) {
				return true;
			}
		}
		return false;
	}

	static boolean needsExpansion(String file) {
		String f = file.toLowerCase();
		return f.endsWith(".m3u") || f.endsWith(".m3u8") || f.endsWith(".pls");
	}

	int size() {
		return items.size();
	}

	/** The same playlist by its id; a screen that gives its list no id has one playlist. */
	boolean isSamePlaylist(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/** Same tracks in the same list order, at the same current track. */
	boolean isSameContent(Object other) {
		if (!(other instanceof Playlist) || ((Playlist) other).size() != size()
				|| ((Playlist) other).currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameAs(((Playlist) other).getItem(i))) {
				return false;
			}
		}
		return true;
	}

	boolean hasSameOrder(Playlist other) {
		return other != null && order.equals(other.order);
	}

	/** A new shuffled order; the current track stays current. */
	void shuffle() {
		Collections.shuffle(order);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int i) {
		currentIndex = isValidIndex(i) ? i : -1;
	}

	boolean isCurrentIndex(int i) {
		return i != -1 && i == currentIndex;
	}

	boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getUri(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.uri;
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	/** The list index at a position of the play order (the shuffled order in SHUFFLE mode). */
	private int atPosition(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	private int positionOfCurrent() {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(currentIndex) : currentIndex;
	}

	/** Moves to the track before the current one in the play order, wrapping round. */
	void previous() {
		if (items.isEmpty()) {
			return;
		}
		int p = positionOfCurrent();
		currentIndex = atPosition(p <= 0 ? items.size() - 1 : p - 1);
	}

	/**
	 * Moves to the next track in the play order. When a track has ended (AUTOMATIC), ONE_TRACK
	 * keeps it, and past the last track ALL_TRACKS wraps round while OFF leaves no current track;
	 * the user's next (MANUAL) always moves on, wrapping round.
	 */
	void moveToNext(AdvanceMode mode) {
		if (items.isEmpty()) {
			return;
		}
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
			return;
		}
		int p = positionOfCurrent() + 1;
		if (p >= items.size()) {
			if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				currentIndex = -1;
				return;
			}
			p = 0;
		}
		currentIndex = atPosition(p);
	}

	private void add(AudioItem item) {
		order.add(items.size());
		items.add(item);
	}

	/**
	 * Builds a Playlist from the screen's four parallel arrays (files, titles, descriptions, types);
	 * a playlist file among them is read and replaced by the tracks it lists.
	 */
	public static class PlaylistBuilder {
		public String folder, playlistId, activityClassName, owner, cacheDir, version;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final String name;
		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean started, running, finished, cancelled;

		public PlaylistBuilder(Context c) {
			appContext = c.getApplicationContext();
			name = null;
		}

		public PlaylistBuilder(String id, String name) {
			this.playlistId = id;
			this.name = name;
		}

		PlaylistBuilder addTracks(Context c, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources r = c.getResources();
			return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes),
					r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
		}

		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (expansionMode == ExpansionMode.AUTOMATIC && needsExpansion(files[i])) {
						running = true;
						expand(files[i], descriptions[i]);
						running = false;
					} else {
						tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.of(types[i])));
					}
				}
			} finally {
				running = false;
				finished = true;
			}
			return this;
		}

		/** Reads a playlist file; an entry that cannot be read adds nothing. */
		private void expand(String file, String description) {
			boolean remote = file.contains("://");
			String base = remote ? file : folderOf(file);
			try (InputStream in = remote ? new URL(file).openStream()
					: appContext.getAssets().open(folder == null ? file : folder + "/" + file)) {
				String text = readText(in);
				if (file.toLowerCase().endsWith(".pls")) {
					readPls(text, base, description);
				} else {
					readM3u(text, base, description);
				}
			} catch (IOException e) {
				Log.w(TAG, "cannot expand " + file, e);
			}
		}

		private static String folderOf(String file) {
			int slash = file.lastIndexOf('/');
			return slash < 0 ? "" : file.substring(0, slash + 1);
		}

		/**
		 * A listed track, its location resolved against the list: the address of a remote list, or
		 * the folder of an asset list. A remote track is a live stream when its length is -1.
		 */
		private void addListed(String base, String location, String title, boolean live, String description)
				throws IOException {
			String uri = location.contains("://") ? location
					: base.contains("://") ? new URL(new URL(base), location).toString() : base + location;
			AudioItem.Type t = !uri.contains("://") ? AudioItem.Type.ASSET
					: live ? AudioItem.Type.STREAM : AudioItem.Type.FILE;
			String shown = title != null && !title.isEmpty() ? title : location.substring(location.lastIndexOf('/') + 1);
			tracks.add(new AudioItem(uri, shown, description, t));
		}

		private void readM3u(String text, String base, String description) throws IOException {
			String title = null;
			boolean live = false;
			for (String line : text.split("\r?\n")) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');
					String length = line.substring(8, comma < 0 ? line.length() : comma).trim();
					live = length.startsWith("-");
					title = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (!line.isEmpty() && !line.startsWith("#")) {
					addListed(base, line, title, live, description);
					title = null;
					live = false;
				}
			}
		}

		private void readPls(String text, String base, String description) throws IOException {
			java.util.Map<String, String> keys = new java.util.HashMap<>();
			for (String line : text.split("\r?\n")) {
				int eq = line.indexOf('=');
				if (eq > 0) {
					keys.put(line.substring(0, eq).trim().toLowerCase(), line.substring(eq + 1).trim());
				}
			}
			for (int n = 1; keys.containsKey("file" + n); n++) {
				addListed(base, keys.get("file" + n), keys.get("title" + n), "-1".equals(keys.get("length" + n)),
						description);
			}
		}

		Playlist build() {
			Playlist p = new Playlist();
			p.id = playlistId;
			p.name = name;
			p.folder = folder;
			p.owner = owner != null ? owner : activityClassName;
			p.cacheDir = cacheDir;
			p.version = version;
			p.shuffleMode = shuffleMode;
			p.repeatMode = repeatMode;
			for (AudioItem item : tracks) {
				p.add(item);
			}
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				p.shuffle();
			}
			return p;
		}

		boolean isStarted() {
			return started && !finished;
		}

		boolean isRunning() {
			return running;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/** May be called from another thread: the expansion stops before the next entry. */
		void cancel() {
			cancelled = true;
		}
	}

	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	/**
	 * Saves a Playlist as JSON in the app's private files, with the time of the save, and loads it
	 * back. Another thread may set state to CANCELLED.
	 */
	public static class PlaylistLoader {
		public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		public volatile State state = State.IDLE;
		/** When the loaded playlist was saved (milliseconds since the epoch). */
		public long timestamp;

		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist p) {
			playlist = p;
		}

		/** Reads the file; a missing file throws FileNotFoundException, unreadable content IOException. */
		void load(Context c, String file) throws IOException {
			state = State.LOADING;
			String text;
			try (InputStream in = c.openFileInput(file)) {
				text = readText(in);
			}
			if (state == State.CANCELLED) {
				return;
			}
			try {
				JSONObject json = new JSONObject(text);
				Playlist p = new Playlist();
				timestamp = json.getLong("timestamp");
				p.id = json.optString("id", null);
				p.name = json.optString("name", null);
				p.folder = json.optString("folder", null);
				p.owner = json.optString("owner", null);
				p.cacheDir = json.optString("cacheDir", null);
				p.version = json.optString("version", null);
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				JSONArray tracks = json.getJSONArray("items");
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
							t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					item.genre = t.optString("genre", null);
					p.add(item);
				}
				JSONArray order = json.getJSONArray("order");
				for (int i = 0; i < order.length() && order.length() == p.size(); i++) {
					p.order.set(i, order.getInt(i));
				}
				p.setCurrentIndex(json.optInt("currentIndex", -1));
				playlist = p;
				if (state != State.CANCELLED) {
					state = State.DONE;
				}
			} catch (JSONException | IllegalArgumentException e) {
				Log.w(TAG, "cannot read playlist " + file, e);
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		void save(Context c, String file) throws IOException {
			state = State.SAVING;
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", System.currentTimeMillis());
				json.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder);
				json.put("owner", playlist.owner).put("cacheDir", playlist.cacheDir).put("version", playlist.version);
				json.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
							.put("description", item.description).put("type", item.type.name())
							.put("artist", item.artist).put("album", item.album).put("year", item.year)
							.put("genre", item.genre));
				}
				json.put("items", tracks).put("order", new JSONArray(playlist.order)).put("currentIndex", playlist.getCurrentIndex());
				try (OutputStream out = c.openFileOutput(file, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		Playlist build(Context c) {
			return playlist;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		boolean hasFailed() {
			return state == State.FAILED;
		}

		boolean isLoading() {
			return state == State.LOADING;
		}

		boolean isSaving() {
			return state == State.SAVING;
		}
	}
}
