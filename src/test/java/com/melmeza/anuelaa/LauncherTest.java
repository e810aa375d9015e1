package com.melmeza.anuelaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts each launcher screen as the host does, from the manifest's launcher intent, and prints
 * what it shows: its title and its track list.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/** The screens that the manifest's launcher intent resolves to, started and shown; returns them. */
	static List<Activity> startLauncherScreens(Host host) throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<Activity> screens = new ArrayList<>();
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			screens.add(host.startScreen(Class.forName(info.activityInfo.name).asSubclass(Activity.class)).get());
		}
		return screens;
	}

	@Test
	public void everyLauncherScreenShowsItsTitleAndTracks() throws Exception {
		List<Activity> screens = startLauncherScreens(new Host(AudioService.class));
		assertTrue(screens.size() >= 1);
		for (Activity activity : screens) {
			RecyclerView list = activity.findViewById(R.id.recycler);
			System.out.println(((AppCompatActivity) activity).getSupportActionBar().getTitle());
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
			}
			assertEquals(activity.getTitle(), ((AppCompatActivity) activity).getSupportActionBar().getTitle());
			assertTrue(list.getAdapter().getItemCount() > 0);
		}
	}
}
