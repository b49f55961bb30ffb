package com.nordeto.gdragonmusicofalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host under Robolectric, which only records what the app asks for: starts
 * screens from the launcher and runs the services that the code starts.
 */
final class Host {
	private static final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
	private static final Map<Service, Integer> lastStartIds = new HashMap<Service, Integer>();
	private static int startId;

	private Host() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the screen named in the launcher's list, as the home screen does. */
	static ActivityController<? extends Activity> launch(String screen) throws ClassNotFoundException {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		for (ResolveInfo entry : app().getPackageManager().queryIntentActivities(main, 0)) {
			ActivityInfo activity = entry.activityInfo;
			if (activity.name.endsWith("." + screen)) {
				Intent intent = new Intent(main).setClassName(activity.packageName, activity.name)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return Robolectric.buildActivity(Class.forName(activity.name).asSubclass(Activity.class), intent)
						.setup();
			}
		}
		throw new AssertionError("the launcher lists no " + screen);
	}

	/** Forgets the services, started intents and broadcast receivers of earlier tests. */
	static void reset() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		running.clear();
		lastStartIds.clear();
		shadowOf(app()).clearStartedServices();
	}

	/** The running instance of a service, created if there is none. */
	static <T extends Service> T service(Class<T> type) {
		Service service = running.get(type);
		if (service == null) {
			service = Robolectric.buildService(type).create().get();
			running.put(type, service);
		}
		return type.cast(service);
	}

	static void stop(Class<?> type) {
		Service service = running.remove(type);
		if (service != null) {
			service.onDestroy();
		}
	}

	/** Runs started services until nothing is left to do. */
	static void run() {
		run(() -> true);
	}

	/** Runs started services and the main looper until nothing is left to do and until holds. */
	static void run(BooleanSupplier until) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			boolean busy = finishStopped();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app()).getNextStartedService();
			if (intent != null) {
				start(intent);
			} else if (!busy && until.getAsBoolean()) {
				return;
			} else if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app did not settle in 10 s");
			} else {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	private static void start(Intent intent) {
		try {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			Service service = service(type);
			lastStartIds.put(service, ++startId);
			service.onStartCommand(intent, 0, startId);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Destroys each IntentService that has stopped itself after its last intent; true while one works. */
	private static boolean finishStopped() {
		boolean busy = false;
		for (Iterator<Service> it = running.values().iterator(); it.hasNext();) {
			Service service = it.next();
			Integer last = lastStartIds.get(service);
			if (service instanceof IntentService && last != null) {
				ShadowService shadow = shadowOf(service);
				if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == last) {
					it.remove();
					lastStartIds.remove(service);
					service.onDestroy();
				} else {
					busy = true;
				}
			}
		}
		return busy;
	}
}
