/*
 * Runs a music-player screen that lists a playlist in a RecyclerView and drives playback through a
 * bound AudioService, with prev, play, pause, next, shuffle, repeat and a seek bar. The playlist
 * either comes straight from resource arrays or, when it is expandable, from
 * Audio427004_PlaylistManager. The manager is asked to load, expand or save a JSON file and
 * answers with local broadcasts. AudioService broadcasts keep the controls in step, but only while
 * the service holds this screen's list. onStart binds and registers receivers and onStop undoes
 * both, while per-track context-menu actions feed metadata dialogs, sound-setting permission
 * flows, sharing and cache commands.
 */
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
import android.media.AudioManager;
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

/**
 * The activity itself is the click listener for every control button and the row-click and
 * row-menu listener passed to each PlaylistAdapter it creates.
 */
public class Audio427004 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
  /**
   * Codes 1 to 3 serve three purposes: they are the context-menu group ids, the selector
   * handleStorageRequest switches on, and the requestCode passed to requestPermissions, which
   * onRequestPermissionsResult switches on again.
   */
  private static final int WRITE_RINGTONE_PERMISSION_REQUEST = 1;
  private static final int WRITE_NOTIFICATION_PERMISSION_REQUEST = 2;
  private static final int WRITE_ALARM_PERMISSION_REQUEST = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult watches for it. It is kept
   * apart from the permission codes because results arrive through a different callback.
   */
  private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
  /**
   * Managed-dialog ids passed to showDialog and removeDialog. They share numbers with the
   * permission codes, but dialog ids and request codes never meet in the same callback.
   */
  private static final int DIALOG_ITEM_INFO_ID = 2;
  private static final int GET_TRACK_INFO_DIALOG_ID = 3;

  private static    boolean              defaultsEnabled    = true;
  /**
   * Shared by every instance; isParentReachable asks it whether a parent screen exists under the
   * "material" key.
   */
  private static    AndromoActivity.ParentNavigation parentHelper = new AndromoActivity.ParentNavigation();
  /**
   * -1 means the accent color has not been read yet; onCreate fills it from AppInfo once, and the
   * share text uses it when it asks for the app name.
   */
  int accentColor = -1;
  /**
   * The track-info fields are kept so the info dialog can be refilled after a configuration
   * change; onSaveInstanceState writes each one and onCreate reads it back.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose metadata is being fetched. While it is non-null the progress dialog is expected
   * to be up, so it is saved as a Parcelable and the fetch restarts after rotation.
   */
  AudioItem pendingItem;
  /**
   * The metadata task in flight. It is cancelled when the progress dialog is cancelled and in
   * onDestroy, and cleared as soon as showTrackInfo runs.
   */
  ItemLoadTask runningTask;
  /**
   * Holds a live-stream uri to skip. When a stream's uri equals it, onPrepareDialog shows empty
   * metadata instead of starting LiveMetadataTask; it is written to and restored from the saved
   * state.
   */
  volatile String lastBadHtml;
  /**
   * True while the info dialog is meant to be visible. onPrepareDialog fills the views only when
   * it is set, and both dialog dismissal paths clear it.
   */
  boolean showingTrackInfo;

  /**
   * Pending sound request and the track it applies to, with -1 meaning nothing is pending. They
   * live in fields because the answer comes back later through onActivityResult or
   * onRequestPermissionsResult, and every path that ends a request resets both to -1.
   */
  private int  permissionRequestCode  = -1;
  private int  permissionTrackIndex   = -1;
  // Streaming type preference
  private PlaybackType streamType = PlaybackType.STREAM;
  // Toast reused for all messages
  private Toast toast = null;
  // Highlight / theme color for buttons and other controls
  private int highlightColor = 0xDFFFFFFF;
  // Dim color for buttons and other controls
  private int dimColor = 0xDFFFFFFF;
  // Player service
  private AudioService       audioService;
  /**
   * serviceBound becomes true only in onServiceConnected. bindRequested covers the gap between
   * bindService and that callback, so onStart does not bind twice; onStop clears both after
   * unbinding.
   */
  private boolean            serviceBound    = false;
  private boolean            bindRequested   = false;
  private AudioServiceReceiver audioServiceReceiver;
  // Playlist manager service
  private PlaylistManagerReceiver playlistReceiver;
  // Ringtone saver
  private SetRingtoneReceiver ringtoneReceiver;
  // Cache service
  private AudioCacheService audioCacheService;
  /**
   * Set by cacheConnection. The code reads audioCacheService for null instead of this flag.
   */
  private boolean cacheBound;
  // Player preferences
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean allowShareMenu = true;
  // Current player status text
  private String  statusText;
  // UI fields
  private ImageButton playButton;
  private ImageButton pauseButton;
  private TextView    titleView;
  /**
   * blinkTask flips this on each tick. It controls the elapsed-time view rather than the title
   * view.
   */
  private boolean     titleBlinkVisible = false;
  protected RecyclerView       recyclerView;
  protected LinearLayoutManager layoutManager;
  private SeekBar       seekBar;
  private TextView      currentTimeView;
  private TextView      totalTimeView;
  /**
   * Created when the activity is constructed, so posted runnables run on the main thread. That is
   * why showTrackInfo and the asset error path can be entered from task callbacks and still touch
   * views.
   */
  private final Handler handler         = new Handler();
  private View trackInfoView;
  // Playlist
  private Playlist              playlist;
  // First track to play
  private int autoPlayTrack = -1;
  // Auto-play after loading
  private boolean autoPlayPending;
  // Toolbar color
  private int toolbarColor;
  // Manages adding / removing broadcast receivers
  private LocalBroadcastManager broadcastManager;
  // Synchronizes the cache states with the playlist
  private CacheSyncTask cacheTask;
  /**
   * -1 until onCreate reads the rotation of the default display.
   */
  private int displayRotation = -1;
  /**
   * Set when the activity hands over a retained instance for a configuration change, and cleared
   * again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Dropped when the cache service disconnects.
   */
  private ConnectionHolder connectionHolder;
  // Track list reloading
  private MenuItem refreshItem;
  /**
   * progressWhenReady defers the refresh animation until the refresh menu item exists. needRefresh
   * decides whether that menu item is kept at all. playlistExpandable says the list must come
   * through the playlist manager. All three survive rotation through the saved state.
   */
  private boolean progressWhenReady;
  private boolean needRefresh;
  private boolean playlistExpandable;

  // Binding
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      // The binder carries the service in serviceRef, and get() may yield null, so every later use
      // in this callback checks audioService first.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
      serviceBound = true;
      // The UI is refreshed before the playlists are reconciled. Until then
      // isCurrentPlaylistPlaying may be false, so the controls can briefly show the disabled
      // state.
      updatePlayerUi();
      // When the service reconnects while paused on this list, the elapsed time starts blinking as
      // it would have after a Paused broadcast.
      if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTask != null) {
          blinkTask.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist otherplaylist = audioService.getPlaylist();
        if (otherplaylist != null && otherplaylist.size() != 0) {
          // If the service already holds a list with the same content, the activity adopts the
          // service's instance. Both sides then share one current index and state, and the adapter
          // is switched to that instance too.
          if (playlist.isSamePlaylist(otherplaylist)) {
            playlist = otherplaylist;
            audioService.bookmarkPosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(otherplaylist);
            }
          }
        } else {
          // Empty or no current playlist; give it ours
          audioService.setPlaylist(playlist);
          audioService.bookmarkPosition = 0;
          audioService.setAutoPlay(false);
        }
        // An explicit AutoPlayTrack index from the launching intent wins over autoPlayPending.
        // Both are cleared once used, so a later reconnect does not start playback again. As in
        // refreshAdapter, the track plays only if the service is stopped or paused on another list.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          // Otherwise, track 0
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
      // Update repeat and shuffle indicators
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared here. bindRequested stays true, so onStart will not bind
      // again until onStop has unbound and reset it.
      serviceBound = false;
    }
  };

  // Cache service
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
      // setSharedCacheFile gets a name common to all audio screens, while setCacheFile gets one
      // specific to this screen.
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preload("Audio427004_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      connectionHolder = null;
    }
  };

  /**
   * Toggles the elapsed-time view between visible and invisible on every tick. It is started when
   * playback is paused on this list, and stopTitleBlink stops it and leaves the view visible.
   */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkVisible ?
                                      View.VISIBLE : View.INVISIBLE);
        titleBlinkVisible = !titleBlinkVisible;
      }
    }
  });

  // Updates the seek bar and the elapsed time once a second while playing
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Reschedules itself every 1000 ms only while the service reports isPlaying. Once playback
      // pauses or stops, the next run does not repost, so the loop ends without explicit removal.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 means the service has no position. Progress is set to -1, which the
          // SeekBar clamps to its minimum, and the time reads 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }
  };

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Local broadcasts are used for all three receivers, so only broadcasts sent inside this app
    // reach them.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio427004_activity_title);

    // Inflate the music controls
    ViewStub v = (ViewStub) findViewById(R.id.music_controls);
    // The controls are inflated into the ViewStub. With NO_ID the inflated root keeps the id from
    // its own layout, and onToolbarSwatchReady later finds it by R.id.music_controls.
    if (v != null) {
      v.setLayoutResource(R.layout.music_controls);
      v.setInflatedId(View.NO_ID);
      View inflatedView = v.inflate();
      if (inflatedView == null) {
        v.setVisibility(View.GONE);
      }
    }

    // Set up buttons
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // Set up the recycler
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AppUtils.getAppLabelId(this);
    }
    boolean restoringTrackInfo;
    // Restoring state: track info counts as being restored if the dialog was showing or a metadata
    // fetch was pending. In that case the playlist load below is given 0 instead of a one-day
    // maximum age.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // If there's a saved AudioItem then we're getting metadata
      if (pendingItem != null) {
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
      // Restoring statusText also puts it back in the title view, so the last now-playing text
      // reappears before the service reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack is -1 when absent. onServiceConnected or refreshAdapter plays the track once
      // both a playlist and the service are available.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;
    // Without a playlist from the manager, build it from the resources
    if (!Audio427004_PlaylistManager.isLoading(this)) {
      // Check if list is expandable
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio427004_track_types, R.array.Audio427004_track_files);
      if (playlistExpandable) {
        // needRefresh keeps the refresh item in the options menu. The loaded list arrives later as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        needRefresh = true;
        // Accept a saved playlist up to one day old unless track info is being restored
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        // From static resources
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio427004/playlist_856301_739462_427004";
        builder = builder.addTracks(this, R.array.Audio427004_track_files, R.array.Audio427004_track_titles, R.array.Audio427004_track_descriptions, R.array.Audio427004_track_types);
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        playlist = builder.build();
        // refreshAdapter installs the list in the RecyclerView and restores the saved scroll
        // position.
        refreshAdapter();
      }
    } else {
      // The busy manager's list shows until its broadcast brings the new one
      playlist = Audio427004_PlaylistManager.getCurrentPlaylist();
      if (playlist != null) {
        refreshAdapter();
      }
      // Detect playlist expandability only on a fresh start
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio427004_track_types, R.array.Audio427004_track_files);
        needRefresh = playlistExpandable;
      }
      // See if we need refresh animation
      if (Audio427004_PlaylistManager.isExpanding(this)) {
        startRefreshing();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front, even when
    // nothing is playing.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Get display rotation
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
    // -1 tells applyTheme to derive the highlight color from the toolbar theme.
    // onToolbarSwatchReady calls it again with a concrete color later.
    applyTheme(-1);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio427004_activity_title);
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

  @Override
  protected boolean isParentReachable() {
    // The parent screen can be navigated to only if the shared helper finds one under the
    // "material" key.
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // These are managed dialogs. onCreateDialog runs once per id until removeDialog is called, and
    // onPrepareDialog runs before every show, so the per-show work lives there.
    switch (id) {
      case DIALOG_ITEM_INFO_ID: {
        // The inflated view is kept in a field because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      }

      case GET_TRACK_INFO_DIALOG_ID: {
        // Cancelling the progress dialog cancels the task and removes the dialog. The next
        // showDialog then creates a fresh dialog and onPrepareDialog starts a new fetch.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (runningTask != null) {
              runningTask.cancel(true);
              runningTask = null;
              pendingItem = null;
              removeDialog(GET_TRACK_INFO_DIALOG_ID);
            }
          }
        });
        return progressDialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Modify dialog contents before it's shown
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_ITEM_INFO_ID:
        // Each section below follows the same pattern: its heading, divider line and text are
        // shown only when the value is non-null and non-empty, and otherwise all three are set to
        // GONE so no empty heading remains.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            // An empty or missing title falls back to a fixed resource string, so the title row is
            // never blank.
            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
          }
          // ARTIST
          View vtv = trackInfoView.findViewById(R.id.artist_heading);
          View vdiv = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // See if there's any text
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            // Show them
            if (vtv != null) {
              vtv.setVisibility(View.VISIBLE);
            }
            if (vdiv != null) {
              vdiv.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide them
            if (vtv != null) {
              vtv.setVisibility(View.GONE);
            }
            if (vdiv != null) {
              vdiv.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          // ALBUM
          vtv = trackInfoView.findViewById(R.id.album_heading);
          vdiv = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          // See if there's any text
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            // Show them
            if (vtv != null) {
              vtv.setVisibility(View.VISIBLE);
            }
            if (vdiv != null) {
              vdiv.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide them
            if (vtv != null) {
              vtv.setVisibility(View.GONE);
            }
            if (vdiv != null) {
              vdiv.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          // YEAR
          vtv = trackInfoView.findViewById(R.id.year_heading);
          vdiv = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          // See if there's any text
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            // Show them
            if (vtv != null) {
              vtv.setVisibility(View.VISIBLE);
            }
            if (vdiv != null) {
              vdiv.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide them
            if (vtv != null) {
              vtv.setVisibility(View.GONE);
            }
            if (vdiv != null) {
              vdiv.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          // SHOUTCAST
          vtv = trackInfoView.findViewById(R.id.shoutcast_heading);
          vdiv = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          // See if there's any text
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            // Show them
            if (vtv != null) {
              vtv.setVisibility(View.VISIBLE);
            }
            if (vdiv != null) {
              vdiv.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            // Hide them
            if (vtv != null) {
              vtv.setVisibility(View.GONE);
            }
            if (vdiv != null) {
              vdiv.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          // DESCRIPTION
          vtv = trackInfoView.findViewById(R.id.description_heading);
          vdiv = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          // See if there's any text
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            // Show them
            if (vtv != null) {
              vtv.setVisibility(View.VISIBLE);
            }
            if (vdiv != null) {
              vdiv.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              // Restore the scroll position
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog is laid out; scrolling now
                // would be lost against a view with no height yet. trackInfoScrollY is the
                // restored value after rotation and 0 for a newly opened dialog.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            // Hide them
            if (vtv != null) {
              vtv.setVisibility(View.GONE);
            }
            if (vdiv != null) {
              vdiv.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;

      case GET_TRACK_INFO_DIALOG_ID: {
        // The fetch starts here rather than at the menu click, so when the system re-shows a
        // managed dialog after rotation, the restored pendingItem triggers a new fetch.
        final AudioItem item = pendingItem;
        // Fetch the metadata for just this item
        if (item != null) {
          if (item.type.isLiveStream()) {
            // For a live stream the metadata is fetched from its uri unless that uri equals
            // lastBadHtml. In that case, or after the early return is skipped, the dialog is
            // filled at once with empty metadata.
            if (isNewHtml(item.uri)) {
              pendingItem = item;
              // Handles live metadata
              CacheFetchTask task = new CacheFetchTask(new Audio427004_TrackInfoDownloadListener(this, item));
              runningTask = task;
              task.execute(new String[]{item.uri});
              return;
            }
            showTrackInfo(item, TrackMetadata.empty());
          } else {
            pendingItem = item;
            // Handles MP3 tags or static text info
            TrackInfoListener receiver = new Audio427004_TrackInfoLoadListener(this, item);
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(receiver);
              runningTask = task;
              try {
                String uri = item.uri;
                // After a restart the list may still be loading; its folder is this one.
                String folder = playlist != null ? playlist.folder : "Audio427004/playlist_856301_739462_427004";
                // Assets sit under the playlist folder when one is set. For example, folder
                // "audio" and uri "a.mp3" give "audio/a.mp3", while a null or empty folder gives
                // "a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                // openFd throws IOException when the asset cannot be opened as a file descriptor.
                // The catch clears the task state and shows the dialog with empty metadata
                // instead.
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              } catch (IOException e) {
                e.printStackTrace();
                runningTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new Audio427004_TrackInfoFallbackTask(this, item));
                }
              }
            } else {
              // Items that are neither live streams nor assets have their tags read from their uri
              // by MetadataFetchTask.
              MetadataFetchTask task = new MetadataFetchTask(receiver);
              runningTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no pending item there is nothing to fetch. Removal, with a toast, is posted so it
          // happens after the dialog system finishes preparing and showing this dialog.
          if (handler != null) {
            handler.post(new Audio427004_TrackInfoErrorTask(this));
          }
        }
        break;
      }

      default:
        break;
    }
  }

  @Override
  protected void onDestroy() {
    // Stop the metadata task if still running
    if (runningTask != null) {
      // The metadata task is cancelled before the activity goes away. Its listener would otherwise
      // post showDialog to a dead activity.
      runningTask.cancel(true);
      runningTask = null;
    }
    pendingItem = null;
    // Only the reference is dropped here; the service was already unbound in onStop.
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Save selected index so we return to the same item
    savePreferences();
    retainingInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Written only while a fetch is pending. Its presence on restore is what marks track info as
    // being restored.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the info dialog is showing. Otherwise the
    // previously stored offset is written, or nothing if none was captured.
    if (showingTrackInfo && trackInfoView != null) {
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
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    streamType = PodcastPreferences.getPlaybackType(this);
    // Bind the player service
    if (!serviceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("com.example.anuelaa.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Register the broadcast listeners
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.anuelaa.broadcast.STATE_CHANGED");
      filter.addAction("com.example.anuelaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.example.anuelaa.broadcast.POSITION_CHANGED");
      filter.addAction("com.example.anuelaa.broadcast.TRACK_CHANGED");
      filter.addAction("com.example.anuelaa.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.anuelaa.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.example.anuelaa.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.example.anuelaa.Audio427004.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.example.anuelaa.Audio427004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.example.anuelaa.Audio427004.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.example.anuelaa.Audio427004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.example.anuelaa.Audio427004.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // This may run before the service connects. The controls then show their disabled state until
    // onServiceConnected calls it again.
    updatePlayerUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // On return to the screen an expandable list is re-synced from the manager's status. If the
    // manager has expanded but not yet delivered, the list is expanded again; if it is saved, it
    // is reloaded with a one-day maximum age.
    if (playlistExpandable) {
      AdHelper.onActivityRestart();
      PlaylistStatus status = Audio427004_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Save the playlist if necessary
    if (this.playlistExpandable) {
      // An expandable list is written back through the manager only when the manager reports it is
      // not saved yet. This avoids rewriting the JSON file on every stop.
      if (!Audio427004_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }
    // Stop the cache task if still running
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // Unbind the service, also when it has not connected yet or has disconnected
    if (bindRequested) {
      // Unbinding clears both flags, so the next onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Unregister the broadcast listeners
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached view references are cleared so they are looked up again on the next start.
    titleView = null;
    seekBar = null;
    stopRefreshing();
    // The blink starts again when the service reconnects after onStart.
    stopTitleBlink();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int textColor) {
    // -1 means no swatch color was found. The controls keep their background, but the text color
    // is still applied.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    Intent intent;
    switch (id) {
      case R.id.prev:
        // When the service is playing this list, the previous/next command goes to the service.
        // Otherwise only the local playlist's current index moves, and the list is redrawn to show
        // the new selection.
        if (isCurrentPlaylistPlaying()) {
          intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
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
        if (isCurrentPlaylistPlaying()) {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.play:
        if (audioService != null) {
          // Play always hands the service this list first and starts at the playlist's current
          // index, or at 0 without a playlist.
          audioService.setPlaylist(playlist);
          audioService.bookmarkPosition = 0;
          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.example.anuelaa.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
          startService(intent);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;

      case R.id.pause:
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;

      case R.id.indicator_shuffle:
        // Shuffle toggles between SEQUENTIAL and SHUFFLE. The mode is read from preferences, so it
        // reflects the last saved choice.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;

      case R.id.indicator_repeat:
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a toast confirms each
        // step.
        Playlist.RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
        break;
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Every entry uses the track index as its item id and the action as its group id, and
    // onContextItemSelected decodes both. Group 6 is track info, 1 is ringtone, 2 is notification
    // sound, 3 is alarm and 4 is share. The ringtone entry appears only on devices with a phone
    // radio.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, index, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (allowRingtone) {
        if (hasPhoneService()) {
          menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
      }
      if (allowNotificationSound) {
        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (allowAlarmSound) {
        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (allowShare) {
        menu.add(4, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index set by populateContextMenu. -1 marks items that belong to the
    // superclass.
    int selectedIndex = item.getItemId();
    if (selectedIndex == -1) {
      return super.onContextItemSelected(item);
    }
    Intent intent = null;
    boolean trackAnalytics = false;
    final int SHOW_TRACK_INFO_ID = 6;
    switch (item.getGroupId()) {
      case SHOW_TRACK_INFO_ID:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(selectedIndex);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            // The item is handed to the progress dialog through pendingItem; onPrepareDialog of
            // GET_TRACK_INFO_DIALOG_ID starts the fetch.
            pendingItem = audioItem;
            showDialog(GET_TRACK_INFO_DIALOG_ID);
          }
        }
        break;

      case 1:
        if (allowRingtone) {
          // Setting a sound needs two grants in turn. The first is system write-settings, handled
          // through a settings screen and onActivityResult. The second is external-storage write,
          // handled inside handleStorageRequest.
          if (canWriteSettings()) {
            handleStorageRequest(WRITE_RINGTONE_PERMISSION_REQUEST, selectedIndex);
          } else {
            requestWriteSettingsPermission(WRITE_RINGTONE_PERMISSION_REQUEST, selectedIndex);
          }
        }
        break;

      case 2:
        if (allowNotificationSound) {
          if (canWriteSettings()) {
            handleStorageRequest(WRITE_NOTIFICATION_PERMISSION_REQUEST, selectedIndex);
          } else {
            requestWriteSettingsPermission(WRITE_NOTIFICATION_PERMISSION_REQUEST, selectedIndex);
          }
        }
        break;

      case 3:
        if (allowAlarmSound) {
          if (canWriteSettings()) {
            handleStorageRequest(WRITE_ALARM_PERMISSION_REQUEST, selectedIndex);
          } else {
            requestWriteSettingsPermission(WRITE_ALARM_PERMISSION_REQUEST, selectedIndex);
          }
        }
        break;

      case 4:
        if (allowShare) {
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(selectedIndex);
            if (audioItem != null) {
              // The share text is the formatted item, with a fallback to the app name when the
              // formatted text is empty.
              String nowPlayingText = formatNowPlaying(audioItem);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppLabel(this, accentColor));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                .show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      case 11:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(selectedIndex);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code. Two PendingIntents with equal intents
            // and equal codes would otherwise resolve to one shared instance and overwrite each
            // other's extras.
            int requestCode = IdGenerator.next();
            String title = audioItem.title;
            intent = new Intent("com.example.anuelaa.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.example.anuelaa.extra.TRACK_INDEX", selectedIndex);
            intent.putExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              intent.putExtra("com.example.anuelaa.extra.PLAYLIST_ID", playlist.id);
            }
            intent.putExtra("com.example.anuelaa.extra.PLAYLIST_MANAGER_PREFIX",
              Audio427004_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.example.anuelaa.extra.TITLE", title);
            }
            // Lets the service load the playlist if needed
            Intent pmintent = Audio427004_PlaylistManager.createLoadIntent(this, "Audio427004_playlist.json");
            intent.putExtra("com.example.anuelaa.extra.PLAYLIST_LOAD_INTENT", PendingIntent.
              getService(this, IdGenerator.next(), pmintent, 0));
            // The cache starts playback once the file is downloaded
            PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
            if (pi != null) {
              // A bound cache service is called directly; otherwise the same request goes out as a
              // DOWNLOAD intent whose extras carry the autoplay PendingIntent.
              if (audioCacheService != null) {
                audioCacheService.download(audioItem.uri, false, true, pi);
              } else {
                intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.example.player.extra.AUTOPLAY", true);
                intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pi);
                startService(intent);
              }
              trackAnalytics = true;
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).
                show();
            }
          }
        }
        break;

      case 12:
        // Group 12 queues a download without autoplay. Live streams and items that are not
        // cacheable are ignored.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(selectedIndex);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.downloadNoOverwrite(audioItem.uri);
            } else {
              intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.example.player.extra.AUTOPLAY", false);
              startService(intent);
            }
          }
        }
        break;

      case 13:
        // Cancelling a download needs the bound cache service; there is no intent fallback for it.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(selectedIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        break;

      case 14:
      case 15:
        playTrackAt(selectedIndex);
        trackAnalytics = true;
        break;

      case 16:
        // Pause now
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the service holds this list and the chosen row is its
          // current track. Menu entries on any other row are ignored.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
            audioService.bookmarkPosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case 17:
        // Stop now
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
            audioService.bookmarkPosition = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;

      case 18:
        if (audioService != null && playlist != null) {
          boolean positionReset = false;
          // Rewinding the current track also seeks the service to 0. For any other track only the
          // cache's stored resume position is reset, which needs a bound cache service.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
            audioService.bookmarkPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getUri(selectedIndex), 0);
            }
            positionReset = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getUri(selectedIndex), 0);
            positionReset = true;
          }
          if (positionReset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        // Deletes the cached copy, directly when the cache service is bound or through a DELETE
        // intent otherwise.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(selectedIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(audioItem.uri);
            } else {
              intent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    if (trackAnalytics) {
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Move Share item into the ActionBar
    if (allowShareMenu) {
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
    // Only keep the refresh item when the playlist can be refreshed
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshing();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean returnValue = false;
    Intent intent;
    switch (item.getItemId()) {
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          returnValue = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          returnValue = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          returnValue = true;
        }
        break;

      // Unlike the repeat items, the shuffle items leave returnValue false, so the superclass
      // handler also receives them.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        returnValue = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        returnValue = true;
        break;

      case R.id.share:
        String listeningTo = "";
        // The share text comes from the service when it has a track. The now-playing text is used
        // unless it is empty or equals the no-track string, and the item's uri is appended when it
        // has a link. Otherwise the playlist's current item is formatted, and the app name is the
        // last fallback.
        if (audioService != null && audioService.hasTrack()) {
          String nowPlayingText = audioService.getNowPlayingText();
          if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals
            (getString(R.string.no_track))) {
            listeningTo = getString(R.string.listening_to, nowPlayingText);
          }
          // Append the item's link if it has one
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.hasShareableUri()) {
            String webSite = audioItem.uri;
            if (listeningTo.length() > 0) {
              listeningTo += " ";
            }
            listeningTo += webSite;
          }
        } else {
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem audioItem = playlist.getCurrentItem();
            listeningTo = formatNowPlaying(audioItem);
          }
        }
        if (listeningTo.length() == 0) {
          listeningTo = getString(R.string.listening_to, AppUtils.getAppLabel(this, accentColor));
        }
        Intent intent1 = new Intent(Intent.ACTION_SEND);
        intent1.setType("text/plain");
        intent1.putExtra(Intent.EXTRA_TEXT, listeningTo);
        startActivity(intent1);
        returnValue = true;
        break;

      case R.id.refresh:
        // The list position is saved first so the expanded list can scroll back to it; the
        // expansion result arrives as PLAYLIST_EXPANDED.
        savePreferences();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        returnValue = true;
        break;
    }
    if (!returnValue) {
      returnValue = super.onOptionsItemSelected(item);
    }
    return returnValue;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entry that matches the stored shuffle mode and the one that matches the
    // stored repeat mode. Any mode other than ONE_TRACK or ALL_TRACKS maps to the off entry.
    MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
    if (shuffle != null) {
      SubMenu submenu = shuffle.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        MenuItem modeItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    MenuItem mode = menu.findItem(R.id.repeat_mode);
    if (mode != null) {
      SubMenu submenu = mode.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int modeId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            modeId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            modeId = R.id.repeat_mode_all;
            break;

          default:
            break;
        }
        MenuItem modeItem = submenu.findItem(modeId);
        if (modeItem != null) {
          modeItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case WRITE_RINGTONE_PERMISSION_REQUEST:
        // Each permission code maps to its RingtoneManager type, and the track index comes from
        // the pending field. The pending request is cleared afterwards whether or not the grant
        // succeeded.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case WRITE_NOTIFICATION_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case WRITE_ALARM_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionTrackIndex = -1;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // On return from the system settings screen, the storage step continues only if write access
    // is now granted and the request is still pending. Otherwise the pending request is dropped.
    if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
          handleStorageRequest(permissionRequestCode, permissionTrackIndex);
        }
      } else {
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  private static String getAnalyticsEventName() {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds the "listening to" text for an item: its title with the non-empty
   * details in parentheses, followed by its link if it has one.
   */
  private String formatNowPlaying(AudioItem item) {
    // For example, title "Song", artist "A", album null and year "1999" give "Song (A, 1999)",
    // with " " and the uri appended if the item has a link. An item without a title falls back to
    // its uri, and the result is always wrapped in the listening_to string.
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        StringBuilder details = new StringBuilder();
        String[] parts = {item.artist, item.album, item.year};
        for (String part : parts) {
          if (part != null && part.length() > 0) {
            if (details.length() > 0) {
              details.append(", ");
            }
            details.append(part);
          }
        }
        if (details.length() > 0) {
          title = title + " (" + details + ")";
        }
        text = item.hasShareableUri() ? title + " " + item.uri : title;
      } else if (item.uri != null && item.uri.length() > 0) {
        text = item.uri;
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * Saves the list position and the playlist state to the activity preferences.
   */
  private void savePreferences() {
    // Stores the first fully visible row, with 0 when none is fully visible, plus the playback
    // state and current index. refreshAdapter reads listIndex back to restore the scroll.
    if (layoutManager != null) {
      int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItem == RecyclerView.NO_POSITION) {
        firstItem = 0;
      }
      SharedPreferences sp = getPreferences(MODE_PRIVATE);
      if (sp != null) {
        SharedPreferences.Editor ed = sp.edit();
        if (ed != null) {
          ed.putInt("listIndex", firstItem);
          if (playlist != null) {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }
          ed.commit();
        }
      }
    }
  }

  /**
   * Checks whether the service is using this activity's playlist.
   * @return true if the service's playlist is ours, false otherwise.
   */
  private boolean isCurrentPlaylistPlaying() {
    // True only when both sides exist and the service's playlist has the same content as this one.
    // Most service-bound actions and every service broadcast are gated on it.
    return audioService != null && playlist != null && playlist.isSamePlaylist(
      audioService.getPlaylist());
  }

  /**
   * Hands a new playlist to the service, carrying over the current track when
   * the service's playlist has the same content.
   */
  private void applyPlaylist(Playlist playlistToPlay) {
    // When the service's list does not match this activity's list, the new list is applied only if
    // it has the same content as the service's list. In that case the service's current item is
    // located in it: first by the service index if that still points at the same item, then by
    // item, then by uri.
    if (audioService != null && playlistToPlay != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.logDebug();
        if (!currentPlaylist.isSameContent(this.playlist)) {
          if (!currentPlaylist.isSamePlaylist(playlistToPlay)) {
            return;
          }
          int currentListIndex = currentPlaylist.getCurrentIndex();
          if (currentListIndex == -1
            || !AudioItem.areSame(currentPlaylist.getItem(currentListIndex), audioService.getCurrentItem())) {
            // Look the service's item up in the new playlist
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              currentListIndex = playlistToPlay.indexOf(item);
              if (currentListIndex == -1) {
                currentListIndex = playlistToPlay.indexOf(item.uri);
              }
            } else {
              currentListIndex = -1;
            }
          }
          // An index that is not found stays -1, fails isValidIndex and leaves the new list's own
          // current index untouched.
          if (playlistToPlay.isValidIndex(currentListIndex)) {
            playlistToPlay.setCurrentIndex(currentListIndex);
          }
        }
        // The new list takes on the service's playback state before it replaces the service's
        // list, so the UI does not read a stale state.
        playlistToPlay.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(playlistToPlay);
      audioService.bookmarkPosition = 0;
    }
  }

  @Override
  public void onItemClick(int index) {
    // Negative indexes from the adapter are ignored.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Returns the internal shared preference setting for the repeat mode.
   * @return the shared preference for repeat mode, or the playlist
   * setting if none is found there.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences sp = getPlayerPreferences();
    if (sp != null) {
      // The mode is stored by enum name, with OFF as the default. The fallbacks below try the
      // playlist, then the service, then OFF.
      String theModeName = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(theModeName);
    }
    // In case we could not get it from preferences
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Returns the internal shared preference setting for the shuffle mode.
   * @return the shared preference for playlist mode, or the playlist setting
   * if none is found there.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences sp = getPlayerPreferences();
    if (sp != null) {
      String theModeName = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(theModeName);
    }
    // Couldn't get it from preferences?
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Update the repeat indicator.
   * @param repeatMode is the current mode.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      // OFF shows the plain icon dimmed. ONE_TRACK shows the repeat-one icon highlighted.
      // ALL_TRACKS shows the plain icon highlighted, so the two repeat states differ by icon and
      // OFF differs by tint.
      switch (repeatMode) {
        case OFF:
          imageButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          imageButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          imageButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
          imageButton.setColorFilter(colorPrimary);
          imageButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          imageButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_repeat_black_24dp));
          imageButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Update the shuffle indicator.
   * @param shuffleMode is the current mode.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
          shuffleButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;

        // SHUFFLE only changes the tint and keeps whatever shuffle icon is already set.
        case SHUFFLE:
          shuffleButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          shuffleButton.setImageDrawable(getResources()
            .getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Set the playlist mode.  Unlike updateShuffleIndicator, it also sets the
   * preference and playlist shuffleMode accordingly.
   * @param mode is the mode to set.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
    if (playlist != null) {
      // The local list is reshuffled every time shuffle is turned on.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist otherPlaylist = null;
    if (audioService != null) {
      otherPlaylist = audioService.getPlaylist();
    }
    if (otherPlaylist != null) {
      otherPlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean canShuffle = true;
        if (playlist != null) {
          // The service's list is shuffled only if its order differs from the local one. When both
          // are the same instance it was just shuffled above, and shuffling again would be
          // redundant.
          canShuffle = !otherPlaylist.hasSameOrder(playlist);
        }
        if (canShuffle) {
          otherPlaylist.shuffle();
        }
      }
    }
    // Update the indicator
    updateShuffleIndicator(mode);
    // Persist the mode
    SharedPreferences sp = getPlayerPreferences();
    // Saved with commit, so the mode is on disk before getShuffleMode reads it back.
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString("PLAYLIST_MODE", mode.name());
        ed.commit();
      }
    }
    // Show feedback
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Set the repeat mode.  Unlike updateRepeatIndicator, it also sets the
   * preference, the service and the playlist repeatMode accordingly.
   * @param mode is the mode to set.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    // Repeat mode is pushed to the service, the local playlist, the indicator and the preferences.
    // A null message skips the toast, which is how the options-menu path stays silent.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    // Update the indicator
    updateRepeatIndicator(mode);
    // Persist the mode
    SharedPreferences sp = getPlayerPreferences();
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString("REPEAT_MODE", mode.name());
        ed.commit();
      }
    }
    // Show feedback
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }

  /**
   * Return a preferences handle for getting and setting shared preferences.
   * @return a SharedPreferences.
   */
  private SharedPreferences getPlayerPreferences() {
    // A fixed file name shared by all audio activities, so shuffle and repeat choices carry over
    // between them.
    return getSharedPreferences("com.example.anuelaa.AudioActivity", MODE_PRIVATE);
  }

  private boolean isNewHtml(String newHtml) {
    // A null uri never counts as new. Any other uri counts as new unless it equals lastBadHtml.
    return newHtml != null && !newHtml.equals(lastBadHtml);
  }

  private boolean isCachedFile(String key) {
    // True only when the cache service is bound, the key is non-empty and the file at the path the
    // cache service gives for it exists.
    return audioCacheService != null && key != null && key.length() > 0
      && new File(audioCacheService.getCachePath(key)).exists();
  }

  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // Task references are cleared right away, on whatever thread the listener fires, and all view
    // work is posted to the main thread.
    runningTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // First, remove the progress dialog
          removeDialog(GET_TRACK_INFO_DIALOG_ID);
          // Identity comparison: only the shared empty instance counts as no metadata. Any other
          // instance fills the title and server lines.
          if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            // Title and song
            if (metadata.getSongTitle().length() > 0) {
              // For example, item title "Radio" and song title "Tune" give "Radio", a blank line
              // and "Tune".
              trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // Shoutcast metadata
            StringBuilder messageBuilder = new StringBuilder();
            // A nonzero server status means online. Each statistic then goes on its own line
            // through formatted string resources.
            int detailLabelId = metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
            messageBuilder.append(getString(detailLabelId));
            messageBuilder.append(newLine);
            messageBuilder.append(getString(R.string.metadata_current_listeners, metadata.currentListeners,
                metadata.uniqueListeners));
            messageBuilder.append(newLine);
            messageBuilder.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            messageBuilder.append(newLine);
            messageBuilder.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            messageBuilder.append(newLine);
            messageBuilder.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = messageBuilder.toString();
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are always blanked here, so their sections hide. The
          // description always comes from the item, and the scroll resets to the top.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_ITEM_INFO_ID);
          isNewHtml(item.uri);
        }
      });
    }
  }

  // The steps of showTrackInfo for the track-info listeners: the task is done, the dialog scrolls
  // from the top, and no item waits for its info.
  void clearTrackInfoTask() {
    runningTask = null;
  }

  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  void clearTrackInfoItem() {
    pendingItem = null;
  }

  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      // A single toast is reused, so a new message replaces the one on screen instead of queueing
      // behind it.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Update the button icons and text according to the theme.
   * @param theme is the color to apply, or -1 to derive it from the toolbar theme.
   */
  private void applyTheme(int theme) {
    // With -1 the highlight becomes the contrast color of the toolbar theme's color. When the
    // theme attribute resolves to 0 the previous highlightColor is kept.
    if (theme == -1) {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        theme = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        highlightColor = theme;
      }
    } else {
      highlightColor = theme;
    }
    // Dim colors
    dimColor = highlightColor;
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), highlightColor);
    }

    // Main controls and time labels take the highlight color, while shuffle and repeat start dim
    // until their indicators are updated.
    ImageView ib = (ImageView) findViewById(R.id.play);
    if (ib != null) {
      ib.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ib = (ImageView) findViewById(R.id.pause);
    if (ib != null) {
      ib.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(highlightColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(highlightColor);
    }
    ib = (ImageView) findViewById(R.id.prev);
    if (ib != null) {
      ib.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ib = (ImageView) findViewById(R.id.next);
    if (ib != null) {
      ib.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
    }
    ib = (ImageView) findViewById(R.id.indicator_shuffle);
    if (ib != null) {
      ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    ib = (ImageView) findViewById(R.id.indicator_repeat);
    if (ib != null) {
      ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(highlightColor);
    }
  }

  private void setTrackTitle(String text) {
    // statusText records the last shown text even if the view is missing, so it can be saved and
    // compared against the no-track string.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Changes the track and starts it playing as soon as possible.
   *
   * @param index is the index of the track in the playlist.
   */
  private void playTrackAt(int index) {
    AudioItem audioItem;
    if (playlist != null) {
      // The current index is set before the service gets the list. The item comes from the
      // adapter, so without an adapter or a valid item nothing is sent to the service.
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = adapter.getItem(index);
    } else {
      audioItem = null;
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.bookmarkPosition = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.example.anuelaa.extra.TRACK_INDEX", index);
      startService(intent);
      // titleView is cleared so updatePlayerUi treats the title as unset and takes the service's
      // now-playing text.
      titleView = null;
      // If the service is not bound yet, it is bound with the same play intent; otherwise the UI
      // is refreshed at once.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  private void updatePlayerUi() {
    // The seek bar is looked up again on every call because onStop clears it.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      boolean playCurrentTrack = audioService != null && isCurrentPlaylistPlaying();
      if (playCurrentTrack) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The service's text replaces the title only when no title is shown yet or it still
          // reads as no track, so an error message set by a broadcast is not overwritten.
          if (titleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getCurrentPosition();
          String currentTimeString;
          if (position != -1) {
            seekBar.setProgress(position);
            currentTimeString = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            currentTimeString = "0:00";
          }
          setCurrentTime(currentTimeString);
          int duration = audioService.getDuration();
          String totalTimeString = "0:00";
          // If duration is -1 then it's unknown
          if (duration != -1) {
            totalTimeString = TimeFormatter.format(duration);
          }
          setTotalTime(totalTimeString);
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and the service seeks only while it plays this list. The time
            // label still follows the thumb either way.
            if (fromUser && audioService != null) {
              // Tell service to seek but only if it's in the current playlist
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              // Show the seek position
              String currentTimeString = TimeFormatter.format(progress);
              setCurrentTime(currentTimeString);
            }
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Show play or pause button.
   * @param shouldPlay if true and our playlist is in the service, shows pause; otherwise play.
   */
  private void updatePlayPauseButtons(boolean shouldPlay) {
    boolean canPlay = false;
    // Pause is shown only when playback is asked for and the service holds this list. In every
    // other case play is shown, so exactly one of the two is visible.
    if (shouldPlay && isCurrentPlaylistPlaying()) {
      canPlay = true;
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (canPlay) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (canPlay) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void stopTitleBlink() {
    // Without a found time view the blink is left running. Otherwise it stops and the view is made
    // visible, so it never ends hidden.
    if (blinkTask != null && currentTimeView != null) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void startRefreshing() {
    // Before the menu exists there is no item to animate. progressWhenReady records the request
    // and onCreateOptionsMenu starts it.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    } else {
      // Start once the menu item exists
      progressWhenReady = true;
    }
  }

  private void stopRefreshing() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  private void refreshAdapter() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once with this activity as all three listeners. Later lists are
    // swapped into it so its row layout and listeners stay the same.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427004));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences sp = getPreferences(MODE_PRIVATE);
    if (sp != null) {
      int listIndex = sp.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||. The track plays if the service is stopped, or if it is paused
        // on a different list, so a paused track of this same list is never restarted.
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrackAt(autoPlayTrack);
        }
        // The requested track is cleared even when it was not played, so it is tried once only.
        autoPlayTrack = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !sameList) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Both recognised actions are received but produce no change on this screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.anuelaa.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.example.anuelaa.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private void loadPlaylist(long maxAge) {
    // The manager answers asynchronously with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; maxAge is
    // passed through unchanged as the maximum age in milliseconds.
    Intent intent = new Intent("com.example.anuelaa.Audio427004.PlaylistManager.action.LOAD", null, this, Audio427004_PlaylistManager.class);
    intent.putExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME", "Audio427004_playlist.json");
    intent.putExtra("com.example.anuelaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.example.anuelaa.Audio427004.PlaylistManager.action.SAVE", null, this, Audio427004_PlaylistManager.class);
    intent.putExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME", "Audio427004_playlist.json");
    // The list is handed over through a static setter before the service starts, so the manager
    // saves this exact instance.
    Audio427004_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylist() {
    // The application context is used so the request does not hold this activity. The built list
    // is a template with the shared key and the current modes, and the manager fills it from the
    // resource arrays named in the extras, then saves it.
    Intent intent = new Intent("com.example.anuelaa.Audio427004.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio427004_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audio427004/playlist_856301_739462_427004";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();
    Audio427004_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.example.anuelaa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427004_track_files);
    intent.putExtra("com.example.anuelaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427004_track_titles);
    intent.putExtra("com.example.anuelaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427004_track_descriptions);
    intent.putExtra("com.example.anuelaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427004_track_types);
    intent.putExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME", "Audio427004_playlist.json");
    intent.putExtra("com.example.anuelaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshing();
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.example.anuelaa.Audio427004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist field is replaced, so it compares the service against the
        // old list. An empty service counts as matching.
        boolean hasCorrespondingService = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist newPlaylist = Audio427004_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          applyPlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // A freshly loaded list is saved again through the manager.
          savePlaylist();
          // Do we need to set the playlist on the service?
          if (hasCorrespondingService) {
            audioService.setPlaylist(playlist);
            audioService.bookmarkPosition = 0;
          }
          updatePlayerUi();
          // As in onServiceConnected, a paused service holding this list starts the elapsed-time
          // blink.
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTask != null) {
              blinkTask.start();
            }
          }
        }
      } else if ("com.example.anuelaa.Audio427004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Build the track list if it couldn't be loaded
        expandPlaylist();
      } else if ("com.example.anuelaa.Audio427004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean sameService = audioService != null
          && (audioService.getPlaylist() == null
          || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist newPlaylist = Audio427004_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          applyPlaylist(playlist);
          refreshAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Do we need to set the playlist on the service?
          if (sameService) {
            audioService.setPlaylist(playlist);
            audioService.bookmarkPosition = 0;
          }
        }
        // The refresh animation stops whether or not the manager supplied a list.
        stopRefreshing();
      } else if ("com.example.anuelaa.Audio427004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.example.anuelaa.Audio427004.PlaylistManager.broadcast.ERROR".equals(action)) {
        String value = intent.getStringExtra("com.example.anuelaa.PlaylistManager.extra.STATUS");
        PlaylistStatus status = null;
        if (value != null) {
          // The status arrives as an enum name. Among the error statuses only ERROR_EXPANDING
          // affects the screen, by stopping the refresh animation.
          status = PlaylistStatus.valueOf(value);
        }
        // Process only error statuses
        if (status != null) {
          switch (status) {
            case ERROR_LOADING:
              break;

            case ERROR_SAVING:
              break;

            case ERROR_EXPANDING:
              stopRefreshing();
              break;
          }
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only handle service broadcasts when its playlist is ours
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.example.anuelaa.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.example.anuelaa.extra.STATE");
        intent.getIntExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
        // The state arrives as an AudioService.State name and is mapped back with valueOf.
        AudioService.PlaybackState musicState = AudioService.PlaybackState.valueOf(state);
        switch (musicState) {
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;

          case Preparing:
            // Update the title
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            // Reset the seek bar
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Stopped:
            // Reset the seek bar
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            // On stop the title is blanked, unless it already shows the no-track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          case Paused:
            updatePlayPauseButtons(false);
            // Blink the elapsed time while paused
            if (blinkTask != null) {
              blinkTask.start();
            }
            break;

          default:
            break;
        }
        // Rows are redrawn after every state change so the per-row play state follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.example.anuelaa.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.example.anuelaa.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String currentTimeString = TimeFormatter.format(seekPosition);
          setCurrentTime(currentTimeString);
        }
      } else if ("com.example.anuelaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.example.anuelaa.extra.NOW_PLAYING_TEXT");
        // Empty text shows as no track. While stopped, a non-empty update is blanked unless the
        // title shows the no-track text.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else {
          // Keep the title blank while stopped
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          }
        }
        setTrackTitle(nowPlaying);
      } else if ("com.example.anuelaa.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do here
      } else if ("com.example.anuelaa.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.example.anuelaa.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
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
   * Reconciles the cache service's records with the files on disk and with what the player is
   * doing. It reads the activity's fields from a background thread, so activity must be assigned
   * before execute.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    Audio427004 activity;

    @Override
    protected Object doInBackground(Object... params) {
      boolean needToUpdateAdapter = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean canCache = NetworkState.isWifiConnected();
        boolean canAutoCache = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          // See if the service is running our playlist
          boolean isCurrentTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentAudioItem;
          // If so, get the current track
          if (isCurrentTrack) {
            currentAudioItem = activity.audioService.getCurrentItem();
          } else {
            currentAudioItem = AudioItem.empty();
          }
          int listsize = activity.playlist.size();
          for (int i = 0; i < listsize; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String key = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
              // First, see if it needs a cache sync
              if (activity.audioCacheService.isTracked(key)) {
                CacheItem ni = activity.audioCacheService.getCacheItem(key);
                // A record marked cached whose file is gone, or whose file may not be used on this
                // network, is unmarked. A DOWNLOADED record becomes cached if its file exists and
                // is reset to NONE otherwise.
                if (ni.cached) {
                  boolean isFileCached = canCache && activity.isCachedFile(ni.fileName);
                  if (!isFileCached) {
                    activity.audioCacheService.setNeedsSave(key, false);
                    needToUpdateAdapter = true;
                  }
                } else if (ni.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isFileCached = canCache && activity.isCachedFile(ni.fileName);
                  if (isFileCached) {
                    activity.audioCacheService.setNeedsSave(key, true);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                  needToUpdateAdapter = true;
                }
                CacheItem.CacheState state = ni.state;
                // Start queued downloads when allowed
                if (canAutoCache && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.downloadNoOverwrite(audioItem.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!isCurrentTrack || !isCurrentItem) {
                    // Stop orphaned playback
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                    needToUpdateAdapter = true;
                  }
                }
              }
              // The current item gets STREAMING, PLAYING or PAUSED from the service. In any other
              // service state continue skips the adapter flag, since nothing changed.
              if (isCurrentTrack && isCurrentItem) {
                // Mirror the service's state on the current item
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                } else {
                  continue;
                }
                needToUpdateAdapter = true;
              }
            }
          }
        } else {
          // Without a player only the file checks run, and continue skips items whose records
          // already agree with the disk.
          int listsize = activity.playlist.size();
          for (int i = 0; i < listsize; ++i) {
            if (isCancelled()) {
              break;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String key = audioItem.uri;
              // First, see if it needs a cache sync
              if (activity.audioCacheService.isTracked(key)) {
                CacheItem ni = activity.audioCacheService.getCacheItem(key);
                if (ni.cached) {
                  boolean isFileCached = canCache && activity.isCachedFile(ni.fileName);
                  if (isFileCached) {
                    continue;
                  }
                  activity.audioCacheService.setNeedsSave(key, false);
                } else if (ni.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean isFileCached = canCache && activity.isCachedFile(ni.fileName);
                  if (isFileCached) {
                    activity.audioCacheService.setNeedsSave(key, true);
                  } else {
                    activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                  }
                } else {
                  continue;
                }
                needToUpdateAdapter = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService service = activity.audioCacheService;
        }
      }
      return new Boolean(needToUpdateAdapter);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      Boolean updateAdapter = (Boolean) result;
      // Runs on the main thread and redraws only if the task was not cancelled and some record
      // changed.
      if (!isCancelled() && updateAdapter && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void setAsSound(int index, int ringtoneType) {
    // Ringtone files need mounted external storage. Otherwise a toast names the sound type and
    // nothing else happens.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          } else {
            // Ringtones need phone service
            if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.example.anuelaa.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.example.anuelaa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.example.anuelaa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).
                show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private String getSoundTypeName(int ringtoneType) {
    int nameId;
    switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        nameId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        nameId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        nameId = R.string.alarm_sound;
        break;
      default:
        // Only the three RingtoneManager types handled above are valid; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(nameId);
  }

  private boolean canWriteSettings() {
    boolean canWrite;
    // From API 23 writing system settings needs a separate grant checked with
    // Settings.System.canWrite. Earlier versions grant it at install time, so true is returned.
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    } else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Sets the sound once the app may write to external storage, asking for the
   * permission first if needed.
   */
  private void handleStorageRequest(int requestCode, int index) {
    // The pending code and index are stored first, because the request result returns them through
    // onRequestPermissionsResult rather than here.
    permissionRequestCode = requestCode;
    permissionTrackIndex = index;
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      // Show rationale and request permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // The permission is requested with the pending code, so
                  // onRequestPermissionsResult maps it back to the sound type.
                  ActivityCompat.requestPermissions(Audio427004.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  permissionRequestCode = -1;
                  permissionTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              permissionRequestCode = -1;
              permissionTrackIndex = -1;
            }
          }
        );
      } else {
        // No explanation needed - request permission.
        ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
      }
    } else {
      // Permission is granted.  Set it.
      switch (requestCode) {
        case WRITE_RINGTONE_PERMISSION_REQUEST:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case WRITE_NOTIFICATION_PERMISSION_REQUEST:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case WRITE_ALARM_PERMISSION_REQUEST:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;

        default:
          break;
      }
      // With the permission already granted the sound is set at once, and the pending request is
      // cleared.
      permissionRequestCode = -1;
      permissionTrackIndex = -1;
    }
  }

  /**
   * Records the pending request and asks for confirmation. Agreeing opens the system
   * write-settings screen for this package, and onActivityResult with WRITE_SETTINGS_REQUEST_CODE
   * resumes the flow; any other button or a cancel drops the request.
   */
  private void requestWriteSettingsPermission(int requestCode, int index) {
    permissionRequestCode = requestCode;
    permissionTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:" + getPackageName()));
              startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
              break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              permissionRequestCode = -1;
              permissionTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          permissionRequestCode = -1;
          permissionTrackIndex = -1;
        }
      }
    );
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // Build and show the dialog
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
      .setPositiveButton(android.R.string.ok, buttonListener)
      .setNegativeButton(android.R.string.cancel, buttonListener)
      .setOnCancelListener(cancelListener)
      .create().show();
  }

  private boolean hasPhoneService() {
    // PHONE_TYPE_NONE means the device has no phone radio. When the telephony manager is
    // unavailable, ringtones stay allowed.
    TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    boolean hasService;
    if (telMgr != null) {
      hasService = telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } else {
      // If we can't tell, assume it's true
      hasService = true;
    }
    return hasService;
  }
}
