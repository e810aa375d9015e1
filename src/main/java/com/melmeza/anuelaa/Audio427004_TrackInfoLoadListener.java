/*
 * Fills the activity's track info fields from a TrackInfo result for one item, then opens dialog
 * 2. The title and description always come from the item itself.
 */
package com.melmeza.anuelaa;

final class Audio427004_TrackInfoLoadListener implements TrackInfoListener {
	final Audio427004 audio;
	final AudioItem item;

	Audio427004_TrackInfoLoadListener(Audio427004 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();

		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than left from an earlier track.
		if (trackInfo != null) {
			// Got information: use it
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// No information
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearTrackInfoItem();
		audio.showDialog(2);
	}
}
