/*
 * Downloads files for the app, each on its own thread, and reports its progress by local
 * broadcasts. onStartCommand records each uri with its TIMESTAMP in running, then starts a thread
 * that runs download. A CANCEL removes the uri from running. The copy loop checks running on every
 * buffer, so a removed uri stops the copy, the file is deleted and CANCELLED is broadcast. Each
 * broadcast carries every extra of the request, so listeners can match an answer to the download
 * it came from.
 */
package com.melmeza.anuelaa;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to exactly TO_PATH on a thread of its own, reporting by local broadcasts that
 * echo the request's extras. CANCEL (handled at once, not queued) stops a running download of the
 * same uri.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "com.example.player.extra.";
	private static final String BROADCAST = "com.example.player.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.example.player.FileDownloader.action.CANCEL";

	/** The running downloads by uri, with the time each was asked for. */
	private final Map<String, Long> running = new ConcurrentHashMap<>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		long time = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
		if (ACTION_CANCEL.equals(intent.getAction())) {
			Long started = running.get(uri);
			// A cancel older than the download it names is ignored.
			if (started != null && started <= time) {
				running.remove(uri);
			}
		} else if (uri != null) {
			running.put(uri, time);
			new Thread(new Runnable() {
				@Override
				public void run() {
					download(intent);
					// The service stops itself only when no other download remains in the map.
					if (running.isEmpty()) {
						stopSelf();
					}
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	private void broadcast(String name, Intent request) {
		// putExtras copies all of the request's extras, including FROM_URI and TO_PATH.
		Intent i = new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(i);
	}

	private void download(Intent request) {
		String uri = request.getStringExtra(EXTRA + "FROM_URI");
		File to = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		try {
			if (to.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
				throw new IOException(to + " exists");
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			// Media-type parameters are dropped before the check. For example, "audio/mpeg;
			// charset=x" is compared as "audio/mpeg".
			String type = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
			ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (refused != null && refused.contains(type)) {
				throw new IOException("unacceptable content type " + type);
			}
			broadcast("DOWNLOADING", request);
			// getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
			// carries -1.
			long total = connection.getContentLength();
			long done = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
				byte[] buffer = new byte[16384];
				// The cancel check comes before each write, so no bytes are written after a cancel
				// is seen. PROGRESS then reports the running total after each buffer.
				for (int n; (n = in.read(buffer)) != -1;) {
					if (!running.containsKey(uri)) {
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					broadcast("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			if (!running.containsKey(uri)) {
				to.delete();
				broadcast("CANCELLED", request);
				return;
			}
			// Removed only after a full copy, so the stopSelf check in the thread sees that this
			// download has finished.
			running.remove(uri);
			broadcast("DOWNLOADED", request);
		} catch (IOException e) {
			// Every failure clears the entry, removes the file at TO_PATH, and sends the exception
			// message as ERROR_MESSAGE.
			running.remove(uri);
			to.delete();
			broadcast("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		}
	}
}
