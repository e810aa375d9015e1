/*
 * Checks Audio427014, whose list has no id, against a single AudioService instance. The tests
 * cover the play and next buttons, a start request that must not disturb a list already playing,
 * and track info for an asset, a missing asset and a live stream. Tests that need another list set
 * it on the player before the screen opens, so the screen finds it there. The stream case reads
 * its status page from a local TestServer, which is closed when the try block ends.
 */
package com.melmeza.anuelaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What Audio427014 does differently from Audio427004: its list has no id, and track info goes through the TrackInfo* classes. */
@RunWith(RobolectricTestRunner.class)
public class Audio427014Test {
	private Host host;
	private AudioService player;
	private Audio427014 screen;

	@Before
	public void setUp() {
		// One media entry serves every source, so each asset and stream URI prepares with a 90,000
		// ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		host = new Host(AudioService.class);
		player = host.service(AudioService.class);
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	@Test
	public void theButtonsDriveThePlayerForAListWithNoId() throws Exception {
		screen = host.startScreen(Audio427014.class).get();
		// Play starts the list and next moves to the track after it, with a settle after each so
		// the service acts before the following click.
		screen.findViewById(R.id.play).performClick();
		host.settle();
		screen.findViewById(R.id.next).performClick();
		host.settle();
		assertTrue(player.isPlaying());
		assertEquals("Live theme", player.getNowPlayingText());
	}

	@Test
	public void aTrackAskedForAtTheStartLeavesAnotherPlayingListAlone() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("other", "Other");
		builder.folder = "Audio427014/playlist_856301_739462_427014";
		// The player gets a one-track list under another id, placed in the same asset folder this
		// screen uses.
		player.setPlaylist(builder.addTracks(new String[] { "encore.wav" }, new String[] { "Elsewhere" },
				new String[] { "" }, new String[] { "asset" }).build());
		// The play action goes straight to the service, so that list is already playing before the
		// screen exists.
		RuntimeEnvironment.getApplication().startService(new Intent(player.getPlayAction(), null,
				RuntimeEnvironment.getApplication(), AudioService.class));
		host.settle();
		// AutoPlayTrack asks for row 1, but the checks expect the other list's track to keep
		// playing, so the request is dropped while a different list plays.
		screen = host.startScreen(Audio427014.class, new Intent().putExtra("AutoPlayTrack", 1)).get();
		host.settle();
		assertTrue(player.isPlaying());
		assertEquals("Elsewhere", player.getNowPlayingText());
	}

	@Test
	public void trackInfoOfAnAssetAMissingAssetAndALiveStream() throws Exception {
		try (TestServer server = new TestServer()) {
			// The page's comma-separated fields show up in the expected text below: 4 listeners, 0
			// for offline, 9 peak, 50 maximum, 3 unique and 64 kbps, then the song title.
			server.put("7.html", "text/html", "<html><body>4,0,9,50,3,64,Band - Tune</body></html>");
			// The player holds this screen's list, from an earlier visit, with a stream on this machine.
			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(null, null);
			builder.folder = "Audio427014/playlist_856301_739462_427014";
			player.setPlaylist(builder.addTracks(new String[] { "intro.wav", "gone.wav", TestServer.BASE + "live" },
					new String[] { "Live intro", "Gone", "Test radio" }, new String[] { "Recorded live", "Lost", "On air" },
					new String[] { "asset", "asset", "stream" }).build());
			screen = host.startScreen(Audio427014.class).get();
			// Three rows show that the screen took the player's list in its folder rather than its
			// own files.
			assertEquals(3, list().getAdapter().getItemCount());

			assertEquals("Live intro||Recorded live", trackInfo(0, "Live intro"));
			// A missing asset still yields the title and description from the list, with an empty
			// middle field.
			assertEquals("Gone||Lost", trackInfo(1, "Gone"));
			assertEquals("Test radio\n\nBand - Tune|Server is offline\nListeners: 4 (3 unique)\nPeak listeners: 9\n"
					+ "Maximum listeners: 50\nBitrate: 64 kbps|On air", trackInfo(2, "Test radio"));
		}
	}

	/**
	 * Opens the track-info item from the row's menu, then reads the dialog text that
	 * RowMenu.trackInfo returns for the named track.
	 */
	private String trackInfo(int row, String track) throws Exception {
		RowMenu.pick(screen, list().getChildAt(row), R.string.audio_context_menu_track_info);
		return RowMenu.trackInfo(host, screen, track);
	}
}
