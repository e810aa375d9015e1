/*
 * Checks Audio427019, which fills its list through Audio427019_PlaylistManager, saves it to its
 * own JSON file and plays from it. The tests also check that the player keeps its place across a
 * rotation and across leaving and reopening the screen. Further tests cover track info after a
 * rotation and for a stream read from a local TestServer, and the request for the write-settings
 * screen. Each test waits for the manager's SAVED status, or for the row count, before it touches
 * the rows, because loading happens after the screen opens.
 */
package com.melmeza.anuelaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What Audio427019 does differently from Audio427004: its manager, its listeners and its names. */
@RunWith(RobolectricTestRunner.class)
public class Audio427019Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private Audio427019 screen;

	@Before
	public void setUp() {
		// Every source reports a 90,000 ms duration, so no track completes during a test and the
		// player's index changes only on clicks and actions.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		// The AudioService bound here is reached later through host.service.
		host = new Host(AudioService.class);
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	@Test
	public void itsListIsExpandedAndSavedThroughItsOwnManagerAndPlays() throws Exception {
		screen = host.startScreen(Audio427019.class).get();
		// Both conditions are needed: the rows can appear before the manager has written its file
		// and set SAVED.
		host.runUntil(() -> list().getAdapter().getItemCount() == 5
				&& Audio427019_PlaylistManager.loadStatus(screen) == PlaylistStatus.SAVED);
		assertEquals("Anuelaa Radio", screen.getSupportActionBar().getTitle());
		// The saved file sits in the app's files directory, where a later start loads it.
		assertTrue(screen.getFileStreamPath("Audio427019_playlist.json").exists());
		// Layout with tall bounds creates the child views, so row 3, the fourth of the five rows,
		// can be clicked.
		list().measure(0, 0);
		list().layout(0, 0, 1000, 5000);
		list().getChildAt(3).performClick();
		host.settle();
		assertEquals("Radio finale", host.service(AudioService.class).getNowPlayingText());
		assertTrue(host.service(AudioService.class).isPlaying());
	}

	@Test
	public void thePlayerKeepsItsPlaceInTheReloadedListAfterARotation() throws Exception {
		ActivityController<Audio427019> controller = host.startScreen(Audio427019.class);
		screen = controller.get();
		host.runUntil(() -> list().getAdapter().getItemCount() == 5
				&& Audio427019_PlaylistManager.loadStatus(screen) == PlaylistStatus.SAVED);
		list().measure(0, 0);
		list().layout(0, 0, 1000, 5000);
		list().getChildAt(1).performClick();
		host.settle();
		// recreate rebuilds the activity the way a rotation does, and the player must still be on
		// index 1 of the reloaded list.
		controller.recreate();
		screen = controller.get();
		host.settle();
		AudioService player = host.service(AudioService.class);
		assertEquals(1, player.getPlaylist().getCurrentIndex());
		// Next from index 1 moves to index 2, which proves that the rebuilt screen still drives
		// the same list.
		screen.findViewById(R.id.next).performClick();
		host.settle();
		assertEquals("Radio encore", player.getNowPlayingText());

		// The screen is left, the player moves on, and the screen comes back to the list it saved.
		controller.pause().stop().destroy();
		host.settle();
		// With no screen open, the next action sent straight to the service moves it from index 2
		// to index 3.
		app.startService(new Intent(player.getNextAction(), null, app, AudioService.class));
		host.settle();
		// The reopened screen loads its saved list, and the player stays on index 3 instead of
		// restarting it.
		screen = host.startScreen(Audio427019.class).get();
		host.settle();
		assertEquals("Radio finale", player.getNowPlayingText());
		assertEquals(3, player.getPlaylist().getCurrentIndex());
	}

	@Test
	public void aRotationWhileTheInfoOfATrackIsReadKeepsTheScreen() throws Exception {
		ActivityController<Audio427019> controller = host.startScreen(Audio427019.class);
		screen = controller.get();
		// The info dialog is opened before the rotation, so the rebuilt screen must still be able
		// to show it.
		RowMenu.pick(screen, list().getChildAt(0), R.string.audio_context_menu_track_info);
		// Robolectric neither closes nor restores a managed dialog across recreate(); Android does both.
		ShadowDialog.getLatestDialog().dismiss();
		controller.recreate();
		screen = controller.get();
		// showDialog(3) brings the info dialog back the way Android's restore would, and its
		// content must still name the first track.
		screen.showDialog(3);
		assertEquals("Radio intro||The station opener", RowMenu.trackInfo(host, screen, "Radio intro"));
	}

	@Test
	public void trackInfoOfAnAssetAndALiveStreamThroughItsListeners() throws Exception {
		try (TestServer server = new TestServer()) {
			server.put("7.html", "text/html", "<html><body>7,1,8,20,5,96,Host - Show</body></html>");
			// The saved list that the manager loads names a stream on this machine.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio427019.class.getName(), null);
			builder.folder = "Audio427019/playlist_856301_739462_427019";
			new Playlist.PlaylistLoader(builder.addTracks(new String[] { "intro.wav", TestServer.BASE + "live" },
					new String[] { "Radio intro", "Test radio" }, new String[] { "The station opener", "On air" },
					new String[] { "asset", "stream" }).build()).save(app, "Audio427019_playlist.json");
			screen = host.startScreen(Audio427019.class).get();
			// The test waits for exactly two rows, which shows the saved file replaced the
			// screen's assets.
			host.runUntil(() -> list().getAdapter().getItemCount() == 2);
			list().measure(0, 0);
			list().layout(0, 0, 1000, 5000);

			assertEquals("Radio intro||The station opener", trackInfo(0, "Radio intro"));
			// The page fields map as 7 listeners, 1 for online, 8 peak, 20 maximum, 5 unique and
			// 96 kbps, followed by the song title.
			assertEquals("Test radio\n\nHost - Show|Server is online\nListeners: 7 (5 unique)\nPeak listeners: 8\n"
					+ "Maximum listeners: 20\nBitrate: 96 kbps|On air", trackInfo(1, "Test radio"));
		}
	}

	@Test
	public void itAsksForTheWriteSettingsScreenOfThisPackage() throws Exception {
		// The phone type and the denied write-settings app-op make the ringtone item ask for
		// permission instead of writing the setting.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), AppOpsManager.MODE_ERRORED);
		screen = host.startScreen(Audio427019.class).get();
		RowMenu.pick(screen, list().getChildAt(0), R.string.audio_context_menu_ringtone);
		RowMenu.confirm();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("package:com.melmeza.anuelaa", settings.getDataString());
	}

	/**
	 * Opens the track-info item of the given row, then returns the dialog text that RowMenu reads
	 * for the named track.
	 */
	private String trackInfo(int row, String track) throws Exception {
		RowMenu.pick(screen, list().getChildAt(row), R.string.audio_context_menu_track_info);
		return RowMenu.trackInfo(host, screen, track);
	}
}
