package com.melmeza.anuelaa;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics page (7.html beside the stream on a SHOUTcast server): current
 * listeners, status, peak, max, unique listeners, bitrate and song title.
 */
public class CacheFetchTask extends ItemLoadTask<String> {
	/** The stream's server could not be read. */
	static final int UNREACHABLE = -1;
	/** The server answered with an HTTP error. */
	static final int HTTP_ERROR = -2;
	/** The answer is not a statistics line. */
	static final int NOT_STATISTICS = -3;

	public interface Listener {
		void onTrackMetadata(TrackMetadata m);

		/** The statistics of the stream at html could not be had; onTrackMetadata gets the empty ones next. */
		default void onError(String html, int code) {
		}
	}

	private final Listener listener;
	private String uri;

	public CacheFetchTask(Listener l) {
		listener = l;
	}

	@Override
	protected Object doInBackground(String... uris) {
		uri = uris[0];
		try {
			URL page = new URL(new URL(uri), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// SHOUTcast answers a browser's agent with the page, and a player's with the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return HTTP_ERROR;
			}
			String text;
			try (InputStream in = connection.getInputStream()) {
				text = Playlist.readText(in);
			}
			return parse(text);
		} catch (IOException e) {
			return UNREACHABLE;
		}
	}

	/** Parses "current,status,peak,max,unique,bitrate,song title" inside the page's body. */
	static Object parse(String html) {
		String body = html.replaceAll("(?s)<[^>]*>", "").trim();
		String[] fields = body.split(",", 7);
		if (fields.length < 7) {
			return NOT_STATISTICS;
		}
		TrackMetadata m = new TrackMetadata();
		try {
			m.currentListeners = Integer.parseInt(fields[0].trim());
			m.status = Integer.parseInt(fields[1].trim());
			m.peakListeners = Integer.parseInt(fields[2].trim());
			m.maxListeners = Integer.parseInt(fields[3].trim());
			m.uniqueListeners = Integer.parseInt(fields[4].trim());
			m.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return NOT_STATISTICS;
		}
		m.songTitle = fields[6].trim();
		return m;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result instanceof TrackMetadata) {
			listener.onTrackMetadata((TrackMetadata) result);
		} else {
			listener.onError(uri, (Integer) result);
			listener.onTrackMetadata(TrackMetadata.empty());
		}
	}
}
