package com.melmeza.anuelaa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * private files. Started as a foreground service, it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.example.player.extra.";
	private static final String BROADCAST = "com.example.player.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The quiet notification of the cache workers, on AudioCacheService's channel. */
	static Notification workNotification(Context c) {
		return new NotificationCompat.Builder(c, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(c.getString(R.string.audio_manager_notification_channel)).build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_download_notification, workNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/** Writes the map to the file; false when there is no map or it cannot be written. */
	static boolean write(Context c, String filename, AudioCacheMap map) {
		if (map == null) {
			return false;
		}
		try (OutputStream out = c.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.write(out);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		boolean saved = write(this, filename, AudioCacheService.getCacheMap(filename));
		Intent i = new Intent(BROADCAST + (saved ? "SAVED" : "ERROR")).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i.putExtra(EXTRA + "FILENAME", filename));
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
