/*
 * Relays a cache fetch for one audio item back to its activity: metadata goes to showTrackInfo,
 * and errors only keep the returned HTML.
 */
package com.melmeza.anuelaa;

final class Audio427004_TrackInfoDownloadListener implements CacheFetchTask.Listener {
	final Audio427004 audio;
	final AudioItem item;

	Audio427004_TrackInfoDownloadListener(Audio427004 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata tm) {
		audio.showTrackInfo(item, tm);
	}

	@Override
	public final void onError(String html, int reason) {
		// Keep the response for error codes -1 and -3
		switch (reason) {
		case CacheFetchTask.NOT_STATISTICS:
		case CacheFetchTask.UNREACHABLE:
			// Any other reason leaves lastBadHtml unchanged.
			audio.lastBadHtml = html;
		}
	}
}
