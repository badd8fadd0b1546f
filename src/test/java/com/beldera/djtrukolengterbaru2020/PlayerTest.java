/*
 * Drives the three player activities against services that AppHost runs. Each test serves binds
 * for AudioCacheService and AudioService, starts a player, then runs the services that start
 * recorded. The tests cover track lists built from resource arrays and from the saved playlist,
 * the track-info dialog fed by ShadowMediaMetadataRetriever, play and pause through the bound
 * AudioService, and download, cancel and delete through the bound cache. Static singletons are
 * cleared before each test so one test's broadcast manager or cache map is not reused by the next.
 */
package com.beldera.djtrukolengterbaru2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new host per test; its constructor also makes every track play as one second.
	 */
	private final AppHost host = new AppHost();

	@Before
	public void serveBinds() {
		// Clearing these statics makes LocalBroadcastManager and AudioCacheService start fresh for
		// this test's application.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		// Must run before any player starts, so the players' binds are answered with the host's
		// running service instances.
		host.serveBinds(AudioCacheService.class, AudioService.class);
	}

	/**
	 * setup() drives the activity to resumed; runStartedServices then runs what it started,
	 * including starts that those services make in turn.
	 */
	private <T extends AudioPlayerActivity> T start(final Class<T> player) throws Exception {
		final T activity = Robolectric.buildActivity(player).setup().get();
		host.runStartedServices();
		return activity;
	}

	private static String titles(final AudioPlayerActivity player) {
		final StringBuilder titles = new StringBuilder();
		// Appends ';' after every title, matching the form built from the resource array below; an
		// empty list gives "".
		for(int i = 0; i < player.getTracks().getCount(); i++) titles.append(player.getTracks().getItem(i).title).append(';');
		return titles.toString();
	}

	@Test
	public void eachPlayerListsItsArraysThenLoadsItsSavedPlaylist() throws Exception {
		for(final Class<? extends AudioPlayerActivity> type : Arrays.asList(Audioplayer_1595050087_d5e45dcc6b.class, Audioplayer_1595050087_d652199267.class, Audioplayer_1595050087_f9679277db.class)) {
			final String name = type.getSimpleName();
			// The array is looked up by name as "<simple class name>_titles"; joining with ';' and
			// appending one more matches titles(). Example: titles {"A","B"} give "A;B;".
			final String expected = String.join(";", app.getResources().getStringArray(app.getResources().getIdentifier(name + "_titles", "array", app.getPackageName()))) + ";";
			assertEquals(expected, titles(start(type)));
			// The first start writes the playlist to "<simple class name>.playlist" in the app's
			// files dir.
			assertTrue(app.getFileStreamPath(name + ".playlist").exists());
			// A second start lists the saved playlist: its service ends on FRESH, not on SAVED.
			final AudioPlayerActivity again = start(type);
			// The preferences are named by the playlist prefix minus its last character.
			final String prefs = again.getPlaylistPrefix().substring(0, again.getPlaylistPrefix().length() - 1);
			assertEquals("FRESH", app.getSharedPreferences(prefs, 0).getString("STATUS", ""));
			assertEquals(expected, titles(again));
		}
	}

	/** Tags fill dialog 2; no tags give title and path; a failure closes dialog 3 with a toast. */
	private void trackInfo(final AudioPlayerActivity player) throws Exception {
		// Tags are registered only for the first track's URL, so the second track's lookup finds
		// none and leaves its fields blank.
		final AudioItem first = player.getTracks().getItem(0), second = player.getTracks().getItem(1);
		// The shadow looks metadata up by data source, so the key is built from the track's url
		// with an empty header map.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(first.url, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Track Host");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(first.url, new HashMap<>()), MediaMetadataRetriever.METADATA_KEY_GENRE, "Test");
		player.onTrackAction(R.id.track_info, first);
		// The dialog is already showing before the tags are read; trackInfoReady becomes true once
		// the message is filled.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AppHost.waitFor(() -> player.trackInfoReady));
		assertEquals(app.getString(R.string.track_details, first.title, "Track Host", "", "Test", first.url),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// Reset by hand so the next wait covers the second lookup and is not satisfied by the
		// first one's flag.
		player.trackInfoReady = false;
		player.onTrackAction(R.id.track_info, second);
		assertTrue(AppHost.waitFor(() -> player.trackInfoReady));
		assertEquals(app.getString(R.string.track_details, second.title, "", "", "", second.url),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
		// From here the retriever throws for the second URL, which must produce the toast and
		// leave the exception's message in errorMessage.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(second.url, new HashMap<>()), new IllegalArgumentException("unreadable"));
		player.onTrackAction(R.id.track_info, second);
		assertTrue(AppHost.waitFor(() -> ShadowToast.getLatestToast() != null));
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertTrue(player.errorMessage.contains("unreadable"));
	}

	@Test
	public void trackInfoShowsTagsTitleAndPathOrToast() throws Exception {
		trackInfo(start(Audioplayer_1595050087_f9679277db.class));
	}

	@Test
	public void trackInfoThroughTheD652199267Helpers() throws Exception {
		trackInfo(start(Audioplayer_1595050087_d652199267.class));
	}

	@Test
	public void tapPlaysAndControlPausesAndResumes() throws Exception {
		final AudioPlayerActivity player = start(Audioplayer_1595050087_d5e45dcc6b.class);
		final Button control = (Button) player.findViewById(R.id.play_pause);
		// The control is disabled until a track is picked.
		assertFalse(control.isEnabled());
		// Row 1 is the track titled "Tone B". The tap only records a start of AudioService; the
		// host runs it on the next line.
		shadowOf((ListView) player.findViewById(R.id.tracks)).performItemClick(1);
		host.runStartedServices();
		// Play state is read from the player's audioService, the same instance that the host
		// serves to binds.
		assertTrue(player.audioService.isPlaying());
		assertEquals("Tone B", ((TextView) player.findViewById(R.id.now_playing)).getText().toString());
		assertEquals(app.getString(R.string.pause), control.getText().toString());
		// Each tap toggles playback, and the label shows the action the next tap would take.
		control.performClick();
		assertFalse(player.audioService.isPlaying());
		assertEquals(app.getString(R.string.play), control.getText().toString());
		control.performClick();
		assertTrue(player.audioService.isPlaying());
	}

	@Test
	public void downloadCancelAndDeleteThroughTheBoundCache() throws Exception {
		// Null when port 8765 is already taken, in which case the test uses whatever already
		// listens there.
		final HttpServer server = serveTracks();
		try {
			final AudioPlayerActivity player = start(Audioplayer_1595050087_f9679277db.class);
			final AudioItem item = player.getTracks().getItem(0);
			// A download is only queued: the FileDownloader start is recorded, not run.
			assertTrue(player.onTrackAction(R.id.download_track, item));
			assertEquals("Queued", player.cacheStatus(item));
			// Popped and held so it can be run after the cancel; the cancel is also only recorded
			// and is popped on the next line, so it never runs.
			final Intent download = shadowOf(app).getNextStartedService();
			player.onTrackAction(R.id.cancel_download, item);
			assertEquals("com.beldera.djtrukolengterbaru2020.FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());
			// The held download runs with no cancel ahead of it, so it completes;
			// runStartedServices then handles whatever the download started.
			host.start(download);
			host.runStartedServices();
			final File file = new File(player.audioCache.getPath(item.url));
			assertTrue(file.isFile());
			assertEquals("Downloaded", player.cacheStatus(item));
			// Once downloaded, the player's source is the local file; after deletion it falls back
			// to the remote url.
			assertEquals(file.getPath(), player.sourceOf(item));
			assertTrue(player.onTrackAction(R.id.delete_download, item));
			// Deletion finishes in the background, so the test waits until both the file and the
			// cache's record are gone.
			assertTrue(AppHost.waitFor(() -> !file.exists() && !player.audioCache.isDownloaded(item.url)));
			assertEquals(item.url, player.sourceOf(item));
		}
		finally {
			// server is null when the port was taken; stop(0) closes it without a grace period.
			if(server != null) server.stop(0);
		}
	}

	/** Serves stubs/tracks where the playlists' arrays point, unless the track host stand-in does already. */
	private static HttpServer serveTracks() throws IOException {
		final HttpServer server;
		try {
			// Binds loopback only, on the fixed port that the playlists' arrays point at.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
		}
		catch(final BindException e) {
			return null;
		}
		server.createContext("/", exchange -> {
			// The request path maps straight onto files under stubs/tracks, relative to the
			// working directory.
			final byte[] body = Files.readAllBytes(Paths.get("stubs/tracks" + exchange.getRequestURI().getPath()));
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			// Sending the exact body length gives the client a fixed-length response.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
