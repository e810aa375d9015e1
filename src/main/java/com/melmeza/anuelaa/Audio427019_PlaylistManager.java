/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: a load goes
 * through loadPlaylist and a PlaylistLoader, an expand feeds the static cached lastPlaylist plus
 * four string-array resources into a PlaylistBuilder, and a save writes lastPlaylist through
 * savePlaylist. Every step records a PlaylistStatus through saveStatus, both in a volatile field
 * and in shared preferences, so the static helpers such as loadStatus can read it from any
 * context. Cancel intents are caught in onStartCommand on the main thread, which sets flags the
 * worker thread checks after loading or expanding. An expand or save needs lastPlaylist to be set
 * first, by a load, an earlier expand or setLastPlaylist.
 */
package com.melmeza.anuelaa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melmeza.anuelaa.Playlist.PlaylistBuilder;
import com.melmeza.anuelaa.Playlist.PlaylistLoader;
import com.melmeza.anuelaa.Playlist.PlaylistLoader.State;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The {@link Audio427019_PlaylistManager} is an Intent service that does loading/expanding/saving
 * asynchronously.
 *
 * The {@link Audio427019_PlaylistManager} is started with an action intent and reports
 * the results of the actions through local broadcasts.
 */

public class Audio427019_PlaylistManager extends IntentService {

    // Actions handled by this service
    private static final String ACTION_LOAD =
        "com.sampleapps.anuelaa.Audio427019.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.sampleapps.anuelaa.Audio427019.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.sampleapps.anuelaa.Audio427019.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.sampleapps.anuelaa.Audio427019.PlaylistManager.action.CANCEL";

    // Possible broadcast intents
    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.sampleapps.anuelaa.Audio427019.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.sampleapps.anuelaa.Audio427019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
        "com.sampleapps.anuelaa.Audio427019.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.sampleapps.anuelaa.Audio427019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
        "com.sampleapps.anuelaa.Audio427019.PlaylistManager.broadcast.ERROR";

    // Extras for the intents
    private static final String EXTRA_PREFIX =
        "com.sampleapps.anuelaa.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * createLoadIntent stores 0 here, meaning no age limit; when the extra is absent,
     * onHandleIntent uses a one-day limit instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it is volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value given to saveStatus and is sent as EXTRA_STATUS in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader for a load and is replaced by a new one for a save, so a cancel from
     * onStartCommand or onDestroy reaches whichever of the two is current.
     */
    private volatile PlaylistLoader worker;
    private volatile PlaylistBuilder expander;

    /**
     * Static, so it outlives a single service instance; it is the input for both expand and save,
     * and is replaced after each successful load or expand.
     */
    private static Playlist lastPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Audio427019_PlaylistManager() {
        super("Audio427019_PlaylistManager");
    }

    public static String getActionPrefix() {
        // With the trailing dot removed, this names the shared preferences file, so saveStatus and
        // loadStatus must both derive it the same way.
        return "com.sampleapps.anuelaa.Audio427019.PlaylistManager.";
    }

    static void setLastPlaylist(Playlist theLastPlaylist) {
        Audio427019_PlaylistManager.lastPlaylist = theLastPlaylist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * Creates an intent that loads the playlist from the specified filename,
     * whatever the age of the file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing 0 as the maximum age accepts a file of any age, unlike the one-day default
        // applied when the extra is missing.
        Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, Audio427019_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Load the saved playlist file.
     *
     * @param filename the filename of the file to load.
     * @param maxAgeMillisecs maximum age of the playlist file to be considered acceptable
     *                        in milliseconds.  Returns null if the age of the file is older
     *                        than this duration.  A value of 0 or less means no limit.
     *
     * @return the previously saved playlist, or null if it could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        worker = new PlaylistLoader();
        if (worker != null) {
            try {
                // The start time is taken before loading so the file's age is measured against
                // when this load began.
                long startTime = System.currentTimeMillis();
                worker.load(this, filename);
                // On cancel or failure the result stays null and the status is left as the caller
                // set it, LOADING when called from onHandleIntent.
                if (worker.isCancelled() || worker.hasFailed()) {
                    // cancelled or error while loading
                } else {
                    // Example: startTime 90,000,000 and timestamp 10,000,000 give 80,000,000 ms,
                    // accepted under the one-day limit of 86,400,000; with a limit set, a negative
                    // delta, meaning a timestamp after the load began, also counts as stale.
                    long addedDelta = startTime - worker.timestamp;
                    if ((maxAgeMillisecs > 0) && ((addedDelta < 0) || (addedDelta > maxAgeMillisecs))) {
                        // playlist not loaded because file is older than maxAgeMillisecs
                        saveStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = worker.build(this);
                        saveStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // decides whether to broadcast it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Save this playlist to a file.
     *
     * @param playlist object to save
     *
     * @param filename the filename of the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast, without touching the worker.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            saveStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            saveStatus(PlaylistStatus.SAVING);
            // Replacing worker with a saver means onDestroy, which skips the worker while status
            // is SAVING, will not cut this write short.
            worker = new PlaylistLoader(playlist);
            if (worker != null) {
                try {
                    worker.save(this, filename);
                    saveStatus(PlaylistStatus.SAVED);
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    // Sent only after save returns without an IOException, so listeners see SAVED
                    // status by the time this arrives.
                    broadcastManager.sendBroadcast(localIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    saveStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /** Set Status / saves the status of this loader to shared preferences.  */
    private void saveStatus(PlaylistStatus theStatus) {
        status = theStatus;
        // Both this write and loadStatus use the same private preferences file, so status survives
        // the service being destroyed.
        SharedPreferences sharedPref = getSharedPreferences(
                getActionPrefix().substring(0, (getActionPrefix().length() - 1)),
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", theStatus.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that follows, and a listener calling loadStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Returns the last status of this loader
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // First restore the current status from shared preferences
        String sharedPreferenceKey = getActionPrefix().substring(0,
                (getActionPrefix().length() - 1));
        SharedPreferences sharedPref =
                context.getSharedPreferences(sharedPreferenceKey, Context.MODE_PRIVATE);
        // Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException
        // if the stored text is not a PlaylistStatus name.
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPref.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so they all rely on onCreate
        // having run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels unfinished loading and expanding work.
     */
    @Override
    public void onDestroy() {
        // A running save is left alone so the file is not cut off; only an active load, or a save
        // while status is something else, gets marked cancelled.
        if ((status != PlaylistStatus.SAVING) &&
            (worker != null) && (worker.isLoading() || worker.isSaving())) {
            worker.state = State.CANCELLED;
        }
        // A builder that has started or is running is cancelled so its work stops with the
        // service.
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called from startService when an intent is issued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before reading the extras, so even a bad filename briefly
                // passes through this state before ERROR_LOADING.
                saveStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins even when a playlist came back, so the FRESH status
                    // loadPlaylist stored is overwritten with CANCELLED_LOADING and no loaded
                    // broadcast is sent.
                    if (cancelled ||
                        (worker != null && worker.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        // cancelled loading
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            // Broadcast an intent to notify listeners
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // cache loaded playlist
                            lastPlaylist = loadedPlaylist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        // playlist not loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Copying the static field into a local keeps the input fixed even if
                // setLastPlaylist changes the cache during the expand.
                final Playlist inputPlaylist = lastPlaylist;
                if (inputPlaylist != null) {
                    // keep the input playlist id for the error broadcasts
                    String inputPlaylistId = inputPlaylist.id;
                    Playlist expandedPlaylist = null;
                    // Missing ids default to 0, which is not a valid resource, so getStringArray
                    // would throw Resources.NotFoundException; callers must supply all four
                    // arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename disables saving here; a null filename still passes,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this point skips the build entirely and reports
                    // the input playlist id.
                    if (cancelled) {
                        // cancelled expanding
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                    } else if (inputPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the input's id and name through the
                            // constructor, and the fields copied below carry over folder, owner,
                            // cacheDir and version.
                            expander = new PlaylistBuilder(
                                    inputPlaylist.id, inputPlaylist.name);
                            if (expander != null) {
                                final String[] trackFilenames = resources.getStringArray(filesResId);
                                final String[] trackTitles = resources.getStringArray(titlesResId);
                                final String[] trackDescriptions = resources.getStringArray(
                                        descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final PlaylistBuilder builder = expander;
                                builder.folder = inputPlaylist.folder;
                                builder.owner = inputPlaylist.owner;
                                builder.cacheDir = inputPlaylist.cacheDir;
                                builder.version = inputPlaylist.version;
                                expandedPlaylist = builder.addTracks(trackFilenames, trackTitles,
                                        trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // The builder's own cancel flag is checked after build, since onStartCommand
                    // or onDestroy may cancel it while addTracks runs.
                    if (expander != null && expander.isCancelled()) {
                        // cancelled expanding
                        saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    } else if (expandedPlaylist != null) {
                        saveStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before listeners are told, and
                        // before lastPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Broadcast an intent to notify listeners
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // cache expanded playlist
                            lastPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // If the caller requests that the expanded playlist be saved
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        saveStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                } else {
                    // With nothing cached there is no input to expand, so the error carries
                    // neither filename nor playlist id.
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is cached; a null cache or missing filename ends in ERROR_SAVING
                // inside savePlaylist.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /** Broadcast an error intent */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells listeners which step failed; filename and playlist id are added
        // only when known.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect on work already running in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (worker != null) {
                worker.state = State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf ends the service once queued work is done, which also triggers the
            // cancellation checks in onDestroy.
            stopSelf();
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
        // its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

}
