package com.melmeza.anuelaa;

/**
 * Listens for {@link CacheFetchTask} results for an {@link AudioItem}.
 */
final class Audio427019_TrackInfoDownloadListener implements CacheFetchTask.Listener {

    /**
     * A reference to the parent {@link Audio427019} activity.
     */
    final Audio427019 owner;

    /**
     * A reference to the current {@link AudioItem} for which
     * to show the metadata.
     */
    final AudioItem item;

    /**
     * @param audio     the parent activity
     * @param audioItem the item for which to show the metadata
     */
    Audio427019_TrackInfoDownloadListener(Audio427019 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * @param metadata {@inheritDoc}
     * @see CacheFetchTask.Listener#onTrackMetadata(TrackMetadata)
     */
    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        // Shows the fetched metadata for the item this listener was created for.
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Only statuses -3 and -1 keep the returned page in lastBadHtml; other failures are ignored.
     */
    @Override
    public final void onError(String html, int status) {
        /*
         * Keep the returned page for the statuses -3 and -1.
         */
        if ((status == CacheFetchTask.NOT_STATISTICS) || (status == CacheFetchTask.UNREACHABLE)) {
            owner.lastBadHtml = html;
        }
    }
}
