/*
 * Runs the three players' playlist-manager services through AppHost and reduces each command to
 * one string: the short names of the local broadcasts it sent, then the STATUS it left in its
 * preferences. Before each test, every manager's static playlist and the broadcast-manager
 * singleton are cleared, and one receiver is registered for all the managers' result broadcasts.
 * An expand that saves, followed by a load, must rebuild the same playlist from the resource
 * arrays and share it with AudioService. Each load failure maps to its own status, and a CANCEL
 * handled before a queued LOAD makes that load fail as cancelled.
 */
package com.beldera.djtrukolengterbaru2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
	/**
	 * Extras keys share this one prefix for all three managers, unlike the per-manager action
	 * prefixes.
	 */
	private static final String EXTRA = "com.beldera.djtrukolengterbaru2020.PlaylistManager.extra.";
	private static final String D5E = Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.getPrefix();
	private final Application app = RuntimeEnvironment.getApplication();
	private final AppHost host = new AppHost();
	/**
	 * Filled by the receiver as the main looper delivers broadcasts; run() clears it before each
	 * command.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();

	@Before
	public void listen() {
		Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1595050087_d652199267_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1595050087_f9679277db_PlaylistManager.setCachedPlaylist(null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		final IntentFilter filter = new IntentFilter();
		// With a category in the filter, broadcasts that carry the default category still match; a
		// broadcast with no category matches either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers 15 actions, 3 prefixes times 5 names, each as "<prefix>broadcast.<name>".
		for(final String prefix : new String[] {D5E, Audioplayer_1595050087_d652199267_PlaylistManager.getPrefix(), Audioplayer_1595050087_f9679277db_PlaylistManager.getActionPrefix()})
			for(final String name : new String[] {"ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED"})
				filter.addAction(prefix + "broadcast." + name);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Starts the service with the intent as Android would; gives its broadcasts and status. */
	private String run(final Intent intent) throws Exception {
		broadcasts.clear();
		// host.start handles the intent on the service's worker looper and then idles the main
		// looper, so the local broadcasts arrive before outcome reads them.
		host.start(intent);
		return outcome(intent);
	}
	private String outcome(final Intent intent) {
		final StringBuilder outcome = new StringBuilder();
		// Strips everything up to and including "broadcast." and puts a space after each name; the
		// status goes last. Example: a load broadcast plus status FRESH give "PLAYLIST_LOADED
		// FRESH".
		for(final Intent broadcast : broadcasts) outcome.append(broadcast.getAction().replaceAll(".*broadcast\\.", "")).append(' ');
		// The preferences name is the service class name with "_PlaylistManager" replaced by
		// ".PlaylistManager"; a missing STATUS reads as "".
		final String prefs = intent.getComponent().getClassName().replace("_PlaylistManager", ".PlaylistManager");
		return outcome + app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", "");
	}
	private Intent intent(final String prefix, final Class<?> service, final String action) {
		// An explicit intent naming the service class, with the action "<prefix>action.<ACTION>".
		return new Intent(prefix + "action." + action, null, app, service);
	}
	private Intent expand(final String prefix, final Class<?> service, final String player, final String filename) {
		// SAVE_AFTER_EXPANDING makes the expand also write the file named by FILENAME, which the
		// later load reads.
		final Intent intent = intent(prefix, service, "EXPAND").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for(final String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
			intent.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(player + "_" + array.toLowerCase(), "array", app.getPackageName()));
		return intent;
	}
	private void expandSaveThenLoad(final String prefix, final Class<?> service, final String player, final Intent load, final Supplier<Playlist> current, final Runnable forget) throws Exception {
		// The expand takes its file name from the load intent, so both commands use the same file.
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", run(expand(prefix, service, player, load.getStringExtra(EXTRA + "FILENAME"))));
		// After the expand, the manager's static playlist and AudioService's are the same object.
		assertSame(current.get(), AudioService.playlist);
		// Dropping the in-memory playlist forces the load to read it back from the file.
		forget.run();
		assertEquals("PLAYLIST_LOADED FRESH", run(load));
		final Playlist loaded = current.get();
		assertSame(loaded, AudioService.playlist);
		final List<String> urls = new ArrayList<>(), titles = new ArrayList<>();
		for(final AudioItem track : loaded.tracks) {
			urls.add(track.url);
			titles.add(track.title);
		}
		// The loaded urls and titles must equal the resource arrays, element for element and in
		// order.
		assertEquals(Arrays.asList(app.getResources().getStringArray(app.getResources().getIdentifier(player + "_files", "array", app.getPackageName()))), urls);
		assertEquals(Arrays.asList(app.getResources().getStringArray(app.getResources().getIdentifier(player + "_titles", "array", app.getPackageName()))), titles);
	}

	@Test
	public void d5e45dcc6bExpandsSavesAndLoads() throws Exception {
		// Expand fills an existing current playlist; expandWithoutCurrentPlaylistAndCancelFail
		// shows that it fails without one.
		Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.setCurrentPlaylist(new Playlist("d5e45dcc6b", "Vol. 1"));
		expandSaveThenLoad(D5E, Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.class, "Audioplayer_1595050087_d5e45dcc6b",
				Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.createLoadIntent(app, "d5e.json"),
				Audioplayer_1595050087_d5e45dcc6b_PlaylistManager::getCurrentPlaylist, () -> Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.setCurrentPlaylist(null));
	}

	@Test
	public void d652199267ExpandsSavesAndLoads() throws Exception {
		Audioplayer_1595050087_d652199267_PlaylistManager.setCurrentPlaylist(new Playlist("d652199267", "Vol. 2"));
		expandSaveThenLoad(Audioplayer_1595050087_d652199267_PlaylistManager.getPrefix(), Audioplayer_1595050087_d652199267_PlaylistManager.class, "Audioplayer_1595050087_d652199267",
				Audioplayer_1595050087_d652199267_PlaylistManager.createLoadIntent(app, "d65.json"),
				Audioplayer_1595050087_d652199267_PlaylistManager::getCurrentPlaylist, () -> Audioplayer_1595050087_d652199267_PlaylistManager.setCurrentPlaylist(null));
	}

	@Test
	public void f9679277dbExpandsSavesAndLoads() throws Exception {
		// This manager's accessors have other names (cached playlist, action prefix,
		// newLoadIntent) but go through the same steps.
		Audioplayer_1595050087_f9679277db_PlaylistManager.setCachedPlaylist(new Playlist("f9679277db", "Vol. 3"));
		expandSaveThenLoad(Audioplayer_1595050087_f9679277db_PlaylistManager.getActionPrefix(), Audioplayer_1595050087_f9679277db_PlaylistManager.class, "Audioplayer_1595050087_f9679277db",
				Audioplayer_1595050087_f9679277db_PlaylistManager.newLoadIntent(app, "f96.json"),
				Audioplayer_1595050087_f9679277db_PlaylistManager::getCachedPlaylist, () -> Audioplayer_1595050087_f9679277db_PlaylistManager.setCachedPlaylist(null));
	}

	@Test
	public void loadFailsOnEmptyNameMissingStaleOrUnreadableFile() throws Exception {
		final Class<?> service = Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.class;
		// An empty file name gives the generic ERROR broadcast with ERROR_LOADING, while a name
		// with no file behind it gives NOT_FOUND.
		assertEquals("ERROR ERROR_LOADING", run(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.createLoadIntent(app, "")));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.createLoadIntent(app, "none.json")));
		Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.setCurrentPlaylist(new Playlist("d5e45dcc6b", "Vol. 1"));
		// A saved expand writes old.json, so the file exists for the age check.
		run(expand(D5E, service, "Audioplayer_1595050087_d5e45dcc6b", "old.json"));
		// Sleeping 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS below: 20 > 10
		// gives STALE.
		Thread.sleep(20);
		assertEquals("PLAYLIST_NOT_LOADED STALE", run(intent(D5E, service, "LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
		// A truncated JSON object: the file exists and is fresh, so only parsing can fail.
		try(FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{\"id\":".getBytes());
		}
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.createLoadIntent(app, "bad.json")));
	}

	@Test
	public void expandWithoutCurrentPlaylistAndCancelFail() throws Exception {
		final Class<Audioplayer_1595050087_d5e45dcc6b_PlaylistManager> service = Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.class;
		// The current playlist was cleared before the test, so the expand has nothing to fill.
		assertEquals("ERROR ERROR_EXPANDING", run(expand(D5E, service, "Audioplayer_1595050087_d5e45dcc6b", "d5e.json")));
		// CANCEL reaches the running instance before the LOAD queued behind it.
		broadcasts.clear();
		final Intent load = Audioplayer_1595050087_d5e45dcc6b_PlaylistManager.createLoadIntent(app, "none.json");
		// One instance is built by hand instead of through host.start, so both starts share its
		// worker queue.
		final ServiceController<Audioplayer_1595050087_d5e45dcc6b_PlaylistManager> controller = Robolectric.buildService(service).create();
		// Both commands are queued before the worker looper runs, and start ids 1 and 2 keep them
		// in order.
		controller.withIntent(intent(D5E, service, "CANCEL")).startCommand(0, 1).withIntent(load).startCommand(0, 2);
		// Idles the IntentService's private worker looper, read by reflection, so it handles
		// CANCEL and then LOAD; the main-looper idle then delivers their broadcasts.
		shadowOf(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper")).idle();
		shadowOf(Looper.getMainLooper()).idle();
		// Reads the broadcasts collected since the clear above, plus the status in the load's
		// service preferences.
		assertEquals("ERROR CANCELLED_LOADING", outcome(load));
	}
}
