package com.melmeza.anuelaa;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote file's tags (artist, album, year) from its uri. */
public class MetadataFetchTask extends ItemLoadTask<String> {
	private final TrackInfoListener listener;

	public MetadataFetchTask(TrackInfoListener l) {
		listener = l;
	}

	/** The retriever's tags, or null when it has none of them; the retriever is released. */
	static TrackInfo read(MediaMetadataRetriever retriever) {
		TrackInfo info = new TrackInfo();
		try {
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Released all the same.
			}
		}
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}

	@Override
	protected Object doInBackground(String... uris) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return read(retriever);
		} catch (RuntimeException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		listener.onTrackInfo((TrackInfo) info);
	}
}
