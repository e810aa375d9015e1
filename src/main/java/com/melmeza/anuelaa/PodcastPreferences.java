package com.melmeza.anuelaa;

import android.content.Context;

/** The user's podcast settings; episodes are streamed, the one playback type there is. */
public final class PodcastPreferences {
	static PlaybackType getPlaybackType(Context c) {
		return PlaybackType.STREAM;
	}
}
