/*
 * Falls back to the track info dialog built only from the item's own title and description. Dialog
 * 3 is removed, the task and item are cleared, and every other info field becomes an empty string.
 */
package com.melmeza.anuelaa;

final class Audio427004_TrackInfoFallbackTask implements Runnable {
	final Audio427004 audio;
	final AudioItem item;

	Audio427004_TrackInfoFallbackTask(Audio427004 a, AudioItem i) {
		audio = a;
		item = i;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoTask();
		audio.clearTrackInfoItem();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
