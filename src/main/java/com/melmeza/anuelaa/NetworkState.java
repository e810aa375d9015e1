package com.melmeza.anuelaa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers from the system's connectivity; the application context is handed in once by init(). */
public final class NetworkState {
	private static Context context;

	static void init(Context c) {
		context = c.getApplicationContext();
	}

	private static ConnectivityManager connectivity() {
		return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager cm = connectivity();
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	static boolean isWifiConnected() {
		return isAvailable() && activeNetwork().getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Downloads that the user did not ask for wait for a network that is not metered. */
	static boolean isDownloadAllowed() {
		return isAvailable() && !connectivity().isActiveNetworkMetered();
	}
}
