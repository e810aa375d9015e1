/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and keeps the result in a static field shared by the whole process. Each step records a
 * status in a volatile field and also under "STATUS" in private SharedPreferences, so the static
 * query methods can read it from any ContextWrapper without binding to the service. Outcomes go
 * out through LocalBroadcastManager as loaded, not-loaded, expanded, saved or error broadcasts,
 * and error broadcasts carry the current status name. A CANCEL intent is caught in onStartCommand
 * on the main thread, before it is queued, and flags the live loader and builder. EXPAND works on
 * whatever currentPlaylist holds, so it needs a prior successful LOAD or a call to
 * setCurrentPlaylist.
 */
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

public class Audio427007_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by callers of the static accessors; replaced only after a LOAD
	 * or EXPAND succeeds.
	 */
	static private Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and flag these objects
	 * while onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL and checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	public Audio427007_PlaylistManager() {
		super("Audio427007_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.melmeza.anuelaa.Audio427007.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted status and returns UNKNOWN when the key is absent; the stored string
	 * must be a PlaylistStatus constant name, as setStatus writes it.
	 */
	static PlaylistStatus getStatus(android.content.ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.melmeza.anuelaa.Audio427007.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expansion.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio427007_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
	 * onHandleIntent (86,400,000 ms) applies only when this extra is missing.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent = new Intent("com.melmeza.anuelaa.Audio427007.PlaylistManager.action.LOAD", null, ctx, Audio427007_PlaylistManager.class);
		loadIntent.putExtra("com.melmeza.anuelaa.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.melmeza.anuelaa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}
	
	/**
	 * Returns the built playlist only when the load finished, was not cancelled or failed, and
	 * passed the age check; in every other case it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null)
			return result;
		
		try {
			long startTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// Example: maxAgeMS 60000 and a timestamp 90000 ms before startTime give fileAge
				// 90000, so the playlist is STALE; a timestamp after startTime gives a negative
				// age and is also stale.
				long fileAge = startTime - playlistLoader.timestamp;
				if (maxAgeMS > 0 && (fileAge < 0 || fileAge > maxAgeMS)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					result = playlistLoader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent stores it
					// in currentPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(result);
				}
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	private void savePlaylist(Playlist aPlaylist, String filename) {
		// A null or empty name or a missing playlist is reported as ERROR_SAVING; the error
		// broadcast then has no FILENAME extra when the name is null.
		if (aPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so CANCEL can reach the saver; onDestroy leaves it alone while
		// status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
		if (playlistLoader == null)
			return;
		
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction("com.melmeza.anuelaa.Audio427007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.melmeza.anuelaa.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so the persisted status is already updated when the broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.melmeza.anuelaa.Audio427007.PlaylistManager", android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Carries whatever status is current, so callers set the failure status first; filename and
	 * playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.melmeza.anuelaa.Audio427007.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.melmeza.anuelaa.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.melmeza.anuelaa.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.melmeza.anuelaa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before any intent is handled, because every outcome is reported through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running load is marked cancelled when the service is destroyed, unless a save is in
		// progress; a started or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isStarted()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.melmeza.anuelaa.Audio427007.PlaylistManager.action.LOAD".equals(action)) {
				// Set before reading extras so isLoading reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
			
				final String filename = intent.getStringExtra("com.melmeza.anuelaa.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.melmeza.anuelaa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);
					
					// A cancel seen through the service flag, the loader or the builder wins over
					// any result; currentPlaylist is left untouched.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					// The status sent is whatever loadPlaylist left.
					if (newPlaylist == null) {
						Intent notifIntent = new Intent();
						notifIntent.setAction("com.melmeza.anuelaa.Audio427007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifIntent.putExtra("com.melmeza.anuelaa.PlaylistManager.extra.STATUS", status.name());
						notifIntent.putExtra("com.melmeza.anuelaa.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notifIntent);
					}
					else {
						Intent notifIntent = new Intent();
						notifIntent.setAction("com.melmeza.anuelaa.Audio427007.PlaylistManager.broadcast.PLAYLIST_LOADED");
						notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = newPlaylist;
						notifIntent.putExtra("com.melmeza.anuelaa.PlaylistManager.extra.FILENAME", filename);
						notifIntent.putExtra("com.melmeza.anuelaa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(notifIntent);
					}
				}
			}
			else if ("com.melmeza.anuelaa.Audio427007.PlaylistManager.action.EXPAND".equals(action)) {
				// Set even when there is no source playlist, which then becomes ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				// Local copy so a concurrent setCurrentPlaylist cannot change the source during
				// expansion.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					final String sourcePlaylistId = sourcePlaylist.id;
					// Missing resource ids arrive as 0 and are passed to getStringArray unchanged.
					final int filesResId = intent.getIntExtra("com.melmeza.anuelaa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.melmeza.anuelaa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.melmeza.anuelaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.melmeza.anuelaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.melmeza.anuelaa.PlaylistManager.extra.FILENAME");
					// Saving needs both a non-empty filename and the flag; a null filename passes
					// this test and is then rejected by savePlaylist with ERROR_SAVING.
					final boolean saveAfterLoading = (!"".equals(filename)) && intent.getBooleanExtra("com.melmeza.anuelaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					final Playlist newPlaylist;
					// If CANCEL already arrived, the expansion is skipped and the error is sent
					// here; the later !cancelled test keeps it from being sent twice.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						newPlaylist = null;
					}
					else {
						newPlaylist = (sourcePlaylist != null) ? expandPlaylist(sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId) : null;
					}
					// A cancelled builder outranks a finished result, so a playlist built just
					// before cancellation is dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (newPlaylist != null) {
						// Order: status, AudioService, currentPlaylist, broadcast, then the
						// optional save, which moves status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null) {
							Intent notifIntent = new Intent();
							notifIntent.setAction("com.melmeza.anuelaa.Audio427007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notifIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							notifIntent.putExtra("com.melmeza.anuelaa.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							broadcastManager.sendBroadcast(notifIntent);
						}
						
						if (saveAfterLoading) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else if (!cancelled) {
						// Reached when expansion returned null without any cancellation.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.melmeza.anuelaa.Audio427007.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
				// again or ERROR_SAVING when there is nothing to save.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.melmeza.anuelaa.PlaylistManager.extra.FILENAME");
				final Playlist toBeSaved = currentPlaylist;
				savePlaylist(toBeSaved, filename);
			}
			else if ("com.melmeza.anuelaa.Audio427007.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag work the worker thread is doing; stopSelf ends
		// the service, and the CANCEL intent still passed to super does nothing in onHandleIntent.
		if (intent != null && "com.melmeza.anuelaa.Audio427007.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Builds a new playlist with the source's id, name, folder, owner, cache dir and version, plus
	 * tracks from four parallel string-array resources.
	 */
	private Playlist expandPlaylist(Playlist source, int filesResId, int titlesResId, int descsResId, int typesResId) {
		Playlist result = null;
		Resources res = getResources();
		if (res != null) {
			// Assigned to the field before the arrays are read, so CANCEL and onDestroy can reach
			// the builder while tracks are added.
			playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
			if (playlistExpander != null) {
				String[] files = res.getStringArray(filesResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descsResId);
				String[] trackTypes = res.getStringArray(typesResId);
				playlistExpander.folder = source.folder;
				playlistExpander.owner = source.owner;
				playlistExpander.cacheDir = source.cacheDir;
				playlistExpander.version = source.version;
				Playlist.PlaylistBuilder expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes);
				result = expanded.build();
			}
		}
		return result;
	}
}
