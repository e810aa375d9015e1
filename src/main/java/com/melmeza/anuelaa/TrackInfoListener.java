package com.melmeza.anuelaa;

/** Receives a track's tags; null when none could be read. */
public interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
