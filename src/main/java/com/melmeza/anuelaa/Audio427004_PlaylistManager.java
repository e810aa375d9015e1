package com.melmeza.anuelaa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * without blocking the main thread.
 * <p>
 * The status of the service is stored in a {@link SharedPreferences} object so
 * that other components can check it before acting on a playlist.
 * </p>
 * <p>
 * Warning: the stored status doesn't necessarily reflect the state of the
 * IntentService when there are multiple Intents in the queue or during the
 * handling of a cancel request.
 * </p>
 */
public class Audio427004_PlaylistManager extends IntentService {
	/**
	 * Broadcasts intents to interested receivers.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Handles playlist expansion.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Flag indicating the user's cancelled the expansion, save or load
	 * operation.
	 */
	private volatile boolean cancelled;

	/**
	 * Current playlist: assigned when the playlist has loaded or has been
	 * expanded.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Handles the loading and saving of the playlist.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The state of the IntentService handler, which may be stale if polled by
	 * another object.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio427004_PlaylistManager() {
		super("Audio427004_PlaylistManager");
	}

	/**
	 * Gets the prefix of all intent actions.
	 */
	public static String getActionPrefix() {
		// The trailing dot is stripped to name the SharedPreferences store, so changing this
		// changes both the action names and the status store.
		return "com.example.anuelaa.Audio427004.PlaylistManager.";
	}

	/**
	 * Gets the status from the store.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the last known status from the store: note there will be
		// a window in which the handler has a more uptodate value.
		SharedPreferences store = wrapper.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (store != null) {
			if (store.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant, e.g. after a constant is renamed.
				status = PlaylistStatus.valueOf(store.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Convenience method: does the service think a playlist is expanding?
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method: does the service think a playlist is loading?
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus s = getStatus(wrapper);
		// EXPANDING counts as both loading and saving, since an expansion can end with a save.
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}

	/**
	 * Convenience method: does the service think a playlist is saving?
	 */
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus s = getStatus(wrapper);
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}

	/**
	 * Sets the current playlist directly.
	 */
	static void setCurrentPlaylist(Playlist p) {
		// Static, so it is shared by every instance of the service in the process.
		Audio427004_PlaylistManager.currentPlaylist = p;
	}

	/**
	 * Filename can be null: it is added to the error broadcast Intent.
	 */
	private void broadcastError(String filename, String id) {
		Intent i = new Intent();
		i.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		i.addCategory("android.intent.category.DEFAULT");
		i.putExtra("com.example.anuelaa.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			i.putExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (id != null) {
			i.putExtra("com.example.anuelaa.PlaylistManager.extra.PLAYLIST_ID",
					id);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns the currently stored playlist: this is not tested for null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Lookup playlist age and load if appropriate.
				long loadTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel no status is set here, so it stays LOADING and null is returned.
				if (!(loader.isCancelled() || (loader.hasFailed()))) {
					long ageMillis = loadTimeMillis - loader.timestamp;
					// maxAgeMillis of 0 or less skips the age check. Otherwise, with one day
					// (86400000) a file saved 25 hours ago is STALE. A saved time in the future
					// also counts as stale.
					if ((maxAgeMillis <= 0)
							|| ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);

						// Only a fresh playlist updates the library.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return (playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while the status is SAVING.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& ((loader.isLoading()) || (loader
						.isSaving()))) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((expander != null)
				&& ((expander.isStarted()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Creates an Intent to load a particular playlist file. Note that a maximum
	 * age of zero disables the age check - this is the default level for this
	 * method.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio427004_PlaylistManager.class);
		i.putExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME",
				filename);

		// No maximum age: the playlist is loaded whatever its age.
		i.putExtra("com.example.anuelaa.PlaylistManager.extra.MAX_AGE_MILLISECS",
				(long) 0);
		return (i);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always sends 0.
				final long maxAgeMillis = intent.getLongExtra(
						"com.example.anuelaa.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename != null) && !("".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a successful load; the loaded playlist is dropped.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
							i.addCategory("android.intent.category.DEFAULT");
							// currentPlaylist changes only on a successful load.
							currentPlaylist = playlist;
							i.putExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME",
									filename);
							i.putExtra("com.example.anuelaa.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory("android.intent.category.DEFAULT");
						i.putExtra("com.example.anuelaa.PlaylistManager.extra.STATUS",
								status.name());
						i.putExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME",
								filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once, so a later setCurrentPlaylist does not affect this expansion.
				Playlist src = currentPlaylist;
				if (src != null) {
					String id = src.id;
					Resources resources = null;
					Playlist playlist = null;

					// Get the IDs of the various resources from the Intent.
					int filesResourceId = intent.getIntExtra(
							"com.example.anuelaa.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResourceId = intent.getIntExtra(
							"com.example.anuelaa.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResourceId = intent.getIntExtra(
							"com.example.anuelaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResourceId = intent.getIntExtra(
							"com.example.anuelaa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String saveFilename = intent
							.getStringExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME");
					// A missing filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(saveFilename)))
							&& (intent
									.getBooleanExtra(
											"com.example.anuelaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));

					// Expand the file names in the playlist, via the expander
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
					} else if (src != null) {
						resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									src.id, src.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResourceId);
								String[] titles = resources
										.getStringArray(titlesResourceId);
								String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResourceId);
								expander.folder = src.folder;
								expander.owner = src.owner;
								expander.cacheDir = src.cacheDir;
								expander.version = src.version;
								playlist = expander.addTracks(
										files, titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							i.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							i.putExtra("com.example.anuelaa.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							broadcastManager.sendBroadcast(i);
						}
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so status then moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, saveFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist, savePlaylist broadcasts ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing to do here... there's special handling in
				// onStartCommand
			}
		}
	}

	/**
	 * A cancel request sets the cancelled flag, cancels any loader or expander
	 * and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Set flags to stop any cancellable handling of the playlist
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Forcibly stop the service no matter what loading it's doing
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return (super.onStartCommand(intent, flags, startId));
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					i.addCategory("android.intent.category.DEFAULT");
					i.putExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(i);
					// Skips the error path below, which handles a null playlist or filename and an
					// IOException.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of the service and stores this in the
	 * {@link SharedPreferences} object. Activities and services should test
	 * this before performing playlist actions.
	 */
	private void setStatus(PlaylistStatus id) {
		status = id;

		// Stored in the shared preferences for access from other components.
		SharedPreferences store = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString("STATUS", id.name());
				// commit writes synchronously, so getStatus in another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

}
