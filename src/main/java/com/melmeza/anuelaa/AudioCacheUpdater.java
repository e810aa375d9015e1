/*
 * Records a finished download for entry KEY in the cache file AUDIO_CACHE_FILENAME, writes that
 * file, then broadcasts SAVED or ERROR. The map comes from AudioCacheService when one is
 * registered under that name. Otherwise it is read from the private file, and a missing file
 * starts an empty map.
 */
package com.melmeza.anuelaa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A download finished that was started under a cache file that is no longer current: marks entry
 * KEY downloaded at PATH in that file (AUDIO_CACHE_FILENAME) and writes the file back.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.example.player.extra.";
	private static final String BROADCAST = "com.example.player.AudioCacheUpdater.broadcast.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Goes to the foreground at once with the shared cache-work notification, and onDestroy
		// removes it again.
		startForeground(R.id.audio_download_notification, AudioCacheSaver.workNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		if (map == null) {
			try (InputStream in = openFileInput(filename)) {
				map = AudioCacheMap.read(in);
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap(null);
			} catch (IOException e) {
				// A file that exists but cannot be read or parsed leaves map null, so nothing is
				// written and ERROR is broadcast.
				map = null;
			}
		}
		boolean saved = false;
		if (map != null) {
			// setPath deletes an older, different file already stored for this key before the
			// entry is flagged and marked DOWNLOADED.
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setNeedsSave(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			saved = AudioCacheSaver.write(this, filename, map);
		}
		Intent i = new Intent(BROADCAST + (saved ? "SAVED" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the request, so receivers get the filename, key and path
		// back.
		LocalBroadcastManager.getInstance(this).sendBroadcast(i.putExtras(intent));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
