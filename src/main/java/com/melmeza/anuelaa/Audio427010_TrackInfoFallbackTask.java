/*
 * Runnable that closes dialog 3, clears the owner's pending track-info task and item, then opens
 * dialog 2 with only the item's title and description, all other fields blank.
 */
package com.melmeza.anuelaa;

final class Audio427010_TrackInfoFallbackTask implements Runnable {
	final Audio427010 owner;
	final AudioItem item;
	
	Audio427010_TrackInfoFallbackTask(Audio427010 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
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
