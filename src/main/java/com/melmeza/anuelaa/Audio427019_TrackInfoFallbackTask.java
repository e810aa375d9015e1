package com.melmeza.anuelaa;

/**
 * Shows the track info dialog with only the item's own data.
 */
final class Audio427019_TrackInfoFallbackTask implements Runnable {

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
     *
     * @param audio     the parent activity
     * @param audioItem the item for which to show the metadata
     */
    Audio427019_TrackInfoFallbackTask(Audio427019 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // 3 = looking-up dialog, 2 = track info dialog
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        // Same outcome as Audio427019_TrackInfoLoadListener with a null result: only the item's title and description
        // are shown.
        owner.clearTrackInfoItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
