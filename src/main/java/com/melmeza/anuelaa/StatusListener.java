package com.melmeza.anuelaa;

/** Told of every status change of a cache entry; key is the track's uri. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}
