package com.melmeza.anuelaa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.shadows.ShadowDialog;

/** A row's context menu as the user opens it (a long press) and picks an entry by its title. */
final class RowMenu {
	/**
	 * The track info dialog's title, station and description, once it shows the track. Robolectric
	 * prepares a managed dialog only when it makes it, so the dialog is then removed.
	 */
	static String trackInfo(Host host, Activity screen, String track) throws Exception {
		host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
				&& text(R.id.title_text).startsWith(track));
		String shown = text(R.id.title_text) + "|" + text(R.id.shoutcast_text) + "|" + text(R.id.description_text);
		screen.removeDialog(2);
		return shown;
	}

	/** The user agrees to the dialog that shows (its positive button). */
	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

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
