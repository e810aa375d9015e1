package com.melmeza.anuelaa;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audio427014 activity;
    final AudioItem item;

    TrackInfoLoadListener(Audio427014 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * A null info still shows the dialog with blank artist, album and year. Title and description
     * always come from the item, and fields are set before resetTrackInfoScroll.
     */
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        //close the loading dialog
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";			
		}
		activity.trackInfoShoutcast = "";	
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoItem();
		//show the track info dialog
		activity.showDialog(2);
    }
}
