package com.beldera.djtrukolengterbaru2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Android's part, which Robolectric leaves undone: runs the app's own services with the intents
 * that the app started them with. An IntentService gets an instance per start, which handles the
 * intent on its worker thread and is then destroyed; any other service keeps one instance.
 */
public final class AppHost {
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();

	/** Runs every recorded start, and the starts that those make, until none is left. */
	public void runStartedServices() throws Exception {
		Intent intent;
		shadowOf(Looper.getMainLooper()).idle();
		while((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			start(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Runs the app's own service for one started intent. */
	public void start(final Intent intent) throws Exception {
		final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		if(IntentService.class.isAssignableFrom(type)) {
			final ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
			final Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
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
}
