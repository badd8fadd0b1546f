/*
 * Does the services' side of Android for Robolectric runs. running keeps the single live instance
 * of each non-IntentService service, and binds holds the intents that serveBinds answered so that
 * runStartedServices skips them. Callers serve binds first, then start activities, then call
 * runStartedServices to drain the recorded starts, running each through start(). waitFor is the
 * shared polling loop for work that finishes in the background.
 */
package com.beldera.djtrukolengterbaru2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part, which Robolectric leaves undone: runs the app's own services with the intents
 * that the app started them with. An IntentService gets an instance per start, which handles the
 * intent on its worker thread and is then destroyed; any other service keeps one instance, which
 * also answers binds. The device plays any track as one second of audio.
 */
public final class AppHost {
	/**
	 * One controller per service class, so a bound service and a started one are the same object.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final List<Intent> binds = new ArrayList<>();

	public AppHost() {
		// Every source reports a duration of 1000 ms and a preparation delay of 0, so prepare
		// finishes at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Hands back the services' own binders when the app binds them. */
	public void serveBinds(final Class<?>... types) {
		for(final Class<?> type : types) {
			final Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
			binds.add(intent);
			// Robolectric answers later binds with a matching intent with this binder; the service
			// is created here, before any client binds.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
					service(type.asSubclass(Service.class)).get().onBind(intent));
		}
	}

	/** Runs every recorded start, and the starts that those make, until none is left. */
	public void runStartedServices() throws Exception {
		Intent intent;
		// Idling first runs pending main-looper work, which may record more starts before the
		// queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		while((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// Loops because a service may start others; each pass idles again to deliver what it
			// posted.
			if(!isBind(intent)) start(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Robolectric records a bind as a start too: a bind of a served service is answered already. */
	private boolean isBind(final Intent intent) {
		// filterEquals compares action, data, type, class and categories, never extras.
		for(final Intent bind : binds) if(bind.filterEquals(intent)) return true;
		return false;
	}

	/** Runs the app's own service for one started intent. */
	public void start(final Intent intent) throws Exception {
		// Only explicit intents work here: the component must name a Service class that the app
		// can load.
		final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		if(IntentService.class.isAssignableFrom(type)) {
			// A new controller for each start, built with the intent and given start id 1.
			final ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			final Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
			// The worker looper handles the intent, then the main looper delivers what it posted,
			// and only then is the service destroyed.
			shadowOf(worker).idle();
			shadowOf(Looper.getMainLooper()).idle();
			controller.destroy();
		}
		else service(type).withIntent(intent).startCommand(0, 1);
	}

	/** The one running instance of a service that is not an IntentService, created on first use. */
	public <T extends Service> ServiceController<T> service(final Class<T> type) {
		@SuppressWarnings("unchecked")
		ServiceController<T> controller = (ServiceController<T>) running.get(type);
		if(controller == null) running.put(type, controller = Robolectric.buildService(type).create());
		return controller;
	}

	/** Lets background work (such as AsyncTasks) finish: idles the main looper until the condition holds, for up to 5 s. */
	public static boolean waitFor(final BooleanSupplier condition) throws InterruptedException {
		// At most 500 passes of a 10 ms sleep and one idle, about 5 s in all; the final check
		// counts the last idle's effect.
		for(int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return condition.getAsBoolean();
	}
}
