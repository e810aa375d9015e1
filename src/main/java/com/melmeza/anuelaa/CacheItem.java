package com.melmeza.anuelaa;

/** The cache's record of one track: its state, whether its file is cached, the file and the resume position. */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public CacheState state = CacheState.NONE;
	public boolean cached;
	public String fileName;
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
