/*
 * Runnable that closes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.melmeza.anuelaa;

import android.widget.Toast;

final class Audio427010_TrackInfoErrorTask implements Runnable {
	final Audio427010 owner;
	
	Audio427010_TrackInfoErrorTask(Audio427010 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
