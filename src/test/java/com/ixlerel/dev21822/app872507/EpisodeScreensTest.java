/*
 * Opens each of the three podcasts' episode screens under Robolectric and checks what they show
 * and how they drive AudioService and AudioCacheService. setUp writes three 20 s WAV files into a
 * temporary folder and starts PodcastHost on it. open builds a playlist from one PODCAST item,
 * hands it to that podcast's playlist manager by reflection, makes both services bindable and
 * starts the episode screen, destroying the previous one. Helpers click views and menu items, read
 * texts and advance the main looper and the services together, and until polls so playback and
 * downloads can finish. tearDown releases any held slow download before the servers stop.
 */
package com.ixlerel.dev21822.app872507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/** The three episode screens, each opened on a playlist expanded from the podcast host's feed. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreensTest {
	/**
	 * Class names are built from these ids: APP + id + _Episode for the screen and
	 * _PlaylistManager for its manager.
	 */
	private static final String[] PODCASTS = {"Podcast_1600505409_ea2d65b73f", "Podcast_1600779438_703e04087a", "Podcast_1600894881_f0d2cb5156"};
	private static final String APP = "com.ixlerel.dev21822.app872507.";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	private Playlist playlist;
	private Activity activity;
	private ActivityController<? extends Activity> controller;
	/**
	 * slowFile's handler waits on this after 3 MiB; tearDown counts it down so the handler can
	 * finish and the server can stop.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Null unless a test called slowFile.
	 */
	private HttpServer slowServer;

	@Before
	public void setUp() throws Exception {
		AndroidHost.reset();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 160000 data bytes at 8000 bytes a second give 20 s, shown as 0:20 and making each file
		// 160044 bytes; titles such as Episode 2 are these names without .wav.
		for (String name : new String[] {"Episode 1.wav", "Episode 2.wav", "Episode 3.wav"}) {
			wav(new File(folder.getRoot(), name), 160000);
		}
		PodcastHost.start(folder.getRoot());
	}

	@After
	public void tearDown() {
		release.countDown();
		if (slowServer != null) {
			slowServer.stop(0);
		}
		PodcastHost.stop();
	}

	/** A WAV file of 8000 bytes a second, so the feed gives it a duration. */
	private static void wav(File file, int dataBytes) throws Exception {
		// A 44-byte canonical WAV header, followed below by silence.
		byte[] header = new byte[44];
		String[] tags = {"RIFF", "WAVE", "fmt ", "data"};
		// Byte offsets of the RIFF, WAVE, fmt and data tags.
		int[] at = {0, 8, 12, 36};
		for (int i = 0; i < 4; i++) {
			System.arraycopy(tags[i].getBytes("US-ASCII"), 0, header, at[i], 4);
		}
		// Pairs of offset and 32-bit value: RIFF size 36 + data, fmt size 16, PCM format 1 with
		// one channel, 8000 samples a second, 8000 bytes a second, block align 1 with 8 bits a
		// sample, and data size.
		int[][] values = {{4, 36 + dataBytes}, {16, 16}, {20, 1 | 1 << 16}, {24, 8000}, {28, 8000}, {32, 1 | 8 << 16}, {40, dataBytes}};
		for (int[] v : values) {
			for (int b = 0; b < 4; b++) {
				// Low byte first, e.g. 8000 (0x1F40) is written as 0x40, 0x1F, 0, 0.
				header[v[0] + b] = (byte) (v[1] >> (8 * b));
			}
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(header);
			out.write(new byte[dataBytes]);
		}
	}

	/** Hands the screen's podcast a playlist through its manager, as the list screen does, and opens it. */
	private void open(int podcast, int trackIndex) throws Exception {
		String id = PODCASTS[podcast];
		// One PODCAST item for the feed; expansion yields the three episodes the screens count as
		// "of 3".
		playlist = new Playlist.PlaylistExpander(id + "/podcast_playlist_" + (podcast + 1), id)
				.expand(new String[] {"http://feeds.example.com/podcast" + (podcast + 1) + ".xml"}, new String[1], new String[1], new String[] {"PODCAST"})
				.build();
		playlist.activityClassName = APP + id + "_Episode";
		for (int i = 0; i < playlist.size(); i++) {
			playlist.getItem(i).description = "About episode " + (i + 1);
			// Episodes last 20000 ms and prepare in 100 ms.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(i).uri), new ShadowMediaPlayer.MediaInfo(20000, 100));
		}
		// setCurrentPlaylist is a static method on each podcast's own manager class, reached by
		// reflection because the class name depends on the podcast.
		Class.forName(APP + id + "_PlaylistManager").getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
		for (String action : new String[] {"audio.action.START", "audio.action.PLAY"}) {
			// The START and PLAY intents of AudioService, and START of AudioCacheService below,
			// are registered so the screen can bind with them.
			AndroidHost.bindable(new Intent(APP + action, null, app, AudioService.class));
		}
		AndroidHost.bindable(new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class));
		Intent intent = new Intent(app, Class.forName(APP + id + "_Episode")).putExtra("TRACK_INDEX", trackIndex);
		if (controller != null) {
			// The earlier screen is taken down first, so only one is alive in each loop iteration.
			controller.pause().stop().destroy();
		}
		controller = Robolectric.buildActivity(Class.forName(APP + id + "_Episode").asSubclass(Activity.class), intent).setup();
		activity = controller.get();
		// The condition is never true, so this only runs the host for the full 300 to let the
		// screen bind and settle; the false result is ignored.
		AndroidHost.until(() -> false, 300);
	}

	private void show(int trackIndex) {
		// Delivers a new TRACK_INDEX to the open screen through onNewIntent, without recreating
		// it.
		controller.newIntent(new Intent(app, activity.getClass()).putExtra("TRACK_INDEX", trackIndex));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private void menu(int id) {
		// clickMenuItem returns false when the item is not handled, which fails the test.
		assertTrue(shadowOf(activity).clickMenuItem(id));
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void idle(long millis) throws Exception {
		// Steps the services before and after the clock moves, so work queued on either side is
		// handled.
		AndroidHost.step();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		AndroidHost.step();
	}

	/** Steps the services and moves the clock on until the condition holds, for at most ten seconds. */
	private boolean until(Callable<Boolean> condition) throws Exception {
		return AndroidHost.until(() -> {
			// Each poll first moves the main clock 50 ms, so timers and player progress advance
			// while waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return condition.call();
		}, 10000);
	}

	private void setPlayerType(PlayerType type) {
		// commit writes synchronously, so the choice is stored before the screen opens.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(PodcastPreferences.PLAYER_TYPE_KEY, type.name()).commit();
	}

	private AudioService audio() {
		return AndroidHost.service(AudioService.class);
	}

	@Test
	public void showsTheEpisodeOfTheIntentAndOfANewIntent() throws Exception {
		for (int p = 0; p < 3; p++) {
			open(p, 1);
			// TRACK_INDEX is 0-based while the track text is 1-based: index 1 gives Episode 2 and
			// "2 of 3".
			assertEquals("Episode 2", text(R.id.title_text));
			assertEquals("2 of 3", text(R.id.track_text));
			assertEquals("About episode 2", text(R.id.description_text));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.date_text).getVisibility());
			assertTrue(text(R.id.date_text).length() > 0);
			// 20000 ms of media info shown as 0:20.
			assertEquals("0:20", text(R.id.time_total));
			show(2);
			assertEquals("Episode 3", text(R.id.title_text));
			assertEquals("3 of 3", text(R.id.track_text));
		}
	}

	@Test
	public void streamPlaysThenPausesAndTheSeekBarFollowsAndSeeks() throws Exception {
		for (int p = 0; p < 3; p++) {
			open(p, 0);
			click(R.id.play);
			assertTrue(until(() -> audio().isPlaying()));
			assertTrue(audio().isStreaming());
			assertEquals(playlist.getItem(0).uri, audio().getCurrentItem().uri);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
			idle(2500);
			SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
			// At least 2000 after 2.5 s of playing.
			assertTrue(bar.getProgress() >= 2000);
			assertEquals(TimeFormatter.formatPosition(bar.getProgress()), text(R.id.time_current));
			assertEquals("0:20", text(R.id.time_total));
			// The current time blinks only while paused.
			for (int i = 0; i < 4; i++) {
				idle(250);
				assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
			}
			// Acts as a user drag to 12000 ms (fromUser true); the next line waits for the service
			// to reach it.
			shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
			assertTrue(until(() -> audio().getCurrentPosition() >= 12000));
			click(R.id.pause);
			assertTrue(until(() -> audio().isPaused()));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		}
	}

	@Test
	public void cachePlayerDownloadsFirstThenPlaysTheFile() throws Exception {
		setPlayerType(PlayerType.CACHE);
		// Each screen takes another episode, so none is in the shared cache yet.
		for (int p = 0; p < 3; p++) {
			open(p, p);
			click(R.id.play);
			assertTrue(until(() -> "Downloaded".equals(text(R.id.status_text))));
			String path = AndroidHost.service(AudioCacheService.class).getFilePath(playlist.getItem(p).uri);
			// The downloaded file has the full 44 + 160000 bytes written in setUp.
			assertEquals(160044, new File(path).length());
			// The cache path is a new data source, so it needs its own media info before the
			// second Play.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(20000, 100));
			click(R.id.play);
			assertTrue(until(() -> audio().isPlaying()));
			assertTrue(audio().isPlayingLocal());
			// Stopped so the next podcast starts from a stopped service.
			app.startService(new Intent(APP + "audio.action.STOP", null, app, AudioService.class));
			AndroidHost.step();
		}
	}

	@Test
	public void followsTheServiceToAnotherTrack() throws Exception {
		for (int p = 0; p < 3; p++) {
			open(p, 0);
			click(R.id.play);
			assertTrue(until(() -> audio().isPlaying()));
			// NEXT with no extras is sent from outside the screen, which must follow to index 1.
			app.startService(new Intent(APP + "audio.action.NEXT", null, app, AudioService.class));
			assertTrue(until(() -> "2 of 3".equals(text(R.id.track_text))));
			assertEquals("Episode 2", text(R.id.title_text));
		}
	}

	@Test
	public void anotherTrackPlayingLeavesTheShownEpisodeAlone() throws Exception {
		for (int p = 0; p < 3; p++) {
			open(p, 0);
			click(R.id.play);
			assertTrue(until(() -> audio().isPlaying()));
			idle(2500);
			// Another episode of the list shows Play, and its download keeps no position of the
			// playing one; saved, it offers Delete.
			show(1);
			assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
			assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
			menu(R.id.download);
			assertTrue(until(() -> "Downloaded".equals(text(R.id.status_text))));
			// Below 1000, while track 0 had played for about 2500 ms.
			assertTrue(AndroidHost.service(AudioCacheService.class).getProgress(playlist.getItem(1).uri) < 1000);
			assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.delete).isVisible());
			menu(R.id.delete);
			assertTrue(until(() -> "Deleted".equals(text(R.id.status_text))));
			// The service moving on in another podcast's list leaves this screen where it is.
			open((p + 1) % 3, 0);
			// Only TRACK_INDEX, no PLAYER_TYPE; the screen opened at index 0 must stay on "1 of
			// 3".
			app.startService(new Intent(APP + "audio.action.PLAY", null, app, AudioService.class).putExtra(APP + "extra.TRACK_INDEX", 2));
			assertTrue(until(() -> audio().isPlaying()));
			assertEquals("1 of 3", text(R.id.track_text));
			app.startService(new Intent(APP + "audio.action.STOP", null, app, AudioService.class));
			AndroidHost.step();
		}
	}

	/** Sends 3 of the file's 4 MiB, then waits until the test ends; the downloader reports per 2 MiB. */
	private String slowFile() throws Exception {
		slowServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slowServer.createContext("/", exchange -> {
			// A Content-Length of 4 MiB, so the downloader knows the total.
			exchange.sendResponseHeaders(200, 4 << 20);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[3 << 20]);
				out.flush();
				// Blocks mid-body until tearDown counts down, keeping the download in progress.
				release.await();
				out.write(new byte[1 << 20]);
			} catch (Exception e) {
				// the download was cancelled
			}
		});
		// A pool, so a handler blocked on the latch does not stall later requests to this server.
		slowServer.setExecutor(Executors.newCachedThreadPool());
		slowServer.start();
		return "http://127.0.0.1:" + slowServer.getAddress().getPort() + "/slow.wav";
	}

	@Test
	public void optionsMenu() throws Exception {
		String slow = slowFile();
		for (int p = 0; p < 3; p++) {
			open(p, 2);
			// The suffix p gives each podcast its own URI, and the root context answers any path.
			playlist.getItem(2).uri = slow + p;
			ProgressBar progress = (ProgressBar) activity.findViewById(R.id.download_progress);
			menu(R.id.download);
			assertTrue(until(() -> progress.getVisibility() == View.VISIBLE));
			// Max and progress count 1024-byte units: 4 MiB is 4096, and of the 3 MiB sent only
			// the first 2 MiB step is reported, 2048.
			assertEquals(4096, progress.getMax());
			assertEquals(2048, progress.getProgress());
			// The cache's DOWNLOADING status and the downloader's byte count come in either order.
			assertTrue(text(R.id.status_text).startsWith("Downloading"));
			menu(R.id.cancel_download);
			assertTrue(until(() -> "Cancelled".equals(text(R.id.status_text))));
			assertEquals(View.GONE, progress.getVisibility());

			show(0);
			String uri = playlist.getItem(0).uri;
			menu(R.id.download);
			assertTrue(until(() -> "Downloaded".equals(text(R.id.status_text))));
			File file = new File(AndroidHost.service(AudioCacheService.class).getFilePath(uri));
			assertTrue(file.exists());
			menu(R.id.delete);
			assertTrue(until(() -> "Deleted".equals(text(R.id.status_text))));
			assertTrue(!file.exists());

			menu(R.id.share);
			Intent share = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_SEND, share.getAction());
			String shared = share.getStringExtra(Intent.EXTRA_TEXT);
			// The share text starts with the episode title and ends with its URI.
			assertTrue(shared, shared.startsWith("Listening to Episode 1 (") && shared.endsWith(uri));

			click(R.id.play);
			assertTrue(until(() -> audio().isPlaying()));
			idle(3000);
			menu(R.id.rewind);
			// After about 3 s of playing, rewind brings the position under 1000 ms, and the seek
			// bar follows it.
			assertTrue(until(() -> audio().getCurrentPosition() < 1000));
			assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() < 1000);

			show(1);
			// While index 1 is shown, goto_current_track returns to the playing track 0.
			menu(R.id.goto_current_track);
			assertEquals("1 of 3", text(R.id.track_text));
			menu(R.id.stop);
			assertTrue(until(() -> audio().isStopped()));
			menu(R.id.preferences);
			assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
