package com.melmeza.anuelaa;

/** A track's tags. */
public class TrackInfo {
	public String artist, album, year;
}
