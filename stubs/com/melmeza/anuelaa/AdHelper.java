package com.melmeza.anuelaa;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service: the app is built without one, so no ad is loaded or shown and
 * the screens' ad space stays empty.
 */
public final class AdHelper {
	static void loadAd(Activity a, LinearLayout l) {
	}

	static void onActivityRestart() {
	}
}
