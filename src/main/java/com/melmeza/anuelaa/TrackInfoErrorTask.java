/*
 * Runnable that reports a failed track info lookup on the activity with a long toast, after
 * dismissing dialog 3.
 */
package com.melmeza.anuelaa;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio427014 activity;
		
	TrackInfoErrorTask(Audio427014 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		//close the loading dialog
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
