/*
 * Checks Playlist navigation under its repeat and shuffle modes, and the expansion of a PLS list
 * fetched from a TestServer. The playlist helper builds n asset tracks named t0.mp3, t1.mp3 and so
 * on, and the tests move through them with moveToNext and previous and read the result with
 * getCurrentIndex.
 */
package com.melmeza.anuelaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static Playlist playlist(int tracks) {
		String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
		for (int i = 0; i < tracks; i++) {
			files[i] = "t" + i + ".mp3";
			titles[i] = "T" + i;
			types[i] = "asset";
		}
		// The titles array is passed twice, as both titles and descriptions.
		return new Playlist.PlaylistBuilder("id", "name").addTracks(files, titles, titles, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist p = playlist(3);
		// The first automatic advance on a new list lands on track 0, and previous from track 0
		// wraps to the last track, 2.
		p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());

		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals("a track that ends repeats", 2, p.getCurrentIndex());
		p.moveToNext(Playlist.AdvanceMode.MANUAL);
		assertEquals("the user's next wraps round", 0, p.getCurrentIndex());

		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, p.getCurrentIndex());

		p.setCurrentIndex(2);
		p.repeatMode = Playlist.RepeatMode.OFF;
		p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals("the list has ended", -1, p.getCurrentIndex());
	}

	@Test
	public void shuffleModeWalksTheShuffledOrderThroughEveryTrack() {
		Playlist p = playlist(20);
		Playlist copy = playlist(20);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.shuffle();
		// With 20 tracks, a shuffle that keeps list order has a chance of 1 in 20 factorial.
		assertFalse(p.hasSameOrder(copy));
		assertTrue(p.isSameContent(copy));
		List<Integer> visited = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			p.moveToNext(Playlist.AdvanceMode.MANUAL);
			visited.add(p.getCurrentIndex());
		}
		assertEquals(20, new HashSet<>(visited).size());
		// visited is compared with its sorted copy; an ascending walk would mean the shuffle was
		// ignored.
		assertTrue("not in list order", !visited.equals(new ArrayList<>(new java.util.TreeSet<>(visited))));
		int last = p.getCurrentIndex();
		p.previous();
		// previous steps back to visited[18], the track before the last one reached.
		assertEquals(visited.get(18).intValue(), p.getCurrentIndex());
		assertTrue(last != p.getCurrentIndex());
	}

	@Test
	public void expansionReadsPlsFiles() throws Exception {
		try (TestServer server = new TestServer()) {
			// The PLS list names a live stream (length -1) at the server's port and a relative
			// b.mp3 entry of 30 seconds.
			server.put("radio.pls", "audio/x-scpls", "[playlist]\nFile1=http://127.0.0.1:47213/a\nTitle1=Station\nLength1=-1\n"
					+ "File2=b.mp3\nLength2=30\nNumberOfEntries=2\n");
			// gone.m3u is never put on the server, so it gets a 404 and, as the size check of 2
			// shows, adds no tracks.
			Playlist p = new Playlist.PlaylistBuilder("id", "name").addTracks(
					new String[] { TestServer.BASE + "radio.pls", TestServer.BASE + "gone.m3u" },
					new String[] { "Radio", "Gone" }, new String[] { "r", "g" }, new String[] { "stream", "file" }).build();
			assertEquals(2, p.size());
			assertEquals("Station", p.getItem(0).title);
			assertTrue(p.getItem(0).type.isLiveStream());
			assertEquals("b.mp3", p.getItem(1).title);
			assertTrue(p.getItem(1).isCacheable());
			assertEquals(TestServer.BASE + "b.mp3", p.getUri(1));
			// The source's description "r" carries over to the tracks expanded from it.
			assertEquals("r", p.getItem(1).description);
		}
	}
}
