/*
 * Runs the same three tests against each of five playlist manager services, each described by its
 * service class, the prefix of its actions and broadcasts, and three static accessors for its
 * status and current playlist. setUp serves a two-entry M3U list from a TestServer, registers a
 * Broadcasts receiver for the manager's five result broadcasts and clears the current playlist;
 * tearDown stops the server. Each test starts the service with an action intent through start,
 * waits in await for the matching broadcast, and then checks the status and playlist that the
 * accessors report.
 */
package com.melmeza.anuelaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each playlist manager's jobs, started as its screen starts them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	private final Class<? extends Service> manager;
	private final String prefix;
	/**
	 * The accessors are static method references, so every run reads and writes the manager's
	 * shared static state rather than the state of one service instance.
	 */
	private final Function<ContextWrapper, PlaylistStatus> status;
	private final Consumer<Playlist> setCurrent;
	private final Supplier<Playlist> current;

	private Application app;
	private TestServer server;
	private Broadcasts broadcasts;

	/**
	 * Arguments arrive in the column order of the managers rows; name is used only to label the
	 * run.
	 */
	public PlaylistManagersTest(String name, Class<? extends Service> manager, String prefix,
			Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent, Supplier<Playlist> current) {
		this.manager = manager;
		this.prefix = prefix;
		this.status = status;
		this.setCurrent = setCurrent;
		this.current = current;
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers() {
		// The prefixes differ in their package part, so all action, broadcast and extra names are
		// built from prefix instead of being fixed.
		return Arrays.asList(new Object[][] {
				{ "004", Audio427004_PlaylistManager.class, "com.example.anuelaa.Audio427004.PlaylistManager.",
						(Function<ContextWrapper, PlaylistStatus>) Audio427004_PlaylistManager::getStatus,
						(Consumer<Playlist>) Audio427004_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio427004_PlaylistManager::getCurrentPlaylist },
				{ "007", Audio427007_PlaylistManager.class, "com.melmeza.anuelaa.Audio427007.PlaylistManager.",
						(Function<ContextWrapper, PlaylistStatus>) Audio427007_PlaylistManager::getStatus,
						(Consumer<Playlist>) Audio427007_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio427007_PlaylistManager::getCurrentPlaylist },
				{ "010", Audio427010_PlaylistManager.class, "com.sampleapps.anuelaa.Audio427010.PlaylistManager.",
						(Function<ContextWrapper, PlaylistStatus>) Audio427010_PlaylistManager::getStatus,
						(Consumer<Playlist>) Audio427010_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio427010_PlaylistManager::getCurrentPlaylist },
				{ "014", Audio427014_PlaylistManager.class, "com.example.anuelaa.Audio427014.PlaylistManager.",
						(Function<ContextWrapper, PlaylistStatus>) Audio427014_PlaylistManager::getStatus,
						(Consumer<Playlist>) Audio427014_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audio427014_PlaylistManager::getCurrentPlaylist },
				{ "019", Audio427019_PlaylistManager.class, "com.sampleapps.anuelaa.Audio427019.PlaylistManager.",
						(Function<ContextWrapper, PlaylistStatus>) Audio427019_PlaylistManager::loadStatus,
						(Consumer<Playlist>) Audio427019_PlaylistManager::setLastPlaylist,
						(Supplier<Playlist>) Audio427019_PlaylistManager::getLastPlaylist } });
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The list holds a 120-second entry with a relative path and a length -1 entry whose URL
		// points back at the server's port.
		server = new TestServer().put("lists/list.m3u", "audio/x-mpegurl",
				"#EXTM3U\n#EXTINF:120,Song one\none.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:47213/live\n");
		String b = prefix + "broadcast.";
		broadcasts = new Broadcasts(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED",
				b + "PLAYLIST_SAVED", b + "ERROR");
		// The current playlist is static and would otherwise carry over from the previous run.
		setCurrent.accept(null);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private String extra(String name) {
		// Extra names drop the Audio4270xx part of the prefix:
		// "com.melmeza.anuelaa.Audio427007.PlaylistManager." gives
		// "com.melmeza.anuelaa.PlaylistManager.extra.FILENAME".
		return prefix.replaceAll("Audio4270\\d\\d\\.", "") + "extra." + name;
	}

	private void start(String action, Intent intent) {
		intent.setAction(prefix + "action." + action);
		intent.setClass(app, manager);
		// Each call builds and starts a fresh service instance with start id 1; await then drives
		// the main looper until the result broadcast shows up.
		Robolectric.buildService(manager, intent).create().startCommand(0, 1);
	}

	private Intent await(String broadcast) throws InterruptedException {
		return broadcasts.await(prefix + "broadcast." + broadcast);
	}

	private Intent expandIntent() {
		// The expanded list is expected to keep this source's id and folder, as the assertions on
		// "test-id" and "Test/folder" check.
		Playlist source = new Playlist.PlaylistBuilder("test-id", "Test").build();
		source.folder = "Test/folder";
		setCurrent.accept(source);
		Playlist.isExpandable(app, R.array.test_track_types, R.array.test_track_files);
		// Going by the assertions, these arrays expand to intro.mp3 followed by the M3U list's two
		// entries, three tracks in all.
		return new Intent().putExtra(extra("FILES_RES_ID"), R.array.test_track_files)
				.putExtra(extra("TITLES_RES_ID"), R.array.test_track_titles)
				.putExtra(extra("DESCRIPTIONS_RES_ID"), R.array.test_track_descriptions)
				.putExtra(extra("TRACK_TYPES_RES_ID"), R.array.test_track_types);
	}

	@Test
	public void expandReadsTheRemoteListSavesItAndLoadBringsItBack() throws Exception {
		start("EXPAND", expandIntent().putExtra(extra("FILENAME"), "test.json")
				.putExtra(extra("SAVE_AFTER_EXPANDING"), true));
		// await takes the first matching intent wherever it sits in the received list, so these
		// two calls do not check the order of the broadcasts.
		assertEquals("test-id", await("PLAYLIST_EXPANDED").getStringExtra(extra("PLAYLIST_ID")));
		await("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		Playlist expanded = current.get();
		assertEquals(3, expanded.size());
		assertEquals("Test/folder", expanded.folder);
		assertEquals("intro.mp3", expanded.getUri(0));
		assertEquals("Song one", expanded.getItem(1).title);
		// The relative entry one.mp3 is resolved against the list's URL, BASE + "lists/list.m3u",
		// which gives BASE + "lists/one.mp3".
		assertEquals("a relative entry lies beside the list", TestServer.BASE + "lists/one.mp3", expanded.getUri(1));
		assertTrue(expanded.getItem(1).isCacheable());
		assertTrue(expanded.getItem(2).type.isLiveStream());
		assertSame("the library holds the expanded list", expanded, AudioService.findPlaylist("test-id"));

		// Clearing the current playlist makes sure only the load can put it back.
		setCurrent.accept(null);
		// test.json was saved moments ago, well inside the 60000 ms (one minute) limit, so the
		// load should report FRESH.
		start("LOAD", new Intent().putExtra(extra("FILENAME"), "test.json").putExtra(extra("MAX_AGE_MILLISECS"), 60000L));
		assertEquals("test-id", await("PLAYLIST_LOADED").getStringExtra(extra("PLAYLIST_ID")));
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
		assertTrue(current.get().isSameContent(expanded));
		assertSame(current.get(), AudioService.findPlaylist("test-id"));
	}

	@Test
	public void loadReportsAMissingFileAnUnreadableOneAndAStaleOne() throws Exception {
		start("LOAD", new Intent().putExtra(extra("FILENAME"), "missing.json"));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(extra("STATUS")));

		// Mode 0 writes a private file whose text does not parse as a playlist.
		try (FileOutputStream out = app.openFileOutput("unreadable.json", 0)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		start("LOAD", new Intent().putExtra(extra("FILENAME"), "unreadable.json"));
		assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(extra("STATUS")));
		assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(app));

		Playlist playlist = new Playlist.PlaylistBuilder("old", "Old").build();
		setCurrent.accept(playlist);
		start("SAVE", new Intent().putExtra(extra("FILENAME"), "old.json"));
		await("PLAYLIST_SAVED");
		File file = app.getFileStreamPath("old.json");
		String text = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Setting the saved timestamp to 1000 ms after the epoch makes the file far older than
			// the 86400000 ms (one day) limit used below.
			out.write(text.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1000").getBytes("UTF-8"));
		}
		start("LOAD", new Intent().putExtra(extra("FILENAME"), "old.json").putExtra(extra("MAX_AGE_MILLISECS"), 86400000L));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(extra("STATUS")));
		assertEquals(PlaylistStatus.STALE, status.apply(app));
		// A stale load leaves the playlist that was current beforehand in place.
		assertSame(playlist, current.get());
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// The gate holds back the list's response, so the expansion is still running when the
		// cancel arrives.
		CountDownLatch gate = server.gate("lists/list.m3u");
		Intent expand = expandIntent();
		Intent cancel = new Intent(prefix + "action.CANCEL").setClass(app, manager);
		expand.setAction(prefix + "action.EXPAND").setClass(app, manager);
		org.robolectric.android.controller.ServiceController<? extends Service> controller =
				Robolectric.buildService(manager, expand).create().startCommand(0, 1);
		// requested counts down on the server's first request, which shows the expansion has
		// reached the download.
		assertTrue(server.requested.await(10, TimeUnit.SECONDS));
		assertEquals(PlaylistStatus.EXPANDING, status.apply(app));
		// Cancel goes to the same controller with start id 2, so it reaches the running instance
		// instead of a new one as start would make.
		controller.withIntent(cancel).startCommand(0, 2);
		// The download is released only after the cancel, so it finishes into an expansion that
		// has already been cancelled.
		gate.countDown();
		assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(extra("STATUS")));
		// await removed the ERROR intent, so an empty list means no expanded, saved or loaded
		// broadcast arrived up to this point.
		assertTrue("nothing expanded or saved: " + broadcasts.received, broadcasts.received.isEmpty());
	}
}
