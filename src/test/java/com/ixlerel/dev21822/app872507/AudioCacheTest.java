/*
 * Drives FileDownloader and AudioCacheService end to end. setUp serves generated bytes from a
 * local HTTP server and records every local broadcast of both services in received. Each test
 * starts work, pumps it with AndroidHost until the expected broadcast or status appears, then
 * checks files on disk, request counts and cache state. Paths starting with /slow hold back the
 * second half of their body until release is counted down, which lets tests cancel a download or
 * switch files while it is still running.
 */
package com.ixlerel.dev21822.app872507;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Downloads and the audio cache, through the real services, on data served from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Package prefix of every action and extra name the services use.
	 */
	private static final String APP = "com.ixlerel.dev21822.app872507.";
	/**
	 * Static, but refilled in setUp with (byte) i, a pattern that repeats every 256 bytes, so a
	 * shifted or truncated copy fails assertArrayEquals.
	 */
	private static final byte[] BODY = new byte[30000];
	private final List<Intent> received = new ArrayList<>();
	/**
	 * Counted at the start of every request, before any response is sent, so a test can tell
	 * whether a fetch happened at all.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Holds back the second half of each slow body. A test or tearDown counts it down, so no
	 * server thread waits its full 20 seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Accept header of the latest request. It is written on a server thread, hence volatile.
	 */
	private volatile String accept;
	private HttpServer server;
	private Application app;
	private String base;

	@Before
	public void setUp() throws Exception {
		AndroidHost.reset();
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < BODY.length; i++) {
			BODY[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets a blocked slow response run alongside other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		// "/slow..." sends half of its body, then the rest once the test releases it.
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			accept = ex.getRequestHeaders().getFirst("Accept");
			String path = ex.getRequestURI().getPath();
			boolean slow = path.startsWith("/slow");
			// A length of -1 sends the 404 with no body.
			if (path.endsWith("missing.mp3")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			// .html paths are served as text/html, which request() lists as unacceptable, so they
			// exercise the refusal path.
			ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Slow responses announce twice the body length, so the client keeps waiting for the
			// second half.
			ex.sendResponseHeaders(200, slow ? 2 * BODY.length : BODY.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(BODY);
				out.flush();
				// If the latch is not released within 20 seconds, the second half is never
				// written.
				if (slow && release.await(20, TimeUnit.SECONDS)) {
					out.write(BODY);
				}
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		IntentFilter filter = new IntentFilter();
		// Registers for every action either service can send, so received holds the full sequence
		// in arrival order.
		for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
			filter.addAction(APP + "FileDownloader.broadcast." + action);
		}
		for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
			filter.addAction(APP + "AudioCache.broadcast." + action);
		}
		// An intent's categories must all be listed in the filter, so broadcasts that carry
		// CATEGORY_DEFAULT need this line to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// LocalBroadcastManager delivers on the main looper, which AndroidHost.step idles on the
		// test thread, so received is only touched on that thread.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// Lets any slow handler still waiting finish before the server stops.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Returns the first recorded broadcast with the action, or null if there is none.
	 */
	private Intent find(String action) {
		for (Intent intent : received) {
			if (intent.getAction().equals(APP + action)) {
				return intent;
			}
		}
		return null;
	}

	private Intent await(String action) throws Exception {
		// until's result is ignored; the assertion after it fails, naming the action, if the
		// broadcast never arrived.
		AndroidHost.until(() -> find(action) != null, 10000);
		assertNotNull(action, find(action));
		return find(action);
	}

	/**
	 * STATUS extras of every STATUS_CHANGE broadcast, in arrival order.
	 */
	private List<String> statuses() {
		List<String> result = new ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().equals(APP + "AudioCache.broadcast.STATUS_CHANGE")) {
				result.add(intent.getStringExtra(APP + "extra.STATUS"));
			}
		}
		return result;
	}

	private Intent request(String url, File to) {
		Intent intent = new Intent(app, FileDownloader.class);
		intent.putExtra(APP + "extra.FROM_URI", url);
		intent.putExtra(APP + "extra.TO_PATH", to.getPath());
		intent.putExtra(APP + "extra.ACCEPT_HEADER", "audio/*");
		// A tag the downloader is expected to echo back in its DOWNLOADED broadcast.
		intent.putExtra(APP + "extra.AUDIO_CACHE_FILENAME", "request.dat");
		ArrayList<String> refused = new ArrayList<>();
		refused.add("text/html");
		intent.putStringArrayListExtra(APP + "extra.UNACCEPTABLE_MIME_TYPES", refused);
		return intent;
	}

	@Test
	public void fileDownloaderDownloadsIntoTheFileAndReports() throws Exception {
		File to = new File(app.getCacheDir(), "a.mp3");
		app.startService(request(base + "a.mp3", to));
		Intent done = await("FileDownloader.broadcast.DOWNLOADED");
		// The whole body landed in the target, and the ACCEPT_HEADER extra reached the server as
		// the Accept header.
		assertArrayEquals(BODY, Files.readAllBytes(to.toPath()));
		assertEquals("audio/*", accept);
		assertEquals("request.dat", done.getStringExtra(APP + "extra.AUDIO_CACHE_FILENAME"));
		assertEquals(to.getAbsolutePath(), done.getStringExtra(APP + "extra.TO_PATH"));
		assertNotNull(find("FileDownloader.broadcast.DOWNLOADING"));
		Intent progress = find("FileDownloader.broadcast.PROGRESS");
		// The test expects the first PROGRESS broadcast to already carry 30000 of 30000 bytes.
		assertEquals(BODY.length, progress.getLongExtra(APP + "extra.PROGRESS_BYTES", 0));
		assertEquals(BODY.length, progress.getLongExtra(APP + "extra.TOTAL_BYTES", 0));
	}

	@Test
	public void fileDownloaderRefusesAndKeeps() throws Exception {
		// A refused content type ends in ERROR and leaves no file.
		File page = new File(app.getCacheDir(), "page.html");
		app.startService(request(base + "page.html", page));
		Intent error = await("FileDownloader.broadcast.ERROR");
		assertEquals(base + "page.html", error.getStringExtra(APP + "extra.FROM_URI"));
		assertFalse(page.exists());
		// So is a missing URL.
		received.clear();
		// received was cleared just before, so the ERROR awaited next belongs to this case only.
		File missing = new File(app.getCacheDir(), "missing.mp3");
		app.startService(request(base + "missing.mp3", missing));
		await("FileDownloader.broadcast.ERROR");
		assertFalse(missing.exists());
		// Without TO_PATH the request is refused.
		received.clear();
		Intent noPath = request(base + "a.mp3", page);
		noPath.removeExtra(APP + "extra.TO_PATH");
		app.startService(noPath);
		// Compared with the app's own string resource, so the check follows that resource's text.
		assertEquals(app.getString(R.string.error_invalid_parameters), await("FileDownloader.broadcast.ERROR").getStringExtra(APP + "extra.ERROR_MESSAGE"));
		// With OVERWRITE false an existing file is reported downloaded untouched.
		received.clear();
		File existing = new File(app.getCacheDir(), "old.mp3");
		Files.write(existing.toPath(), new byte[] {1, 2, 3});
		// Equal hit counts before and after show that no request was made for the existing file.
		int before = hits.get();
		app.startService(request(base + "a.mp3", existing).putExtra(APP + "extra.OVERWRITE", false));
		await("FileDownloader.broadcast.DOWNLOADED");
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(existing.toPath()));
		assertEquals(before, hits.get());
	}

	@Test
	public void fileDownloaderCancelsTheRunningDownload() throws Exception {
		File to = new File(app.getCacheDir(), "slow.mp3");
		app.startService(request(base + "slow.mp3", to));
		await("FileDownloader.broadcast.DOWNLOADING");
		// Waits until the server has the request, so the cancel reaches a transfer in progress and
		// not one still queued.
		AndroidHost.until(() -> hits.get() > 0, 5000);
		// CANCEL is one more start intent to the same FileDownloader, matched to the download by
		// FROM_URI.
		Intent cancel = new Intent(APP + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
		app.startService(cancel.putExtra(APP + "extra.FROM_URI", base + "slow.mp3"));
		assertEquals(base + "slow.mp3", await("FileDownloader.broadcast.CANCELLED").getStringExtra(APP + "extra.FROM_URI"));
		// Only after release can the worker's pending read return and notice the cancellation.
		release.countDown();
		// The worker stops at its next read and reports CANCELLED too, leaving no file.
		assertTrue(AndroidHost.until(() -> received.stream().filter(i -> i.getAction().endsWith("CANCELLED")).count() == 2, 10000));
		assertFalse(to.exists());
		assertNull(find("FileDownloader.broadcast.DOWNLOADED"));
		assertNull(find("FileDownloader.broadcast.ERROR"));
	}

	@Test
	public void cacheServiceDownloadsAutoplaysAndDeletes() throws Exception {
		AudioCacheService service = AndroidHost.service(AudioCacheService.class);
		String url = base + "episode.mp3";
		// Request code 0 with FLAG_IMMUTABLE. With AUTOPLAY set, the service is expected to send
		// it once the download is done.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		Intent download = new Intent(APP + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		download.putExtra(APP + "extra.FROM_URI", url).putExtra(APP + "extra.AUTOPLAY", true).putExtra(APP + "extra.AUTOPLAY_INTENT", play);
		app.startService(download);
		Intent done = await("AudioCache.broadcast.DOWNLOADED");
		String path = service.getFilePath(url);
		assertEquals(path, done.getStringExtra(APP + "extra.TO_PATH"));
		// The downloaded file sits directly in the service's cache directory.
		assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isSaved(url));
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getStatus(url));
		// The exact sequence of statuses a fresh download must broadcast.
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses().toString());
		// The PendingIntent broadcasts through the application rather than LocalBroadcastManager,
		// so the shadow application records it.
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// A saved item is not fetched again.
		assertTrue(service.startDownload(url, false, false, null));
		assertEquals(path, await("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(APP + "extra.TO_PATH"));
		// Still one request in all, because the second startDownload was answered from the cache.
		assertEquals(1, hits.get());
		// That answer leaves no download notification behind.
		assertTrue(shadowOf(service).isForegroundStopped());
		// Progress is kept per uri.
		service.setProgress(url, 4321);
		assertEquals(4321, service.getProgress(url));
		// -1 means no progress has been recorded for that uri.
		assertEquals(-1, service.getProgress(base + "other.mp3"));
		assertTrue(service.deleteCache(url));
		assertEquals(path, await("AudioCache.broadcast.DELETED").getStringExtra(APP + "extra.TO_PATH"));
		// deleteCache removes the file on disk as well as the saved flag.
		assertFalse(new File(path).exists());
		assertFalse(service.isSaved(url));
	}

	@Test
	public void cacheServiceCancelsAndStaysOffline() throws Exception {
		AudioCacheService service = AndroidHost.service(AudioCacheService.class);
		String url = base + "slow-episode.mp3";
		// true here while online; the offline calls below return false.
		assertTrue(service.startDownload(url, false, false, null));
		// Waits on both conditions, so the cancel lands while the transfer is under way.
		AndroidHost.until(() -> service.getStatus(url) == CacheItem.CacheItemStatus.DOWNLOADING && hits.get() > 0, 10000);
		service.cancelDownload(url);
		AndroidHost.until(() -> service.getStatus(url) == CacheItem.CacheItemStatus.CANCELLED, 10000);
		release.countDown();
		// The partial file is expected to go once the worker's read returns after release.
		AndroidHost.until(() -> !new File(service.getFilePath(url)).exists(), 10000);
		// A condition that never holds just pumps for 300 ms, so any late status change would show
		// before the status is checked.
		AndroidHost.until(() -> false, 300);
		assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getStatus(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		// Offline, nothing is requested and the status stays.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(service.startDownload(base + "offline.mp3", false, false, null));
		assertTrue(shadowOf(service).isForegroundStopped());
		// A refused offline request leaves the uri with status NONE.
		assertEquals(CacheItem.CacheItemStatus.NONE, service.getStatus(base + "offline.mp3"));
		// An existing CANCELLED entry is not restarted while offline either.
		assertFalse(service.startDownload(url, false, false, null));
		assertEquals(CacheItem.CacheItemStatus.CANCELLED, service.getStatus(url));
	}

	@Test
	public void cacheFileIsSavedLoadedAndMerged() throws Exception {
		AudioCacheService first = AndroidHost.service(AudioCacheService.class);
		// The 300 ms pump lets work posted by selectFile run before entries are added.
		first.selectFile("save_test.dat");
		AndroidHost.until(() -> false, 300);
		first.setProgressAndState("u1", 1500, CacheItem.CacheItemStatus.PAUSED);
		first.setPinned("u1", true);
		// The save is requested with a start intent, the same path other components use.
		app.startService(new Intent(APP + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
		assertEquals("save_test.dat", await("AudioCache.broadcast.SAVED").getStringExtra(APP + "extra.FILENAME"));
		// A change made while a save runs is saved by the next one.
		received.clear();
		// The short sleeps place u4 before the save request and u5 possibly while that save runs.
		Thread.sleep(5);
		first.setStatus("u4", CacheItem.CacheItemStatus.STOPPED);
		AudioCacheService.requestSave(app, first);
		Thread.sleep(5);
		first.setStatus("u5", CacheItem.CacheItemStatus.STOPPED);
		await("AudioCache.broadcast.SAVED");
		received.clear();
		// Each requestSave ends in its own SAVED, awaited after received is cleared.
		AudioCacheService.requestSave(app, first);
		await("AudioCache.broadcast.SAVED");
		first.onDestroy();
		// A new instance in a new process reads the file back.
		AudioCacheService.registerCache("save_test.dat", null);
		// Built with Robolectric directly rather than through AndroidHost, so it is an instance
		// separate from first.
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		second.selectFile("save_test.dat");
		assertEquals("save_test.dat", await("AudioCache.broadcast.LOADED").getStringExtra(APP + "extra.FILENAME"));
		assertEquals(CacheItem.CacheItemStatus.PAUSED, second.getStatus("u1"));
		assertEquals(1500, second.getProgress("u1"));
		// u1 was pinned before the save and still reads as saved after the reload.
		assertTrue(second.isSaved("u1"));
		// An old file's entries are folded in; the current ones win, and the old file goes.
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setStatus("u1", CacheItem.CacheItemStatus.ERROR);
		old.setProgressAndState("u2", 700, CacheItem.CacheItemStatus.STOPPED);
		// getFileStreamPath is the app's files directory, where mergeAndLoad looks for the name.
		File oldFile = app.getFileStreamPath("Podcast_1_cache.dat");
		old.write(oldFile);
		received.clear();
		second.mergeAndLoad("Podcast_1_cache.dat");
		await("AudioCache.broadcast.LOADED");
		// The old file may be deleted after LOADED arrives, so the test waits for it to go.
		assertTrue(AndroidHost.until(() -> !oldFile.exists(), 5000));
		// u1 keeps the current PAUSED over the old file's ERROR, while u2 comes only from the old
		// file.
		assertEquals(CacheItem.CacheItemStatus.PAUSED, second.getStatus("u1"));
		assertEquals(700, second.getProgress("u2"));
		assertEquals(CacheItem.CacheItemStatus.STOPPED, second.getStatus("u2"));
		// A file that cannot be read is an error, not a load.
		Files.write(app.getFileStreamPath("broken.dat").toPath(), new byte[] {0, 0, 0, 5, 1});
		received.clear();
		second.selectFile("broken.dat");
		await("AudioCache.broadcast.ERROR");
		assertNull(find("AudioCache.broadcast.LOADED"));
	}

	@Test
	public void cacheMapDropsItsOldestEntryWithItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2; the listener records the key and delete result of every evicted entry.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
		map.setFileName("a", "a.mp3");
		File a = new File(map.getFilePath("a"));
		a.getParentFile().mkdirs();
		Files.write(a.toPath(), BODY);
		// The list screens look files up by the entry's file name as well as by its key.
		assertEquals(a.getPath(), map.getFilePath("a.mp3"));
		map.setStatus("b", CacheItem.CacheItemStatus.QUEUED);
		// A third key goes past capacity 2, so the oldest entry, a, is evicted and its file
		// deleted with result true.
		map.setStatus("c", CacheItem.CacheItemStatus.QUEUED);
		assertEquals("[a true]", deleted.toString());
		assertFalse(a.exists());
		assertFalse(map.hasEntry("a"));
		assertTrue(map.hasEntry("c"));
	}

	@Test
	public void downloadEndingUnderAnotherFileIsRecordedInItsOwn() throws Exception {
		AudioCacheService service = AndroidHost.service(AudioCacheService.class);
		service.selectFile("begun.dat");
		AndroidHost.until(() -> false, 300);
		String url = base + "slow-late.mp3";
		// Started while begun.dat is selected; the download then blocks on the held-back second
		// half.
		assertTrue(service.startDownload(url, false, false, null));
		AndroidHost.until(() -> service.getStatus(url) == CacheItem.CacheItemStatus.DOWNLOADING, 10000);
		// Switches files mid-download; the finished entry must be recorded in begun.dat, not in
		// later.dat.
		service.selectFile("later.dat");
		release.countDown();
		assertEquals(url, await("AudioCache.broadcast.DOWNLOADED").getStringExtra(APP + "extra.FROM_URI"));
		// Reads begun.dat straight from disk, bypassing the service.
		AudioCacheMap begun = AudioCacheMap.read(app.getFileStreamPath("begun.dat"));
		assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, begun.getStatus(url));
		assertTrue(begun.isSaved(url));
		assertTrue(new File(begun.getFilePath(url)).exists());
		// The live map, now for later.dat, never got the entry.
		assertFalse(service.hasEntry(url));
	}
}
