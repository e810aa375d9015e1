package com.melmeza.anuelaa;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melmeza.anuelaa.AudioService.PlaybackState;
import com.melmeza.anuelaa.CacheItem.CacheState;
import com.melmeza.anuelaa.Playlist.AdvanceMode;
import com.melmeza.anuelaa.Playlist.ExpansionMode;
import com.melmeza.anuelaa.Playlist.RepeatMode;
import com.melmeza.anuelaa.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons (onClick), for row taps
 * (onItemClick) and for row context menus (onCreateItemContextMenu), so most user input arrives
 * through methods of this class.
 */
public class Audio427019 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
    private static boolean loggingEnabled = true;
    /**
     * One static navigation helper is shared by every instance; isParentReachable asks it with the
     * key "material".
     */
    private static AndromoActivity.ParentNavigation s_helper = new AndromoActivity.ParentNavigation();

    // Menu Manager
    private static final int RC_AUDIO_CONTEXT_MENU_RINGTONE = 1;
    /**
     * These numbers serve twice: as the group id of context-menu items, whose item id is the
     * playlist index, and as permission request codes, so onRequestPermissionsResult can tell
     * which sound type was being set.
     */
    private static final int RC_AUDIO_CONTEXT_MENU_NOTIFICATION = 2;
    private static final int RC_AUDIO_CONTEXT_MENU_ALARM = 3;
    private static final int RC_AUDIO_CONTEXT_MENU_SHARE = 4;
    private static final int RC_AUDIO_CONTEXT_MENU_INFO = 6;

    /**
     * Each of these codes has its own case in onContextItemSelected, where item.getItemId()
     * carries the playlist index of the row the action applies to.
     */
    private static final int RC_AUDIO_CONTEXT_MENU_DOWNLOAD = 11;
    private static final int RC_AUDIO_CONTEXT_MENU_PERSIST = 12;
    private static final int RC_AUDIO_CONTEXT_MENU_STOP_DOWNLOAD = 13;
    private static final int RC_AUDIO_CONTEXT_MENU_PLAY = 14;
    private static final int RC_AUDIO_CONTEXT_MENU_STREAM = 15;
    private static final int RC_AUDIO_CONTEXT_MENU_PAUSE = 16;
    private static final int RC_AUDIO_CONTEXT_MENU_STOP = 17;
    private static final int RC_AUDIO_CONTEXT_MENU_RESTART = 18;
    private static final int RC_AUDIO_CONTEXT_MENU_RELEASE = 19;

    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this
     * value and resumes the pending sound request from there.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs: DIALOG_TRACK_INFO shows the collected details, and
     * DIALOG_TRACK_METADATA is the progress dialog whose onPrepareDialog pass starts the metadata
     * fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_METADATA = 3;

    /**
     * The two mode keys live in the named preferences file from getPrefs and store enum names, so
     * getShuffleMode and getRepeatMode can read them back with valueOf.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The list index, playback state and current track keys go to getPreferences(MODE_PRIVATE),
     * the activity's own file, not the file behind getPrefs.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYBACK_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private static final String MIME_PLAIN_TEXT = "text/plain";
    /**
     * The file name is sent with every load, save and expand request; the folder becomes the
     * playlist folder and, in onPrepareDialog, the prefix of asset paths when no list is loaded
     * yet.
     */
    private static final String PLAYLIST_FILENAME = "Audio427019_playlist.json";
    private static final String PLAYLIST_FOLDER = "Audio427019/playlist_856301_739462_427019";

    /**
     * Extras read by the audio service; every intent built in this class sends player type 0.
     */
    private static final String EXTRA_TRACK_INDEX = "com.example.anuelaa.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.example.anuelaa.extra.PLAYER_TYPE";
    private static final String EXTRA_FILENAME = "com.sampleapps.anuelaa.PlaylistManager.extra.FILENAME";

    /**
     * Actions for the playlist manager service; its replies come back as the broadcasts below,
     * which onStart registers for PlaylistManagerReceiver.
     */
    private static final String ACTION_LOAD = "com.sampleapps.anuelaa.Audio427019.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.sampleapps.anuelaa.Audio427019.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.sampleapps.anuelaa.Audio427019.PlaylistManager.action.EXPAND";

    /**
     * Each of these must match what the manager broadcasts exactly, since the receiver compares
     * actions with equals.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.sampleapps.anuelaa.Audio427019.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampleapps.anuelaa.Audio427019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.sampleapps.anuelaa.Audio427019.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampleapps.anuelaa.Audio427019.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.sampleapps.anuelaa.Audio427019.PlaylistManager.broadcast.ERROR";

    /**
     * Swatch colour from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle; it is kept even when the view is missing, saved in
     * instance state, and compared with the no_track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    /**
     * Service instance taken from the binder; null before the first connection and after
     * onDestroy, so nearly every use is guarded by a null check.
     */
    private AudioService player;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; cacheService is the bound cache service, or null, in which case the
     * context-menu actions fall back to intents sent to AudioCacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Each receiver field is non-null exactly while the receiver is registered: onStart creates
     * and registers it only when null, and onStop unregisters it and clears the field, which keeps
     * registrations from doubling.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog, filled in onPrepareDialog
     * and read by onSaveInstanceState for its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text the info dialog shows; they are saved in
     * onSaveInstanceState and restored in onCreate so the dialog can be drawn again after
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it must be set before showDialog(DIALOG_TRACK_METADATA)
     * because onPrepareDialog reads it to choose and start a fetch.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    ItemLoadTask gettingTrackInfoTask;
    /**
     * URL compared by isDifferentFromLastHtml: a live stream whose URL equals it is shown without
     * a fetch. volatile makes a write on any thread visible to the main-thread reads.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable accepts the track arrays; it decides whether the list goes
     * through the manager (load, expand, save) or is built directly, and onRestart and onStop act
     * only when it is set.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the first time both the list and the player are present track 0 plays once and the
     * flag is cleared; onCreate starts it as false.
     */
    private boolean autoPlayPendingAfterPlaylistManager;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, found in onCreateOptionsMenu only when needActionRefresh is set and null
     * otherwise; the spinner methods expand and collapse its action view.
     */
    private MenuItem menuActionRefresh;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it; saved in instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists.
     */
    private boolean needActionRefresh;
    /**
     * True from showTrackInfo until the info dialog is confirmed or cancelled; it gates filling
     * the dialog and saving its scroll offset.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows and edits. It may be a different object from player.getPlaylist()
     * with the same content; isSamePlaylist, not reference equality, decides whether they count as
     * one list.
     */
    private Playlist cachedPlaylist;
    private ConnectionHolder connectionHolder;

    private SeekBar seekBar;
    private TextView currentTimeTextView;
    private TextView totalTimeTextView;
    private TextView statusView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate stores AppUtils.getAppLabelId; share texts use it to pick the app label.
     */
    int themeIndex = -1;
    /**
     * pendingRequestCode and pendingRequestArg carry the menu code and playlist index across the
     * asynchronous permission dialog or settings screen; -1 means nothing is pending, and every
     * branch that ends a request resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestArg = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlaybackType playbackType = PlaybackType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colours; applyToolbarTheme replaces both at the end of onCreate and again when the
     * swatch arrives.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * playerBinding is true from the bindService call until onStop unbinds; playerBound only once
     * onServiceConnected has run. onStart binds only when both are false, so at most one binding
     * is open.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * Feature switches for the context-menu entries; onContextItemSelected checks them again
     * before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blink tick and decides whether the next tick shows or hides the current
     * time.
     */
    private boolean blinkState = false;

    // Main thread handler
    private final Handler mainThreadHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when none. refreshAdapter or
     * onServiceConnected, whichever first has both a list and a player, consumes it once.
     */
    private int cachedPlaylistAutoPlay = -1;

    /**
     * Binding callbacks for AudioService; connecting is the point where the screen learns the
     * service state and the two playlists are reconciled.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service comes from its reference; the
            // result may be null, so the code below checks player again.
            player = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            // Redrawn first so the seek bar, times and title show the service state before the
            // playlist work below.
            refreshPlaybackUi();

            // onStop stopped the blink, so reconnecting to a paused session of this list starts it
            // again.
            if ((player != null) &&
                (isPlayingPlaylist()) &&
                (player.getPlaybackState() == PlaybackState.Paused)) {
                // Blink the time display while paused
                startStatusBlink();
            }

            // With a list of our own, the service's list decides the merge: the same non-empty
            // list is adopted so activity and service share one object and one current index; an
            // empty or missing one is replaced by ours; a different non-empty list is left playing
            // and ours stays local.
            if ((cachedPlaylist != null) && (player != null)) {
                Playlist playlist = player.getPlaylist();

                // Example: the service holds another screen's five-track list, so neither branch
                // applies and isPlayingPlaylist stays false.
                if ((playlist != null) && (playlist.size() != 0)) {
                    if (cachedPlaylist.isSamePlaylist(playlist)) {
                        cachedPlaylist = playlist;
                        player.bookmarkPosition = 0;
                        player.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it takes this list without starting
                    // playback; autoplay below may still start a track.
                    player.setPlaylist(cachedPlaylist);
                    player.bookmarkPosition = 0;
                    player.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index wins over first-track autoplay. Both markers are
                // cleared so autoplay fires once even if the service reconnects. While
                // cachedPlaylist is still null they stay pending for refreshAdapter. As there, the
                // track plays only if the player is stopped, or paused on another playlist.
                if (cachedPlaylistAutoPlay >= 0) {
                    if (player.isStopped() || (player.isPaused() && !cachedPlaylist.isSamePlaylist(player.getPlaylist()))) {
                        playTrack(cachedPlaylistAutoPlay);
                    }
                    cachedPlaylistAutoPlay = -1;
                    autoPlayPendingAfterPlaylistManager = false;
                } else if (autoPlayPendingAfterPlaylistManager) {
                    playTrack(0);
                    autoPlayPendingAfterPlaylistManager = false;
                }
            }

            // Icons are set once the controls exist; the mode getters fall back to the player only
            // when the preferences are unavailable.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only playerBound is cleared; player and playerBinding keep their values, so onStart
            // does not bind again until onStop has unbound.
            playerBound = false;
        }
    };

    /**
     * Callbacks for a binding to the cache service, used by the download, persist, stop-download,
     * restart and release actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service is told which cache data files to use as soon as the connection exists.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preload("Audio427019_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache connection also drops connectionHolder.
            connectionHolder = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; stopStatusBlink stops
     * the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label may still be unresolved; ticks do nothing until setCurrentTime has found
            // it.
            if (currentTimeTextView != null) {
                currentTimeTextView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Self-scheduling progress loop: each run reads the position, updates the seek bar and label,
     * and posts itself one second later only while playing, so it ends by itself on pause or stop.
     * refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Get the current position
            if (player != null) {
                if (seekBar != null) {
                    int msec = player.getCurrentPosition();

                    // -1 from getCurrentPosition means no position is known, and the label then
                    // reads 0:00.
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling depends on the live player state, not on the broadcast that
                    // started the loop.
                    if (player.isPlaying()) {
                        seekBar.postDelayed(this, 1 * 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text "title (album, artist, year)" from whichever parts are non-empty, adds
     * the URI when it is shareable, and falls back to the URI alone when there is no title.
     */
    private String createNowPlayingString(AudioItem currentItem) {
        String description = "";

        if (currentItem != null) {
            String currentTitle = currentItem.title;

            // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
            // 1999)"; an item with neither title nor URI leaves the description empty.
            if ((currentTitle != null) && (currentTitle.length() > 0)) {
                String currentAlbum = currentItem.album;
                String currentArtist = currentItem.artist;
                String currentYear = currentItem.year;
                boolean hasAlbum = ((currentAlbum != null) && (currentAlbum.length() > 0));
                boolean hasArtist = ((currentArtist != null) && (currentArtist.length() > 0));
                boolean hasYear = ((currentYear != null) && (currentYear.length() > 0));

                // The parenthesis is opened only when at least one of the three parts exists, and
                // the separators depend on which parts came before.
                if (hasAlbum || hasArtist || hasYear) {
                    currentTitle += " (";

                    if (hasAlbum) {
                        currentTitle += currentAlbum;

                        if (hasArtist) {
                            currentTitle += ", " + currentArtist;
                        }

                        if (hasYear) {
                            currentTitle += ", " + currentYear;
                        }
                    } else if (hasArtist) {
                        currentTitle += currentArtist;

                        if (hasYear) {
                            currentTitle += ", " + currentYear;
                        }
                    } else if (hasYear) {
                        currentTitle += currentYear;
                    }

                    currentTitle += ")";
                }

                description = currentTitle;

                // The URI is added only for items that report a shareable URI, after a space.
                if (currentItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += currentItem.uri;
                }
            } else {
                // Without a title the URI stands alone, and it is not wrapped in parentheses.
                String currentUrl = currentItem.uri;

                if ((currentUrl != null) && (currentUrl.length() > 0)) {
                    description = currentItem.uri;
                }
            }
        }

        // The result always goes through the listening_to format string, even when the description
        // is empty.
        return getString(R.string.listening_to, description);
    }

    /**
     * Second step of setting a sound: records the request, then either proceeds at once when
     * storage write access is granted or asks for it. The callers pass the playlist index as
     * ringtoneType, and it reaches setAsSound as the item id.
     */
    private void saveWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRequestArg = ringtoneType;

        // Without the grant the result arrives later in onRequestPermissionsResult, keyed by the
        // menu code used as request code.
        int permissionStorage = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
            // When the platform wants a rationale first, a confirm dialog explains it before the
            // system request is made.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener; which tells them apart, and anything
                        // but OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio427019.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Audio427019.this.pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio427019.this.pendingRequestCode = -1;
                                Audio427019.this.pendingRequestArg = -1;
                                break;
                        }
                    }
                };

                // Back or outside-touch dismissal clears the request as well, so nothing stays
                // pending after the dialog is gone.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio427019.this.pendingRequestCode = -1;
                        Audio427019.this.pendingRequestArg = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With access granted, each menu code maps to a RingtoneManager type; another code
            // does nothing but still clears the pending state below.
            switch (requestCode) {
                case RC_AUDIO_CONTEXT_MENU_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case RC_AUDIO_CONTEXT_MENU_NOTIFICATION:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case RC_AUDIO_CONTEXT_MENU_ALARM:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared after the synchronous path, matching the reset on the asynchronous paths.
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Asks the manager to read the saved playlist file; the reply is a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate passes 86400000 ms (24 hours), or 0 while a
     * track-info dialog is being restored; the manager applies the age.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(ACTION_LOAD, null, this, Audio427019_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.sampleapps.anuelaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Entry point for the info listeners: clears the fetch state, then posts to the main-thread
     * handler so the dialog work runs on the main thread whichever thread delivered the result.
     */
    void showTrackInfo(final AudioItem currentItem, final TrackMetadata metadataItem) {
        gettingTrackInfoTask = null;
        gettingTrackInfo = null;

        // On the main thread the progress dialog is removed, the text fields are rebuilt and the
        // info dialog is shown.
        if (mainThreadHandler != null) {
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_METADATA);

                    String newLine = System.getProperty("line.separator");
                    String shoutcastInfo = "";

                    // Compared by reference with the shared empty metadata; a live stream skipped
                    // by isDifferentFromLastHtml arrives here with it and gets the title only.
                    if ((metadataItem != null) && (metadataItem != TrackMetadata.empty())) {
                        trackInfoTitle = currentItem.title;

                        // A stream's song title is appended after a blank line to the item title.
                        if (metadataItem.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + metadataItem.getSongTitle();
                        }

                        // A status of 0 selects the offline text, any other value the online text;
                        // listener counts and bitrate follow, one per line.
                        shoutcastInfo = getString(metadataItem.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newLine;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                                    metadataItem.currentListeners,
                                                    metadataItem.uniqueListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                                    metadataItem.peakListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                                    metadataItem.maxListeners) + newLine;
                        shoutcastInfo += getString(R.string.metadata_bitrate,
                                                    metadataItem.bitrate);
                    } else {
                        trackInfoTitle = currentItem.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides those rows for
                    // a fetched result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = currentItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(currentItem.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle icon colour: accent for SEQUENTIAL, primary for SHUFFLE; any other mode
     * gets the accent colour and returns early.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int colorId;

            // Only the two known modes reach the shared setColorFilter call below.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = accentColor;
                    break;

                case SHUFFLE:
                    colorId = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the local list and the service's list, saves it and optionally
     * toasts. With SHUFFLE the local list is reshuffled every time.
     */
    private void setShuffleMode(ShuffleMode mode, String toastText) {
        if (cachedPlaylist != null) {
            cachedPlaylist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                cachedPlaylist.shuffle();
            }
        }

        // The service's list may be the same object as cachedPlaylist after onServiceConnected
        // adopted it.
        Playlist playlist = ((player != null) ? player.getPlaylist() : null);

        if (playlist != null) {
            playlist.shuffleMode = mode;

            // When hasSameOrder reports that the service's list already matches the freshly
            // shuffled local order, it is not shuffled again, so the two keep the same order.
            if (mode == ShuffleMode.SHUFFLE) {
                boolean same = false;

                if (cachedPlaylist != null) {
                    same = playlist.hasSameOrder(cachedPlaylist);
                }

                // A different order is shuffled on its own, so the two lists can end up in
                // different orders.
                if (!same) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // commit writes synchronously, so getShuffleMode sees the new value at once, for example
        // in onPrepareOptionsMenu.
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                // Stored by enum name for valueOf in getShuffleMode.
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Repeat icon: OFF shows the plain icon in the accent colour, ALL_TRACKS the plain icon in the
     * primary colour, ONE_TRACK the single-repeat icon in the primary colour; an unknown mode is
     * treated as OFF.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int colorId;

            switch (mode) {
                default:
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = accentColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorId = primaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = primaryColor;
                    break;
            }

            repeatIndicator.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service through setRepeatMode as well as onto
     * the local list, then to the icon and the preferences.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (player != null) {
            // Without a connection only the local list and the preference change; the service
            // takes the mode with the list later.
            player.setRepeatMode(mode);
        }

        if (cachedPlaylist != null) {
            cachedPlaylist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by which; the cancel
     * listener covers back and outside touches.
     */
    private void showConfirmDialog(String message,
                                    DialogInterface.OnClickListener clickListener,
                                    DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows the pause button only when playback is running and the service's list is this one, the
     * play button otherwise, so another list's playback leaves play visible. Views are looked up
     * lazily because onStop drops cached references.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean shouldDisable = ((isPlaying) && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (shouldDisable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (shouldDisable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a missing cache service or an empty or null name; otherwise true only when the
     * file at the service's cache path exists on disk.
     */
    private boolean cachedFileExists(String path) {
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * False for a null URL; true when lastBadHtml is null and the URL is not, since equals(null)
     * is false.
     */
    private boolean isDifferentFromLastHtml(String url) {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * First permission step on API 23+: records the request and, after confirmation, opens the
     * system screen that grants this package write-settings access. onActivityResult continues it.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingRequestArg = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The data URI "package:" plus the package name makes the screen open for
                        // this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Audio427019.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio427019.this.pendingRequestCode = -1;
                        Audio427019.this.pendingRequestArg = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio427019.this.pendingRequestCode = -1;
                Audio427019.this.pendingRequestArg = -1;
            }
        });
    }

    /**
     * Merges a freshly loaded list with the service state. It must run while cachedPlaylist still
     * holds the old list, because the old list decides whether the service was playing this
     * screen's list.
     */
    private void applyLoadedPlaylist(Playlist playlist) {
        // Apply current track and position
        if ((player != null) && (playlist != null)) {
            Playlist currentPlaylist = player.getPlaylist();
            // Do we have a playlist?
            if (currentPlaylist != null) {
                Playlist.logDebug();

                // When the service's list is neither the old nor the new one, it belongs elsewhere
                // and is left alone by the early return.
                if (!currentPlaylist.isSamePlaylist(cachedPlaylist)) {
                    // Reached only when the service plays a list that equals the new one, though
                    // not the old one.
                    if (!currentPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Find the correct index
                    int index = currentPlaylist.getCurrentIndex();

                    // The service list's index is kept when it points at the playing item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // URI. Example: service index -1, current item "b", new list [a, b, c], so
                    // index 1.
                    if ((index == -1) ||
                            (!AudioItem.areSame(currentPlaylist.getItem(index), player.getCurrentItem()))) {
                        AudioItem currentItem = player.getCurrentItem();

                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);

                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied, so -1 keeps the new list's own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied in both merge cases so the new list reports what
                // the service is doing.
                playlist.playbackState = player.getPlaybackState();
            }

            // The service always receives the new list here, except on the early return above.
            player.setPlaylist(playlist);
            player.bookmarkPosition = 0;
        }
    }

    // The steps of showTrackInfo for the track-info listeners: the task is done, the dialog
    // scrolls from the top, and no item waits for its info.
    void clearTrackInfoTask() {
        gettingTrackInfoTask = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        gettingTrackInfo = null;
    }

    /**
     * Null or empty messages are ignored; otherwise the single Toast is created once and its text
     * replaced.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // makeText with an empty string just creates the reusable Toast; setText below gives
            // it content.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives primaryColor and accentColor and paints the controls: primary on play, pause,
     * previous, next, title and times; accent on shuffle and repeat. -1 means no colour was
     * supplied and the toolbar theme's primary text colour is used.
     */
    private void applyToolbarTheme(int swatchColor) {
        // Without a toolbar theme attribute, primaryColor keeps its previous value.
        if (swatchColor == -1) {
            int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeAttr));

                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }

        // Accent starts equal to primary, and the themed secondary text colour replaces it when
        // the theme exists.
        accentColor = primaryColor;

        // The theme attribute is looked up again so the accent is set on both paths, including
        // when a colour was supplied.
        int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), primaryColor);
        }

        // The primary color is used for the buttons and the text
        ImageView btn = (ImageView)findViewById(R.id.play);

        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.pause);

        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView txt = (TextView)findViewById(R.id.track_title);

        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        txt = (TextView)findViewById(R.id.time_current);

        if (txt != null) {
            txt.setTextColor(primaryColor);
        }

        btn = (ImageView)findViewById(R.id.prev);

        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.next);

        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.indicator_shuffle);

        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)findViewById(R.id.indicator_repeat);

        if (btn != null) {
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        txt = (TextView)findViewById(R.id.time_total);

        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * id indexes cachedPlaylist and type is a RingtoneManager type. The checks run in order:
     * external storage mounted, list present, valid index, not a live stream, and telephony
     * present unless the type is something other than ringtone; then SetRingtoneService does the
     * work.
     */
    private void setAsSound(int id, int type) {
        // Without mounted external storage the message names the sound type through
        // getSoundTypeName.
        boolean externalStorageAvailable = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));

        if (!externalStorageAvailable) {
            Toast.makeText(this,
                            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
        } else if (cachedPlaylist != null) {
            AudioItem currentItem = (cachedPlaylist.isValidIndex(id)) ? cachedPlaylist.getItem(id) : null;

            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    Toast.makeText(this,
                                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                    Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone requires it.
                    if ((hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))) {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.example.anuelaa.SetRingtoneService.AUDIO_ITEM", currentItem);
                        intent.putExtra("com.example.anuelaa.SetRingtoneService.AUDIO_FOLDER", cachedPlaylist.folder);
                        intent.putExtra("com.example.anuelaa.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeTextView == null) {
            totalTimeTextView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeTextView != null) {
            totalTimeTextView.setText(text);
        }
    }

    /**
     * Selects index on the local list, then hands that list to the service and asks it to play the
     * index. Nothing is sent without an adapter item and a player reference.
     */
    private void playTrack(int index) {
        if (cachedPlaylist != null) {
            // Set first so the list's current index and the row highlight agree before playback
            // starts.
            cachedPlaylist.setCurrentIndex(index);
        }

        // Assumes recyclerView was set in onCreate; the adapter gives the item for the index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentItem = ((adapter != null) ? adapter.getItem(index) : null);

        // A service that plays another list is switched to this one here.
        if ((currentItem != null) && (player != null)) {
            player.setPlaylist(cachedPlaylist);
            player.bookmarkPosition = 0;
            player.setAutoPlay(false);

            Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);

            // The play request goes through startService, so it reaches the service even while the
            // binding is re-established.
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            statusView = null;

            // With a reference but no live binding the service is bound again, and
            // onServiceConnected redraws the controls.
            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeTextView == null) {
            currentTimeTextView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeTextView != null) {
            currentTimeTextView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String buildAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, and the callers pass only the three handled types.
     */
    private String getSoundTypeName(int type) {
        String result = "";

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    /**
     * statusText is stored before the view lookup so saved state and the no_track comparisons see
     * the latest text even without a view.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (statusView == null) {
            statusView = (TextView)findViewById(R.id.track_title);
        }

        if (statusView != null) {
            statusView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. The
     * reply is a PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING, and both stop the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND,
                                    null,
                                    getApplicationContext(),
                                    Audio427019_PlaylistManager.class);
        // The descriptor carries folder, modes and id; the manager receives it through the static
        // setLastPlaylist, not as an extra.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.folder = PLAYLIST_FOLDER;
        builder.expansionMode = ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();

        // Set before startService so the descriptor is in place when the manager handles the
        // intent.
        Audio427019_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.sampleapps.anuelaa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427019_track_files);
        intent.putExtra("com.sampleapps.anuelaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427019_track_titles);
        intent.putExtra("com.sampleapps.anuelaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427019_track_descriptions);
        intent.putExtra("com.sampleapps.anuelaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427019_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // With saving requested the manager writes the expanded list itself, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.sampleapps.anuelaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Installs or updates the adapter with cachedPlaylist, scrolls to the row saved by
     * savePlaybackPosition, and then consumes any autoplay marker when a player is available.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, cachedPlaylist, R.layout.audio_list_row_audio427019));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(cachedPlaylist);
            }
        }

        // The activity's own preferences hold the first fully visible row; a first run scrolls to
        // 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a player the markers stay set for onServiceConnected.
        if ((cachedPlaylist != null) && (player != null)) {
            // An explicit index plays only when the service is stopped, or paused on another list.
            // Example: AutoPlayTrack 2 while the service is paused on this list, so nothing plays
            // and the marker is cleared.
            if (cachedPlaylistAutoPlay >= 0) {
                boolean isMySet = cachedPlaylist.isSamePlaylist(player.getPlaylist());

                // isMySet is false when the service holds a different list, so a paused foreign
                // session gives way to this one.
                if (player.isStopped() || (player.isPaused() && !isMySet)) {
                    playTrack(cachedPlaylistAutoPlay);
                }

                cachedPlaylistAutoPlay = -1;
            } else {
                // Without either marker there is nothing to do and the flag is left as it is.
                if (!autoPlayPendingAfterPlaylistManager) {
                    return;
                }

                boolean isMySet = cachedPlaylist.isSamePlaylist(player.getPlaylist());

                if (player.isStopped() || (player.isPaused() && !isMySet)) {
                    playTrack(0);
                }
            }

            // Cleared after either marker is handled, so autoplay fires once.
            autoPlayPendingAfterPlaylistManager = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the per-activity
     * file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.anuelaa.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored. The list and player fallbacks run
     * only if getPrefs returns null.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode;

        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name; setRepeatMode stores only names.
            mode = RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        // With preferences available mode is never null here, since both outcomes of getString are
        // enum names.
        if (mode == null) {
            if (cachedPlaylist != null) {
                return cachedPlaylist.repeatMode;
            }

            if (player != null) {
                return player.getRepeatMode();
            }

            mode = RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode: the stored shuffle name, SEQUENTIAL by default, with the list
     * and player as fallbacks only when preferences are unavailable.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode;

        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (cachedPlaylist != null) {
                return cachedPlaylist.shuffleMode;
            }

            if (player != null) {
                return player.getShuffleMode();
            }

            mode = ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) and, when a list exists,
     * its playback state name and current index. Called from onPause and before a refresh expands
     * the list.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, index);

                    if (cachedPlaylist != null) {
                        // Stored by enum name; the current index may be -1.
                        editor.putString(KEY_PLAYBACK_STATE, cachedPlaylist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, cachedPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Central test used across the class: true only when a service is held and its list counts as
     * this screen's list by isSamePlaylist.
     */
    private boolean isPlayingPlaylist() {
        return ((player != null) &&
                (cachedPlaylist != null) &&
                (cachedPlaylist.isSamePlaylist(player.getPlaylist())));
    }

    /**
     * API 23 added the runtime write-settings grant; earlier versions return true and skip
     * requestWriteSettings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Returns true when no TelephonyManager is available or its phone type is non-zero; ringtone
     * entries and actions depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
    }

    /**
     * Expands the refresh item's action view to show progress; without a menu yet, the flag asks
     * onCreateOptionsMenu to do it later.
     */
    private void startRefreshSpinner() {
        startProgressWhenActionReady = false;

        if (menuActionRefresh != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(menuActionRefresh);
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Zeroes the seek bar and time label, looking the seek bar up again since onStop clears the
     * field.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Collapses the action view if present and clears the flag, so a later menu rebuild does not
     * restart the spinner.
     */
    private void stopRefreshSpinner() {
        if (menuActionRefresh != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(menuActionRefresh);
        }

        // Cleared on both paths, including when the menu does not exist yet.
        startProgressWhenActionReady = false;
    }

    /**
     * Redraws the controls from the service: the seek bar is looked up each time because onStop
     * nulls it. When this list plays, it fills duration, position and title and starts the
     * progress loop; otherwise it resets everything to the idle state.
     */
    private void refreshPlaybackUi() {
        // Make sure UI elements are initialized
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        // Without the controls layout nothing is redrawn, including the row refresh in the idle
        // branch.
        if (seekBar != null) {
            if ((player != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);

                if (player.hasTrack()) {
                    seekBar.setMax(player.getDuration());

                    // The service's text replaces only a missing or no_track title, so a message
                    // already shown is kept.
                    if ((statusView == null) ||
                            (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(player.getNowPlayingText());
                    }

                    // Set the current time
                    int position = player.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = player.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progressUpdater chain while playing.
                    if (player.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1 * 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each redraw; user drags update the time label and
                // seek the service only while this list is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the code itself.
                        if ((fromUser) && (player != null)) {
                            if (isPlayingPlaylist()) {
                                player.seekTo(progress);
                            }
                            // Update the current position
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow the live isPlaying state of the service.
                updatePlayButtons(player.isPlaying());

            } else {
                // Idle state: seek bar disabled, times 0:00, title no_track, blink stopped, and
                // rows redrawn so no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();

                // Assumes recyclerView exists, as elsewhere.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to write cachedPlaylist to the playlist file; the list travels through the
     * static setLastPlaylist and only the file name goes as an extra.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE, null, this, Audio427019_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        // Must precede startService so the manager reads this list and not an older one.
        Audio427019_PlaylistManager.setLastPlaylist(cachedPlaylist);

        startService(intent);
    }

    private void startStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the label reference, so before it is resolved the timer is left as it is.
     */
    private void stopStatusBlink() {
        if ((blinkTimer != null) && (currentTimeTextView != null)) {
            blinkTimer.stop();
            currentTimeTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes both indicators from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Row tap: plays the tapped index through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a position that no longer exists, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        buildAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row menu whose group is the action code and whose item id is the row position;
     * onContextItemSelected reads both back. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((cachedPlaylist != null) && cachedPlaylist.isValidIndex(position)) {
            AudioItem currentItem = cachedPlaylist.getItem(position);

            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                // Track info is offered only when the row has an item; the header then shows the
                // item title.
                menu.add(RC_AUDIO_CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RC_AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(RC_AUDIO_CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(RC_AUDIO_CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(RC_AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio427019_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Parent navigation depends on the shared helper's reachability test.
     */
    @Override
    protected boolean isParentReachable() {
        return s_helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen: if access is now granted and a request is pending, it
     * continues with the storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Both values must be set; after a cancelled request they are -1 and nothing runs.
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    saveWithPermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        // Always forwarded so the superclass sees its own request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Button dispatcher: play, stop and pause go to the service; previous and next go to the
     * service only while this list plays, otherwise they just move the local cursor; shuffle
     * toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands this list to the service even if it was playing another one, and
                // starts the local current index, or 0 when no list is loaded.
                case R.id.play: {
                    if (player != null) {
                        player.setPlaylist(cachedPlaylist);
                        player.bookmarkPosition = 0;

                        Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
                        int index = ((cachedPlaylist != null) ? cachedPlaylist.getCurrentIndex() : 0);

                        intent.putExtra(EXTRA_TRACK_INDEX, index);
                        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        startService(intent);

                        buildAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

                // Stop and pause are sent whatever list the service holds.
                case R.id.stop:
                    if (player != null) {
                        startService(new Intent(player.getStopAction(), null, this, player.getClass()));
                    }
                    break;

                case R.id.pause:
                    if (player != null) {
                        startService(new Intent(player.getPauseAction(), null, this, player.getClass()));
                    }
                    break;

                // Without playback of this list, previous and next only move the local selection
                // and redraw rows; no audio starts.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(player.getPreviousAction(), null, this, player.getClass()));
                    } else {
                        if (cachedPlaylist != null) {
                            cachedPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(player.getNextAction(), null, this, player.getClass()));
                    } else {
                        if (cachedPlaylist != null) {
                            cachedPlaylist.moveToNext(AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                case R.id.indicator_shuffle: {
                    ShuffleMode mode = getShuffleMode();

                    if (mode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                case R.id.indicator_repeat: {
                    RepeatMode mode = getRepeatMode();

                    switch (mode) {
                        case OFF: {
                            setRepeatMode(RepeatMode.ONE_TRACK,
                                            getString(R.string.repeating_current_song));
                        }
                        break;

                        case ONE_TRACK: {
                            setRepeatMode(RepeatMode.ALL_TRACKS,
                                            getString(R.string.repeating_all_songs));
                        }
                        break;

                        case ALL_TRACKS: {
                            setRepeatMode(RepeatMode.OFF,
                                            getString(R.string.repeat_is_off));
                        }
                        break;

                        default:
                            break;
                    }
                }
                break;

                default:
                    break;
            }
        }
    }

    /**
     * Handles row-menu choices: the item id is the playlist index from onCreateItemContextMenu and
     * the group id selects the action. Unknown groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        // -1 is not a row index, so such items belong to other menus.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Info is two-stage: the item is recorded and the progress dialog shown, and its
            // onPrepareDialog pass starts the fetch that ends in showTrackInfo.
            case RC_AUDIO_CONTEXT_MENU_INFO: {
                if (cachedPlaylist != null) {
                    AudioItem currentItem = cachedPlaylist.getItem(id);

                    if (currentItem != null) {
                        boolean isLive = currentItem.type.isLiveStream();
                        gettingTrackInfo = currentItem;

                        showDialog(DIALOG_TRACK_METADATA);
                    }
                }
                break;
            }

            // Permission chain for the sound entries: write-settings access first where needed,
            // then storage, then setAsSound. Example: API 26 without access, index 4, so
            // requestWriteSettings(1, 4), then onActivityResult, then saveWithPermission(1, 4),
            // then setAsSound(4, TYPE_RINGTONE).
            case RC_AUDIO_CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(RC_AUDIO_CONTEXT_MENU_RINGTONE, id);
                    } else {
                        requestWriteSettings(RC_AUDIO_CONTEXT_MENU_RINGTONE, id);
                    }
                }
                break;

            case RC_AUDIO_CONTEXT_MENU_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(RC_AUDIO_CONTEXT_MENU_NOTIFICATION, id);
                    } else {
                        requestWriteSettings(RC_AUDIO_CONTEXT_MENU_NOTIFICATION, id);
                    }
                }
                break;

            case RC_AUDIO_CONTEXT_MENU_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(RC_AUDIO_CONTEXT_MENU_ALARM, id);
                    } else {
                        requestWriteSettings(RC_AUDIO_CONTEXT_MENU_ALARM, id);
                    }
                }
                break;

            // Shares the row as plain text through ACTION_SEND; a missing list or item shows a
            // toast and sends nothing.
            case RC_AUDIO_CONTEXT_MENU_SHARE:
                if (shareEnabled) {
                    Intent sharingIntent = null;

                    if (cachedPlaylist != null) {
                        AudioItem currentItem = cachedPlaylist.getItem(id);

                        if (currentItem != null) {
                            String title = createNowPlayingString(currentItem);

                            // The app label replaces an empty title.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppUtils.getAppLabel(this, themeIndex));
                            }

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType(MIME_PLAIN_TEXT);
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            // Download with autoplay: a play intent for this index, playlist id, manager prefix
            // and title is wrapped in a PendingIntent that the cache service receives with the
            // download.
            case RC_AUDIO_CONTEXT_MENU_DOWNLOAD: {
                if (cachedPlaylist != null) {
                    AudioItem currentItem = cachedPlaylist.getItem(id);

                    if ((currentItem != null) && currentItem.isCacheable() && (!currentItem.type.isLiveStream())) {
                        // Each download gets a fresh request code from IdGenerator, because
                        // PendingIntents whose request codes and intents match, extras aside, are
                        // the same token and would overwrite each other's extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = cachedPlaylist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.example.anuelaa.audio.action.PLAY", null, this, AudioService.class);

                        playIntent.putExtra(EXTRA_TRACK_INDEX, id);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.example.anuelaa.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.example.anuelaa.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio427019_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.example.anuelaa.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio427019_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                        // The nested PendingIntent lets the receiver of the play intent ask the
                        // manager to reload this list from its file.
                        playIntent.putExtra("com.example.anuelaa.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // A null result shows the service error toast instead of downloading.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // The bound cache service is called directly; without a connection the
                            // same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.download(currentItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                                                    null,
                                                                    getApplicationContext(),
                                                                    AudioCacheService.class);

                                downloadIntent.putExtra("com.example.player.extra.FROM_URI", currentItem.uri);
                                downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            buildAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Persist keeps a copy without playing it: the bound service uses downloadNoOverwrite,
            // and the intent fallback sets AUTOPLAY false and passes no play intent.
            case RC_AUDIO_CONTEXT_MENU_PERSIST: {
                if (cachedPlaylist != null) {
                    AudioItem currentItem = cachedPlaylist.getItem(id);

                    if ((currentItem != null) && currentItem.isCacheable() && (!currentItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.downloadNoOverwrite(currentItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioCacheService.class);

                            downloadIntent.putExtra("com.example.player.extra.FROM_URI", currentItem.uri);
                            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it the choice does nothing.
            case RC_AUDIO_CONTEXT_MENU_STOP_DOWNLOAD:
                if ((cachedPlaylist != null) && (cacheService != null)) {
                    AudioItem currentItem = cachedPlaylist.getItem(id);

                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            // Play and stream both go through playTrack, the same as a row tap.
            case RC_AUDIO_CONTEXT_MENU_PLAY:
            case RC_AUDIO_CONTEXT_MENU_STREAM:
                playTrack(id);

                buildAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the list the service is
            // playing, so a menu on another row cannot pause unrelated playback.
            case RC_AUDIO_CONTEXT_MENU_PAUSE:
                if ((player != null) && (cachedPlaylist != null)) {
                    boolean isMySet = cachedPlaylist.isSamePlaylist(player.getPlaylist());

                    if (isMySet && cachedPlaylist.isCurrentIndex(id)) {
                        player.bookmarkPosition = 0;
                        player.setAutoPlay(false);
                        Intent pauseIntent = new Intent(player.getPauseAction(),
                                                        null,
                                                        this,
                                                        player.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case RC_AUDIO_CONTEXT_MENU_STOP:
                if ((player != null) && (cachedPlaylist != null)) {
                    boolean isMySet = cachedPlaylist.isSamePlaylist(player.getPlaylist());

                    if (isMySet && cachedPlaylist.isCurrentIndex(id)) {
                        player.bookmarkPosition = 0;
                        player.setAutoPlay(false);
                        Intent stopIntent = new Intent(player.getStopAction(), null, this, player.getClass());

                        startService(stopIntent);
                    }
                }
                break;

            // Restart on the current playing row seeks to 0 and resets its saved progress; on
            // another row it only resets the progress in the cache service. Rows are redrawn when
            // either happened.
            case RC_AUDIO_CONTEXT_MENU_RESTART:
                if ((player != null) && (cachedPlaylist != null)) {
                    boolean changed = false;
                    boolean isMySet = cachedPlaylist.isSamePlaylist(player.getPlaylist());

                    if (isMySet && cachedPlaylist.isCurrentIndex(id)) {
                        player.bookmarkPosition = 0;
                        player.setAutoPlay(false);
                        player.seekTo(0);

                        if (cacheService != null) {
                            cacheService.updateProgress(cachedPlaylist.getUri(id), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        // Without a cache service a non-current row has nothing to reset, and
                        // changed stays false.
                        cacheService.updateProgress(cachedPlaylist.getUri(id), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Release removes the cached copy through the bound service, or through a DELETE
            // intent when not bound.
            case RC_AUDIO_CONTEXT_MENU_RELEASE:
                if (cachedPlaylist != null) {
                    AudioItem currentItem = cachedPlaylist.getItem(id);

                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(currentItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.example.player.AudioCache.action.DELETE",
                                                                null,
                                                                getApplicationContext(),
                                                                AudioCacheService.class);

                            deleteIntent.putExtra("com.example.player.extra.FROM_URI", currentItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Sets up the screen in a fixed order: controls and listeners, the recycler, restored state,
     * the autoplay extra, then the playlist source, either a manager load, a direct build, or the
     * manager's list already in progress. Ads and toolbar colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio427019_activity_title);

        // The controls layout is inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is dereferenced without checks here and in later methods, so the layout
        // must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation of this instance computes the label id.
        if (themeIndex == -1) {
            themeIndex = AppUtils.getAppLabelId(this);
        }

        boolean restoringTrackInfo;

        // restoringTrackInfo becomes true when the info dialog was open or a fetch was in flight;
        // that choice sets a maximum age of 0 for the load below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress counts as restoring, because the progress dialog comes
            // back with it.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is put back at once, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needActionRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is missing, meaning no explicit autoplay track.
            cachedPlaylistAutoPlay = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay of track 0 starts off here; only an AutoPlayTrack index can start playback on
        // arrival.
        autoPlayPendingAfterPlaylistManager = false;

        // While the manager is busy no second load is started; the list it holds shows until its
        // own broadcast delivers the new one. Expandability is recomputed here only on a fresh
        // start, because saved state restored it otherwise.
        if (!Audio427019_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                                                                R.array.Audio427019_track_types,
                                                                R.array.Audio427019_track_files);

            // Expandable lists go through the manager and show the refresh item; the list shows
            // when the LOADED or EXPANDED broadcast arrives.
            if (playlistIsExpandable) {
                needActionRefresh = true;
                // 86400000 ms is 24 hours; 0 is used while a track-info dialog is being restored.
                loadPlaylist(((!showingTrackInfo) && (!restoringTrackInfo)) ? 86400000L : 0L);
            } else {
                // Lists that cannot be expanded are built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.folder = PLAYLIST_FOLDER;

                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
                                                                        R.array.Audio427019_track_files,
                                                                        R.array.Audio427019_track_titles,
                                                                        R.array.Audio427019_track_descriptions,
                                                                        R.array.Audio427019_track_types);

                trackBuilder.expansionMode = ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                // The class name as playlistId matches the id expandPlaylist gives its descriptor.
                trackBuilder.playlistId = getClass().getName();
                cachedPlaylist = trackBuilder.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, its last list, if any, is shown at once.
            cachedPlaylist = Audio427019_PlaylistManager.getLastPlaylist();

            if (cachedPlaylist != null) {
                refreshAdapter();
            }

            // Only a fresh start recomputes expandability here; a recreation keeps the restored
            // flags.
            if (savedInstanceState == null) {
                needActionRefresh = playlistIsExpandable = Playlist.isExpandable(this,
                                                                R.array.Audio427019_track_types,
                                                                R.array.Audio427019_track_files);
            }

            // The spinner reflects an expansion already running in the manager.
            if (Audio427019_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Rotation at creation time is recorded in displayRotation.
        Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();

        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 selects the theme-derived colours until onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the managed dialogs: the info dialog inflates a new view each time, kept in
     * trackInfoView, and the metadata dialog is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // onPrepareDialog fills this view, so it must be stored before the dialog returns.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            // The progress dialog's cancel handler stops the running fetch.
            case DIALOG_TRACK_METADATA: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; the dialog is then discarded so the
                        // next showDialog creates and prepares it afresh.
                        if (gettingTrackInfoTask != null) {
                            gettingTrackInfoTask.cancel(true);
                            gettingTrackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_METADATA);
                        }
                    }
                });

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu: share is pinned to the action bar with its icon or removed; the
     * refresh item is kept and its reference stored only when needActionRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareMenuEnabled decides whether the share item stays in the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needActionRefresh decides whether the refresh item stays and its reference is kept for
        // the spinner methods.
        if (needActionRefresh) {
            menuActionRefresh = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now.
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            menuActionRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass form that takes the inflater and a flag.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the service reference; the binding was already undone in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (gettingTrackInfoTask != null) {
            gettingTrackInfoTask.cancel(true);
            gettingTrackInfoTask = null;
        }

        gettingTrackInfo = null;
        player = null;

        super.onDestroy();
    }

    /**
     * Options-menu handler; items not handled here, or left with result false, go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Shows only the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Saving the position first lets refreshAdapter scroll back to the same row after the
            // expanded list arrives.
            case R.id.refresh:
                {
                    savePlaybackPosition();
                    expandPlaylist();

                    buildAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    result = true;
                }
                break;

            // The repeat items act only once a list exists.
            case R.id.repeat_mode_all:
                if (cachedPlaylist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (cachedPlaylist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (cachedPlaylist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            // Share prefers the service's now-playing text plus a shareable URI whenever the
            // service has a track, whatever list it plays.
            case R.id.share:
                {
                    String nowPlaying = "";

                    // A title equal to no_track is not shared as a song title.
                    if ((player != null) && (player.hasTrack())) {
                        String title = player.getNowPlayingText();

                        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = player.getCurrentItem();

                        if ((currentItem != null) && (currentItem.hasShareableUri())) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }

                            nowPlaying += currentItem.uri;
                        }
                    } else if ((cachedPlaylist != null) && (cachedPlaylist.getCurrentIndex() != -1)) {
                        // Without a service track, the local current item is described instead.
                        nowPlaying = createNowPlayingString(cachedPlaylist.getCurrentItem());
                    }

                    // Both sources can yield nothing, and then the app label is shared.
                    if (nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.listening_to, AppUtils.getAppLabel(this, themeIndex));
                    }

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType(MIME_PLAIN_TEXT);

                    sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(sharingIntent);

                    result = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (player != null) {
                    startService(new Intent(player.getStopAction(), null, this, player.getClass()));
                }

                result = true;
                break;

            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each section is shown with its heading and line only when its text is
     * non-empty; for the metadata dialog, a fetch suited to the item type is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // After recreation the dialog comes back with its saved text, so the restored fields
            // are shown here.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or missing title shows track_has_no_title.
                    titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album and year are emptied by showTrackInfo, so they show only when
                // another writer or restored state filled them.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is restored after layout by posting, since the content height
                        // is unknown before it.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_METADATA) {
            // gettingTrackInfo was set before showDialog; null means there is nothing to look up.
            final AudioItem currentItem = gettingTrackInfo;

            if (currentItem != null) {
                // Live streams get server metadata from CacheFetchTask. A URL equal to
                // lastBadHtml is shown without metadata instead of being fetched.
                if (currentItem.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(currentItem.uri)) {
                        gettingTrackInfo = currentItem;

                        CacheFetchTask task = new CacheFetchTask(new Audio427019_TrackInfoDownloadListener(this, currentItem));

                        gettingTrackInfoTask = task;
                        task.execute(new String[]{currentItem.uri});
                        return;
                    }

                    showTrackInfo(currentItem, TrackMetadata.empty());
                    return;
                }

                // The item is recorded again so a cancel or saved state sees the item being
                // fetched.
                gettingTrackInfo = currentItem;

                // One listener serves both non-stream paths below and ends in showTrackInfo.
                TrackInfoListener listener = new Audio427019_TrackInfoLoadListener(this, currentItem);

                // Asset tracks are read through a file descriptor from the APK assets.
                if (currentItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    gettingTrackInfoTask = task;

                    try {
                        String path = currentItem.uri;
                        // After a restart the list may still be loading; its folder is this one.
                        String folder = (cachedPlaylist != null) ? cachedPlaylist.folder : PLAYLIST_FOLDER;

                        if ((folder != null) && (!"".equals(folder))) {
                            path = folder + "/" + path;
                        }

                        // Example path: folder "Audio427019/playlist_856301_739462_427019" and URI
                        // "a.mp3" open "Audio427019/playlist_856301_739462_427019/a.mp3".
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the fetch state is cleared and a
                        // fallback task posted to the main thread shows what is known without
                        // metadata.
                        e.printStackTrace();

                        gettingTrackInfoTask = null;
                        gettingTrackInfo = null;

                        if (mainThreadHandler != null) {
                            mainThreadHandler.post(new Audio427019_TrackInfoFallbackTask(this, currentItem));
                        }

                        return;
                    }
                }

                // Other tracks have their metadata read from the URI by a background task.
                MetadataFetchTask task = new MetadataFetchTask(listener);
                gettingTrackInfoTask = task;
                task.execute(new String[]{currentItem.uri});
                return;
            }

            // There is no item to look up, so the progress dialog is removed, with a toast, on a
            // later pass of the main loop rather than while it is still being prepared.
            if (mainThreadHandler != null) {
                mainThreadHandler.post(new Audio427019_TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Checks the submenu items matching the stored shuffle and repeat modes before the menu shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;

                // Anything other than ONE_TRACK or ALL_TRACKS leaves the off item checked.
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_AUDIO_CONTEXT_MENU_RINGTONE:
                // The request code is the menu code given to requestPermissions, and
                // pendingRequestArg still holds the playlist index.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RC_AUDIO_CONTEXT_MENU_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RC_AUDIO_CONTEXT_MENU_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared whatever the outcome, including codes handed to the superclass; a denial simply
        // ends the request.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * After a restart, expandable lists are brought up to date from the manager's stored status;
     * other lists are left as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Non-expandable lists were built from resources and need no refresh.
        if (playlistIsExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio427019_PlaylistManager.loadStatus(this);

            // An EXPANDED status triggers a new expansion instead of a load.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            // A SAVED status reloads the file with a 24-hour maximum age; other statuses do
            // nothing.
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining this instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the in-progress item, the info-dialog text and the flags that onCreate reads back
     * under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is parcelled only while a fetch is running; onCreate treats its presence as a
        // dialog to restore.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needActionRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service once, registers the three local receivers, and redraws the
     * controls with whatever service reference is held; the connection callback redraws again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Cache the playback type
        this.playbackType = PodcastPreferences.getPlaybackType(this);

        // Bind to the audio service
        if (!playerBound && !playerBinding) {
            // Set before bindService so a second onStart during the pending bind does not bind
            // twice.
            playerBinding = true;

            // A START action with player type 0; BIND_AUTO_CREATE creates the service if it is not
            // running.
            Intent serviceIntent = new Intent("com.example.anuelaa.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Registered only when null, which pairs each registration with the unregistration in
        // onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.anuelaa.broadcast.STATE_CHANGED");

            filter.addAction("com.example.anuelaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.anuelaa.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.anuelaa.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.anuelaa.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // Register locally
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.anuelaa.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.example.anuelaa.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                // Register locally
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);

            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                // Register locally
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Redraws the controls from the current service reference.
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is busy saving or expanding,
     * cancels the sync task, unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is busy so the two saves do not overlap.
        if (playlistIsExpandable && !Audio427019_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancellation asks the task to stop; its loops test isCancelled on each item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A requested binding is undone here, whether or not it has connected.
        if (playerBinding) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (audioServiceReceiver != null) {
            // Unregister locally
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            // Unregister locally
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            // Unregister locally
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again on the next redraw.
        statusView = null;
        seekBar = null;

        stopRefreshSpinner();
        // The blink starts again when the service reconnects after onStart.
        stopStatusBlink();
    }

    /**
     * Colours the music controls with the swatch when one is given, then themes the icons and
     * texts with the supplied text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, and the controls background stays unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // The text colour, not the swatch, sets primaryColor; -1 falls back to the toolbar theme.
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.example.anuelaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.anuelaa.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager replies: a loaded or expanded list replaces cachedPlaylist after merging
     * with the service state, a missing file starts an expansion, and errors stop the spinner when
     * expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before anything changes: true when a service is held and its list is
                // missing or matches the old local list. Example: the service plays another
                // screen's list, so play is false and the new list stays local.
                boolean play = !((player == null) ||
                                ((player.getPlaylist() != null) &&
                                (!player.getPlaylist().isSamePlaylist(cachedPlaylist))));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                // The loaded list comes from the manager's static slot, not from the broadcast.
                Playlist playlist = Audio427019_PlaylistManager.getLastPlaylist();

                if (playlist != null) {
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Applied before cachedPlaylist is replaced, because it compares against the
                    // old one.
                    applyLoadedPlaylist(playlist);
                    cachedPlaylist = playlist;
                    refreshAdapter();
                    updateModeIcons();
                    // Saved right away so the file carries the stored shuffle and repeat modes
                    // applied above.
                    savePlaylist();

                    // play already required a non-null player, so the dereference is covered.
                    if (play) {
                        player.setPlaylist(cachedPlaylist);
                        player.bookmarkPosition = 0;
                    }

                    // After a load the controls are redrawn and a paused session of this list
                    // blinks again.
                    refreshPlaybackUi();

                    if ((player != null) &&
                            (isPlayingPlaylist()) &&
                            (player.getPlaybackState() == PlaybackState.Paused)) {
                        // Blink the time display while paused
                        startStatusBlink();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed load falls back to rebuilding the list from resources.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same merge as a load, but the manager saved the list already and only the
                // spinner is stopped afterwards.
                boolean play = !((player == null) ||
                                ((player.getPlaylist() != null) &&
                                (!player.getPlaylist().isSamePlaylist(cachedPlaylist))));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist playlist = Audio427019_PlaylistManager.getLastPlaylist();

                if (playlist != null) {
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    applyLoadedPlaylist(playlist);
                    cachedPlaylist = playlist;
                    refreshAdapter();
                    updateModeIcons();

                    if (play) {
                        player.setPlaylist(cachedPlaylist);
                        player.bookmarkPosition = 0;
                    }
                }

                // The spinner stops whether or not a list came back.
                stopRefreshSpinner();
            } else if (BROADCAST_ERROR.equals(action)) {
                // STATUS is the name of a PlaylistStatus; valueOf throws on any other string.
                String currentStatus = intent.getStringExtra("com.sampleapps.anuelaa.PlaylistManager.extra.STATUS");

                if (currentStatus != null) {
                    // Only a failed expansion needs a UI change, the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(currentStatus);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this screen's
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list are dropped entirely.
            if (!isPlayingPlaylist()) {
                // This playlist is not playing
                return;
            }

            if ("com.example.anuelaa.broadcast.STATE_CHANGED".equals(action)) {
                String currentState = intent.getStringExtra("com.example.anuelaa.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf throws NullPointerException when the state extra is missing and
                // IllegalArgumentException for an unknown name.
                switch (PlaybackState.valueOf(currentState)) {
                    case Preparing:
                        if (player != null) {
                            setTrackTitle(player.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopStatusBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    // A stop clears the title to "" unless no_track is already shown.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopStatusBlink();

                        // no_track is left in place so the idle state keeps its text.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws the controls, which also starts the progress loop.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopStatusBlink();
                        break;

                    // Paused keeps the position shown and blinks it.
                    case Paused:
                        updatePlayButtons(false);
                        startStatusBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.anuelaa.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar only once it has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.anuelaa.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.example.anuelaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.anuelaa.extra.NOW_PLAYING_TEXT");

                // While the service is stopped and a real title is shown, new text is blanked so
                // the stopped state does not show a stale title.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((player != null) && (player.getPlaybackState() == PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                } else {
                    // Empty text from the service shows no_track.
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if ("com.example.anuelaa.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; without one the title stays.
                String msg = intent.getStringExtra("com.example.anuelaa.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist row with files on disk and the
     * service state on a background thread; onPostExecute redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads everything through this reference, so it must point at the activity
         * before execute.
         */
        Audio427019 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Read from a background thread; the list may change while the task runs.
            Playlist playlist = activity.cachedPlaylist;
            boolean modified = false;

            // Nothing is reconciled without both a list and a cache service, and the result is
            // then false.
            if ((playlist != null) && (activity.cacheService != null)) {
                // A cached file counts as present only on Wi-Fi; queued downloads start only when
                // downloading is allowed.
                boolean isWifiConnected = NetworkState.isWifiConnected();
                boolean isConnected = NetworkState.isDownloadAllowed();

                if (activity.player != null) {
                    boolean isMyPlaylist = activity.cachedPlaylist.isSamePlaylist(activity.player.getPlaylist());
                    // For another list, the current item is the empty item, so a row matches only
                    // when isSameAs accepts it.
                    AudioItem currentItem = isMyPlaylist ? activity.player.getCurrentItem() : AudioItem.empty();
                    int size = activity.cachedPlaylist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.cachedPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // A file marked as cached stays so only on Wi-Fi with the file
                                // present; otherwise its save flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(isWifiConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setNeedsSave(url, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A finished download is marked for saving when its file
                                    // exists on Wi-Fi, and otherwise reset to NONE.
                                    if (isWifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setNeedsSave(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheState state = cacheItem.state;

                                // Queued items are downloaded when allowed, and only if cacheable
                                // and not live.
                                if (isConnected && (state == CacheState.QUEUED)) {
                                    // Queue the item for persisting
                                    if (item.isCacheable() && (!item.type.isLiveStream())) {
                                        activity.cacheService.downloadNoOverwrite(item.uri);
                                    }
                                } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                        && (!isMyPlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a row that is not the
                                    // current track of this list becomes STOPPED.
                                    activity.cacheService.setStatus(url, CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current row takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused.
                            if (isMyPlaylist && isCurrent) {
                                if (activity.player.isPlaying()) {
                                    if (activity.player.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.PLAYING);
                                    }
                                } else {
                                    // A stopped or preparing service leaves the status untouched
                                    // and does not count as a change.
                                    if (!activity.player.isPaused()) {
                                        continue;
                                    }

                                    activity.cacheService.setStatus(url, CacheState.PAUSED);
                                }

                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a service reference only file presence is reconciled; no playback
                    // states are touched.
                    int size = activity.cachedPlaylist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.cachedPlaylist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                                // Same rules as above: a cached file stays only on Wi-Fi with the
                                // file present, and a finished download is kept or reset by the
                                // same test.
                                if (cacheItem.cached) {
                                    if (isWifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setNeedsSave(url, false);
                                } else {
                                    // Rows neither cached nor downloaded are skipped and do not
                                    // count as changes.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isWifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setNeedsSave(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheState.NONE);
                                    }
                                }

                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.cachedPlaylist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The boxed flag becomes the Object result that onPostExecute casts back.
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // A cancelled task or an unchanged cache leaves the rows as they are.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
