package com.melmeza.anuelaa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content through the setContentView() hook, keeps the
 * toolbar (the action bar) with its title, hands the toolbar's colours to the screen, and navigates
 * up to a parent screen when one is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Finds the parent screens that a screen names in getParentClassNamesArray(). */
	public static class ParentNavigation {
		public ParentNavigation() {
		}

		/** Whether one of the screen's parent classes is an activity of this app. */
		boolean isReachable(Context c, String style) {
			return parentIntent(c) != null;
		}

		Intent parentIntent(Context c) {
			if (c instanceof AndromoActivity) {
				for (String name : ((AndromoActivity) c).getParentClassNamesArray()) {
					Intent intent = new Intent().setClassName(c, name);
					if (c.getPackageManager().resolveActivity(intent, 0) != null) {
						return intent;
					}
				}
			}
			return null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract void setContentView();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				toolbar.hide();
			}
		}
	}

	/** Once the screen has made its views, it gets the toolbar's background and text colours. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null && isToolbarEnabled()) {
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
					ThemeUtils.getPrimaryTextColor(toolbar.getThemedContext()));
		}
	}

	/** The toolbar's colours: bg is -1 when the theme gives none. */
	protected void onToolbarSwatchReady(int bg, int text) {
	}

	/** Loads an ad that waited for the screen; the app shows none (AdHelper). */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int res) {
		setTitle(res);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaults) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent parent = new ParentNavigation().parentIntent(this);
			if (parent != null) {
				startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
