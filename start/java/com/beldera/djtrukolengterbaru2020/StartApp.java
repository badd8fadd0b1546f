package com.beldera.djtrukolengterbaru2020;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: launches the manifest's launcher activity under Robolectric, as a user's tap
 * on the app's icon would, does the host's part for the services that it starts, and prints what
 * its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		new AppHost().runStartedServices();
		System.out.println("Started " + launcher.getName() + ": " + activity.getTitle());
		final RecyclerView items = (RecyclerView) activity.findViewById(R.id.recyclerView);
		for(int i = 0; i < items.getChildCount(); i++) System.out.println("  [" + i + "] " + texts(items.getChildAt(i)));
	}
	static String texts(final View view) {
		if(view instanceof TextView) return ((TextView) view).getText().toString();
		final StringBuilder text = new StringBuilder();
		if(view instanceof ViewGroup) for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			final String child = texts(((ViewGroup) view).getChildAt(i));
			if(child.length() > 0) text.append(text.length() > 0 ? " | " : "").append(child);
		}
		return text.toString();
	}
}
