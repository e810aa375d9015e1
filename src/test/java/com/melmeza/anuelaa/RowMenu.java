package com.melmeza.anuelaa;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

/** A row's context menu as the user opens it (a long press) and picks an entry by its title. */
final class RowMenu {
	static boolean pick(Activity screen, View row, int titleRes) {
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row.createContextMenu(menu);
		String title = screen.getString(titleRes);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				return screen.onContextItemSelected(item);
			}
		}
		throw new AssertionError("no " + title + " in the row's menu");
	}
}
