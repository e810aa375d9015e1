package com.melmeza.anuelaa;

/**
 * Receives the result of a track info lookup and shows it.
 */
final class Audio427019_TrackInfoLoadListener implements TrackInfoListener {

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
    Audio427019_TrackInfoLoadListener(Audio427019 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    /**
     * @param trackInfo {@inheritDoc}
     * @see TrackInfoListener#onTrackInfo(TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // 3 = looking-up dialog, 2 = track info dialog
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year cleared, so only the
        // item's title and description remain.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for a track info lookup.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoItem();
        // showingTrackInfo is set before the track info dialog (2) is shown.
        owner.showDialog(2);
    }
}
