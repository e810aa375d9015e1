/*
 * Drives AudioCacheService both through start intents and through direct calls on its bound
 * instance. The service does its work by starting worker services, which Robolectric never runs by
 * itself. pump therefore builds each worker once, feeds it every started intent, and watches the
 * Broadcasts collector for the awaited action. Starts aimed at AudioService are kept in
 * otherStarts so autoplay can be checked. A local TestServer serves the track, and its gate and
 * requested latch let a test hold a download half done.
 */
package com.melmeza.anuelaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Actions, extras and broadcasts all share this prefix, so the test builds every name from it.
	 */
	private static final String PREFIX = "com.example.player.";
	private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";
	private static final String TRACK = TestServer.BASE + "song.mp3";

	private Application app;
	private TestServer server;
	private AudioCacheService service;
	private ServiceController<AudioCacheService> controller;
	private Broadcasts broadcasts;
	/** One instance per worker service, as the system keeps them; the other services started. */
	private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
	private final List<Intent> otherStarts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Resets the in-memory map kept under each file name the tests use, so each test starts
		// from an empty cache.
		for (String name : new String[] { "audio_cache.dat", "Audio427004_cache.dat", "Audio427010_cache.dat" }) {
			AudioCacheService.putCacheMap(name, null);
		}
		// The same server serves an audio file and a page typed text/html under an .mp3 name,
		// which the refusal test uses.
		server = new TestServer().put("song.mp3", "audio/mpeg", "ID3 some audio bytes").put("page.mp3", "text/html", "<html/>");
		broadcasts = new Broadcasts(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED",
				BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
		controller = Robolectric.buildService(AudioCacheService.class).create();
		// The binder's reference gives the live service instance, so tests can call its methods
		// directly as well as send intents.
		service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
		// Choosing the current file starts its load, and that load's error broadcast is consumed
		// below so no test sees it.
		service.setCurrentFile("audio_cache.dat");
		// The shared cache file does not exist yet: its load reports an error.
		assertEquals("", pump(BROADCAST + "ERROR", true).getStringExtra(PREFIX + "extra.FILE"));
	}

	@After
	public void tearDown() {
		server.close();
	}

	/** Runs the cache workers that were started until the broadcast arrives (or all is quiet when it need not). */
	private Intent pump(String action, boolean required) throws Exception {
		// Up to 1000 rounds with a 10 ms sleep give a required broadcast about ten seconds to
		// arrive.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			// All pending starts are drained each round, so a worker can start another service and
			// have it run in the same round.
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				String name = started.getComponent().getClassName();
				// Starts aimed at the player are recorded and never run, so autoplay shows up only
				// as an entry in otherStarts.
				if (name.equals(AudioService.class.getName())) {
					otherStarts.add(started);
					continue;
				}
				ServiceController<? extends Service> worker = workers.get(name);
				if (worker == null) {
					worker = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
					workers.put(name, worker);
				}
				// The round number serves as the start id.
				worker.withIntent(started).startCommand(0, i);
			}
			for (Intent intent : broadcasts.received) {
				if (intent.getAction().equals(action)) {
					// The matched broadcast is removed and the method returns at once, so a later
					// pump waits for a fresh one instead of this one.
					broadcasts.received.remove(intent);
					return intent;
				}
			}
			// When the broadcast is not required, about 31 quiet rounds of roughly 310 ms count as
			// nothing arriving, and null is returned.
			if (!required && i > 30) {
				return null;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action + "; got " + broadcasts.received);
	}

	private void send(String action, Intent extras) {
		// Commands reach the service itself through its controller, not through pump, so they act
		// before the next pump runs its workers.
		controller.withIntent(extras.setAction(PREFIX + "AudioCache.action." + action)).startCommand(0, 1);
	}

	private PendingIntent playIntent() {
		Intent play = new Intent("com.example.anuelaa.audio.action.PLAY", null, app, AudioService.class);
		// The pending intent targets the player's play action, so autoplay can be seen only as a
		// start of AudioService.
		return PendingIntent.getService(app, 7, play, PendingIntent.FLAG_IMMUTABLE);
	}

	@Test
	public void downloadCachesTheTrackAutoplaysItAndDeleteRemovesIt() throws Exception {
		send("DOWNLOAD", new Intent().putExtra(PREFIX + "extra.FROM_URI", TRACK).putExtra(PREFIX + "extra.AUTOPLAY", true)
				.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", playIntent()));
		String path = pump(BROADCAST + "DOWNLOADED", true).getStringExtra(PREFIX + "extra.TO_PATH");
		// ISO-8859-1 maps each byte to one char, so the file compares exactly with the text the
		// server sent.
		assertEquals("ID3 some audio bytes", new String(Files.readAllBytes(new File(path).toPath()), "ISO-8859-1"));
		assertEquals(path, service.getCachePath(TRACK));
		CacheItem item = service.getCacheItem(TRACK);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.cached && service.isTracked(TRACK));
		// Autoplay fired the play intent once after the download, and removing it empties the list
		// for the check below.
		assertEquals("com.example.anuelaa.audio.action.PLAY", otherStarts.remove(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A cached track is played from the cache at once, without a download or the foreground.
		assertTrue(service.download(TRACK, false, true, playIntent()));
		assertEquals(path, pump(BROADCAST + "ALREADY_IN_CACHE", true).getStringExtra(PREFIX + "extra.TO_PATH"));
		pump("none", false);
		// One new start, after the earlier one was removed, shows that autoplay from the cache
		// fired exactly once.
		assertEquals(1, otherStarts.size());
		assertTrue(shadowOf(service).isForegroundStopped());

		send("DELETE", new Intent().putExtra(PREFIX + "extra.FROM_URI", TRACK));
		assertEquals(path, pump(BROADCAST + "DELETED", true).getStringExtra(PREFIX + "extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertEquals(CacheItem.CacheState.NONE, service.getCacheItem(TRACK).state);
		assertFalse(service.getCacheItem(TRACK).cached);
	}

	@Test
	public void aDownloadOverACachedTrackDeletesTheOldFile() throws Exception {
		service.downloadNoOverwrite(TRACK);
		String old = pump(BROADCAST + "DOWNLOADED", true).getStringExtra(PREFIX + "extra.TO_PATH");
		// With its first flag set, the request for a cached track first deletes the old file,
		// reported as DELETED, and then downloads again.
		assertTrue(service.download(TRACK, true, false, null));
		assertEquals(old, pump(BROADCAST + "DELETED", true).getStringExtra(PREFIX + "extra.TO_PATH"));
		String path = pump(BROADCAST + "DOWNLOADED", true).getStringExtra(PREFIX + "extra.TO_PATH");
		assertFalse(new File(old).exists());
		assertTrue(new File(path).exists());
		assertEquals(path, service.getCachePath(TRACK));
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		String page = TestServer.BASE + "page.mp3";
		// The request is accepted, but the text/html answer turns into an ERROR broadcast and no
		// file is left.
		assertTrue(service.downloadNoOverwrite(page));
		assertNotNull(pump(BROADCAST + "ERROR", true).getStringExtra(PREFIX + "extra.FILE"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
		assertFalse(new File(service.getCachePath(page)).exists());
	}

	/** Starts the download of TRACK, which the server holds until the returned gate opens. */
	private CountDownLatch startHeldDownload() throws Exception {
		// The gate must exist before the request, so the server holds the response from its first
		// byte.
		CountDownLatch gate = server.gate("song.mp3");
		service.downloadNoOverwrite(TRACK);
		pump("none", false);
		// Waiting on the server's request latch proves the worker has connected, so callers act
		// during a download that is really running.
		assertTrue(server.requested.await(10, TimeUnit.SECONDS));
		return gate;
	}

	@Test
	public void cancelDownloadStopsARunningDownload() throws Exception {
		CountDownLatch gate = startHeldDownload();
		// The cancel comes while the server still holds the body, and the gate opens only
		// afterwards so the worker then sees the cancel.
		service.cancelDownload(TRACK);
		pump("none", false);
		gate.countDown();
		// Up to 500 more pumps let the worker finish its cancel path before the state and the
		// missing file are checked.
		for (int i = 0; i < 500 && service.getCacheItem(TRACK).state != CacheItem.CacheState.CANCELLED; i++) {
			pump("none", false);
		}
		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(TRACK).state);
		assertFalse(new File(service.getCachePath(TRACK)).exists());
	}

	@Test
	public void saveCacheAndLoadCacheRoundTripTheMap() throws Exception {
		// PAUSED, the save flag and progress 1234 are set so the saved file holds an entry worth
		// reading back.
		service.setStatus(TRACK, CacheItem.CacheState.PAUSED);
		service.setNeedsSave(TRACK, true);
		service.updateProgress(TRACK, 1234);
		send("SAVE_CACHE", new Intent().putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat"));
		assertEquals("audio_cache.dat", pump(BROADCAST + "SAVED", true).getStringExtra(PREFIX + "extra.FILENAME"));

		// Clearing the map and setting ERROR means that only a real load can bring back the cached
		// entry and its progress.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		service.setStatus(TRACK, CacheItem.CacheState.ERROR);
		send("LOAD_CACHE", new Intent().putExtra(PREFIX + "extra.FILENAME", "audio_cache.dat"));
		pump(BROADCAST + "LOADED", true);
		CacheItem item = service.getCacheItem(TRACK);
		assertTrue(item.cached);
		assertEquals(1234, item.progress);
	}

	@Test
	public void preloadMergesAnotherCacheFileOnceAndDeletesIt() throws Exception {
		// A second cache file is written by hand with one track path, so preload has something to
		// merge.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(TRACK, "/old/path.mp3");
		old.setNeedsSave(TRACK, true);
		AudioCacheSaver.write(app, "Audio427004_cache.dat", old);
		service.preload("Audio427004_cache.dat");
		assertEquals("Audio427004_cache.dat", pump(BROADCAST + "LOADED", true).getStringExtra(PREFIX + "extra.FILENAME"));
		assertEquals("/old/path.mp3", service.getCachePath(TRACK));
		assertTrue(service.isInCache(TRACK));
		// The worker deletes the merged file after the LOADED broadcast, so the test pumps once
		// more before checking the file is gone.
		pump("none", false);
		assertFalse(app.getFileStreamPath("Audio427004_cache.dat").exists());
		service.preload("Audio427004_cache.dat");
		// A second preload of the now-missing file yields no LOADED within the quiet period, so
		// the merge happens only once.
		assertNull(pump(BROADCAST + "LOADED", false));
	}

	@Test
	public void aDownloadOfAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
		CountDownLatch gate = startHeldDownload();
		// The current file is switched while the download is held, and the finished entry is still
		// checked in the file that was current when the download began.
		service.setCurrentFile("Audio427010_cache.dat");
		gate.countDown();
		String path = pump(BROADCAST + "DOWNLOADED", true).getStringExtra(PREFIX + "extra.TO_PATH");
		pump("none", false);
		AudioCacheMap written;
		// Reading the file back instead of asking the service shows what was really written to
		// disk.
		try (java.io.InputStream in = app.openFileInput("audio_cache.dat")) {
			written = AudioCacheMap.read(in);
		}
		assertEquals(CacheItem.CacheState.DOWNLOADED, written.getState(TRACK));
		assertTrue(written.isCached(TRACK));
		assertEquals(path, written.getPath(TRACK));
	}
}
