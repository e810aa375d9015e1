package com.melmeza.anuelaa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache map file from the app's private files, one request at a time, and registers the
 * map with AudioCacheService before it reports LOADED.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.example.player.extra.";
	private static final String BROADCAST = "com.example.player.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "LOADED";
		try (InputStream in = openFileInput(filename)) {
			AudioCacheService.putCacheMap(filename, AudioCacheMap.read(in));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent i = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}
}
