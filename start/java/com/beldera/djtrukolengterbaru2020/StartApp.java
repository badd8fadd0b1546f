/*
 * Drives the app from the command line through a Robolectric run. It serves the two audio service
 * binds, launches the manifest's launcher activity, prints the dashboard rows, then, as system
 * properties ask, opens a row and works the player's tracks. Each step prints its outcome instead
 * of asserting, and a missing property ends that part of the run. Every activity goes through
 * launch(), and every service through the shared AppHost.
 */
package com.beldera.djtrukolengterbaru2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: launches the manifest's launcher activity under Robolectric, as a user's tap
 * on the app's icon would, does the host's part for the services that it starts and binds, and
 * prints what its screen shows. -Dopen=N taps the dashboard's item N; on a player, -Dplay=M,
 * -Dinfo=M, -Ddownload=M and -Ddelete=M tap track M, ask for its info, download it and delete it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private final AppHost host = new AppHost();

	@Test
	public void start() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		// Served before any activity starts, so binds made during launch are answered.
		host.serveBinds(AudioCacheService.class, AudioService.class);
		// The launch intent comes from the manifest's launcher entry, so the activity started is
		// whichever one the manifest names.
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final Activity activity = launch(launch);
		final RecyclerView items = (RecyclerView) activity.findViewById(R.id.recyclerView);
		for(int i = 0; i < items.getChildCount(); i++) {
			final ImageView icon = (ImageView) items.getChildAt(i).findViewById(R.id.icon);
			// Waits up to 5 s per icon; a row whose icon never loads still prints, marked "(no
			// icon)".
			AppHost.waitFor(() -> icon.getDrawable() != null);
			System.out.println("  [" + i + "] " + texts(items.getChildAt(i)) + (icon.getDrawable() != null ? " (icon)" : " (no icon)"));
		}
		if(System.getProperty("open") == null) return;
		// Property values are zero-based indexes parsed as ints; a non-number throws
		// NumberFormatException.
		items.getChildAt(Integer.parseInt(System.getProperty("open"))).performClick();
		final Intent next = shadowOf(activity).getNextStartedActivity();
		// An intent with no component, such as a market link, is only printed; one with a
		// component is launched as a player.
		if(next.getComponent() == null) {
			System.out.println("Opened " + next.getDataString());
			return;
		}
		final AudioPlayerActivity player = (AudioPlayerActivity) launch(next);
		printTracks(player);
		final ListView list = (ListView) player.findViewById(R.id.tracks);
		if(System.getProperty("play") != null) {
			shadowOf(list).performItemClick(Integer.parseInt(System.getProperty("play")));
			// The tap records a start of AudioService; running it lets playback begin before the
			// row and control texts are printed.
			host.runStartedServices();
			System.out.println("Playing: " + texts(player.findViewById(R.id.now_playing)) + " [" + texts(player.findViewById(R.id.play_pause)) + "]");
			player.findViewById(R.id.play_pause).performClick();
			System.out.println("Tapped the control: [" + texts(player.findViewById(R.id.play_pause)) + "]");
		}
		if(System.getProperty("info") != null) {
			player.onTrackAction(R.id.track_info, player.getTracks().getItem(Integer.parseInt(System.getProperty("info"))));
			// Stops at whichever comes first, the filled dialog or a toast; if neither comes
			// within 5 s, the toast branch prints whatever toast is latest.
			AppHost.waitFor(() -> player.trackInfoReady || ShadowToast.getLatestToast() != null);
			final Dialog dialog = ShadowDialog.getLatestDialog();
			System.out.println(player.trackInfoReady ? "Track info:\n" + texts(dialog.findViewById(android.R.id.message)) : "Toast: " + ShadowToast.getTextOfLatestToast());
		}
		// Download runs before delete when both are given, so the same index first fetches the
		// track and then removes it.
		for(final String action : new String[] {"download", "delete"}) {
			if(System.getProperty(action) == null) continue;
			final AudioItem item = player.getTracks().getItem(Integer.parseInt(System.getProperty(action)));
			player.onTrackAction(action.equals("download") ? R.id.download_track : R.id.delete_download, item);
			host.runStartedServices();
			// The condition is already true for download, which finished inside
			// runStartedServices; only delete finishes in the background and needs the wait.
			AppHost.waitFor(() -> action.equals("download") || !player.audioCache.isDownloaded(item.url));
			// "(on disk)" is added only when a regular file exists at the cache path.
			System.out.println(action + " " + item.url + ": " + player.audioCache.getItem(item.url).status + " " + player.audioCache.getPath(item.url)
					+ (new java.io.File(player.audioCache.getPath(item.url)).isFile() ? " (on disk)" : ""));
			printTracks(player);
		}
	}

	/** Starts the activity for the intent, as Android would, and runs the services that it starts. */
	private Activity launch(final Intent intent) throws Exception {
		// The same lookup as AppHost.start: the intent must name an Activity class.
		final Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		final Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		host.runStartedServices();
		System.out.println("Started " + type.getName() + ": " + activity.getTitle());
		return activity;
	}

	private static void printTracks(final AudioPlayerActivity player) {
		for(int i = 0; i < player.getTracks().getCount(); i++) {
			final AudioItem item = player.getTracks().getItem(i);
			System.out.println("  [" + i + "] " + item.title + " | " + item.description + " | " + item.url + " | " + player.cacheStatus(item));
		}
	}

	/**
	 * Collects text depth-first: a TextView gives its own text, and a Button does too since it is
	 * one; a group joins its children's non-empty texts with " | "; any other view gives "".
	 */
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
