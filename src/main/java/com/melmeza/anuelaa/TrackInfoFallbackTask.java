/*
 * Runnable that opens dialog 2 using only the item's own title and description, with artist,
 * album, year and Shoutcast fields blanked.
 */
package com.melmeza.anuelaa;

final class TrackInfoFallbackTask implements Runnable {
    final Audio427014 activity;
    final AudioItem item;
    
    TrackInfoFallbackTask(Audio427014 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
    	//show track info with only the item's title and description
    	activity.removeDialog(3);
    	// Clearing both the pending task and the item before dialog 2 opens ends the lookup on the
    	// activity.
    	activity.clearTrackInfoTask();
    	activity.clearTrackInfoItem();
    	activity.trackInfoTitle = item.title;
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    	activity.trackInfoShoutcast = "";			
    	activity.trackInfoDescription = item.description;
    	activity.resetTrackInfoScroll();
    	activity.showingTrackInfo = true;
    	activity.showDialog(2);
    }
}
