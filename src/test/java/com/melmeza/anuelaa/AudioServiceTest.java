/*
 * Drives AudioService through its start actions and direct calls, and reads the results from its
 * broadcasts and getters. Three track URIs are given 1000 ms media entries, so advancing the main
 * looper by 1100 ms finishes a track and tests the completion rules for repeat and shuffle. The
 * tests also cover the foreground notification and the error path. Another test plays a list that
 * is not loaded yet, which the service first asks the list's playlist manager to load through a
 * pending intent.
 */
package com.melmeza.anuelaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String ACTION = "com.example.anuelaa.audio.action.";
	private static final String BROADCAST = "com.example.anuelaa.broadcast.";
	private static final String EXTRA = "com.example.anuelaa.extra.";

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Broadcasts broadcasts;
	private int startId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < 3; i++) {
			// Each of the three URIs lasts 1000 ms, so idling 1100 ms moves past the end of the
			// current track.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		broadcasts = new Broadcasts(BROADCAST + "STATE_CHANGED", BROADCAST + "TRACK_CHANGED",
				BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "ERROR");
		controller = Robolectric.buildService(AudioService.class).create();
		// The binder's reference gives the live instance for direct calls such as seekTo and
		// setRepeatMode.
		service = ((ServiceBinder<AudioService>) controller.get().onBind(new Intent())).serviceRef.get();
	}

	private static String uri(int i) {
		return TestServer.BASE + "track" + i + ".mp3";
	}

	private static Playlist playlist(String id) {
		// The file URIs are also used as the descriptions, and only the third track is typed as a
		// stream.
		String[] files = { uri(0), uri(1), uri(2) };
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "List");
		// The activity class name becomes the target of the notification's content intent, which
		// the first test checks.
		builder.activityClassName = "com.melmeza.anuelaa.Audio427004";
		return builder.addTracks(files, new String[] { "One", "Two", "Three" }, files,
				new String[] { "file", "file", "stream" }).build();
	}

	private void send(String action, Intent extras) {
		// Each send uses a new start id, as each system start would.
		controller.withIntent(extras.setAction(ACTION + action)).startCommand(0, ++startId);
	}

	/**
	 * Blocks until the next STATE_CHANGED broadcast, so consecutive calls read the states in the
	 * order they were sent.
	 */
	private String state() throws InterruptedException {
		return broadcasts.await(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE");
	}

	@Test
	public void playPauseResumeSeekAndStop() throws Exception {
		service.setPlaylist(playlist("p"));
		send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 1));
		// A play with an index broadcasts Preparing, then the track change, then the now-playing
		// text, then Playing.
		assertEquals("Preparing", state());
		assertEquals(1, broadcasts.await(BROADCAST + "TRACK_CHANGED").getIntExtra(EXTRA + "TRACK_INDEX", -1));
		assertEquals("Two", broadcasts.await(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals("Playing", state());
		assertTrue(service.isPlaying() && service.hasTrack());
		assertEquals(1000, service.getDuration());

		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.melmeza.anuelaa.Audio427004", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send("PAUSE", new Intent());
		assertEquals("Paused", state());
		send("PLAY", new Intent());
		assertEquals("Playing", state());
		// PLAY without an index after a pause resumes at index 1 instead of going back to the
		// start.
		assertEquals("resumed, not restarted", 1, service.getPlaylist().getCurrentIndex());
		service.seekTo(400);
		assertEquals(400, broadcasts.await(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));

		send("STOP", new Intent());
		assertEquals("Stopped", state());
		assertTrue(service.isStopped());
		// After a stop the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void completionAndNextFollowTheRepeatAndShuffleModes() throws Exception {
		Playlist p = playlist("p");
		service.setPlaylist(p);
		// With ONE_TRACK repeat the third track plays again when it completes, so the index stays
		// at 2.
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(2, p.getCurrentIndex());
		assertTrue(service.isPlaying());

		// ALL_TRACKS makes the completion of index 2, the last track, wrap round to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals("wrapped round", 0, p.getCurrentIndex());

		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		// Each round checks that previous undoes next and that next then returns to the same
		// track, so the shuffled order holds between calls.
		for (int i = 0; i < 3; i++) {
			int before = p.getCurrentIndex();
			send("NEXT", new Intent());
			int after = p.getCurrentIndex();
			send("PREVIOUS", new Intent());
			assertEquals(before, p.getCurrentIndex());
			send("NEXT", new Intent());
			assertEquals(after, p.getCurrentIndex());
		}

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// With repeat off and sequential order, the last track's completion ends the list and the
		// service stops.
		send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 2));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue("the list has ended", service.isStopped());
		// The stopped service does not report streaming, although the third track is typed as a
		// stream.
		assertFalse(service.isStreaming());
	}

	@Test
	public void anErrorFromThePlayerStopsAndIsReported() throws Exception {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// The error fires 300 ms into the track, and this entry replaces the one setUp gave
		// uri(0).
		info.scheduleErrorAtOffset(300, 1, -1004);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(0)), info);
		service.setPlaylist(playlist("p"));
		send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 0));
		// Idling 400 ms passes the error offset, but not the 1000 ms end of the track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(app.getString(R.string.error_cannot_play_track),
				broadcasts.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
	}

	@Test
	public void playOfAPlaylistNotInTheLibraryLoadsItThroughItsManagerFirst() throws Exception {
		Playlist saved = playlist("a list not loaded yet");
		// The list is saved under the file name the load intent names, but it is never set on the
		// service.
		new Playlist.PlaylistLoader(saved).save(app, "Audio427004_playlist.json");
		Intent load = Audio427004_PlaylistManager.createLoadIntent(app, "Audio427004_playlist.json");
		send("PLAY", new Intent().putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_ID", saved.id)
				.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio427004_PlaylistManager.getActionPrefix())
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		// A list the service does not hold cannot play yet, so the service stays stopped and
		// starts the manager's load intent instead.
		assertTrue(service.isStopped());

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), started.getAction());
		// The test runs the manager by hand with the started intent, and the loaded list then
		// plays index 2.
		Robolectric.buildService(Audio427004_PlaylistManager.class, started).create().startCommand(0, 1);
		assertEquals("Preparing", state());
		assertEquals(saved.id, service.getPlaylist().id);
		assertEquals("Three", service.getNowPlayingText());
		// Index 2 is the one track typed as a stream, so the playing item reports a live stream.
		assertTrue(service.getCurrentItem().type.isLiveStream());
	}
}
