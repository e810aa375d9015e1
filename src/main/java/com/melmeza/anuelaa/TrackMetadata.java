package com.melmeza.anuelaa;

/** A live stream's server statistics (the SHOUTcast 7.html line). */
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();

	public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	String songTitle = "";

	/** The one instance that stands for "no statistics"; compared with ==. */
	static TrackMetadata empty() {
		return EMPTY;
	}

	String getSongTitle() {
		return songTitle;
	}
}
