/*
 * Exercises the audio cache service end to end under Robolectric, against a local HTTP server that
 * sends one stub WAV body for every path. /slow.wav holds its answer until the test releases it,
 * /missing.wav answers 404, and .html paths get an HTML type. Before each test the service's
 * static cache maps and the broadcast manager singleton are cleared, and a fresh AudioCacheService
 * is bound. Every cache and downloader broadcast is then recorded by action name, with any error
 * message appended.
 */
package com.beldera.djtrukolengterbaru2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> broadcasts = new ArrayList<>();
	/**
	 * requested opens once the slow request reaches the server; release lets that request answer,
	 * and is also counted down after each test so the server never stays blocked.
	 */
	private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	private HttpServer server;
	private String host;
	private AppHost appHost;
	private AudioCacheApi api;

	@Before
	public void serveAndBind() throws Exception {
		final byte[] tone = Files.readAllBytes(Paths.get("stubs/tracks/tone-a.wav"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			if(path.equals("/slow.wav")) {
				requested.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				}
				catch(final InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/x-wav");
			// Every answer, even the 404, carries the full WAV body, so only the status and type
			// set errors apart.
			exchange.sendResponseHeaders(path.equals("/missing.wav") ? 404 : 200, tone.length);
			exchange.getResponseBody().write(tone);
			exchange.close();
		});
		server.start();
		host = "http://127.0.0.1:" + server.getAddress().getPort();
		// Cleared so cache maps loaded by an earlier test do not carry over into this one.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		final IntentFilter filter = new IntentFilter();
		// An intent's categories must all appear in a filter, so this lets broadcasts carrying the
		// default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for(final String name : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
				"AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED", "FileDownloader.broadcast.ERROR"})
			filter.addAction("com.beldera.djtrukolengterbaru2020." + name);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				broadcasts.add(intent.getAction().replace("com.beldera.djtrukolengterbaru2020.", "")
						+ (intent.hasExtra("com.beldera.djtrukolengterbaru2020.extra.ERROR_MESSAGE") ? ":" + intent.getStringExtra("com.beldera.djtrukolengterbaru2020.extra.ERROR_MESSAGE") : ""));
			}
		}, filter);
		restart();
	}

	@After
	public void stopServing() {
		release.countDown();
		server.stop(0);
	}

	/** A new service instance, as after the app's process was restarted. */
	private void restart() {
		appHost = new AppHost();
		@SuppressWarnings("unchecked")
		final LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) appHost.service(AudioCacheService.class).get().onBind(new Intent(app, AudioCacheService.class));
		api = binder.getService();
	}

	private void use(final String cache) throws Exception {
		api.switchCache(cache);
		// Runs the work that switchCache started, then drops its broadcasts so each test starts
		// from an empty list.
		appHost.runStartedServices();
		broadcasts.clear();
	}

	@Test
	public void downloadEndsDownloadedWithFileInCache() throws Exception {
		use("songs.cache");
		final String url = host + "/tone-a.wav";
		assertTrue(api.download(url));
		appHost.runStartedServices();
		// A fresh download broadcasts DOWNLOADING, DOWNLOADED and SAVED in that order; the file
		// lands in the cache directory under the URL's last path segment.
		assertEquals("[AudioCache.broadcast.DOWNLOADING, AudioCache.broadcast.DOWNLOADED, AudioCache.broadcast.SAVED]", broadcasts.toString());
		assertEquals(CacheItem.Status.DOWNLOADED, api.getItem(url).status);
		final File file = new File(api.getPath(url));
		assertEquals(new File(api.getCacheDirectory(), "tone-a.wav"), file);
		assertEquals(8126, file.length());
		broadcasts.clear();
		assertTrue(api.download(url));
		appHost.runStartedServices();
		assertEquals("[AudioCache.broadcast.ALREADY_IN_CACHE, AudioCache.broadcast.SAVED]", broadcasts.toString());
		// A second download of a cached URL skips the network and leaves the item READY rather
		// than DOWNLOADED.
		assertEquals(CacheItem.Status.READY, api.getItem(url).status);
		// No download runs for a cached track or an empty URI, so their notification goes.
		assertTrue(shadowOf(appHost.service(AudioCacheService.class).get()).isForegroundStopped());
		assertFalse(api.download(""));
		assertTrue(shadowOf(appHost.service(AudioCacheService.class).get()).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheDownload() throws Exception {
		use("songs.cache");
		final String url = host + "/tone-a.wav";
		api.download(url);
		appHost.runStartedServices();
		final File file = new File(api.getPath(url));
		assertTrue(api.deleteDownload(url));
		// Deletion finishes off the main thread, so the test waits for DELETED before checking the
		// file.
		assertTrue(AppHost.waitFor(() -> broadcasts.contains("AudioCache.broadcast.DELETED")));
		assertFalse(file.exists());
		assertFalse(api.isDownloaded(url));
		assertFalse(api.deleteDownload(url));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		use("songs.cache");
		final String url = host + "/slow.wav";
		api.download(url);
		// The downloader is built by hand from the intent that download started, so the test
		// controls its lifecycle while the slow request blocks.
		final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		assertTrue(requested.await(10, TimeUnit.SECONDS));
		// Runs the main looper after the server holds the request, so the DOWNLOADING state has
		// been posted before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.DOWNLOADING, api.getItem(url).status);
		api.cancelDownload(url);
		// The cancel reaches the running downloader, which stops itself; Android then destroys it.
		downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
		// The service's looper thread is read before destroy so the test can join it once the slow
		// request is let go.
		final Thread worker = ReflectionHelpers.<Looper>getField(downloader.get(), "mServiceLooper").getThread();
		downloader.destroy();
		// Releasing the server lets the blocked read end, so the worker can record CANCELLED and
		// leave no file.
		release.countDown();
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.CANCELLED, api.getItem(url).status);
		assertFalse(new File(api.getPath(url)).exists());
		// A cancel with no extras cancels whatever runs.
		assertTrue(shadowOf(Robolectric.buildService(FileDownloader.class, new Intent("com.beldera.djtrukolengterbaru2020.FileDownloader.action.CANCEL", null, app, FileDownloader.class))
				.create().startCommand(0, 1).get()).isStoppedBySelf());
	}

	@Test
	public void savedCacheLoadsBackAfterRestart() throws Exception {
		use("songs.cache");
		final String url = host + "/tone-a.wav";
		api.download(url);
		appHost.runStartedServices();
		final String path = api.getPath(url);
		broadcasts.clear();
		// SAVE_CACHE as a start command saves the current cache on its own, giving exactly one
		// SAVED.
		appHost.service(AudioCacheService.class).withIntent(new Intent("com.beldera.djtrukolengterbaru2020.AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
		appHost.runStartedServices();
		assertEquals("[AudioCache.broadcast.SAVED]", broadcasts.toString());
		// Clearing the static maps and rebinding stands for a process restart; the URL stays
		// unknown until the cache file is loaded again.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		restart();
		assertFalse(api.isDownloaded(url));
		api.switchCache("songs.cache");
		appHost.runStartedServices();
		assertTrue(broadcasts.contains("AudioCache.broadcast.LOADED"));
		assertTrue(api.isDownloaded(url));
		assertEquals(path, api.getPath(url));
	}

	@Test
	public void mergeFoldsOldCacheInAndDeletesItsFile() throws Exception {
		use("old.cache");
		final String url = host + "/tone-a.wav";
		api.download(url);
		appHost.runStartedServices();
		assertTrue(app.getFileStreamPath("old.cache").exists());
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		restart();
		use("new.cache");
		// Merging moves the old cache's entries into the current one, drops its map and deletes
		// its file; the file deletion is waited for.
		api.mergeCache("old.cache");
		appHost.runStartedServices();
		assertTrue(api.isDownloaded(url));
		assertNull(AudioCacheService.getCacheMap("old.cache"));
		assertTrue(AudioCacheService.getCacheMap("new.cache").isDownloaded(url));
		assertTrue(AppHost.waitFor(() -> !app.getFileStreamPath("old.cache").exists()));
	}

	@Test
	public void downloadForAnotherCacheIsRecordedByTheUpdater() throws Exception {
		use("a.cache");
		final String url = host + "/tone-a.wav";
		api.download(url);
		// Switching caches before the queued download runs: the download still finishes and is
		// recorded in a.cache's map and file, not in b.cache.
		api.switchCache("b.cache");
		appHost.runStartedServices();
		assertFalse(api.isDownloaded(url));
		assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
		assertTrue(AudioCacheService.getCacheMap("a.cache").isDownloaded(url));
		// A separate AudioCacheMap loaded from a.cache shows the entry was written to disk, not
		// only held in memory.
		final AudioCacheMap saved = new AudioCacheMap(1, null);
		saved.load(app, "a.cache");
		assertTrue(saved.isDownloaded(url));
	}

	@Test
	public void unacceptableTypeHttpErrorAndMissingParametersGiveErrors() throws Exception {
		use("songs.cache");
		// An HTML answer and a 404 both end in ERROR with no file, since DownloadHelper throws
		// before writing and deletes any partial file.
		for(final String url : new String[] {host + "/page.html", host + "/missing.wav"}) {
			api.download(url);
			appHost.runStartedServices();
			assertEquals(CacheItem.Status.ERROR, api.getItem(url).status);
			assertFalse(new File(api.getPath(url)).exists());
		}
		broadcasts.clear();
		// An intent with a target path but no source gives a single ERROR broadcast carrying the
		// invalid parameters message.
		appHost.start(new Intent(app, FileDownloader.class).putExtra("com.beldera.djtrukolengterbaru2020.extra.TO_PATH", api.getCacheDirectory()));
		assertEquals("[FileDownloader.broadcast.ERROR:" + app.getString(R.string.error_invalid_parameters) + "]", broadcasts.toString());
	}
}
