/*
 * Shows one playlist of audio tracks with transport buttons, a seek bar, time and title text, and
 * shuffle and repeat toggles, while a bound AudioService plays the audio and reports back through
 * local broadcasts. The playlist is built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Audio427014_PlaylistManager, whose broadcasts swap in a new
 * Playlist and pass it to the service. onStart binds the service and registers the receivers;
 * onStop saves the expandable playlist, unbinds and unregisters them. Setting a ringtone from the
 * context menu passes a write-settings step, then a storage permission step, with the request
 * carried in two fields.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for every control button, and the playlist adapter calls
 * it back for row taps and for building each row's context menu.
 */
public class Audio427014 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemMenuListener {
	private static boolean trackInfoEnabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the first-level menu uses the
	 * "material" style, which decides whether the toolbar shows the up icon.
	 */
	private static AndromoActivity.ParentNavigation themeHelper = new AndromoActivity.ParentNavigation();

	/**
	 * Set by onToolbarSwatchReady and used as the background of the music controls bar.
	 */
	private int toolbarColor;
    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppLabelId; it is then passed to
     * AppUtils.getAppLabel to build the fallback share text.
     */
    int listColorTheme = -1;

    private Playlist playlist;
    /**
     * Both pending fields use -1 for "no request". The request code is 1 for ringtone, 2 for
     * notification sound or 3 for alarm, and it is kept with the track index across the rationale
     * dialog, the system settings screen and the permission prompt. That way the later callback
     * knows which sound to set and from which row.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlaybackType playerType = PlaybackType.STREAM;

    private Toast toast = null;

    /**
     * Defaults until applyColorTheme replaces them. accentColor tints the play, pause, previous
     * and next icons and the texts, and marks shuffle or repeat as on; tintColor marks them as
     * off.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    // Service related
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ConnectionHolder connectionHolder;
    /**
     * serviceBound becomes true when the connection callback arrives. serviceBinding is true from
     * the bindService call until onStop unbinds, and onStart checks both flags so it never binds
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
    /**
     * autoPlayTrack comes from the "AutoPlayTrack" intent extra, with -1 meaning none. It is used
     * up by whichever runs first with both a playlist and a connected service,
     * refreshPlaylistAdapter or onServiceConnected, and is reset to -1 there.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

	// Context menu item flags
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set when the instance is retained for a configuration change and cleared again on every
     * onPause.
     */
    private boolean retainingState;

    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean shareActionVisible = true;

    // Track and stream info dialog
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. When it is non-null, onPrepareDialog for the progress
     * dialog starts the fetch, and onCreate treats a restored value as pending info.
     */
    AudioItem trackInfoItem;
    ItemLoadTask trackInfoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * isNewHtml returns false for a stream URI equal to this value, so info for that stream is
     * shown with empty metadata instead of being fetched. It is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

	/**
	 * True when the playlist comes from the playlist manager rather than straight from the
	 * resource arrays; it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	// UI Views
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The last text passed to setTrackTitle. Comparing it with the no_track string tells the
     * handlers whether a title, error or loading text is on screen and must not be overwritten.
     */
    private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private boolean titleBlinkOn = false;
	/**
	 * Each tick flips the current-time text between visible and invisible, so the position blinks
	 * while paused. stopTitleBlink stops the timer and leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Created with the activity, so posted runnables run on the main thread; showTrackInfo uses it
	 * to move dialog work there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and current time once, then reschedules itself 1000 ms later for as
	 * long as the service reports playing. Playback stopping therefore ends the chain on its own.
	 * A position of -1 means the service has none, and the text then shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				} else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Set when showRefreshItem runs before the options menu exists; onCreateOptionsMenu then
	 * expands the refresh item once it is created.
	 */
	private boolean progressPending;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the options menu keeps the refresh item; it is true for expandable playlists.
	 */
	private boolean refreshNeeded;

	/**
	 * Rotation of the default display, read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Receives the audio service's local broadcasts. When the service holds another playlist, or
	 * none is connected, every event is ignored, so the controls only follow playback of this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist() == false) {
				// Only process events for this playlist.
				return;
			}

			if ("com.example.anuelaa.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.example.anuelaa.extra.STATE");
				intent.getIntExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for an unknown state name and
				// NullPointerException when the extra is missing.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// While preparing, the pause button already shows, the title takes the
					// service's now-playing text and the position restarts at "0:00".
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again before being
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// The "no track" placeholder stays on stop; any other title or message is
						// blanked.
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
						break;
					case Playing:
						syncSeekBarWithService();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Only the paused state starts the blink; Preparing, Stopped and Playing each
					// stop it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						// Do nothing.
						break;
				}

				// The adapter redraws every row because rows show the playing track's state;
				// recyclerView is assigned in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.anuelaa.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The new position arrives in the extra, defaulting to 0, and sets both the
					// bar and the current time text.
					int currentPosition = intent.getIntExtra("com.example.anuelaa.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormatter.format(currentPosition));
				}
			} else if ("com.example.anuelaa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.example.anuelaa.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the "no track" placeholder. A real text is
				// blanked instead when the service is stopped and some other status is showing.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
								// Don't clear relevant getting or error info until user does something.
								nowPlayingText = "";
							}
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.example.anuelaa.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.example.anuelaa.broadcast.ERROR".equals(action)) {
				// A missing message leaves the current title unchanged.
				String errorText = intent.getStringExtra("com.example.anuelaa.extra.ERROR_MESSAGE");
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Called from onStart, on service connect, on the Playing state, after playTrackAt and after a
	 * playlist load. Without a service, or when the service holds another playlist, it disables
	 * the bar and resets everything to idle. Otherwise it sets the bar's maximum to the duration,
	 * fills both time texts, starts the one-second progress chain while playing, and installs the
	 * drag listener.
	 */
	private void syncSeekBarWithService() {
		// Sync the seek bar and time views with the state of the service.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar == null)
			return;

		if (audioService == null || isPlayingThisPlaylist() == false) {
			// No audio service or new playlist; disable the seekbar.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			return;
		}
		seekBar.setEnabled(true);

		// Update the seekbar progress and duration if the service is loaded.
		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());
			// The title is replaced only when there is no title view yet, no status, or just the
			// placeholder, so a loading or error message set earlier stays on screen.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			final int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormatter.format(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			// A duration of -1 means none is known and shows as "0:00".
			final int totalDuration = audioService.getDuration();
			if (totalDuration != -1) {
				setTotalTimeText(TimeFormatter.format(totalDuration));
			} else {
				setTotalTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Do nothing.
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Do nothing.
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// setProgress calls from the progress chain and the broadcasts also reach this
				// callback; the fromUser check keeps them from seeking. A drag while another
				// playlist plays only moves the time text.
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			}
		});

		// The pause button replaces the play button only while the service is playing this
		// playlist.
		updatePlayPauseButtons(audioService.isPlaying());
	}

    @Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio427014_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    protected boolean isParentReachable() {
		// Enable app icon on toolbar iff first level menu would be "material".
		return themeHelper.isReachable(this, "material");
	}

    @Override
	protected boolean isDetailActivity() {
		// This is a top level activity.
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The class names come from a string array resource.
	 */
	@Override
    public String[] getParentClassNamesArray() {
   		return this.getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything after this runs with the content view from setContentView already in place,
		// since the controls stub and the list are looked up by id.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio427014_activity_title);

		// The stub becomes the music_controls layout. With NO_ID as the inflated id, the inflated
		// view keeps the id from its own layout, which onToolbarSwatchReady looks up later.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached because updatePlayPauseButtons toggles them often; the other
		// buttons only get the click listener. Every button goes to onClick.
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only once, so a value set before onCreate is kept.
		if (listColorTheme == -1) {
			listColorTheme = AppUtils.getAppLabelId(this);
		}

		// True if the track info dialog was showing or its data was being loaded.
		boolean trackInfoPending;
		// trackInfoPending ends up true if the info dialog was showing or an item was still being
		// fetched; in that case the playlist load below accepts no cached copy.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A requested track index; -1 when the extra is absent.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the playlist manager is idle, the playlist is set up here. An expandable playlist is
		// loaded from its file, accepting a copy up to a day old; the age is 0 when a track info
		// dialog is being restored. A fixed playlist is built directly from the resource arrays.
		// If the manager is already busy, the list it holds shows until its broadcast delivers the
		// new one. A restored instance keeps its saved expandability flags.
		if (Audio427014_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio427014_track_types, R.array.Audio427014_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// The folder goes with the playlist; it prefixes asset paths in onPrepareDialog
				// and is passed to the ringtone service.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audio427014/playlist_856301_739462_427014";
				Playlist.PlaylistBuilder loadedBuilder = builder.addTracks(this, R.array.Audio427014_track_files,
						R.array.Audio427014_track_titles, R.array.Audio427014_track_descriptions,
						R.array.Audio427014_track_types);
				loadedBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				// The fixed list starts in the shuffle and repeat modes stored in the app
				// preferences, so the toggles match the last choice.
				loadedBuilder.shuffleMode = getSavedShuffleMode();
				loadedBuilder.repeatMode = getSavedRepeatMode();
				loadedBuilder.activityClassName = getClass().getName();
				playlist = loadedBuilder.build();
				// Creates the adapter and, if the service is already bound, applies any pending
				// autoplay.
				refreshPlaylistAdapter();
			}
		} else {
			playlist = Audio427014_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				refreshPlaylistAdapter();
			}
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio427014_track_types,
						R.array.Audio427014_track_files);
			}
			// While an expansion is running, the refresh item shows progress, or the flag is set
			// so the menu shows it once created.
			if (Audio427014_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyColorTheme to derive colors from the toolbar theme; onToolbarSwatchReady
		// may later pass a palette accent.
		applyColorTheme(-1);
	}

	/**
	 * False when the service is not connected, there is no playlist, or the service holds a
	 * different playlist by isSamePlaylist. It gates the receiver, the play and pause buttons,
	 * seeking, and previous and next.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From API 23 writing system settings needs a separate user grant checked by
	 * Settings.System.canWrite; earlier versions grant it with the install.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Second step of setting a sound: it stores the request, then either asks for storage
	 * permission or, if already granted, sets the sound at once and clears the request. For
	 * example, code 2 with index 5 and permission held calls setRingtoneFromTrack(5,
	 * TYPE_NOTIFICATION). A shown rationale waits for the user, and the system prompt answers in
	 * onRequestPermissionsResult with the same code.
	 */
	private void requestRingtonePermission(int requestCode, int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why permission is being requested and wait until they tap OK, Cancel, or back button.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Reads the field rather than the parameter because the
										// click comes later; dismissing clears the field instead.
										ActivityCompat.requestPermissions(Audio427014.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Cancel and any other button drop the pending request, so
										// nothing runs later.
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already granted.
			switch (requestCode) {
				case 1:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Clear the pending action.
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * First step when settings cannot be written: a dialog explains, and OK opens the system
	 * screen for this package with request code PERMISSIONS_REQUEST_WRITE_SETTINGS.
	 * onActivityResult then continues to the storage permission step with the stored code and
	 * index.
	 */
	private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		// Explain to the user why permission is being requested and wait until they tap OK, Cancel, or back button.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent i = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								i.setData(Uri.parse("package:" + Audio427014.this.getPackageName()));
								startActivityForResult(i, PERMISSIONS_REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or a tap
	 * outside goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Codes 1 to 3 match the ringtone, notification and alarm context menu groups. A denied or
		// empty result sets nothing.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted. Set the ringtone.
					setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			} break;

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted. Set the notification sound.
					setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted. Set the alarm sound.
					setRingtoneFromTrack(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			} break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}
		// The pending request is cleared whatever the outcome, including codes handled by the base
		// class.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is not used; canWriteSettings is checked again to see
		// whether the user granted the permission.
		if (requestCode == PERMISSIONS_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Permission to write settings granted.
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					// Since there is a pending ringtone set request, re-invoke request now to prompt for Write to External Storage and continue flow.
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Permission to write settings denied.
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Hands the current playlist to the manager through its static setter before starting the
	 * save, so the service writes this exact object to PLAYLIST_FILE_NAME.
	 */
	private void savePlaylistToFile() {
		Intent intent = new Intent("com.example.anuelaa.Audio427014.PlaylistManager.action.SAVE", null, this, Audio427014_PlaylistManager.class);
		intent.putExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio427014_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds; a saved file older than that is not accepted, and 0 accepts no
	 * saved copy. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * starts an expansion.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.example.anuelaa.Audio427014.PlaylistManager.action.LOAD", null, this, Audio427014_PlaylistManager.class);
		intent.putExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.example.anuelaa.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The first call creates the adapter with this activity as context and both listeners; later
	 * calls swap the playlist into it. It then scrolls to the row saved by savePlaybackState and,
	 * once both a playlist and the service exist, applies autoplay.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio427014));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Handle listIndex and autoplay.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) {
			// Nothing more to do.
			return;
		}

		// An explicit track wins over a pending start of track 0. It plays only when the service
		// is stopped, or paused on another playlist, so running playback is never interrupted; for
		// example, autoPlayTrack 3 with this playlist paused plays nothing but is still cleared.
		if (autoPlayTrack >= 0) {
			boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && isPlayingPlaylist == false)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
			return;
		}

		if (autoPlayPending) {
			// Start the first track if needed and indicate no longer pending.
			boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && isPlayingPlaylist == false)) {
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Expanding the refresh action view is how expansion progress is shown; without the menu item
	 * yet, only the flag is set.
	 */
	private void showRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			// Update when action item available.
			progressPending = true;
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressPending = false;
	}

	/**
	 * Named preferences holding the shuffle and repeat modes, separate from getPreferences, which
	 * keeps the list position and playback state for this activity.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.example.anuelaa.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the stored name, defaulting to OFF; valueOf throws if a stored name matches no mode.
	 * The fallback to the playlist, then the service, then OFF applies only when no preferences
	 * object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		final SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		final SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			// Same scheme as the repeat mode, with SEQUENTIAL as default.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, shuffling each when
	 * turned on. If the service list already has the same order as the activity list it is left
	 * alone, keeping both in one sequence; otherwise it gets its own shuffle. The mode is then
	 * stored, and a non-empty message shown as a toast; menu callers pass null to stay silent.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode b, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = b;
			if (b == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = b;
			if (b == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null && serviceList.hasSameOrder(playlist)) {
					// Orders match so don't change.
				} else {
					// Orders don't match; change.
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon(b);

		final SharedPreferences prefs = getAppPreferences();
		final SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putString(PLAYLIST_MODE, b.name());
			// commit writes synchronously, so the next getSavedShuffleMode already sees the new
			// mode.
			editor.commit();
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * On shuffle only the accent tint changes; otherwise the standard drawable is set again with
	 * the off tint.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode b) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (b) {
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and playlist, updates the icon, stores it like the shuffle
	 * mode, and shows a toast only for a non-empty message.
	 */
	private void setRepeatMode(final Playlist.RepeatMode r, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(r);
		}
		if (playlist != null) {
			playlist.repeatMode = r;
		}

		updateRepeatIcon(r);

		final SharedPreferences prefs = getAppPreferences();
		final SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
		if (editor != null) {
			editor.putString(PLAYLIST_REPEAT_MODE, r.name());
			editor.commit();
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	private void updateRepeatIcon(final Playlist.RepeatMode r) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (r) {
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					// Single-track repeat swaps to the repeat-one drawable; the off and all-tracks
					// cases both use the plain repeat drawable and differ only in tint.
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace each other instead of queuing.
	 */
	// The steps of showTrackInfo for the track-info listeners: the task is done, the dialog
	// scrolls from the top, and no item waits for its info.
	void clearTrackInfoTask() {
		this.trackInfoTask = null;
	}

	void resetTrackInfoScroll() {
		this.trackInfoScrollY = 0;
	}

	void clearTrackInfoItem() {
		this.trackInfoItem = null;
	}

	/**
	 * Null or empty messages show nothing. The toast is made once with empty text, and each call
	 * sets the new text before showing it.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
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
	 * -1 derives the accent from the primary text color of the toolbar theme; if the theme
	 * attribute is missing, the accent keeps its last value. The tint starts equal to the accent
	 * and becomes the theme's secondary text color when a theme exists. Transport icons and texts
	 * then take the accent, and shuffle and repeat take the tint until their own update methods
	 * run.
	 */
	private void applyColorTheme(int buttonAndIconColor) {
		if (buttonAndIconColor == -1) {
			final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				buttonAndIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				accentColor = buttonAndIconColor;
			}
		} else {
			accentColor = buttonAndIconColor;
		}

		tintColor = accentColor;
		final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
		}

		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}

		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(accentColor);
		}
	}

	/**
	 * Exactly one of play and pause is visible, and pause only when the state is playing and the
	 * service holds this playlist. The buttons are looked up only if not yet cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean show = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The view is found on first use; if the layout has none, the call does nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}		
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}		
	}

	/**
	 * Nothing happens until the current-time view has been looked up; otherwise the timer stops
	 * and the text is left visible.
	 */
	private void stopTitleBlink() {
		if (blinkTimer != null) {
		   	if (currentTimeView != null) {
		   		blinkTimer.stop();
		   		currentTimeView.setVisibility(View.VISIBLE);
		   	}
		}
	}

	/**
	 * statusText is stored even when no view exists, so later checks and onSaveInstanceState see
	 * the latest title. playTrackAt and onStop null the view so it is looked up again here.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}		
	}

	/**
	 * Checks run in order and each failure shows a long toast: external storage mounted, a
	 * playlist present, a valid index, not a live stream, and for ringtones a phone-capable
	 * device. Then the item, the playlist folder and the sound type go to SetRingtoneService,
	 * whose result comes back as a broadcast.
	 */
	private void setRingtoneFromTrack(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
		if (track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (track.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (hasPhoneService() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		final Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.example.anuelaa.SetRingtoneService.AUDIO_ITEM", track);
		intent.putExtra("com.example.anuelaa.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.example.anuelaa.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

		startService(intent);
	}

	/**
	 * Only the three ringtone types have names; any other value throws.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

    /**
     * The group id carries the action and the item id carries the track index;
     * onContextItemSelected reads them back the same way. The info item is added only for an
     * existing track, and the ringtone item also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
    	if (playlist == null || playlist.isValidIndex(index) == false) {
    		return;
    	}

        AudioItem selectedItem = playlist.getItem(index);

        if (selectedItem != null) {
            contextMenu.setHeaderTitle(selectedItem.title);
			contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneMenuEnabled && hasPhoneService()) {
	        // Set ringtone menu item.
			contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (this.notificationMenuEnabled) {
	        // Set notification sound menu item.
			contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}

		if (this.alarmMenuEnabled) {
	        // Set alarm sound menu item.
			contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (this.shareMenuEnabled) {
	        // Share menu item.
			contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
		}
    }

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// An item id of -1 carries no track index, so the base class handles the item.
		final int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		Intent requestIntent;
		switch (item.getGroupId()) {
			// Groups 1 to 3 start the permission chain: straight to the storage permission when
			// settings can be written, otherwise through the write-settings dialog first.
			case 1:
				// Ringtone
				if (this.ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;
			case 2:
				// Notification
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;
			case 3:
				// Alarm
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;
			case 4: {
					// Share
					if (!this.shareMenuEnabled) {
						break;
					}

					// Share text follows buildNowPlayingText, falling back to "listening to" plus
					// the app label, and is sent as plain text.
					Intent intent = null;
					if (this.playlist != null) {
						AudioItem track = this.playlist.getItem(index);
						if (track != null) {
							String text = buildNowPlayingText(track);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppLabel(this, listColorTheme));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			// The item is stored first because onPrepareDialog for the progress dialog reads
			// trackInfoItem to start the fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						this.trackInfoItem = audioItem;
						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				return true;
			// Builds a play intent for this track, wraps it in a PendingIntent and gives it to the
			// cache service, which can start playback once the download is done. A second
			// PendingIntent lets the service reload this playlist from its file. Distinct request
			// codes from IdGenerator keep the two PendingIntents from matching each other.
			case 11:  // Cache and play
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						final int requestId = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String trackTitle = track.title;

						final Intent intent = new Intent("com.example.anuelaa.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.example.anuelaa.extra.TRACK_INDEX", index);
						intent.putExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("com.example.anuelaa.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("com.example.anuelaa.extra.PLAYLIST_MANAGER_PREFIX", Audio427014_PlaylistManager.getActionPrefix());
						if (trackTitle != null && trackTitle.isEmpty() == false) {
							intent.putExtra("com.example.anuelaa.extra.TITLE", trackTitle);
						}

						// Intent to load the playlist in case the current instance is no longer active.
						final Intent loadIntent = Audio427014_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
						final PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
						intent.putExtra("com.example.anuelaa.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						final PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
						if (pendingIntent == null) {
							// Couldn't start the service.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// When the cache service is connected it is called directly; otherwise it
						// is started with a download action carrying the same autoplay intent.
						if (this.audioCacheService != null) {
							final boolean force = false;
							this.audioCacheService.download(track.uri, force, true, pendingIntent);
						} else {
							// Start the service first.
							final Intent i = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							i.putExtra("com.example.player.extra.FROM_URI", track.uri);
							i.putExtra("com.example.player.extra.AUTOPLAY", true);
							i.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(i);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			// Downloads without playing; a connected cache service is asked not to overwrite an
			// existing file.
			case 12:  // Cache without playing
				if (playlist != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadNoOverwrite(track.uri);
							return true;
						}
						requestIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						requestIntent.putExtra("com.example.player.extra.FROM_URI", track.uri);
						requestIntent.putExtra("com.example.player.extra.AUTOPLAY", false);
						startService(requestIntent);
						return true;
					}
				}
				break;
			case 13:
				// Cancelling needs a connected cache service; otherwise nothing is cancelled.
				if (playlist != null && this.audioCacheService != null) {
					AudioItem track = playlist.getItem(index);
					if (track != null) {
						this.audioCacheService.cancelDownload(track.uri);
						return true;
					}
				}
				break;
			case 14:
			case 15:
				playTrackAt(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:  // Pause
				// Pause and stop act only on the current track of the playlist the service holds.
				// The bookmark is reset and autoplay turned off before the action is sent.
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.bookmarkPosition = 0;
					audioService.setAutoPlay(false);
					requestIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(requestIntent);
					return true;
				}
				break;
			case 17:  // Stop
				if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
					audioService.bookmarkPosition = 0;
					audioService.setAutoPlay(false);
					requestIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(requestIntent);
					return true;
				}
				break;
			// For the service's current track the position is reset with seekTo(0) and the cached
			// progress set to 0; for any other track only the cached progress is reset, which
			// needs the cache service. The list then redraws so the row shows the cleared
			// position.
			case 18:  // Clear the resume position
				if (audioService != null && playlist != null) {
					boolean cleared = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.bookmarkPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (this.audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUri(index), 0);
						}
						cleared = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.updateProgress(playlist.getUri(index), 0);
						cleared = true;
					}
					if (cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:  // Delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Without a connected cache service the delete goes through a started
						// service intent instead.
						if (this.audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Groups that break without acting still report the selection as handled.
		return true;
	}

    /**
     * Builds "title (album, year, genre)" from the non-empty parts, adds the URI after a space
     * when it is shareable, and wraps the result in the listening_to string. For example, title
     * "Song", album "Live", genre "Jazz" gives "Song (Live, Jazz)". An item without a title uses
     * its URI alone, and a null item gives the wrapper with an empty text.
     */
    private String buildNowPlayingText(final AudioItem item) {
		String text = "";

		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String album = item.album;
				String year = item.year;
				String genre = item.genre;

				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				final boolean hasGenre = genre != null && genre.length() > 0;
				if (hasAlbum || hasYear || hasGenre) {
					text = title + " (";

					if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
						if (hasGenre) {
							text += ", " + genre;
						}
					} else if (hasYear) {
						// No album but has year, so add year first.
						text += year;
						if (hasGenre) {
							text += ", " + genre;
						}
					} else {
						// No album or year, so use genre only.
						text += genre;
					}

					text += ")";
				} else {
					// No album, year, or genre so just use title.
					text = title;
				}

				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// Title is empty so add url
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, text);
	}

	@Override
	public void onItemClick(final int index) {
    	// Negative indexes, such as a row no longer in the adapter, are ignored.
    	if (index < 0) {
    		return;
		}

		// Start playing the track if needed.
		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		Intent requestIntent;
		if (view == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.play:
				// Play hands the service this playlist and plays its current index, or 0 without a
				// playlist. Nothing happens until the service is connected.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.bookmarkPosition = 0;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.example.anuelaa.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					requestIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(requestIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					requestIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(requestIntent);
				}
				break;
			case R.id.prev:
				// With this playlist playing, previous and next go to the service. Otherwise only
				// the playlist's own cursor moves and the list redraws, without starting playback.
				if (isPlayingThisPlaylist()) {
					requestIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(requestIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					requestIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(requestIntent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// The toggle reads the stored mode rather than the playlist's field, so it flips
				// what the icon shows.
				final Playlist.ShuffleMode mode = getSavedShuffleMode();
				switch (mode) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					case SHUFFLE:
					default: {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
					}
				}
				break;
			case R.id.indicator_repeat:
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
				final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				switch (repeatMode) {
					case OFF:
						// Set repeat single track.
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						// Set repeat all tracks.
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						// Set repeat off.
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
				break;
		}
	}

	/**
	 * Publishes an empty playlist carrying the folder and saved modes as the manager's target,
	 * then passes the resource array ids to build from and asks for a save after expanding. The
	 * refresh item shows progress until PLAYLIST_EXPANDED or an expanding error hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.anuelaa.Audio427014.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio427014_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audio427014/playlist_856301_739462_427014";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio427014_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.example.anuelaa.PlaylistManager.extra.FILES_RES_ID", R.array.Audio427014_track_files);
		intent.putExtra("com.example.anuelaa.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio427014_track_titles);
		intent.putExtra("com.example.anuelaa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio427014_track_descriptions);
		intent.putExtra("com.example.anuelaa.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio427014_track_types);
		intent.putExtra("com.example.anuelaa.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.example.anuelaa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// A visible share action is pinned to the toolbar with the share icon.
		if (this.shareActionVisible) {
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

		// The refresh item is kept only for expandable playlists and remembered, so
		// showRefreshItem can show progress on it; progress requested earlier starts now.
		if (this.refreshNeeded) {
			// Save action item for progress display.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshItem();
			}
		} else {
			// Remove the item.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final int shuffleModeMenuItemId;
		final Playlist.ShuffleMode mode = getSavedShuffleMode();
		switch (mode) {
			case SHUFFLE:
				shuffleModeMenuItemId = R.id.shuffle_mode_on;
				break;
			case SEQUENTIAL:
			default:
				shuffleModeMenuItemId = R.id.shuffle_mode_off;
				break;
		}

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem mi = subMenu.findItem(shuffleModeMenuItemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		
		final int repeatModeMenuItemId;
		final Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		switch (repeatMode) {
			case OFF:
				repeatModeMenuItemId = R.id.repeat_mode_off;
				break;
			case ONE_TRACK:
				repeatModeMenuItemId = R.id.repeat_mode_single;
				break;
			case ALL_TRACKS:
				repeatModeMenuItemId = R.id.repeat_mode_all;
				break;
			default:
				repeatModeMenuItemId = R.id.repeat_mode_off;
				break;
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem mi = subMenu.findItem(repeatModeMenuItemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that leave result false are also offered to the base class.
		boolean result = true;
		
		switch (item.getItemId()) {
			default:
				result = false;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// The shuffle entries set the mode without a toast, then still go on to the base
			// class.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			// The repeat entries act only when a playlist exists; otherwise the base class gets
			// the item.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			// Stores the list position and playback state before a fresh expansion replaces the
			// playlist.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();	
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.share:
				String text = "";
				// When the service has a track, its now-playing text and shareable URI are used
				// even if it plays another playlist. Otherwise the current item of this playlist
				// is used, and finally the app label.
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem track = this.audioService.getCurrentItem();
					if (track != null && track.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppLabel(this, listColorTheme));
				}
	
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
		}
		
		if (result == false) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

    @Override
    protected void onDestroy() {
		// Cancelling keeps the fetch from reporting to a destroyed activity. The service reference
		// is dropped here; unbinding happens in onStop.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		this.trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
			// read its scroll. OK and cancel both clear showingTrackInfo, so the dialog is not
			// restored after recreation.
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			// An indeterminate progress dialog. Cancelling it aborts the running fetch, forgets
			// the item, and removes the dialog so the next request builds a new one.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return pdialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * False for null or for the URI recorded in lastBadHtml; any other URI counts as new.
	 */
	private boolean isNewHtml(String htmlString) {
		if (htmlString == null || htmlString.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * Clears the fetch fields at once, then posts the display to the main thread so fetch
	 * listeners can call it from elsewhere. The runnable closes the progress dialog and fills the
	 * dialog fields. A song title from the metadata goes below the item title after a blank line,
	 * and the stream lines list status, current and unique listeners, peak, maximum and bitrate.
	 * Artist, album and year are blanked, and the dialog opens scrolled to the top.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackMetadata trackMetadata) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Null or the empty() instance, compared by reference, means there is no
					// stream data, so only the item's own title is shown.
					if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					} else {
						final String newLine = System.getProperty("line.separator");
						trackInfoTitle = (trackMetadata.getSongTitle().length() > 0) ? trackItem.title + newLine + newLine + trackMetadata.getSongTitle() : trackItem.title;

						StringBuilder sb = new StringBuilder();
						// A non-zero status selects the online text, zero the offline one.
						int resId = (trackMetadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
						sb.append(getString(resId)).append(newLine);
						sb.append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners)).append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners)).append(newLine);
						sb.append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners)).append(newLine);
						sb.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));
						trackInfoShoutcast = sb.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Audio427014.DIALOG_TRACK_INFO);

					isNewHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * For the info dialog, each section's heading, separator line and text are hidden when its
	 * text is empty and shown with the text otherwise. Nothing changes unless the dialog is meant
	 * to be showing and its view exists.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (this.showingTrackInfo == false || this.trackInfoView == null) {
				return;
			}
			TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle 
						: getString(R.string.track_has_no_title));
			}
			
			View heading = this.trackInfoView.findViewById(R.id.artist_heading);
			View separator= this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
			if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
				// No artist to display.
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (separator != null) {
					separator.setVisibility(View.GONE);
				}
				if (artistView != null) {
					artistView.setVisibility(View.GONE);
				}
			} else {
				// Show the artist.
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (separator != null) {
					separator.setVisibility(View.VISIBLE);
				}
				if (artistView != null) {
					artistView.setText(this.trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}

			heading = this.trackInfoView.findViewById(R.id.album_heading);
			separator= this.trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
			if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
				// No album to display.
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (separator != null) {
					separator.setVisibility(View.GONE);
				}
				if (albumView != null) {
					albumView.setVisibility(View.GONE);
				}
			} else {
				// Show the album.
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (separator != null) {
					separator.setVisibility(View.VISIBLE);
				}
				if (albumView != null) {
					albumView.setText(this.trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}

			heading = this.trackInfoView.findViewById(R.id.year_heading);
			separator= this.trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
			if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
				// No year to display.
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (separator != null) {
					separator.setVisibility(View.GONE);
				}
				if (yearView != null) {
					yearView.setVisibility(View.GONE);
				}
			} else {
				// Show the year.
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (separator != null) {
					separator.setVisibility(View.VISIBLE);
				}
				if (yearView != null) {
					yearView.setText(this.trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}

			heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			separator= this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
			if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
				// No Shoutcast info to display.
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (separator != null) {
					separator.setVisibility(View.GONE);
				}
				if (shoutcastView != null) {
					shoutcastView.setVisibility(View.GONE);
				}
			} else {
				// Show the shoutcast info.
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (separator != null) {
					separator.setVisibility(View.VISIBLE);
				}
				if (shoutcastView != null) {
					shoutcastView.setText(this.trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}

			heading = this.trackInfoView.findViewById(R.id.description_heading);
			separator= this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
			if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
				// No description to display.
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (separator != null) {
					separator.setVisibility(View.GONE);
				}
				if (descriptionView != null) {
					descriptionView.setVisibility(View.GONE);
				}
			} else {
				// Show the description.
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (separator != null) {
					separator.setVisibility(View.VISIBLE);
				}
				if (descriptionView != null) {
					descriptionView.setText(this.trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					
					final ScrollView scrollView = ((ScrollView)this.trackInfoView.findViewById(R.id.scrollview));
					if (scrollView != null) {
						// The scroll is applied in a posted runnable, after layout, so the saved
						// offset can take effect; it is restored only when a description is
						// present.
						scrollView.post(new Runnable() { 
				            public void run() { 
				            	scrollView.scrollTo(0, trackInfoScrollY); 
				            } 
				        }); 
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Get the track info.
			final AudioItem trackItem = this.trackInfoItem;
			// For the progress dialog this starts the fetch for trackInfoItem; without an item, an
			// error task is posted instead.
			if (trackItem != null) {

				// Live streams have their info fetched from the URI, unless it equals lastBadHtml,
				// in which case the dialog opens with empty metadata.
				if (trackItem.type.isLiveStream()) {
					// Get the stream info.
					if (isNewHtml(trackItem.uri)) {
						this.trackInfoItem = trackItem;
						final TrackInfoDownloadListener listener = new TrackInfoDownloadListener(this, trackItem);
						final CacheFetchTask task = new CacheFetchTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
      				} else {
	   					showTrackInfo(trackItem, TrackMetadata.empty());
					}
				} else {
					// Load the track metadata asynchronously.
					this.trackInfoItem = trackItem;
					final TrackInfoLoadListener listener = new TrackInfoLoadListener(this, trackItem);
					// Assets are opened under the playlist folder; for example, folder "x" and uri
					// "a.mp3" open "x/a.mp3", and an empty folder opens the uri alone. Other items
					// have their metadata fetched from the URI.
					if (trackItem.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(listener);
						this.trackInfoTask = task;
						try {
							final String url = trackItem.uri;
							final String prefix = (playlist.folder != null && "".equals(playlist.folder) == false) ? playlist.folder + "/" : "";
							final String assetPath = prefix + url;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// progress dialog replaced by the item's title and description.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new TrackInfoFallbackTask(this, trackItem));
							}
						}

        			} else {
						final MetadataFetchTask task = new MetadataFetchTask(listener);
						this.trackInfoTask = task;
						task.execute(new String[]{trackItem.uri});
        			}
        		}
			} else {
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * Shows the stream information once it has been fetched.
	 */
	private class GetStreamInfoListener implements CacheFetchTask.Listener {

		/**
		 * The item the fetched metadata belongs to.
		 */
		AudioItem trackItem = null;
		
		public GetStreamInfoListener(AudioItem trackItem) {
			this.trackItem = trackItem;
		}

		@Override
		public void onTrackMetadata(final TrackMetadata trackMetadata) {
			showTrackInfo(this.trackItem, trackMetadata);
		}
		
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
    	@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
    		audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
    		serviceBound = true;

			syncSeekBarWithService();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Sync with the service values.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					// New service, so give it the current playlist.
					audioService.setPlaylist(playlist);
					audioService.bookmarkPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						// Same playlist, so use the service's instance.
						playlist = serviceList;
						audioService.bookmarkPosition = 0;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				}

				// As in refreshPlaylistAdapter, a requested track plays only if the service is stopped,
				// or paused on another playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The icons follow the stored modes once the service is known.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
    	}

    	@Override
		public void onServiceDisconnected(ComponentName name) {
    		// Only the flag changes; the audioService field keeps the last reference.
    		serviceBound = false;
    	}
    };

    /**
     * Sets the playlist's current index, then reads the track from the adapter at the same
     * position, since it shows the same playlist. Without a track or a connected service nothing
     * is sent. After the play intent starts, an unbound activity binds using that intent;
     * otherwise the seek bar syncs at once and the Playing broadcast syncs it again.
     */
    private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(position) : null;

		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.bookmarkPosition = 0;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.anuelaa.extra.TRACK_INDEX", position);

			startService(intent);

			// Forces setTrackTitle to look up the title view again.
			trackTitleView = null;

			if (serviceBound == false) {
				// Need to rebind to new service.
				serviceBinding = true;
				this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			
			// Sync seekbar with updated values.
			syncSeekBarWithService();
		}
	}

    /**
     * Hands a new playlist to the service. When the service's list differs in content from
     * this.playlist (already set to the new list by its callers) and is not the same playlist, the
     * service is left as it is. For the same playlist with changed content, the track the service
     * is on is located in the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist currentPlaylist = audioService.getPlaylist();
		if (currentPlaylist != null) {
			Playlist.logDebug();
			if (!currentPlaylist.isSameContent((Object) this.playlist)) {
				if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// Find the track the service is on within the new playlist.
				int index = currentPlaylist.getCurrentIndex();
				// The old index is trusted only if it points at the service's current item;
				// otherwise the item is searched, first by item and then by URI. For example,
				// index -1 with the item found at 6 makes 6 current; a track not found leaves the
				// new list's index unchanged.
				if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOf(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// The new list takes the service's playback state before the service adopts it.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.bookmarkPosition = 0;
	}

	/*
	 * Cache service connection
	 */
    private ServiceConnection cacheConnection = new ServiceConnection() {
    	// On connect the cache service is pointed at its shared data file and preloads this
    	// activity's own cache file; on disconnect the flag and the connection holder are cleared.
    	@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
    		audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
    		cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio427014_cache.dat");
    	}

    	@Override
		public void onServiceDisconnected(ComponentName name) {
    		cacheBound = false;
    		connectionHolder = null;
    	}
    };

	@Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlaybackType(this);

        // Bind to service if not already bound.
        if (serviceBound == false && serviceBinding == false) {
        	serviceBinding = true;
			Intent intent = new Intent("com.example.anuelaa.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.anuelaa.extra.PLAYER_TYPE", 0);
			this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.anuelaa.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.anuelaa.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.anuelaa.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.anuelaa.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.anuelaa.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.anuelaa.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.anuelaa.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.anuelaa.Audio427014.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.example.anuelaa.Audio427014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.example.anuelaa.Audio427014.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.example.anuelaa.Audio427014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.example.anuelaa.Audio427014.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

        syncSeekBarWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();

		if (playlistExpandable) {
			// Don't save if currently saving or expanding.
			if (Audio427014_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylistToFile();
			}
		}

        if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

        // If needed, unbind from service.
		if (serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		trackTitleView = null;
		this.seekBar = null;
		this.hideRefreshItem();
		// The blink starts again when the service reconnects after onStart.
		stopTitleBlink();
    }

    @Override
    protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingState = false;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION stored as 0; refreshPlaylistAdapter
	 * scrolls back to it. With a playlist, its state name and current index are stored too,
	 * written synchronously by commit.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) {
				pos = 0;
			}

			final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs != null ? prefs.edit() : null;
			if (editor != null) {
				editor.putInt("listIndex", pos);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the instance as kept across a configuration change; onPause clears the mark.
		retainingState = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * actual playback. activity must be set before execute, because doInBackground reads it
     * without a check. The result says whether any record changed, and only then does
     * onPostExecute redraw the list on the main thread. Each loop also stops early once the task
     * is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

		Audio427014 activity;

		@Override
		protected final void onPostExecute(Object result) {
			Boolean needsUpdate = (Boolean) result;
			if (isCancelled() || needsUpdate == false) {
				return;
			}

			if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
        	}
		}

		@Override
		protected final void onCancelled() {
		}

	    @Override   
		protected final Object doInBackground(Object[] params) {
	    	boolean needsUpdate = false;
			if (this.activity.playlist == null || this.activity.audioCacheService == null) {
	    		return new Boolean(needsUpdate);
			}

	       	// Update cache UI if connected to cache service.
			final boolean cacheAvailable = NetworkState.isWifiConnected();
			final boolean downloadAllowed = NetworkState.isDownloadAllowed();
			if (activity.audioService != null) {
				// Get the actual playback states.
				boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				// When the service plays another playlist, AudioItem.empty() stands in for the
				// playing item.
				AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				for (int i = 0, n = activity.playlist.size(); i < n && isCancelled() == false; i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String url = item.uri;
					boolean isPlayingItem = item.isSameAs(playingItem);
					if(activity.audioCacheService.isTracked(url)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
						// A cached record whose file cannot be kept (no Wi-Fi, no file name, or
						// the file missing) is marked as not needing a save. A not-cached record
						// in DOWNLOADED state is marked for saving when its file is usable, and
						// otherwise reset to NONE.
						if (cacheItem.cached) {
							boolean canUpdateCache = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
							if (canUpdateCache == false) {
								activity.audioCacheService.setNeedsSave(url, false);
								needsUpdate = true;
							}
						} else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean canUpdateCache = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								if (canUpdateCache) {
									activity.audioCacheService.setNeedsSave(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}
						}

						CacheItem.CacheState cacheState = cacheItem.state;

						// Queued items download when allowed, if cacheable and not live. A PLAYING
						// or STREAMING record for a track that is not really playing is reset to
						// STOPPED.
						if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isCacheable() && item.type.isLiveStream() == false) {
							    activity.audioCacheService.downloadNoOverwrite(item.uri);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							// Cache state for non-current item is out of sync.
							if (isCurrentPlaylist == false || isPlayingItem == false) {
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								needsUpdate = true;
							}
						}
					}
					// The item the service is playing gets STREAMING or PLAYING according to the
					// service, or PAUSED, and the list is marked for a redraw.
					if (isCurrentPlaylist && isPlayingItem) {
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
		        				activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
		        			} else {
		        				activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
		        			}
		        			needsUpdate = true;
		        		} else if (activity.audioService.isPaused()) {
	        				activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
	        				needsUpdate = true;
		        		}
					}
				}
			} else {
				// Without a service only the file checks run; no playback states are written.
				for (int i = 0, n = activity.playlist.size(); i < n && isCancelled() == false; i++) {
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String url = item.uri;
					if(activity.audioCacheService.isTracked(url)) {
						CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
						if (cacheItem.cached) {
							boolean canUpdateCache = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
							if (canUpdateCache == false) {
								activity.audioCacheService.setNeedsSave(url, false);
								needsUpdate = true;
							}
						} else {
							if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean canUpdateCache = cacheAvailable && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
								if (canUpdateCache) {
									activity.audioCacheService.setNeedsSave(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
								}
								needsUpdate = true;
							}
						}
					}
				}
			}

			return new Boolean(needsUpdate);
	    }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts; neither
	 * action changes the activity's state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionIntent = intent.getAction();
			if ("com.example.anuelaa.SetRingtoneService.RINGTONE_SET".equals(actionIntent)) {

			} else if ("com.example.anuelaa.SetRingtoneService.ERROR".equals(actionIntent)) {

			}
		}
	}

	/**
	 * Handles the playlist manager's results. After a load or an expansion, the new playlist takes
	 * the stored modes, is synced into the service and the list, and refreshes the icons. If the
	 * service was on the old playlist or had none, it is pointed at the new one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String actionIntent = intent.getAction();
			if ("com.example.anuelaa.Audio427014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionIntent)) {
				// Computed before the playlist field changes, so it compares the service with the
				// previous playlist; a service without a playlist also counts.
				boolean isPlayingThisOne = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio427014_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// A loaded playlist is written back to the file straight away.
					savePlaylistToFile();

					if (isPlayingThisOne) {
						// Ensure the audio service refers to this playlist.
						audioService.setPlaylist(playlist);
						audioService.bookmarkPosition = 0;
					}
					// The seek bar and blink follow the service's state for the new list.
					syncSeekBarWithService();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.example.anuelaa.Audio427014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionIntent)) {
				// No usable saved copy, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.example.anuelaa.Audio427014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionIntent)) {
				boolean isPlayingThisOne = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio427014_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if (isPlayingThisOne) {
						// Ensure the audio service refers to this playlist.
						audioService.setPlaylist(playlist);
						audioService.bookmarkPosition = 0;
					}
				}
				// Expansion progress is hidden whether or not the manager returned a playlist.
				hideRefreshItem();
			} else if ("com.example.anuelaa.Audio427014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionIntent)) {

			} else if ("com.example.anuelaa.Audio427014.PlaylistManager.broadcast.ERROR".equals(actionIntent)) {
				String statusString = intent.getStringExtra("com.example.anuelaa.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that matches no value; only an expanding
					// error changes the screen, by hiding progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (this.trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

		// Save the track information if displayed.
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onRestart() {
        super.onRestart();

		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus status = Audio427014_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bg, int accent) {
		if (bg != -1) {
			toolbarColor = bg;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(accent);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE gives false, which
	 * hides the ringtone item and refuses ringtone requests.
	 */
	private boolean hasPhoneService() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The file the playlist manager loads and saves for this activity.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio427014_playlist.json";
	/**
	 * Managed dialog ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Preference keys in getAppPreferences for the stored shuffle and repeat modes.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Request code for the write-settings screen, kept apart from the ringtone request codes 1 to
	 * 3 that the permission callbacks use.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

}
