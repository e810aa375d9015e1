package com.melmeza.anuelaa;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Collects the local broadcasts of the given actions (category DEFAULT), in order. */
final class Broadcasts extends BroadcastReceiver {
	final List<Intent> received = new ArrayList<>();

	/**
	 * Starts a test with a new LocalBroadcastManager: its singleton outlives Robolectric's per-test
	 * application, with the receivers of the services and screens of earlier tests.
	 */
	static void reset() {
		try {
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	Broadcasts(String... actions) {
		reset();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	/** Runs the main looper (and waits for worker threads) until a broadcast of the action arrives; takes it. */
	Intent await(String action) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if (intent.getAction().equals(action)) {
					received.remove(intent);
					return intent;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + action + " broadcast; got " + received);
	}
}
