package com.melmeza.anuelaa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the system does for the app in a test: one instance of each service, bound services hand
 * out their binders, and started services get their intents, on the main looper as the app's
 * own threads finish their work.
 */
final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** Started services that the test runs itself (none by default). */
	final List<Intent> held = new ArrayList<>();
	private final List<String> holding = new ArrayList<>();
	private int startId;

	/** The service that the screens bind. */
	private final Class<? extends Service> bound;

	/** The bound service is made at once, as the system has it ready to bind. */
	Host(Class<? extends Service> bound) {
		Broadcasts.reset();
		this.bound = bound;
		service(bound);
	}

	/** The service's one instance, made on first use. */
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return type.cast(controller.get());
	}

	/**
	 * Starts a screen from the launcher intent, with the bound services ready for it, and runs until
	 * its track list shows.
	 */
	<T extends Activity> ActivityController<T> startScreen(Class<T> screen) throws Exception {
		return startScreen(screen, new Intent());
	}

	/** The same, with the extras of the given intent in the launch intent. */
	<T extends Activity> ActivityController<T> startScreen(Class<T> screen, Intent extras) throws Exception {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, bound),
				service(bound).onBind(new Intent(app, bound)));
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen)
				.putExtras(extras);
		ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 5000);
		return controller;
	}

	/** Intents started for this service are kept in held, not run. */
	Host hold(Class<? extends Service> type) {
		holding.add(type.getName());
		return this;
	}

	/** Runs the main looper and the started services until the condition holds (10 s at most). */
	void runUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				String name = started.getComponent().getClassName();
				if (holding.contains(name)) {
					held.add(started);
					continue;
				}
				service(Class.forName(name).asSubclass(Service.class));
				services.get(name).withIntent(started).startCommand(0, ++startId);
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Runs until nothing more happens for a while. */
	void settle() throws Exception {
		long[] until = { System.currentTimeMillis() + 300 };
		runUntil(() -> System.currentTimeMillis() > until[0]);
	}
}
