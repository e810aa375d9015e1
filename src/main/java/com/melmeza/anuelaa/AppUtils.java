/*
 * Gets the app's label resource id and turns it into display text.
 */
package com.melmeza.anuelaa;

import android.content.Context;

/** The app's label. */
public final class AppUtils {
	static int getAppLabelId(Context c) {
		return c.getApplicationInfo().labelRes;
	}

	static String getAppLabel(Context c, int labelId) {
		// A labelId of 0 means there is no label resource, so the package manager loads the label
		// instead.
		return labelId != 0 ? c.getString(labelId) : c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
	}
}
