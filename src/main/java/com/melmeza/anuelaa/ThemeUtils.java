package com.melmeza.anuelaa;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a screen's theme. */
public final class ThemeUtils {
	/** The colour that a theme attribute gives, or -1 when it gives none. */
	static int getAttrColor(Context c, int attr) {
		TypedValue value = new TypedValue();
		if (!c.getTheme().resolveAttribute(attr, value, true)) {
			return -1;
		}
		if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			return value.data;
		}
		return value.resourceId != 0 ? c.getResources().getColorStateList(value.resourceId, c.getTheme()).getDefaultColor() : -1;
	}

	/** The resource that a theme attribute names, or 0. */
	static int getAttrResourceId(Context c, int attr) {
		TypedValue value = new TypedValue();
		return c.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	static Context getThemedContext(Context c, int themeRes) {
		return new ContextThemeWrapper(c, themeRes);
	}

	static int getPrimaryTextColor(Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	static int getSecondaryTextColor(Context themed, int fallback) {
		int color = getAttrColor(themed, android.R.attr.textColorSecondary);
		return color == -1 ? fallback : color;
	}
}
