/*
 * Reads an audio asset's tags by handing a MediaMetadataRetriever to MetadataFetchTask.read in
 * doInBackground. onPostExecute then passes the result, or null on failure, to the
 * TrackInfoListener.
 */
package com.melmeza.anuelaa;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads an asset's tags (artist, album, year). */
public class AssetInfoTask extends ItemLoadTask<AssetFileDescriptor> {
	private final TrackInfoListener listener;

	public AssetInfoTask(TrackInfoListener l) {
		listener = l;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... fds) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only the first descriptor is used, and try-with-resources closes it once reading ends.
		try (AssetFileDescriptor fd = fds[0]) {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return MetadataFetchTask.read(retriever);
		} catch (IOException | RuntimeException e) {
			// Any I/O or runtime failure becomes null, which the listener gets as a lookup with no
			// information.
			return null;
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		listener.onTrackInfo((TrackInfo) info);
	}
}
