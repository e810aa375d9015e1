/*
 * Runs on the IntentService worker thread. It reads the track, its asset folder and the sound type
 * from the intent, creates a media-store audio entry flagged for that type, streams the track's
 * bytes into it and makes the entry the type's default sound. From API 29 the store creates the
 * file; below that the service writes to the path itself. Each run ends in one local broadcast,
 * RINGTONE_SET or ERROR, carrying the type.
 */
package com.melmeza.anuelaa;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (an asset under AUDIO_FOLDER, or a remote file) into the system's ringtone,
 * notification or alarm folder, registers it with the media store and makes it the default sound
 * of that type; answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix shared by the intent's extras and the answer's action, so callers must build both
	 * names with it.
	 */
	private static final String PREFIX = "com.example.anuelaa.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			// Alarm and notification get their own public folder; any other type, including the
			// default, falls to Ringtones.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
					: Environment.DIRECTORY_RINGTONES;
			// The file name is the uri's last segment, e.g. "live/theme.wav" gives "theme.wav"; a
			// uri with no slash is used whole.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= 29) {
				// The media store makes the file in the folder and the app writes it through the store.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = uri == null ? null : getContentResolver().openOutputStream(uri);
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				out = uri == null ? null : new FileOutputStream(file);
			}
			// A refused insert becomes an IOException so that it reaches the same ERROR answer.
			if (uri == null || out == null) {
				throw new IOException("not registered: " + name);
			}
			// An asset resolves under the folder when one is given; any other uri is opened over
			// the network. Both streams close when the copy ends.
			try (InputStream in = item.isAsset() ? getAssets().open(folder == null ? item.uri : folder + "/" + item.uri)
					: new URL(item.uri).openStream(); OutputStream o = out) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) != -1;) {
					o.write(buffer, 0, n);
				}
			}
			// The default is switched only after the whole copy has succeeded, so a failed copy
			// never becomes the active sound.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			// Runtime failures also end here, such as a null item or a SecurityException from the
			// settings write, so the worker reports them instead of crashing.
			result = "ERROR";
		}
		Intent answer = new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer.putExtra(PREFIX + "RINGTONE_TYPE", type));
	}
}
