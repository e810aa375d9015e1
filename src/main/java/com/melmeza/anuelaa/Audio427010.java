/*
 * Runs an audio playlist screen: it gets a Playlist, shows it in a RecyclerView, and mirrors the
 * bound AudioService in a control bar with seek bar, play and pause buttons, and shuffle and
 * repeat indicators. A playlist that needs no expanding is built at once from resource arrays. An
 * expandable one goes through a playlist manager service: this class sends it LOAD, EXPAND and
 * SAVE intents, and its local broadcasts bring the result back through getManagerPlaylist.
 * Launch-intent autoplay is applied by the playback service connection or by refreshAdapter,
 * whichever runs once both the playlist and the service exist; the manager receiver calls
 * refreshAdapter after each load. Context-menu actions can set a track as a system sound after
 * settings and storage permission steps, share it, drive cache downloads, or open a track-info
 * dialog filled by background lookup tasks. Shuffle and repeat choices are stored in shared
 * preferences and applied both to the local playlist and to the service.
 */
package com.melmeza.anuelaa;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

public class Audio427010 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {

    /**
     * Set to true once by the static initialiser; no other code in this class changes it.
     */
    private static boolean ready;
    /**
     * One navigation helper shared by every instance of this class, used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentNavigation sharedState;
    /**
     * Obtained in onCreate; all three receivers are registered with it in onStart and unregistered
     * in onStop, so they only receive in-process broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so a sync pass never outlives the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Filled from the binder in playbackConnection and set to null in onDestroy. Nearly every
     * method checks it for null first, because buttons, menus and broadcasts can arrive before the
     * bind completes.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved across recreation and
     * applied again after the description text has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the info dialog. onPrepareDialog hides a section whose text is
     * null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), which starts the lookup,
     * and kept in the saved state so a recreated activity can resume waiting.
     */
    AudioItem pendingInfoItem;
    /**
     * The lookup task that is running, kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    ItemLoadTask currentInfoTask;
    /**
     * Uri compared against by isNewHtml. Being volatile, a write made on another thread is visible
     * here without extra locking.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expanding by the manager. Only then does onStop save the
     * playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback from track 0 once the playlist and the service both exist; cleared once it
     * has been used.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null when the menu has not been built or refresh was removed
     * from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only while a progress start is waiting for refreshMenuItem to exist;
     * updateRefreshProgress sets it and onCreateOptionsMenu acts on it.
     */
    private boolean refreshInProgress;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. It is set for expandable playlists and
     * survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is meant to be on screen. Its OK and cancel handlers clear it, so
     * a closed dialog is not brought back after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen. A manager broadcast can replace it, and after onServiceConnected
     * it may be the very object held by the service.
     */
    private Playlist playlist;
    private ConnectionHolder connectionHolder;
    /**
     * The play, pause, seek bar, time and title views are looked up lazily and cached. onStop and
     * playTrack null some of them so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Toggles the current-time view on each tick while playback is paused; resetTitleBlink stops
     * it and leaves the view visible.
     */
    private BlinkTimer titleBlinker;
    /**
     * Moves the seek bar and time once and reposts itself a second later while the service is
     * playing, so it keeps running only during playback.
     */
    private Runnable progressUpdater;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Created with the activity, so it posts to the main thread; showTrackInfo and onPrepareDialog
     * use it to touch dialogs and views from there.
     */
    private final Handler handler = new Handler();

    /**
     * String-format id for the app label, -1 until onCreate reads it; the share actions pass it to
     * AppUtils.getAppLabel when they have no track text.
     */
    int listeningFormat = -1;

    /**
     * Request type (1 ringtone, 2 notification, 3 alarm) and playlist position waiting for a
     * permission. Both are -1 when nothing waits, and each path through the permission flow resets
     * them.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionExtra;

    /**
     * Playback type read from PodcastPreferences in each onStart.
     */
    private PlaybackType streamMode;
    /**
     * Last text given to setTrackTitle. It is compared with the no_track string to decide whether
     * the title may be replaced, and it is saved so onCreate can restore it.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so quick presses replace the text instead of stacking
     * messages.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and for the time and title texts.
     */
    private int lightColor;
    /**
     * Tint for the shuffle and repeat indicators when they are off; derived from lightColor in
     * applyThemeColors.
     */
    private int darkColor;
    private int toolbarColor;

    /**
     * serviceBound follows the connection callbacks. serviceBinding is true from the bindService
     * call until onStop unbinds, and stops onStart from binding a second time.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Each flag gates one context-menu action and is checked both when the menu is built and when
     * an item is picked; the constructor turns all of them on.
     */
    private boolean ringtoneItemEnabled;
    private boolean notificationItemEnabled;
    private boolean alarmItemEnabled;
    private boolean shareItemEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. It outranks autoPlayPending
     * and is cleared once the service connection or refreshAdapter has acted on it.
     */
    private int pendingAutoPlayTrack;

    static  {
        // The static initialiser runs once per class load, so sharedState is shared by every later
        // instance.
        ready = true;
        sharedState = new AndromoActivity.ParentNavigation();
    }

    // What is particular to this screen. Audio427007 shows another list in the same way and
    // overrides these.
    protected int titleRes() {
        return R.string.Audio427010_activity_title;
    }

    protected int filesArray() {
        return R.array.Audio427010_track_files;
    }

    protected int titlesArray() {
        return R.array.Audio427010_track_titles;
    }

    protected int descriptionsArray() {
        return R.array.Audio427010_track_descriptions;
    }

    protected int typesArray() {
        return R.array.Audio427010_track_types;
    }

    protected int rowLayout() {
        return R.layout.audio_list_row_audio427010;
    }

    /**
     * Used as the playlist id for every list this screen builds, so isSamePlaylist can match them
     * with the list the service holds.
     */
    protected String playlistFolder() {
        return "Audio427010/playlist_856301_739462_427010";
    }

    /**
     * Name under which the manager loads and saves this screen's playlist; it goes into each LOAD,
     * SAVE and EXPAND intent.
     */
    protected String playlistFile() {
        return "Audio427010_playlist.json";
    }

    /**
     * Cache data file that cacheConnection asks the cache service to preload.
     */
    protected String cacheFile() {
        return "Audio427010_cache.dat";
    }

    protected Class<? extends android.app.Service> managerClass() {
        return Audio427010_PlaylistManager.class;
    }

    protected String managerPrefix() {
        return Audio427010_PlaylistManager.getActionPrefix();
    }

    protected String managerExtraPrefix() {
        // Prefix for every extra on manager intents and for the STATUS extra read from manager
        // error broadcasts; it must agree with what the manager reads.
        return "com.sampleapps.anuelaa.PlaylistManager.extra.";
    }

    protected void setManagerPlaylist(Playlist p) {
        Audio427010_PlaylistManager.setCurrentPlaylist(p);
    }

    protected Playlist getManagerPlaylist() {
        return Audio427010_PlaylistManager.getCurrentPlaylist();
    }

    protected PlaylistStatus getManagerStatus() {
        return Audio427010_PlaylistManager.getStatus(this);
    }

    protected boolean isManagerLoading() {
        return Audio427010_PlaylistManager.isLoadingOrExpanding(this);
    }

    protected boolean isManagerSaving() {
        return Audio427010_PlaylistManager.isSavingOrExpanding(this);
    }

    protected boolean isManagerExpanding() {
        return Audio427010_PlaylistManager.isExpanding(this);
    }

    protected Intent createManagerLoadIntent(String file) {
        return Audio427010_PlaylistManager.createLoadIntent(this, file);
    }

    protected CacheFetchTask.Listener newCacheFetchListener(AudioItem item) {
        return new Audio427010_TrackInfoDownloadListener(this, item);
    }

    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio427010_TrackInfoLoadListener(this, item);
    }

    protected Runnable newFallbackInfoRunnable(AudioItem item) {
        return new Audio427010_TrackInfoFallbackTask(this, item);
    }

    protected Runnable newClearInfoRunnable() {
        return new Audio427010_TrackInfoErrorTask(this);
    }

    // The steps of showTrackInfo for the track-info listeners: the task is done, the dialog
    // scrolls from the top, and no item waits for its info.
    void clearTrackInfoTask() {
        this.currentInfoTask = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    void clearTrackInfoItem() {
        this.pendingInfoItem = null;
    }

    /**
     * Sets starting values before any lifecycle callback runs: -1 marks "none" for the pending
     * permission, rotation and autoplay fields, and all optional menu actions begin enabled.
     */
    public Audio427010() {
        this.pendingPermissionRequest = -1;
        this.pendingPermissionExtra = -1;
        this.streamMode = PlaybackType.STREAM;
        this.toast = null;
        // Both tints start at the same value; applyThemeColors at the end of onCreate replaces
        // them from the toolbar theme.
        this.lightColor = -536870913;
        this.darkColor = -536870913;
        this.cacheServiceBound = false;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneItemEnabled = true;
        this.notificationItemEnabled = true;
        this.alarmItemEnabled = true;
        this.shareItemEnabled = true;
        this.shareMenuEnabled = true;
        this.blinkVisible = false;
        // Blinks the current time while playback is paused
        this.titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The view is looked up lazily by setCurrentTime, so blinking before that first
                // lookup does nothing.
                if (currentTimeView != null) {
                    TextView view;
                    if (Audio427010.this.blinkVisible) {
                        view = Audio427010.this.currentTimeView;
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view = Audio427010.this.currentTimeView;
                        view.setVisibility(View.INVISIBLE);
                    }
                    // Flipped after each tick, so successive ticks alternate between hidden and
                    // shown.
                    Audio427010.this.blinkVisible = !Audio427010.this.blinkVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Ends the repost chain quietly when the service is gone or onStop has cleared the
                // seek bar.
                if (audioService == null || seekBar == null) {
                    return;
                }
                int position = Audio427010.this.audioService.getCurrentPosition();
                // -1 stands for no known position; the time then reads 0:00 instead of a formatted
                // value.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Reposting only while playing lets the loop stop by itself on pause or stop;
                // updateControls starts it again.
                if (Audio427010.this.audioService.isPlaying()) {
                    seekBar.postDelayed(Audio427010.this.progressUpdater, 1000L);
                }
            }
        };
        this.lastRotation = -1;
        this.pendingAutoPlayTrack = -1;
        // Runs once the playback service is bound. It refreshes the controls and then reconciles
        // the screen's playlist with the one the service holds before applying any pending
        // autoplay.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service; the null checks that follow allow
                // for get() returning null.
                Audio427010.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio427010.this.serviceBound = true;
                Audio427010.this.updateControls();
                // When the service is paused on this playlist the blink is started again, since
                // onStop reset it.
                if (Audio427010.this.audioService != null && Audio427010.this.isPlayingCurrentPlaylist()
                        && Audio427010.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    Audio427010.this.startTitleBlink();
                }
                if (Audio427010.this.playlist != null && Audio427010.this.audioService != null) {
                    Playlist servicePlaylist = Audio427010.this.audioService.getPlaylist();
                    // A service with no list, or an empty one, is given this screen's list without
                    // starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Audio427010.this.audioService.setPlaylist(Audio427010.this.playlist);
                        Audio427010.this.audioService.bookmarkPosition = 0;
                        Audio427010.this.audioService.setAutoPlay(false);
                    } else if (Audio427010.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio427010.this.playlist = servicePlaylist;
                        Audio427010.this.audioService.bookmarkPosition = 0;
                        Audio427010.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio427010.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // A specific track from the launch intent outranks plain autoplay, which
                    // starts at track 0. Each flag is cleared once it has been used. This block
                    // runs only if the playlist already exists; otherwise refreshAdapter applies
                    // the flags after loading. As there, the track plays only if the service is
                    // stopped, or paused on a different playlist.
                    if (Audio427010.this.pendingAutoPlayTrack >= 0) {
                        if (Audio427010.this.audioService.isStopped() || Audio427010.this.audioService.isPaused()
                                && !Audio427010.this.playlist.isSamePlaylist(Audio427010.this.audioService.getPlaylist())) {
                            Audio427010.this.playTrack(Audio427010.this.pendingAutoPlayTrack);
                        }
                        Audio427010.this.pendingAutoPlayTrack = -1;
                        Audio427010.this.autoPlayPending = false;
                    } else if (Audio427010.this.autoPlayPending) {
                        Audio427010.this.playTrack(0);
                        Audio427010.this.autoPlayPending = false;
                    }
                }

                // Shuffle and repeat indicators are redrawn from the stored preferences once the
                // service is known.
                Audio427010.this.updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio427010.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio427010.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio427010.this.cacheServiceBound = true;
                // The current file is set before preloading this screen's own cache file.
                Audio427010.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Audio427010.this.audioCacheService.preload(cacheFile());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio427010.this.cacheServiceBound = false;
                // Cleared when the cache service disconnects.
                Audio427010.this.connectionHolder = null;
            }
        };
    }

    /**
     * Builds the share text for one item. A title gets any artist, album and year in parentheses;
     * a shareable uri is appended; with no title the uri is used alone. The result is always
     * wrapped in the listening_to string, even when the item is null.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists. For example, title
                // "Song", artist "A" and year "1999" give "Song (A, 1999)"; an album and a year
                // with no artist give "Song (Alb, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A shareable uri is appended after a space, as in "Song (A) " followed by the
                // uri; otherwise the text is the title alone.
                text = item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending request, then either sets the sound at once when storage permission is
     * already granted, or asks for it. The request type doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound type to set.
     */
    private void requestStoragePermissionAndSet(int requestType, int position) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionExtra = position;
        // A non-zero result means the permission is not granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the app's own confirmation comes
            // before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Any other button abandons the request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request type is used as the request code, so the
                                // result can be routed back to the right sound type.
                                ActivityCompat.requestPermissions(Audio427010.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio427010.this.pendingPermissionRequest);
                                break;
                            }
                            default: {
                                // Declining the rationale drops the pending request, so a later
                                // permission result cannot act on it.
                                Audio427010.this.pendingPermissionRequest = -1;
                                Audio427010.this.pendingPermissionExtra = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio427010.this.pendingPermissionRequest = -1;
                        Audio427010.this.pendingPermissionExtra = -1;
                    }
                });
                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            return;
        }

        // The request type is mapped to a sound type: 1 and 2 map to themselves, while 3 becomes
        // 4, which getTypeLabel treats as the alarm sound.
        switch (requestType) {
            case 1: {
                this.setAsRingtoneType(position, 1);
                break;
            }
            case 2: {
                this.setAsRingtoneType(position, 2);
                break;
            }
            case 3: {
                this.setAsRingtoneType(position, 4);
                break;
            }
            default: {
                break;
            }
        }

        // Cleared after a direct set, so a stray permission result later does not repeat it.
        this.pendingPermissionRequest = -1;
        this.pendingPermissionExtra = -1;
    }

    /**
     * Asks the manager to load playlistFile, passing maxAge as MAX_AGE_MILLISECS. The result comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(managerPrefix() + "action.LOAD", null, this, managerClass());
        intent.putExtra(managerExtraPrefix() + "FILENAME", playlistFile());
        intent.putExtra(managerExtraPrefix() + "MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Called by the track-info listeners with a finished lookup. The task and pending item are
     * cleared at once; the dialog work is posted to the main-thread handler, so a caller on
     * another thread does not touch the UI.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.currentInfoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog so it is built fresh for the next lookup.
                    Audio427010.this.removeDialog(3);
                    String shoutcast;
                    // A null or empty result shows the item's own title with no stream statistics.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio427010.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        // A song title from the stream goes after a blank line; for example, item
                        // "Radio" and song "Tune" give "Radio", an empty line, then "Tune".
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Audio427010.this.trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            Audio427010.this.trackInfoTitle = item.title;
                        }

                        String status;
                        // Any non-zero status counts as online.
                        if (metadata.status != 0) {
                            status = Audio427010.this.getString(R.string.metadata_status_online);
                        } else {
                            status = Audio427010.this.getString(R.string.metadata_status_offline);
                        }

                        // Five lines: the status, current and unique listeners, peak, maximum, and
                        // bitrate, each taken from the metadata.
                        shoutcast = status + separator
                                + Audio427010.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + separator
                                + Audio427010.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + separator
                                + Audio427010.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + separator
                                + Audio427010.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }

                    Audio427010.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // they are not filled from this metadata.
                    Audio427010.this.trackInfoArtist = "";
                    Audio427010.this.trackInfoAlbum = "";
                    Audio427010.this.trackInfoYear = "";
                    Audio427010.this.trackInfoDescription = item.description;
                    // Each new info dialog starts scrolled to the top.
                    Audio427010.this.trackInfoScrollY = 0;
                    Audio427010.this.showingTrackInfo = true;
                    // showDialog(2) makes onPrepareDialog copy the fields set above into the
                    // dialog views, so they must be set first.
                    Audio427010.this.showDialog(2);
                    Audio427010.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL draws the plain shuffle icon in the dark tint, and SHUFFLE keeps the current
     * drawable with the light tint. The default branch tints the view itself and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.darkColor;
                    break;
                case SHUFFLE:
                    color = this.lightColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, redraws the
     * indicator, stores the choice, and shows the message if one was given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist servicePlaylist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the local one. When
            // both are the same object, already shuffled just above, this avoids a second shuffle.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getShuffleMode reads on every later query.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null and the toolbar toggle passes a text, so only the toggle shows a
        // toast.
        if (message != null) {
            if (message.length() > 0) {
                this.showToast(message);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon dark, ONE_TRACK shows the repeat-one icon light, and
     * ALL_TRACKS shows the plain icon light. Any other value tints dark and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }

        int color;
        switch (mode) {
            case OFF: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = this.darkColor;
                break;
            }
            case ONE_TRACK: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = this.lightColor;
                break;
            }
            case ALL_TRACKS: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = this.lightColor;
                break;
            }
            default: {
                view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
                return;
            }
        }
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The service is updated first, then the local playlist, the indicator and the REPEAT_MODE
     * preference that getRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                this.showToast(message);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart through the which argument;
     * dismissing the dialog any other way goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service plays this screen's
     * playlist; otherwise play shows. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Opens the system screen that grants this package permission to change system settings. Its
     * result returns to onActivityResult with request code 50, which then moves on to the storage
     * step.
     */
    private void requestSettingsPermissionAndSet(int requestType, int position) {
        this.pendingPermissionRequest = requestType;
        this.pendingPermissionExtra = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        Audio427010.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio427010.this.pendingPermissionRequest = -1;
                        Audio427010.this.pendingPermissionExtra = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio427010.this.pendingPermissionRequest = -1;
                Audio427010.this.pendingPermissionExtra = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track
     * position. When the service already holds a different playlist id, it returns and the service
     * keeps that list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logDebug();
                // When the service's list matches the screen's old list in content, the index
                // search is skipped and only the state is copied.
                if (!servicePlaylist.isSameContent((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackNum = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is actually playing; otherwise the new list is searched by item and then by
                    // uri.
                    if (trackNum == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNum), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackNum = newPlaylist.indexOf(currentTrack);
                            if (trackNum == -1) {
                                trackNum = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged. For example, a track at index 3 in the old list that sits at 5 in
                    // the new one makes 5 current.
                    if (newPlaylist.isValidIndex(trackNum)) {
                        newPlaylist.setCurrentIndex(trackNum);
                    }
                }
                // The new list takes over the service's playback state, so rows show the right
                // playing or paused state.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached as well when the service had no list at all, in which case the new list is
            // simply handed over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.bookmarkPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * Takes the text tint from the toolbar swatch, or from the toolbar theme's primary text color
     * when -1 is passed. If no toolbar theme exists, lightColor keeps its previous value. The dark
     * tint is the theme's secondary text color, or lightColor without a theme.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.lightColor = color;
            }
        } else {
            this.lightColor = color;
        }

        // darkColor starts equal to lightColor, so it has a value even when no toolbar theme is
        // found.
        this.darkColor = this.lightColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.darkColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), this.lightColor);
        }

        // Play, pause, previous, next and both time texts get the light tint; only the shuffle and
        // repeat indicators get the dark one, until their update methods retint them.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.lightColor);
        }

        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.lightColor);
        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.darkColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.lightColor);
        }
    }

    /**
     * Checks each precondition in turn and shows a toast for the first that fails: external
     * storage mounted, a playlist, a valid item, not a live stream, and telephony for a ringtone.
     * Only when all pass is SetRingtoneService started with the item, the folder and the type.
     */
    private void setAsRingtoneType(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem result = null;
                if (this.playlist.isValidIndex(position)) {
                    result = this.playlist.getItem(position);
                }

                if (result != null) {
                    if (result.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Type 1, the ringtone, cannot be set on a device without telephony;
                    // notification and alarm sounds can.
                    if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service receives the item, the playlist folder and the sound type as
                    // extras.
                    intent.putExtra("com.example.anuelaa.SetRingtoneService.AUDIO_ITEM", result);
                    intent.putExtra("com.example.anuelaa.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.example.anuelaa.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Makes index current, hands the playlist to the service, and sends a play intent with that
     * index. Nothing is sent unless the adapter has an item at index and the service is bound.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.bookmarkPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.example.anuelaa.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // When the service is not yet bound, it is bound here and onServiceConnected refreshes
            // the controls; otherwise they are refreshed at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, 1);
                return;
            }
            this.updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value throws IllegalArgumentException, so request type 3 must be mapped to 4 before it
     * reaches here.
     */
    private String getTypeLabel(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    /**
     * The text is kept in statusText even when the view cannot be found, so it is saved with the
     * instance state and shown again in onCreate.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Gives the manager an empty playlist shell carrying the current id, modes and activity class,
     * then sends EXPAND with the four resource array ids. The manager saves after expanding, and a
     * PLAYLIST_EXPANDED broadcast brings the result back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(managerPrefix() + "action.EXPAND", null,
                this.getApplicationContext(), managerClass());
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = playlistFolder();
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        setManagerPlaylist(builder.build());
        intent.putExtra(managerExtraPrefix() + "FILES_RES_ID", filesArray());
        intent.putExtra(managerExtraPrefix() + "TITLES_RES_ID", titlesArray());
        intent.putExtra(managerExtraPrefix() + "DESCRIPTIONS_RES_ID", descriptionsArray());
        intent.putExtra(managerExtraPrefix() + "TRACK_TYPES_RES_ID", typesArray());
        intent.putExtra(managerExtraPrefix() + "FILENAME", playlistFile());
        intent.putExtra(managerExtraPrefix() + "SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh spinner starts now, or later once the menu exists; the expanded broadcast or
        // an expanding error stops it.
        this.updateRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist afterwards. It then scrolls to
     * the saved first row and applies the autoplay flags once a service is known.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, rowLayout()));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Activity-private preferences, written by savePlaybackState, separate from the shared
        // file returned by getPrefs.
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // A requested track plays only when the service is stopped, or paused on another
            // playlist. For example, AutoPlayTrack 4 while the service is paused on this same list
            // plays nothing, and the flag is still cleared.
            if (this.pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.pendingAutoPlayTrack);
                }
                this.pendingAutoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here and both flags stay as they
                // are.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A fixed file name, so every screen of this class and of its subclasses shares the stored
     * shuffle and repeat choices.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.example.anuelaa.AudioActivity", 0);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist and service fallbacks are reached only
     * when no preferences object exists. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row (or 0 when none is) for refreshAdapter to scroll to, along
     * with the playback state name and current index. Nothing is saved before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds a playlist with the same identity as the one on
     * screen; most control updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having telephony; a phone type of 0 (none) counts as
     * having none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view when the item exists. Otherwise it records a start for
     * onCreateOptionsMenu, which calls this again once the item is built.
     */
    private void updateRefreshProgress() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.refreshInProgress = startWhenReady;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service plays this playlist, it enables
     * seeking, copies the duration, position and title, starts the progress ticker and installs
     * the seek listener. Otherwise it resets everything to an idle "no track" state.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's title is taken only when nothing meaningful is shown yet, so
                    // an error message already in the title is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTime(time);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek; the ticker's own setProgress calls also
                        // arrive here with fromUser false and are ignored.
                        if (fromUser && Audio427010.this.audioService != null) {
                            if (Audio427010.this.isPlayingCurrentPlaylist()) {
                                Audio427010.this.audioService.seekTo(progress);
                            }
                            Audio427010.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // Idle state: seeking disabled, times at 0:00, the no_track title, no blink, and the
            // rows redrawn so no row stays marked as playing.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetTitleBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager's current playlist is set before the SAVE intent starts, since that is the list
     * the manager writes under playlistFile.
     */
    private void savePlaylist() {
        Intent intent = new Intent(managerPrefix() + "action.SAVE", null, this,
                managerClass());
        intent.putExtra(managerExtraPrefix() + "FILENAME", playlistFile());
        setManagerPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    private void resetTitleBlink() {
        // Stops the blinker and forces the time visible, so a blink cannot leave it hidden.
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from the stored preferences, not from the playlist's fields.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other row starts playing that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id encodes the action and the item id carries the
     * playlist position, and onContextItemSelected decodes both. A row with no item gets a generic
     * header and no track-info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsRingtoneType.
            if (this.ringtoneItemEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationItemEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmItemEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareItemEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(titleRes());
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio427010.sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the permission is now
     * granted and a request is pending, the flow continues to the storage step; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionRequest != -1 && this.pendingPermissionExtra != -1) {
                    this.requestStoragePermissionAndSet(this.pendingPermissionRequest, this.pendingPermissionExtra);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingPermissionExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the playlist to the service and plays its current index,
     * or 0 without a playlist. Previous and next go to the service while it plays this list, and
     * otherwise move the local cursor and redraw the rows. Shuffle toggles; repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.bookmarkPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.example.anuelaa.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                buildEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, it moves the track; otherwise only the
            // highlighted row moves and nothing plays.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch (mode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is a playlist position and the group id picks the action. Groups 1 to 3 set a
     * system sound, 4 shares, and 6 opens track info; 11 to 19 download and play, download,
     * cancel, play, pause, stop, reset progress or delete the cached copy. Unknown groups go to
     * the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent shareIntent = null;
                boolean changed = false;
                switch (groupId) {
                    case 1:
                        if (this.ringtoneItemEnabled) {
                            // When system settings may not be written yet, the settings screen is
                            // shown first; onActivityResult then resumes with the storage step.
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(1, itemId);
                                return true;
                            }
                            this.requestSettingsPermissionAndSet(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationItemEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(2, itemId);
                                return true;
                            }
                            this.requestSettingsPermissionAndSet(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmItemEnabled) {
                            if (this.canWriteSettings()) {
                                this.requestStoragePermissionAndSet(3, itemId);
                                return true;
                            }
                            this.requestSettingsPermissionAndSet(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareItemEnabled) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = this.buildNowPlayingText(selected);
                                    // An empty text is replaced by the listening_to string filled
                                    // with the app label.
                                    String shareText = text.length() == 0
                                            ? this.getString(R.string.listening_to, AppUtils.getAppLabel(this, this.listeningFormat)) : text;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                this.startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    // Downloads are offered only for cacheable items that are not
                                    // live streams; other picks just return true.
                                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                        // Each PendingIntent gets a fresh request code, so a
                                        // matching one created earlier for another track is not
                                        // reused with its old extras.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = selected.title;
                                        Intent playIntent = new Intent("com.example.anuelaa.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.example.anuelaa.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.example.anuelaa.extra.PLAYLIST_ID", currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.example.anuelaa.extra.PLAYLIST_MANAGER_PREFIX",
                                                managerPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.example.anuelaa.extra.TITLE", title);
                                        }
                                        Intent loadIntent = createManagerLoadIntent(
                                                playlistFile());
                                        // The play intent carries a pending load intent from the
                                        // manager, along with the manager prefix and playlist id.
                                        playIntent.putExtra("com.example.anuelaa.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // The bound cache service is called directly; without
                                            // it, a DOWNLOAD intent carrying the same autoplay
                                            // PendingIntent is started instead.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(selected.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                                    null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.player.extra.FROM_URI", selected.uri);
                                            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", service);
                                            this.startService(downloadIntent);
                                            break;
                                        }
                                        // A null PendingIntent means the play request could not be
                                        // built, so the user is told.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                return true;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadNoOverwrite(selected.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.example.player.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
                                        this.startService(downloadIntent);
                                        return true;
                                    }
                                }
                                return true;
                            case 13:
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        this.audioCacheService.cancelDownload(selected.uri);
                                        return true;
                                    }
                                }
                                return true;
                            case 14:
                            case 15:
                                this.playTrack(itemId);
                                break;
                            case 16:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.bookmarkPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                return true;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.bookmarkPosition = 0;
                                    this.audioService.setAutoPlay(false);
                                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                    return true;
                                }
                                return true;
                            case 18:
                                if (this.audioService != null && this.playlist != null) {
                                    // For the current track the service also seeks to 0; for any
                                    // other track only the cached progress is reset.
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.bookmarkPosition = 0;
                                        this.audioService.setAutoPlay(false);
                                        this.audioService.seekTo(0);
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.updateProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                return true;
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem selected = this.playlist.getItem(itemId);
                                    if (selected != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCache(selected.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.example.player.AudioCache.action.DELETE",
                                                null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.example.player.extra.FROM_URI", selected.uri);
                                        this.startService(deleteIntent);
                                        return true;
                                    }
                                }
                                return true;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        // Reached by the breaks from groups 11, 14 and 15.
                        buildEventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // The item is stored before showDialog(3), since onPrepareDialog reads it to
                    // choose and start the lookup.
                    this.pendingInfoItem = selected;
                    this.showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Order matters: the control bar is inflated before its buttons are wired, the recycler exists
     * before refreshAdapter can run, and the saved state and launch extras are read before the
     * playlist is loaded, since they decide the load's max age and autoplay.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(titleRes());
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            stub.setInflatedId(-1);
            // When inflation yields no view, the stub is hidden so it takes no space.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.listeningFormat == -1) {
            this.listeningFormat = AppUtils.getAppLabelId(this);
        }

        boolean restoringInfo;
        if (savedState != null) {
            restoringInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringInfo;
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A saved pending item counts as restoring info, which makes the load below use a max
            // age of 0.
            if (this.pendingInfoItem != null) {
                restoringInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            // The refresh flags come back with the saved state, so a spinner that was showing is
            // started again when the menu is built.
            this.refreshInProgress = savedState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringInfo = false;
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was requested; refreshAdapter or the service connection consumes
            // any other value.
            this.pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the playlist manager is already busy, no new load is started. The list it holds shows
        // until a PlaylistManager broadcast delivers the new one.
        if (!isManagerLoading()) {
            this.playlistExpandable = Playlist.isExpandable(this, typesArray(), filesArray());
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The max age is 86,400,000 ms, which is 24 hours, or 0 while track info was
                // showing or pending.
                this.loadPlaylist(!this.showingTrackInfo && !restoringInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expanding is built at once from the resource arrays, with
                // the stored modes, and shown straight away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = playlistFolder();
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, filesArray(),
                        titlesArray(), descriptionsArray(),
                        typesArray());
                trackBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = this.getRepeatMode();
                trackBuilder.activityClassName = this.getClass().getName();
                this.playlist = trackBuilder.build();
                this.refreshAdapter();
            }
        } else {
            this.playlist = getManagerPlaylist();
            if (this.playlist != null) {
                this.refreshAdapter();
            }
            // Only a fresh start computes expandability here; a recreated activity keeps the
            // values it saved.
            if (savedState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, typesArray(), filesArray());
                this.refreshNeeded = this.playlistExpandable;
            }

            if (isManagerExpanding()) {
                this.updateRefreshProgress();
            }
        }

        // 3 is the music stream, so the volume keys control music volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's text color; onToolbarSwatchReady may
        // later pass a real color.
        this.applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the lookup progress dialog. As managed
     * dialogs they are built once and reused until removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The info view is kept in a field so onPrepareDialog and onSaveInstanceState can
                // reach its child views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio427010.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio427010.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running lookup and forgets the item, so a late
                        // result does not reopen the info dialog.
                        if (Audio427010.this.currentInfoTask != null) {
                            Audio427010.this.currentInfoTask.cancel(true);
                            Audio427010.this.currentInfoTask = null;
                            Audio427010.this.pendingInfoItem = null;
                            Audio427010.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Shows share as an action when enabled, and keeps refresh only for expandable playlists,
     * starting its progress view if a start was waiting. The menu item is stored so later refresh
     * calls can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.updateRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; the binding itself is released
     * earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.currentInfoTask != null) {
            this.currentInfoTask.cancel(true);
            this.currentInfoTask = null;
        }

        this.pendingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position and playback state are saved before expanding, so refreshAdapter
            // can return to the same row.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat choices from the menu are taken only when a playlist exists, and then show no
            // toast.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a loaded track, the service's now-playing text is used, followed by the
                // track's shareable uri after a space; otherwise the playlist's current item is
                // formatted by buildNowPlayingText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppLabel(this, this.listeningFormat)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop needs no playlist; it is always reported as handled.
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on each pause, so refreshAdapter can restore the scroll position on a later visit.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each of the five sections is shown with its text or hidden when the text is
     * null or empty. For dialog 3, a lookup is chosen from the pending item's type: a live stream,
     * an asset, or any other uri.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title placeholder instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until the text has been laid out;
                            // scrolling at once would happen before the view has its full height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio427010.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            AudioItem infoItem = this.pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.type.isLiveStream()) {
                    // For live streams the lookup runs only when the uri differs from lastBadHtml.
                    // The same uri shows the item with empty metadata instead.
                    if (this.isNewHtml(infoItem.uri)) {
                        // The lookup task is stored in currentInfoTask before it runs, so the
                        // progress dialog's cancel can reach it.
                        this.pendingInfoItem = infoItem;
                        CacheFetchTask.Listener listener = newCacheFetchListener(infoItem);
                        CacheFetchTask task = new CacheFetchTask(listener);
                        this.currentInfoTask = task;
                        task.execute(new String[]{infoItem.uri});
                        return;
                    }
                    this.showTrackInfo(infoItem, TrackMetadata.empty());
                    return;
                }
                // Each lookup reports through a listener created for the item, which later calls
                // showTrackInfo or its own fallback.
                this.pendingInfoItem = infoItem;
                TrackInfoListener listener = newTrackInfoListener(infoItem);
                if (infoItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.currentInfoTask = task;
                    try {
                        String uri = infoItem.uri;
                        // After a restart the list may still be loading; these lists keep no folder.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is prefixed with the playlist folder unless the folder is
                        // null or empty. For example, folder "a" and uri "b.mp3" give "a/b.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor; the catch below then shows the fallback info.
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.currentInfoTask = null;
                        this.pendingInfoItem = null;
                        if (this.handler != null) {
                            // The fallback is posted instead of run inline, so it runs after this
                            // dialog callback returns.
                            this.handler.post(newFallbackInfoRunnable(infoItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are looked up by uri through
                // MetadataFetchTask.
                MetadataFetchTask task = new MetadataFetchTask(listener);
                this.currentInfoTask = task;
                task.execute(new String[]{infoItem.uri});
                return;
            }
            // With no pending item, the clear-info runnable is posted instead of starting a lookup.
            if (this.handler != null) {
                this.handler.post(newClearInfoRunnable());
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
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

    /**
     * Request codes 1 to 3 are the types used in requestStoragePermissionAndSet; a grant (0) sets
     * the sound for the stored position. An empty result array sets nothing. The pending fields
     * are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneType(this.pendingPermissionExtra, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneType(this.pendingPermissionExtra, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtoneType(this.pendingPermissionExtra, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingPermissionExtra = -1;
    }

    /**
     * Only expandable playlists act here. An EXPANDED status expands again; a SAVED status reloads
     * with the 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = getManagerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework keeps a non-config instance, and cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the info dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }

        // The key must match the one onCreate reads.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback service once, registers the three local receivers once, and brings the
     * controls up to date. onStop undoes each step, so these calls pair up across every start and
     * stop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamMode = PodcastPreferences.getPlaybackType(this);
        // serviceBinding stays true until onStop, so the service is not bound twice while a bind
        // is pending.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.example.anuelaa.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
            // Flag 1 is BIND_AUTO_CREATE, which creates the service if it is not running.
            this.bindService(intent, this.playbackConnection, 1);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.anuelaa.broadcast.STATE_CHANGED");
            filter.addAction("com.example.anuelaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.anuelaa.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.anuelaa.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.anuelaa.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.anuelaa.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.anuelaa.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(managerPrefix() + "broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        this.updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved through the manager on each stop, unless the manager is
        // already saving or expanding.
        if (this.playlistExpandable && !isManagerSaving()) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            // serviceBound is cleared here because onServiceDisconnected is not called for an
            // unbind the app makes itself.
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
        // The blink starts again when the service reconnects after onStart.
        this.resetTitleBlink();
    }

    /**
     * A background of -1 leaves the control bar's color unchanged; otherwise the bar takes the
     * toolbar color. The text color is always passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets audio_main as the layout, which holds the music_controls stub and the recycler that
        // onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Ringtone setter broadcast receiver
     * */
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
     * Broadcast receiver listening to playlist manager service
     * */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the manager's results. A loaded or expanded list replaces the screen's list but
         * keeps the stored shuffle and repeat modes. A NOT_LOADED result starts an expansion, and
         * an expanding error stops the refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The new list goes to the service only when a service exists and holds either no list
            // or the same playlist; setPlaylist is false whenever audioService is null.
            boolean setPlaylist = true;
            if ((managerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setPlaylist = false;
                }
                // The modes are read before the playlist is replaced, so the new list carries the
                // user's stored choices.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // After a load the list is saved back, with the carried-over modes, through
                    // the manager.
                    savePlaylist();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.bookmarkPosition = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
                return;
            }
            if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When nothing could be loaded, the list is rebuilt from the resource arrays
                // through an EXPAND request.
                expandPlaylist();
                return;
            }
            // Same as a load, except that no save is sent here, since the EXPAND request asked the
            // manager to save, and the refresh spinner is stopped.
            if ((managerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    setPlaylist = false;
                }
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.bookmarkPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!(managerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)
                    && (managerPrefix() + "broadcast.ERROR").equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING stops the spinner.
                // An unknown name makes valueOf throw IllegalArgumentException.
                String statusStr = intent.getStringExtra(managerExtraPrefix() + "STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receiver listening to audio cache service
     * */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver listening to audio service
     * */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from the service's broadcasts: playback state, seek position,
         * now-playing text and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If we're not playing the current playlist, ignore broadcasts from the
            // audio service
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // Preparing shows the title and the pause button with progress reset; Stopped resets
            // the bar; Playing refreshes the controls, which restarts the ticker; Paused starts
            // the blink. The rows are redrawn afterwards, since the playing row's look depends on
            // this state.
            if ("com.example.anuelaa.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.example.anuelaa.extra.STATE");
                intent.getIntExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // When stopped, a real title is blanked, while the no_track text is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.example.anuelaa.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar jumps to the reported position, 0 when the extra is missing, and the
                    // time text follows it.
                    int pos = intent.getIntExtra("com.example.anuelaa.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.example.anuelaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.example.anuelaa.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A text that arrives while the service
                // is stopped and a real title is shown blanks the title instead.
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // An error message replaces the title; TRACK_CHANGED broadcasts change nothing here.
            if (!"com.example.anuelaa.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.anuelaa.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.anuelaa.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Sync audio cache status task
     * */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Activity whose playlist, services and recycler the task reads and updates.
         */
        Audio427010 activity;

        /**
         * Checks each track's cache record against the files on disk and the service's playback.
         * The result is true when any record changed, which tells onPostExecute to redraw the
         * rows. The loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean isModified = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A cached file counts as present only while Wi-Fi is connected and the file
                // exists; downloads start only when the network state allows it.
                boolean isConnected = NetworkState.isWifiConnected();
                boolean allowNetwork = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used, so no track
                    // counts as current.
                    AudioItem currentTrack = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String mediaFile = track.uri;
                            boolean isCurrentTrack = track.isSameAs(currentTrack);
                            if (activity.audioCacheService.isTracked(mediaFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaFile);
                                if (cacheItem.cached) {
                                    // A cached record whose file is absent, or counts as absent
                                    // without Wi-Fi, is marked as not needing a save.
                                    if (!(isConnected && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setNeedsSave(mediaFile, false);
                                        isModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setNeedsSave(mediaFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.NONE);
                                    }
                                    isModified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items that can be cached start downloading, without
                                // overwriting, once the network allows it.
                                if (allowNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadNoOverwrite(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.STOPPED);
                                    isModified = true;
                                }
                            }
                            // The current track's record takes the service's live state:
                            // streaming, playing or paused. A service in any other state leaves
                            // the record as it is.
                            if (playlistMatches && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(mediaFile, newState);
                                isModified = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; playback states are left
                    // untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String mediaFile = track.uri;
                            if (activity.audioCacheService.isTracked(mediaFile)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(mediaFile);
                                if (cacheItem.cached) {
                                    if (isConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setNeedsSave(mediaFile, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isConnected && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setNeedsSave(mediaFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(mediaFile, CacheItem.CacheState.NONE);
                                    }
                                }
                                isModified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return new Boolean(isModified);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The rows are redrawn only when the task was not cancelled, some record changed and the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isModified = (Boolean) result;
            if (!isCancelled() && isModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
