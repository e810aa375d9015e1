/*
 * Callback that closes dialog 3, clears the pending task and fills the owner's track-info fields
 * before opening dialog 2. Artist, album and year come from the result, or are blank when it is
 * null; title and description always come from the item.
 */
package com.melmeza.anuelaa;

final class Audio427010_TrackInfoLoadListener implements TrackInfoListener {
	final Audio427010 owner;
	final AudioItem item;
	
	Audio427010_TrackInfoLoadListener(Audio427010 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.trackInfoTitle = item.title;
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(2);
	}
}
