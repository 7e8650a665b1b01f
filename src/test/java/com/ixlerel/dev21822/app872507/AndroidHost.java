/*
 * Tests call reset first and then start services through the application as usual. step drains the
 * shadow application's queue of started intents into one cached ServiceController per class and
 * then idles the main looper; until repeats step while polling a condition. service returns the
 * cached instance, or builds and creates a new one when there is none or the old one stopped
 * itself. bindable registers that same instance's binder for bindService calls made with the
 * intent.
 */
package com.ixlerel.dev21822.app872507;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays Android's part for the app's services under Robolectric, which creates and connects none
 * by itself: started intents reach one live instance per service class, and bindings get the real
 * service's binder.
 */
final class AndroidHost {
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * reset does not clear this, so start ids keep increasing across every service started in the
	 * process.
	 */
	private static int startId;

	private AndroidHost() {
	}

	/**
	 * Forgets the services of an earlier test; each test has a new application. The support
	 * library's LocalBroadcastManager is a static singleton that would keep the receivers of earlier
	 * tests' services, so a new one is made.
	 */
	static void reset() {
		services.clear();
		try {
			// Clearing the private static field by reflection makes the next getInstance build a
			// new manager for the current application. If the field is not found, setup fails with
			// IllegalStateException.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> controller = services.get(cls);
		// A service that called stopSelf is replaced, just as a later start would otherwise reach
		// a fresh instance.
		if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
			controller = Robolectric.buildService(cls).create();
			services.put(cls, controller);
		}
		return (T) controller.get();
	}

	/** Hands the binder of the intent's service to whoever binds with this intent. */
	static void bindable(Intent intent) throws ClassNotFoundException {
		ComponentName component = intent.getComponent();
		// The class is taken from the intent's component, so the intent must be explicit or
		// getComponent returns null.
		Service service = service(Class.forName(component.getClassName()).asSubclass(Service.class));
		shadowOf((Application) RuntimeEnvironment.getApplication())
				.setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent));
	}

	/** Delivers every started intent to its service and runs the main looper's work; true if any ran. */
	static boolean step() throws ClassNotFoundException {
		boolean ran = false;
		Intent intent;
		Application app = RuntimeEnvironment.getApplication();
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service(cls);
			// Each intent is delivered with flags 0 and the next start id.
			services.get(cls).withIntent(intent).startCommand(0, ++startId);
			ran = true;
		}
		// Idling runs work posted to the main thread, such as LocalBroadcastManager deliveries, so
		// receivers have seen them before step returns.
		shadowOf(Looper.getMainLooper()).idle();
		return ran;
	}

	/** Steps until the condition holds, for at most the given time; returns the condition's last value. */
	static boolean until(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (condition.call()) {
				return true;
			}
			// The clock is checked after the condition, so the condition gets one last check once
			// time runs out; the 10 ms sleeps give background threads time to progress.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(10);
		}
	}
}
