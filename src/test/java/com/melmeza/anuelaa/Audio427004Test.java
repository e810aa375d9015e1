/*
 * Drives the Audio427004 screen under Robolectric against a running AudioService. Taps,
 * context-menu picks and options-menu items are performed on the real views, the looper is
 * settled, and then both the screen's views and the player's state are checked. setUp makes every
 * media source 90 seconds long; start() opens the screen and lays out its five-track list so that
 * rows exist as children. Tests that need a different playlist save it under the screen's file
 * name before starting.
 */
package com.melmeza.anuelaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;

/** Each job of the screen, done as a user does it. */
@RunWith(RobolectricTestRunner.class)
public class Audio427004Test {
	private Host host;
	private ActivityController<Audio427004> controller;
	private Audio427004 screen;
	/**
	 * The service instance the screen binds to, so tests can read playback state directly.
	 */
	private AudioService player;

	@Before
	public void setUp() throws Exception {
		// Every data source reports 90000 ms, which the seek test sees as "1:30", with no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		host = new Host(AudioService.class);
		player = host.service(AudioService.class);
	}

	private void start() throws Exception {
		controller = host.startScreen(Audio427004.class);
		screen = controller.get();
		// Waits for loading to finish, seen as all five tracks in the adapter.
		host.runUntil(() -> list().getAdapter().getItemCount() == 5);
		// Measuring and laying out a 5000-tall list makes the RecyclerView create a child for each
		// row, which row() needs because getChildAt only reaches laid-out children.
		list().measure(0, 0);
		list().layout(0, 0, 1000, 5000);
	}

	private View row(int index) {
		return list().getChildAt(index);
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		// Settling lets posted work and service replies run before the result is checked.
		host.settle();
	}

	@Test
	public void playPauseNextPreviousRowTapAndStop() throws Exception {
		start();
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals("Intro", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		// While playback is paused the current time blinks, so after 600 ms its visibility has
		// flipped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotEquals("the time blinks while paused", before, time.getVisibility());
		// Once the screen is stopped the blink halts with the time left visible.
		controller.pause().stop();
		before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("no blink while the screen is away", before, time.getVisibility());
		assertEquals(View.VISIBLE, before);
		controller.restart().start().resume();
		host.settle();
		// Up to three 500 ms ticks, ending as soon as the time is hidden, which proves the blink
		// resumed.
		for (int tick = 0; tick < 3 && time.getVisibility() == View.VISIBLE; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertEquals("the blink is back", View.INVISIBLE, time.getVisibility());

		// Next and previous step from Intro to Theme and back.
		click(R.id.next);
		assertEquals("Theme", player.getNowPlayingText());
		click(R.id.prev);
		assertEquals("Intro", player.getNowPlayingText());

		// Tapping the third row plays Encore, and the title follows.
		row(2).performClick();
		host.settle();
		assertEquals("Encore", text(R.id.track_title));
		assertTrue(player.isPlaying());

		shadowOf(screen).clickMenuItem(R.id.stop);
		host.settle();
		assertTrue(player.isStopped());
		// Stopping leaves the time shown, not hidden mid-blink.
		assertEquals(View.VISIBLE, time.getVisibility());
	}

	@Test
	public void theSeekBarShowsAndMovesThePlace() throws Exception {
		start();
		click(R.id.play);
		// 90000 ms formats as 1:30 and becomes the seek bar's maximum.
		assertEquals("1:30", text(R.id.time_total));
		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		assertEquals(90000, seekBar.getMax());
		// 5500 ms of playback shows as 0:05, since the seconds are truncated.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals("0:05", text(R.id.time_current));

		// A user-made change to 61000 moves both the label (1:01) and the player, allowing 500 ms
		// of drift.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
		host.settle();
		assertEquals("1:01", text(R.id.time_current));
		assertEquals(61000, player.getCurrentPosition(), 500);
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndMenusAreRemembered() throws Exception {
		start();
		// The repeat indicator cycles: the first press repeats the current song, the second
		// repeats all.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		// The menu then sets single-track repeat, which the player holds once playing.
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		click(R.id.play);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

		// The screen is destroyed and rebuilt; its options menu must still show shuffle on and
		// single repeat checked.
		controller.pause().stop().destroy();
		start();
		android.view.Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		// From single repeat the indicator moves on to repeating all.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
	}

	@Test
	public void trackInfoOfAnAssetAndOfALiveStream() throws Exception {
		try (TestServer server = new TestServer()) {
			// The stats line gives, in order, current listeners 3, status 1, peak 10, maximum 100,
			// unique 2, bitrate 128 and the song, as the expected text below shows.
			server.put("7.html", "text/html", "<html><body>3,1,10,100,2,128,Artist - Song</body></html>");
			// Five tracks, four assets and one stream pointing at the test server, saved under the
			// name the screen loads.
			Playlist saved = new Playlist.PlaylistBuilder(Audio427004.class.getName(), null).addTracks(
					new String[] { "intro.wav", "theme.wav", "encore.wav", "finale.wav", TestServer.BASE + "live" },
					new String[] { "Intro", "Theme", "Encore", "Finale", "Test radio" },
					new String[] { "one", "two", "three", "four", "On air" },
					new String[] { "asset", "asset", "asset", "asset", "stream" }).build();
			// Assets are read below this folder.
			saved.folder = "Audio427004/playlist_856301_739462_427004";
			new Playlist.PlaylistLoader(saved).save(org.robolectric.RuntimeEnvironment.getApplication(), "Audio427004_playlist.json");
			start();
			assertEquals("Test radio", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());

			RowMenu.pick(screen, row(0), R.string.audio_context_menu_track_info);
			// An asset has no server statistics, so the middle part of its info is empty.
			assertEquals("Intro||one", RowMenu.trackInfo(host, screen, "Intro"));

			RowMenu.pick(screen, row(4), R.string.audio_context_menu_track_info);
			assertEquals("Test radio\n\nArtist - Song|Server is online\nListeners: 3 (2 unique)\nPeak listeners: 10\n"
					+ "Maximum listeners: 100\nBitrate: 128 kbps|On air", RowMenu.trackInfo(host, screen, "Test radio"));
		}
	}

	@Test
	public void aStreamWithoutStatisticsIsNotAskedAgain() throws Exception {
		try (TestServer server = new TestServer()) {
			// A page without a statistics line leaves the stream with no server data.
			server.put("7.html", "text/html", "<html><body>Not found</body></html>");
			Playlist saved = new Playlist.PlaylistBuilder(Audio427004.class.getName(), null).addTracks(
					new String[] { TestServer.BASE + "live" }, new String[] { "Test radio" }, new String[] { "On air" },
					new String[] { "stream" }).build();
			new Playlist.PlaylistLoader(saved).save(org.robolectric.RuntimeEnvironment.getApplication(), "Audio427004_playlist.json");
			controller = host.startScreen(Audio427004.class);
			screen = controller.get();
			RowMenu.pick(screen, row(0), R.string.audio_context_menu_track_info);
			assertEquals("Test radio||On air", RowMenu.trackInfo(host, screen, "Test radio"));
			// Asking a second time must not reach the server: one request in all.
			RowMenu.pick(screen, row(0), R.string.audio_context_menu_track_info);
			assertEquals("Test radio||On air", RowMenu.trackInfo(host, screen, "Test radio"));
			assertEquals(1, server.requests.get());
		}
	}

	@Test
	public void shareATrackAndWhatIsPlaying() throws Exception {
		start();
		// Sharing from a row's menu names that row's track.
		RowMenu.pick(screen, row(1), R.string.audio_context_menu_share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertEquals("Listening to Theme", shared.getStringExtra(Intent.EXTRA_TEXT));

		// The options-menu share names whatever is playing now, here the tapped Finale.
		row(3).performClick();
		host.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Finale", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void stateIsKeptAcrossRotation() throws Exception {
		start();
		// Plays Theme, then opens the info dialog for Intro before the screen is recreated.
		row(1).performClick();
		host.settle();
		RowMenu.pick(screen, row(0), R.string.audio_context_menu_track_info);
		host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		// Robolectric neither closes nor restores a managed dialog across recreate(); Android does both.
		Dialog before = ShadowDialog.getLatestDialog();
		before.dismiss();
		controller.recreate();
		screen = controller.get();
		host.settle();
		// Playback and the current index (1) survive recreation.
		assertEquals("Theme", text(R.id.track_title));
		assertTrue(player.isPlaying());
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		// Showing the dialog again builds a new one that still holds Intro with its stored
		// description.
		screen.showDialog(2);
		assertNotSame(before, ShadowDialog.getLatestDialog());
		assertEquals("Intro||The opening track", RowMenu.trackInfo(host, screen, "Intro"));
	}

	@Test
	public void aScreenMadeWhileItsManagerIsBusyShowsTheListTheManagerHolds() throws Exception {
		start();
		// The first screen is gone before the stored status is changed.
		controller.pause().stop().destroy();
		host.settle();
		// A load has begun (the manager's stored status) whose broadcast this screen will not hear.
		screen.getSharedPreferences("com.example.anuelaa.Audio427004.PlaylistManager", 0).edit()
				.putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		start();
		// Even with LOADING stored, the new screen shows the rows the manager holds.
		assertEquals("Intro", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void setAsRingtoneNotificationAndAlarmThroughThePermissionFlow() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Storage is mounted and the phone type is GSM before the screen starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		AppOpsManager ops = app.getSystemService(AppOpsManager.class);
		// Settings writes start out refused, so confirming leads to the system settings screen
		// first.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		start();

		RowMenu.pick(screen, row(1), R.string.audio_context_menu_ringtone);
		RowMenu.confirm();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// Allowing the op and returning from settings moves on to the storage permission request.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granting storage lets SetRingtoneService run for Theme.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		Uri ringtone = sound(RingtoneManager.TYPE_RINGTONE);
		// The ringtone's bytes, read back through the resolver, equal Theme's asset.
		try (InputStream asset = app.getAssets().open("Audio427004/playlist_856301_739462_427004/theme.wav");
				InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
			assertEquals(Playlist.readText(asset), Playlist.readText(copy));
		}
		// With the permissions held, notification and alarm need no prompt, and each gets its own
		// entry rather than the ringtone's.
		RowMenu.pick(screen, row(2), R.string.audio_context_menu_notification_sound);
		RowMenu.pick(screen, row(3), R.string.audio_context_menu_alarm_sound);
		assertNotEquals(ringtone, sound(RingtoneManager.TYPE_NOTIFICATION));
		assertNotEquals(ringtone, sound(RingtoneManager.TYPE_ALARM));
	}

	/** The default sound of the type, once SetRingtoneService has set it. */
	private Uri sound(int type) throws Exception {
		// The service works off the main thread, so the default is polled until it appears.
		host.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, type) != null);
		return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
	}
}
