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
 * Loads, expands and saves playlists in a background thread and provides updates as
 * local broadcast Intents.
 * 
 * Calling convention:
 * 
 * Components can request loading of a playlist from a specific file by
 * creating a "com.sampleapps.anuelaa.Audio427010.PlaylistManager.action.LOAD" Intent and
 * passing the file path/name to the "com.sampleapps.anuelaa.PlaylistManager.extra.FILENAME" extra.
 * Optional "com.sampleapps.anuelaa.PlaylistManager.extra.MAX_AGE_MILLISECS" extra may be passed to
 * indicate maximum age in milliseconds above which an older playlist is considered expired.
 * 
 * Once playlist is successfully loaded, a
 * "com.sampleapps.anuelaa.Audio427010.PlaylistManager.broadcast.PLAYLIST_LOADED" broadcast
 * is sent with the filename in the "com.sampleapps.anuelaa.PlaylistManager.extra.FILENAME"
 * extra and the ID of the newly loaded playlist in the 
 * "com.sampleapps.anuelaa.PlaylistManager.extra.PLAYLIST_ID" Intent extra. Components wishing
 * to access the playlist just loaded should get the Playlist object via the
 * {@link #getCurrentPlaylist()} method.
 * 
 * If playlist was not loaded, a
 * "com.sampleapps.anuelaa.Audio427010.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" broadcast
 * is sent with the passed in filename in the 
 * "com.sampleapps.anuelaa.PlaylistManager.extra.FILENAME" extra and the current status
 * in the "com.sampleapps.anuelaa.PlaylistManager.extra.STATUS" extra.
 * 
 * Passing in "com.sampleapps.anuelaa.PlaylistManager.extra.MAX_AGE_MILLISECS" extra 
 * is optional, but if present and the playlist already exists but its age is determined to
 * be older than the extra's value, the PLAYLIST_NOT_LOADED broadcast is sent with a filename
 * and "STALE" status.
 * 
 * Components can request expanding of playlist items from string array Resources by creating a
 * "com.sampleapps.anuelaa.Audio427010.PlaylistManager.action.EXPAND" Intent. The Intent is used
 * to pass what Resource IDs' of the playlist entries to expand:
 * "com.sampleapps.anuelaa.PlaylistManager.extra.FILES_RES_ID",
 * "com.sampleapps.anuelaa.PlaylistManager.extra.TITLES_RES_ID",
 * "com.sampleapps.anuelaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID" and
 * "com.sampleapps.anuelaa.PlaylistManager.extra.TRACK_TYPES_RES_ID".
 * 
 * Once playlist is successfully expanded, a
 * "com.sampleapps.anuelaa.Audio427010.PlaylistManager.broadcast.PLAYLIST_EXPANDED" broadcast
 * is sent with the ID of the newly expanded playlist in the
 * "com.sampleapps.anuelaa.PlaylistManager.extra.PLAYLIST_ID" Intent extra.
 * 
 * The current status is kept in SharedPreferences, so other components can check
 * whether the service is loading, expanding or saving.
 */
public class Audio427010_PlaylistManager extends IntentService {

	/**
	 * TAG is also the action and broadcast prefix and the SharedPreferences file name, so changing
	 * it changes every action string and loses the stored status.
	 */
	private static final String TAG = "com.sampleapps.anuelaa.Audio427010.PlaylistManager";
	
	private static final String ACTION_PREFIX = 
			TAG + ".action.";
	private static final String BROADCAST_PREFIX =
			TAG + ".broadcast.";
	/**
	 * Extras use a different prefix from actions and broadcasts, so senders must use these exact
	 * keys.
	 */
	private static final String EXTRA_PREFIX = 
			"com.sampleapps.anuelaa.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = 
			ACTION_PREFIX + "LOAD";
	
	private static final String ACTION_EXPAND = 
			ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = 
			ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = 
			ACTION_PREFIX + "CANCEL";
	 
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";	
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";	
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_EXPANDING_ERROR =
			BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String PREFS_NAME = TAG;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	//the playlist currently loaded
	private static Playlist currentPlaylist;
	
	/**
	 * Set by a CANCEL intent on the main thread and never cleared here, so it also stops any later
	 * LOAD or EXPAND handled by this instance.
	 */
	private volatile boolean cancelled;
	
	public Audio427010_PlaylistManager() {
		super(Audio427010_PlaylistManager.class.getSimpleName());
		
	}
	
	/**
	 * Max age 0 turns off the freshness check in loadPlaylist, overriding the one-day default, so
	 * the file loads whatever its age.
	 */
	static Intent createLoadIntent(final Context context, 
				final String filename) {
			
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio427010_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader ends
	 * cancelled; in the last case status stays LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
			final long maxAgeMillis) {
		
		//load the playlist from the file
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			
			try {
				// Age is measured from when the request started, so a slow load does not make the
				// file look older.
				final long timeStarted = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.hasFailed()) {
					return playlist;
				}

				//playlist was loaded, check its freshness
				if (maxAgeMillis > 0L) {
					// Example: started 10,000, lastModified 4,000, age 6,000, which is stale for a
					// max age of 5,000. A negative age, meaning a file time in the future, is also
					// stale.
					final long loaderAge = timeStarted - loader.timestamp;
					if (loaderAge < 0L || loaderAge > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE); 
						return null;
					}
				}

				// Parsing happens only after the freshness check, so stale files are never parsed.
				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH); 
				
				//let the audio service know that we have a new playlist
				AudioService.onPlaylistLoaded(playlist);
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;		
	}
	
	/**
	 * Reads the status written by setStatus, so any component with a Context can query it without
	 * binding. If nothing is stored, it returns UNKNOWN. If a constant is renamed, valueOf throws
	 * on the old stored name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 
						MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String savedStatus = prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		
		return status;
	}
	
	/**
	 * Gets prefix that must be added to any IntentService Intent action
	 * received by this service.
	 **/
	public static String getActionPrefix() {
		return TAG + ".";
	}
	
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audio427010_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	private void savePlaylist(final Playlist playlist, 
			final String outFile) {
		
		// This check runs before SAVING is set, so bad input reports ERROR_SAVING directly.
		if (playlist == null || outFile == null || 
				"".equals(outFile)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFile, null);			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field lets CANCEL and onDestroy reach the loader that is saving.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, outFile);
			setStatus(PlaylistStatus.SAVED); 
			
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, outFile);
			
			broadcastManager.sendBroadcast(savedIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outFile, null);
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made just after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;	
		
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	//broadcasts a general error message
	private void broadcastError(final String filename, 
			String playlistId) {
		
		// This broadcast reports every failure, not only expansion failures. It reads the status
		// field, so call setStatus before broadcastError.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_EXPANDING_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {

			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {

			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader is not marked cancelled while status is SAVING.
	 */
	@Override
	public void onDestroy() {
		//cancel loader if loading in progress
		if (PlaylistStatus.SAVING != status && loader != null && 
				(loader.isLoading() || loader.isSaving())) {

			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		//cancel builder if building in progress
		if (builder != null && (builder.isStarted() || builder.isRunning())) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	
	//runs in a background thread
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null == intent) {
			return;
		}
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is set before validation, so the error path below overwrites it.
			setStatus(PlaylistStatus.LOADING);
			//load everything passed along
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			//defaults to one day
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
			
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
			
			// Checked after loading, so a CANCEL that arrives mid-load is reported as
			// CANCELLED_LOADING instead of as a result. A loader still busy counts as cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (newPlaylist != null) {

				//send broadcast that a new playlist was loaded
				if (newPlaylist != null) {
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Assigned before the broadcast, so receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = newPlaylist;
					newIntent.putExtra(EXTRA_FILENAME, filename);
					newIntent.putExtra(EXTRA_PLAYLIST_ID, 
							newPlaylist.id);

					broadcastManager.sendBroadcast(newIntent);
				}

			} else {
			
				// Status here is STALE, NOT_FOUND or ERROR_LOADING.
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

				//send status in case somebody wants to know why playlist
				//wasn't loaded
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);	

				broadcastManager.sendBroadcast(notLoadedIntent);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			//load everything passed along
			Playlist newPlaylist = null;		
			setStatus(PlaylistStatus.EXPANDING);

			Playlist existingPlaylist = 
					Audio427010_PlaylistManager.getCurrentPlaylist();
			
			// Expanding needs a playlist that was already loaded.
			if (existingPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);				
				return;
			}

				final String existingPlaylistId = existingPlaylist.id;

			//get extras
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = 
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = 
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String outFile = intent.getStringExtra(EXTRA_FILENAME);
			// An empty outFile disables saving. A null outFile still passes here, and savePlaylist
			// then rejects it as ERROR_SAVING.
			final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(outFile);
			
			//expansion might take a while, continue working only if
			//expansion wasn't cancelled
			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylist.id);				
			} else if (existingPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The builder is created with the existing playlist's id and name.
					builder = new Playlist.PlaylistBuilder(existingPlaylist.id,
								existingPlaylist.name);

					if (builder != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = 
								res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);


						//make sure to pass along playlist filesystem locations 
						//when building new Playlist
						builder.folder = existingPlaylist.folder;
						builder.owner = existingPlaylist.owner;
						builder.cacheDir = existingPlaylist.cacheDir;
						builder.version = existingPlaylist.version;

						newPlaylist = builder.addTracks(files, titles,
								descriptions, trackTypes).build();
					}
				}
			}
			
			// Checked after build, because CANCEL can call builder.cancel() from the main thread
			// during the build.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, existingPlaylistId);				
				return;
			}
			
			if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(newPlaylist);
				
				//send broadcast that new expanded playlist has been loaded
				if (newPlaylist != null) {
					Intent newIntent = new Intent();
					newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Assigned before the broadcast, so receivers see the expanded playlist.
					currentPlaylist = newPlaylist;
					newIntent.putExtra(EXTRA_PLAYLIST_ID, 
							newPlaylist.id);

					broadcastManager.sendBroadcast(newIntent);
				}
								
				// The save reports through its own broadcasts, after the expanded broadcast has
				// gone out.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, outFile);
				}

			} 
			else if (!cancelled) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, existingPlaylistId);				
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			//save current playlist

			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static currentPlaylist holds; if it is null, the result is
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, 
					intent.getStringExtra(EXTRA_FILENAME));

			
		} else if (ACTION_CANCEL.equals(action)) {
			//cancelling is handled in onStartCommand

		}
		
		return;
	}
	
	
	//runs in the UI thread
	@Override
	public int onStartCommand(final Intent intent, final int flags, 
			final int startId) {
		// This runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// the worker is still busy with earlier work.
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				//cancel loading or expansion
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}	
				if (builder != null) {
					builder.cancel();
				}	
				stopSelf();
			}
		}
		
		// The intent is still queued, CANCEL included, and onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
