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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper service to manage loading, expanding/building, and saving
 * Playlists in a background thread.
 *
 * <p>Broadcasts Intents on success or failure of load, expand,
 * or save operations. Receives the following actions in Intents:
 * <ul>
 *     <li>action.LOAD = loads the Playlist data from a file</li>
 *     <li>action.EXPAND = expands the {@link Playlist} contents to
 *     include a list of {@link Track}s</li>
 *     <li>action.SAVE = saves the {@link Playlist} data to a file</li>
 *     <li>action.CANCEL = cancels any current action</li>
 * </ul>
 */
public class Audio427014_PlaylistManager extends IntentService {
    /**
     * The name of the worker thread of this service.
     */
    private static final String TAG = "Audio427014_PlaylistManager";

    /**
     * The name prefix for this class.
     */
    protected static final String ACTION_PREFIX = "com.example.anuelaa" + ".Audio427014" + ".PlaylistManager";

    /**
     * The name prefix for the Intent extras.
     */
    private static final String EXTRA_PREFIX = "com.example.anuelaa" + ".PlaylistManager";

    // Constants associated with PlaylistManager
    // Intent action sent to the service
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    /**
     * Actions use ACTION_PREFIX, but extras use EXTRA_PREFIX, which lacks the ".Audio427014"
     * segment; senders must use these constants rather than rebuilding the strings.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    // Intent extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * The four resource ID extras must name string-array resources; each defaults to 0 when
     * absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns the age check off. When the extra is missing, ACTION_LOAD uses
     * one day (86400000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    // Broadcast actions
    public static final String BROADCAST_LOADED = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_LOADED";
    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME, so receivers can tell STALE, NOT_FOUND and
     * ERROR_LOADING apart.
     */
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = ACTION_PREFIX + ".broadcast" + ".PLAYLIST_SAVED";
    /**
     * Always carries EXTRA_STATUS. EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when they
     * are not null.
     */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast" + ".ERROR";

    // Broadcast extras
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * The shared preferences file holding the status.
     */
    private static final String PREF_FILE_NAME = ACTION_PREFIX;

    /**
     * The shared preferences key of the status.
     */
    private static final String PREF_STATUS_NAME = "STATUS";

    /**
     * Static, so the current playlist is shared by every instance of the service within the
     * process.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader playlistIo;
    private volatile PlaylistBuilder expander;
    private volatile boolean cancelled;
    /**
     * Set in onCreate. Every broadcast depends on it, so nothing may broadcast before onCreate has
     * run.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Creates an {@link Audio427014_PlaylistManager} object.
     */
    public Audio427014_PlaylistManager() {
        // The tag also names the worker thread that IntentService runs onHandleIntent on.
        super(TAG);
    }

    /**
     * Creates an {@link Intent} that starts this {@link Audio427014_PlaylistManager} and directs
     * it to load the playlist saved in the given file.
     *
     * @param context  the context the Intent is created for
     * @param fileName the name of the file to restore
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio427014_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, fileName);

        /**
         * No maximum cache age.
         */
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        // A max age of 0 turns the staleness check in loadPlaylist off, so a file of any age is
        // accepted.
        return intent;
    }

    /**
     * Loads a {@link Playlist} by directing the {@link PlaylistLoader} to load
     * a serialized {@link Playlist} from a file.
     *
     * @param fileName    the name of the file to load
     * @param maxAgeMsecs the maximum age of the file in milliseconds
     * @return the restored {@link Playlist}, or null if file doesn't exist,
     * or older than maxAgeMsecs, or if cancelled.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMsecs) {
        Playlist playlist = null;
        playlistIo = new PlaylistLoader();

        if (playlistIo != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward its age.
                long loadTime = System.currentTimeMillis();

                playlistIo.load(this, fileName);
                // When the loader reports cancelled, nothing is built and null is
                // returned. The status then stays as the caller set it.
                if (!(playlistIo.isCancelled() || playlistIo.hasFailed())) {
                    long fileAge = loadTime - playlistIo.timestamp;

                    // A negative age, where the file looks newer than now, also counts as stale.
                    // Example: max 86400000 and age 90000000 gives STALE.
                    if ((maxAgeMsecs > 0) && ((fileAge < 0) || (fileAge > maxAgeMsecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistIo.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends
                        // BROADCAST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch must stay ahead of the IOException catch because
                // FileNotFoundException is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null means stale, not found, an I/O error or unreadable content, or a cancelled loader;
        // the status set here tells which.
        return playlist;
    }

    /**
     * Gets the status of the {@link Audio427014_PlaylistManager}.
     *
     * <p>This reads the app's shared preferences, which keep a record
     * of the last step the manager was on.
     *
     * @param context the Context where this request to get the
     *         manager's status is originating
     * @return The current {@link Audio427014_PlaylistManager} status.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The status lives in shared preferences so static callers can read it without a service
        // instance.
        SharedPreferences pref = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        if (pref != null && pref.contains(PREF_STATUS_NAME)) {
            // Only setStatus writes this key, using a constant's name(). Renaming a constant makes
            // valueOf throw IllegalArgumentException on an older stored value.
            status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS_NAME,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The trailing dot lets callers match any action of this class by prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Sets the current {@link Playlist}.
     *
     * @param playlist the new current {@link Playlist}
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a completed {@link Playlist} to a file.
     *
     * @param playlist the {@link Playlist} to save
     * @param fileName the name of the file where it will be saved
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Stays false for a null playlist, a null or empty file name, or an IOException. All of
        // these end in ERROR_SAVING and an error broadcast.
        boolean saved = false;

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistIo lets onDestroy and a cancel act on the loader doing the save.
            playlistIo = new PlaylistLoader(playlist);

            if (playlistIo != null) {
                try {
                    playlistIo.save(this, fileName);
                    saved = true;
                    // SAVED is committed before the broadcast, so receivers that call getStatus
                    // already see it.
                    setStatus(PlaylistStatus.SAVED);

                    /**
                     * Broadcast that the save was successful.
                     */
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The file name may be null here and is then left out of the broadcast.
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the {@link Audio427014_PlaylistManager}'s current status.
     *
     * @param newStatus the new status value
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first because broadcastError sends this field, not the stored
        // preference.
        status = newStatus;
        SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS_NAME, status.name());
                // commit writes synchronously, so a getStatus call right after this returns the
                // new value. Blocking is acceptable on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error, adding status and optional file name or playlist id.
     *
     * @param fileName   the name of the file where the error was encountered, or null
     * @param playlistId the id of the playlist being expanded when the error was encountered, or null
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set the error status before calling this, since this status is what gets
        // sent.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current {@link Playlist}.
     *
     * @return the playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks whether the {@link Playlist} is expanding.
     *
     * @param context the context for reading the status
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether the {@link Playlist} is loading or expanding.
     *
     * @param context the context for reading the status
     * @return <code>true</code> if this service is loading
     * or expanding, <code>false</code> otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Checks whether the {@link Playlist} is saving or expanding.
     *
     * @param context the context for reading the status
     * @return <code>true</code> if this service is saving
     * or expanding, <code>false</code> otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);

        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Perform any one-time initialization actions.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cleanup before final termination of this service: cancels any
     * unfinished load or expansion unless a save is in progress.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; only a pending or loading loader is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistIo != null) && (playlistIo.isSaving() || playlistIo.isLoading())) {
                playlistIo.state = PlaylistLoader.State.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isStarted())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called by the IntentService base class when it receives an Intent
     * via a startService() call.
     *
     * <p>An Intent can call the IntentService with one of the following actions:
     * <ul>
     * <li>ACTION_LOAD = Loads the {@link Playlist} from a file.
     * <li>ACTION_EXPAND = Expands the currently-loaded {@link Playlist} with Track data
     * from the string array resources whose IDs are given in the Intent extras. After a
     * successful expand operation, optional save after expanding is performed.
     * <li>ACTION_SAVE = Saves the current {@link Playlist} to a file.
     * <li>ACTION_CANCEL = Stops the current action.
     * </ul>
     *
     * @param intent the Intent that specifies the action to perform
     *               with this IntentService (passed to startService())
     *               and its optional extras
     */
    @SuppressWarnings("UnusedAssignment")
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so a queued cancel would arrive
        // only after the current work; see onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                // LOADING is set before the file name is checked, so isLoadingOrExpanding reports
                // true right away.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always passes 0 here, which turns the age check off.
                long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    playlist = loadPlaylist(fileName, maxAgeMsecs);
                    // The cancel flags are set on the main thread by onStartCommand and are
                    // checked only after the load returns.
                    if (cancelled || ((playlistIo != null) && playlistIo.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();

                                /**
                                 * Broadcast that the playlist was loaded.
                                 */
                                loadedIntent.setAction(BROADCAST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The current playlist is replaced only on a successful,
                                // non-cancelled load, and before the broadcast, so receivers see
                                // the new one.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();

                            /**
                             * Broadcast that the playlist was not loaded.
                             */
                            notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing was loaded, such as STALE or NOT_FOUND.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                /**
                 * Get the current Playlist and expand it.
                 */
                Playlist oldPlaylist = currentPlaylist;

                // Expanding needs a playlist that was loaded earlier; without one, the error
                // broadcast carries neither a file name nor an id.
                if (oldPlaylist != null) {
                    // The id is kept for the error broadcasts sent after the expander has been
                    // replaced.
                    final String oldPlaylistId = oldPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                    } else if (oldPlaylist != null) {
                        /*
                         * Get the resources holding the track arrays.
                         */
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder starts from the old id and name. The following lines
                            // copy folder, owner, cacheDir and version so the expanded playlist
                            // keeps them.
                            expander = new PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                            if (expander != null) {
                                // All four IDs must be supplied. 0 is never a valid resource ID,
                                // so getStringArray throws Resources.NotFoundException, which
                                // nothing here catches.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                /*
                                 * Expand the playlist.
                                 */
                                expander.folder = oldPlaylist.folder;
                                expander.owner = oldPlaylist.owner;
                                expander.cacheDir = oldPlaylist.cacheDir;
                                expander.version = oldPlaylist.version;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        /**
                         * Notify the AudioService that the playlist was expanded.
                         */
                        AudioService.onPlaylistExpanded(playlist);

                        // currentPlaylist changes only below, before the broadcast, so receivers
                        // see the expanded one.
                        if (playlist != null) {
                            /**
                             * Broadcast an Intent if the playlist was expanded.
                             */
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save runs after BROADCAST_EXPANDED and moves the status on to
                            // SAVED or ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even when savePlaylist then rejects its arguments and moves to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, the save fails with ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancelling is handled in onStartCommand.
                 */
            }
        }
    }

    /**
     * Initiate the request to have the PlaylistManager process the given Intent.
     *
     * @param intent  The Intent to be processed by the IntentService.
     * @param flags   Ignored if the Intent is for an IntentService.
     * @param startId Ignored if the Intent is for an IntentService.
     * @return the result of the base class
     */
    @SuppressWarnings("SameReturnValue")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A cancel is handled here on the main thread, because onHandleIntent would only see
            // it after the current intent has finished.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                /*
                 * Cancel without checking what's in progress.
                 */
                cancelled = true;
                if (playlistIo != null) {
                    // The loader's state is written directly; a loader still running is expected
                    // to notice it.
                    playlistIo.state = PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy. The cancel intent is still queued by the base call
                // below, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
