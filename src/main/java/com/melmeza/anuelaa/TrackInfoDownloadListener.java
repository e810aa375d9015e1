/*
 * Receives the outcome of a CacheFetchTask for one audio item and hands it to the activity, either
 * as metadata to show or as error text to keep.
 */
package com.melmeza.anuelaa;

final class TrackInfoDownloadListener implements CacheFetchTask.Listener {
    final Audio427014 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio427014 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
	@Override
	public final void onTrackMetadata(final TrackMetadata info) {
		activity.showTrackInfo(item, info);
	}
    
	@Override
	public final void onError(final String bad, final int error) {
        // Only NOT_STATISTICS and UNREACHABLE store the bad text in lastBadHtml; any other error
        // code is ignored.
        switch (error) {
        case CacheFetchTask.NOT_STATISTICS:
        case CacheFetchTask.UNREACHABLE:
            activity.lastBadHtml = bad;
            break;
        }
	}
}
