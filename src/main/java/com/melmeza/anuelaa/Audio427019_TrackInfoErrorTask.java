package com.melmeza.anuelaa;

import android.widget.Toast;

/**
 * Reports that the track info could not be fetched.
 */
final class Audio427019_TrackInfoErrorTask implements Runnable {

    /**
     * A reference to the parent {@link Audio427019} activity.
     */
    final Audio427019 owner;

    /**
     * @param audio the parent activity
     */
    Audio427019_TrackInfoErrorTask(Audio427019 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // 3 = looking-up dialog
        owner.removeDialog(3);
        // The looking-up dialog (3) is removed before the failure is reported.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
