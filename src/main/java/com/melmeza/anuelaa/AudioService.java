/*
 * Plays one playlist at a time and reports to the screens by local broadcasts. The start actions
 * in onStartCommand set the current index of the Playlist, and playCurrent then builds a fresh
 * MediaPlayer for the current item. The player's callbacks drive the rest: onPrepared starts
 * playback, onCompletion advances the playlist and prepares the next item, and onError tears the
 * player down. Each change goes through setState, which also copies the state into the playlist
 * and broadcasts STATE_CHANGED. Playlists come from the static library, which the playlist
 * managers fill. A playlist that is missing from the library is loaded on demand through the
 * caller's PendingIntent, and PLAY then waits for the answer broadcast.
 */
package com.melmeza.anuelaa;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The player service that every screen drives: it plays the current AudioItem of its playlist with
 * a MediaPlayer and reports its state to the screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	/** Mixed case: the screens read the STATE extra with valueOf(). */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.example.anuelaa.";
	private static final String ACTION_START = PREFIX + "audio.action.START";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA = PREFIX + "extra.";
	private static final String BROADCAST = PREFIX + "broadcast.";
	private static final String CHANNEL = "player";
	private static final int NOTIFICATION_ID = 427000;

	/** The playlists that the playlist managers have handed over, by id. */
	private static final Map<String, Playlist> library = new HashMap<>();

	/** Where the next track starts (milliseconds) when resuming is on; STOP keeps the place here. */
	public int bookmarkPosition;
	private boolean autoPlay;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private int playerType;
	private LocalBroadcastManager broadcastManager;
	/** Waits for a playlist manager to load the playlist that a PLAY asked for. */
	private BroadcastReceiver loadReceiver;

	/**
	 * Loading and expansion both just store the playlist, which replaces any earlier one that has
	 * the same id.
	 */
	static void onPlaylistLoaded(Playlist p) {
		putInLibrary(p);
	}

	static void onPlaylistExpanded(Playlist p) {
		putInLibrary(p);
	}

	private static void putInLibrary(Playlist p) {
		synchronized (library) {
			library.put(p.id, p);
		}
	}

	static Playlist findPlaylist(String id) {
		synchronized (library) {
			return library.get(id);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/**
	 * START_NOT_STICKY: the system does not restart the service after killing it. A null intent is
	 * still guarded and falls through every branch. PREVIOUS and NEXT do nothing until a playlist
	 * is set.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (ACTION_START.equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
		} else if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
			playlist.previous();
			playCurrent();
		} else if (ACTION_NEXT.equals(action) && playlist != null) {
			// MANUAL always moves on and wraps round, even with repeat OFF. So a user's NEXT on
			// the last track goes to the first one.
			playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
			playCurrent();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX of the playlist PLAYLIST_ID (the current one without it). A playlist that is
	 * not in the library is loaded first through PLAYLIST_LOAD_INTENT.
	 */
	private void play(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// The library is consulted only when the requested id differs from the current playlist,
		// so a PLAY for the current playlist keeps its index and state.
		if (id != null && (playlist == null || !id.equals(playlist.id))) {
			Playlist found = findPlaylist(id);
			if (found == null) {
				loadAndPlay(intent, id, index);
				return;
			}
			setPlaylist(found);
		}
		if (playlist == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// A paused player is resumed in place, without preparing again, when no index was given or
		// the given index is already current.
		if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// With no index and no current track this starts at 0. An out-of-range index makes
		// setCurrentIndex store -1, and playCurrent then stops.
		if (index != -1 || playlist.getCurrentIndex() == -1) {
			playlist.setCurrentIndex(Math.max(index, 0));
		}
		playCurrent();
	}

	private void loadAndPlay(Intent intent, final String id, final int index) {
		String managerPrefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		if (managerPrefix == null || load == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		// The extra name drops the first "Audio" plus digits plus dot from the prefix. For
		// example, "x.Audio2." yields "x.extra.PLAYLIST_ID".
		final String idExtra = managerPrefix.replaceFirst("Audio\\d+\\.", "") + "extra.PLAYLIST_ID";
		final String loaded = managerPrefix + "broadcast.PLAYLIST_LOADED";
		IntentFilter filter = new IntentFilter(loaded);
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only the latest request waits. An earlier pending receiver is dropped, so its playlist
		// is never played.
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		loadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent result) {
				// The receiver unregisters itself at once and clears the field, so onDestroy does
				// not unregister it a second time.
				broadcastManager.unregisterReceiver(this);
				loadReceiver = null;
				Playlist found = findPlaylist(id);
				// Success needs all three: the LOADED action, the same id in the answer, and the
				// playlist actually present in the library.
				if (loaded.equals(result.getAction()) && id.equals(result.getStringExtra(idExtra)) && found != null) {
					setPlaylist(found);
					playlist.setCurrentIndex(Math.max(index, 0));
					playCurrent();
				} else {
					broadcastError(getString(R.string.error_no_playlist));
				}
			}
		};
		// Registered before send() so that an answer that arrives at once is not missed.
		broadcastManager.registerReceiver(loadReceiver, filter);
		try {
			load.send();
		} catch (PendingIntent.CanceledException e) {
			broadcastError(getString(R.string.error_no_playlist));
		}
	}

	/** Starts preparing the playlist's current item; with none, playback stops. */
	private void playCurrent() {
		AudioItem item = playlist == null ? null : playlist.getCurrentItem();
		if (item == null) {
			stop();
			return;
		}
		// Only one MediaPlayer exists at a time; the previous one is released before its
		// replacement is built.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset uris are relative to the playlist folder. For example, folder "music" and
				// uri "a.mp3" open "music/a.mp3". With a null or empty folder, the uri is used
				// alone.
				String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			broadcastError(getString(R.string.error_cannot_play_track));
			return;
		}
		setState(PlaybackState.Preparing);
		Intent changed = new Intent(BROADCAST + "TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(changed.putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
		Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
		// Called for every track, so the ongoing notification's title follows the current item.
		startForeground(NOTIFICATION_ID, buildNotification());
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		// The position is read only while a prepared track is loaded (Playing or Paused).
		// Otherwise the previous bookmark stays.
		if (hasTrack()) {
			bookmarkPosition = player.getCurrentPosition();
		}
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// When autoPlay is on, every prepared track seeks to bookmarkPosition before starting.
		if (autoPlay && bookmarkPosition > 0) {
			mp.seekTo(bookmarkPosition);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track the playlist moves on by its repeat and shuffle modes. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
		playCurrent();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopForeground(true);
		broadcastError(getString(R.string.error_cannot_play_track));
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Reports the position the player actually reached, which the screens use to move their
		// seek bars.
		Intent i = new Intent(BROADCAST + "POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(i.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
	}

	@Override
	public void onDestroy() {
		if (loadReceiver != null) {
			broadcastManager.unregisterReceiver(loadReceiver);
		}
		releasePlayer();
		super.onDestroy();
	}

	/**
	 * Mirrors the state into the playlist object, so a screen that holds the same Playlist sees it
	 * without a broadcast. The STATE extra is the enum name, read back with valueOf.
	 */
	private void setState(PlaybackState s) {
		state = s;
		if (playlist != null) {
			playlist.playbackState = s;
		}
		Intent i = new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA + "STATE", s.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String message) {
		Intent i = new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(i.putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	/** Tapping it opens the screen that owns the playlist. */
	private android.app.Notification buildNotification() {
		// Channels exist only from API 26. Creating the channel again on each call with the same
		// id keeps one channel.
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText()).setOngoing(true);
		// The class to open is the playlist owner's name, and the playlist id is used when there
		// is no owner. SINGLE_TOP reuses that screen when it is already on top.
		String screen = playlist.owner != null ? playlist.owner : playlist.id;
		Intent open = new Intent().setClassName(this, screen).putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT
				| PendingIntent.FLAG_IMMUTABLE));
		return builder.build();
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist p) {
		playlist = p;
	}

	/** Whether a PLAY resumes at bookmarkPosition. */
	void setAutoPlay(boolean b) {
		autoPlay = b;
	}

	int getCurrentPosition() {
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return hasTrack() ? player.getDuration() : -1;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	boolean isStreaming() {
		// A stopped player never counts as streaming, even when the last item was a live stream.
		return !isStopped() && currentItem != null && currentItem.type.isLiveStream();
	}

	/** A prepared track is loaded in the player. */
	boolean hasTrack() {
		// Excludes Preparing and Stopped, so position and duration read as -1 until onPrepared has
		// run.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	String getNowPlayingText() {
		return currentItem == null || currentItem.title == null ? "" : currentItem.title;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	void seekTo(int ms) {
		if (hasTrack()) {
			player.seekTo(ms);
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		// These defaults apply while no playlist is set, and setRepeatMode does nothing then.
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	Playlist.ShuffleMode getShuffleMode() {
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	void setRepeatMode(Playlist.RepeatMode m) {
		if (playlist != null) {
			playlist.repeatMode = m;
		}
	}

	String getPlayAction() {
		return ACTION_PLAY;
	}

	String getPauseAction() {
		return ACTION_PAUSE;
	}

	String getStopAction() {
		return ACTION_STOP;
	}

	String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	String getNextAction() {
		return ACTION_NEXT;
	}
}
