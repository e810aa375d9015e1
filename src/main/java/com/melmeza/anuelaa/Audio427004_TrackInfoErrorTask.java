/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.melmeza.anuelaa;

import android.widget.Toast;

final class Audio427004_TrackInfoErrorTask implements Runnable {
	final Audio427004 audio;

	Audio427004_TrackInfoErrorTask(Audio427004 a) {
		audio = a;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
