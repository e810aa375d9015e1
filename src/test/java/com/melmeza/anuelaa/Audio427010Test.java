/*
 * Checks how two list screens differ from the shared screen behaviour. Audio427010 shows a fixed
 * list with no refresh item, while Audio427007 fills and refreshes its list through its own
 * playlist manager. Each test opens a screen through Host, drives rows and menus through RowMenu,
 * and reads the results from the single AudioService fetched in setUp. Host.settle or runUntil
 * must run after each click, because the service and the manager only act when queued work runs.
 */
package com.melmeza.anuelaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What Audio427010 and its subclass Audio427007 do differently from Audio427004. */
@RunWith(RobolectricTestRunner.class)
public class Audio427010Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private Host host;
	private AudioService player;

	@Before
	public void setUp() {
		// Every data source reports a 90,000 ms duration and no prepare delay, so any track a
		// screen picks can prepare and play without a media entry for each file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		host = new Host(AudioService.class);
		// isPlaying and the now-playing checks below are read from this instance after each
		// settle.
		player = host.service(AudioService.class);
	}

	private static RecyclerView list(Audio427010 screen) {
		return screen.findViewById(R.id.recycler);
	}

	@Test
	public void audio427010ShowsItsPlainListPlaysItsAssetsAndShowsTheirInfo() throws Exception {
		Audio427010 screen = host.startScreen(Audio427010.class).get();
		assertEquals("Anuelaa Singles", screen.getSupportActionBar().getTitle());
		assertEquals(3, list(screen).getAdapter().getItemCount());
		Menu menu = shadowOf(screen).getOptionsMenu();
		// The menu is built, but a screen whose rows never change has no refresh item in it.
		assertNull("a plain list has nothing to refresh", menu.findItem(R.id.refresh));
		// UNKNOWN shows that opening this screen never made its playlist manager load or save
		// anything.
		assertEquals(PlaylistStatus.UNKNOWN, Audio427010_PlaylistManager.getStatus(screen));

		// Row 1 is the second of the three rows, and settle lets the started service reach its
		// playing state before the checks.
		list(screen).getChildAt(1).performClick();
		host.settle();
		assertTrue(player.isPlaying());
		assertEquals("Single two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

		RowMenu.pick(screen, list(screen).getChildAt(0), R.string.audio_context_menu_track_info);
		// The result holds three fields split by single bars: title, a middle part that is empty
		// for an asset, and description.
		assertEquals("Single one||The first single", RowMenu.trackInfo(host, screen, "Single one"));
	}

	@Test
	public void audio427010AsksForTheWriteSettingsScreenOfThisPackage() throws Exception {
		// With a GSM phone type and the write-settings app-op denied, confirming the ringtone item
		// cannot change the setting, so the screen opens the system settings screen for a result.
		shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				app.getPackageName(), AppOpsManager.MODE_ERRORED);
		Audio427010 screen = host.startScreen(Audio427010.class).get();
		RowMenu.pick(screen, list(screen).getChildAt(0), R.string.audio_context_menu_ringtone);
		RowMenu.confirm();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		// The data URI names this app's own package, so the settings screen opens on this app's
		// permission.
		assertEquals("package:com.melmeza.anuelaa", settings.getDataString());
	}

	@Test
	public void audio427007ExpandsAndRefreshesItsListThroughItsOwnManager() throws Exception {
		Audio427007 screen = host.startScreen(Audio427007.class).get();
		// The manager fills the list off the main flow, so the test waits until both the fourth
		// row and the SAVED status appear.
		host.runUntil(() -> list(screen).getAdapter().getItemCount() == 4
				&& Audio427007_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
		assertEquals("Anuelaa Collection", screen.getSupportActionBar().getTitle());
		// The parent class's manager status stays UNKNOWN, which shows that the subclass used its
		// own manager.
		assertEquals(PlaylistStatus.UNKNOWN, Audio427010_PlaylistManager.getStatus(screen));
		assertTrue(screen.getFileStreamPath("Audio427007_playlist.json").exists());

		// Holding the manager class keeps its start intents in host.held instead of running them,
		// so the refresh request can be read.
		host.hold(Audio427007_PlaylistManager.class);
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.settle();
		Intent refresh = host.held.get(0);
		assertEquals("com.melmeza.anuelaa.Audio427007.PlaylistManager.action.EXPAND", refresh.getAction());
		// The refresh intent carries the subclass's own track array as the file resource id, and 0
		// is read back only if the extra is missing.
		assertEquals(R.array.Audio427007_track_files,
				refresh.getIntExtra("com.melmeza.anuelaa.PlaylistManager.extra.FILES_RES_ID", 0));

		// A RecyclerView creates row views only after layout, and the tall 5000-pixel bounds make
		// the third of the four rows exist as a child.
		list(screen).measure(0, 0);
		list(screen).layout(0, 0, 1000, 5000);
		RowMenu.pick(screen, list(screen).getChildAt(2), R.string.audio_context_menu_track_info);
		assertEquals("Encore||Bonus tracks", RowMenu.trackInfo(host, screen, "Encore"));
	}
}
