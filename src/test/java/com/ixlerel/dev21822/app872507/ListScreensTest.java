/*
 * Drives each list screen through Robolectric against a feed built from a temporary folder. setUp
 * writes two WAV episodes one day apart, starts PodcastHost on the folder, gives every media
 * source a fixed duration and registers both services with AndroidHost. Each test loops over
 * SCREENS. It opens a screen with open, which waits for rows, then acts through rows, pick and the
 * toolbar menu. It ends with close, which also puts both episodes' cache statuses back to NONE so
 * the next screen starts clean. Controllers still in opened are torn down after every test.
 */
package com.ixlerel.dev21822.app872507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The three podcast list screens, each run against the podcast host stand-in serving a folder of
 * WAV files, with the real playlist managers, AudioService and AudioCacheService.
 */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {
	/**
	 * Prefix of the app's intent actions and extras. Actions such as APP + "audio.action.START"
	 * are built from it.
	 */
	private static final String APP = "com.ixlerel.dev21822.app872507.";
	/**
	 * Every looping test runs once per class here. The episode screen a row opens is named by
	 * appending "_Episode" to the class name.
	 */
	private static final Class<?>[] SCREENS = {Podcast_1600505409_ea2d65b73f.class, Podcast_1600779438_703e04087a.class,
			Podcast_1600894881_f0d2cb5156.class};
	/**
	 * Last-modified time in milliseconds of Episode 1. Episode n gets T1 + (n - 1) days, which
	 * shareText uses to rebuild the date the screens share.
	 */
	private static final long T1 = 1500000000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File folder;
	/**
	 * Controllers in the order they were opened. close removes the first one, so tests keep at
	 * most one screen open at a time. Anything left here, for example after a failed assertion, is
	 * destroyed in tearDown.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Reset first, so no service or state from an earlier test is handed to this one's
		// screens.
		AndroidHost.reset();
		app = RuntimeEnvironment.getApplication();
		folder = tmp.newFolder("feed");
		wav("Episode 1.wav", T1);
		wav("Episode 2.wav", T1 + 86400000L);
		PodcastHost.start(folder);
		// Every source reports a 10000 ms duration and no preparation delay. Playback therefore
		// starts without waiting, and a stored progress of 1500 ms lies inside the track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Must follow the reset above, because connect registers the services with the fresh
		// AndroidHost.
		connect();
	}

	/** Lets the screens bind the services, new ones after AndroidHost.reset(). */
	private void connect() throws Exception {
		AndroidHost.bindable(new Intent(APP + "audio.action.START", null, app, AudioService.class));
		AndroidHost.bindable(new Intent(APP + "AudioCache.action.START", null, app, AudioCacheService.class));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : opened) {
			// Runs the remaining lifecycle so each screen unbinds before the next test resets
			// AndroidHost.
			controller.pause().stop().destroy();
		}
		PodcastHost.stop();
	}

	/**
	 * Writes a 44-byte RIFF WAV header followed by 8000 data bytes. The RIFF size field counts
	 * everything after its first 8 bytes: 36 + 8000.
	 */
	private void wav(String name, long modified) throws Exception {
		File f = new File(folder, name);
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 8000).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 8000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(8000);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array());
		}
		// The file time becomes the episode's date; shareText rebuilds it from T1.
		f.setLastModified(modified);
	}

	/**
	 * Address the playlist stores for an episode. The space in the file name is encoded, so uri(2)
	 * is ".../Episode%202.wav".
	 */
	private static String uri(int episode) {
		return "http://feeds.example.com/Episode%20" + episode + ".wav";
	}

	/** Opens the screen and waits until its list shows at least the given number of rows. */
	private Activity open(Class<?> screen, int rows) throws Exception {
		// setup() runs create, start and resume. The controller is recorded before the wait, so
		// tearDown still destroys it if the wait fails.
		ActivityController<?> controller = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup();
		opened.add(controller);
		Activity activity = (Activity) controller.get();
		// Polls for up to 10000 ms; rows lays the list out again on every poll, so rows added
		// after loading are seen.
		assertTrue(AndroidHost.until(() -> rows(activity).size() >= rows, 10000));
		return activity;
	}

	/** Ends the screen's turn; the next screen lists the same episodes, so their statuses are cleared. */
	private void close(Activity activity) throws Exception {
		// Closes the earliest-opened screen, which is the only one open.
		opened.remove(0).pause().stop().destroy();
		AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
		for (int episode = 1; episode <= 2; episode++) {
			// Goes through the shared AudioCacheService, so downloads or errors from this screen
			// don't show in the next screen's rows.
			cache.setStatus(uri(episode), CacheItem.CacheItemStatus.NONE);
		}
		// Lets the status changes be handled before the next screen opens.
		AndroidHost.step();
	}

	private static List<View> rows(Activity activity) {
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		// A RecyclerView creates no child views until it is measured and laid out. Without the
		// fixed 480 x 800 pass, getChildCount would stay 0 and open would never see rows.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 800);
		List<View> rows = new ArrayList<>();
		// Only the rows laid out inside the 800 px height are collected, which is enough for the
		// two or three episodes used here.
		for (int i = 0; i < recycler.getChildCount(); i++) {
			rows.add(recycler.getChildAt(i));
		}
		return rows;
	}

	private static String text(Activity activity, int row, int id) {
		return ((TextView) rows(activity).get(row).findViewById(id)).getText().toString();
	}

	private static List<String> titles(Activity activity) {
		List<String> titles = new ArrayList<>();
		// Each call to rows and text re-lays out the list, so the titles reflect the current
		// adapter contents.
		for (int i = 0; i < rows(activity).size(); i++) {
			titles.add(text(activity, i, R.id.title_text));
		}
		return titles;
	}

	/** Long-presses a row the way Android builds its context menu, and picks the group's entry. */
	private static boolean pick(Activity activity, int row, int group) {
		// Builds a real context menu. The row's createContextMenu lets the activity add the
		// entries it offers for that row right now.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		rows(activity).get(row).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			// Group ids pick the action. The item id must equal the row position, which the
			// activity reads back to find the episode.
			if (menu.getItem(i).getGroupId() == group) {
				assertEquals(row, menu.getItem(i).getItemId());
				return activity.onContextItemSelected(menu.getItem(i));
			}
		}
		// false means the screen did not offer that entry for this row, so assertTrue(pick(...))
		// also checks that the entry was offered.
		return false;
	}

	private static MenuItem refreshItem(Activity activity) {
		// While a refresh runs, this item carries an action view; the tests treat a null action
		// view as "no spinner".
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	/** The text buildShareText makes for an episode of the feed. */
	private static String shareText(Activity activity, int episode) {
		// Rebuilds the episode time, dividing and multiplying by 1000 to drop milliseconds to
		// whole seconds; for episode 2 that is T1 + 86400000, unchanged. The date is formatted
		// abbreviated, with no time.
		String date = DateUtils.formatDateTime(activity, (T1 + (episode - 1) * 86400000L) / 1000 * 1000,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		// Expected form: "Episode n (date) uri" passed into the listening_to string.
		return activity.getString(R.string.listening_to, "Episode " + episode + " (" + date + ") " + uri(episode));
	}

	private static String sharedText(Activity activity) {
		// Takes the next activity the screen started and requires it to be an ACTION_SEND.
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void openingExpandsTheFeedThenLoadsTheSavedListAndRefreshExpandsAgain() throws Exception {
		for (Class<?> screen : SCREENS) {
			// Restarted on every pass, because the previous pass ends with the host stopped.
			PodcastHost.start(folder);
			Activity first = open(screen, 2);
			assertEquals("[Episode 1, Episode 2]", titles(first).toString());
			close(first);
			// Within a day the saved playlist is loaded: the feed is not asked again.
			PodcastHost.stop();
			// The host is down, so two rows here can only come from the saved playlist; no refresh
			// spinner is shown.
			Activity again = open(screen, 2);
			assertEquals("[Episode 1, Episode 2]", titles(again).toString());
			assertNull(refreshItem(again).getActionView());

			// A third file two days after T1 appears in the feed once the host restarts. Refresh
			// shows the spinner at once and clears it when three rows are listed.
			wav("Episode 3.wav", T1 + 2 * 86400000L);
			PodcastHost.start(folder);
			shadowOf(again).clickMenuItem(R.id.refresh);
			assertNotNull(refreshItem(again).getActionView());
			assertTrue(AndroidHost.until(() -> rows(again).size() == 3 && refreshItem(again).getActionView() == null, 10000));
			assertEquals("Episode 3", text(again, 2, R.id.title_text));

			// An expand error stops the spinner and keeps the list.
			PodcastHost.stop();
			shadowOf(again).clickMenuItem(R.id.refresh);
			assertNotNull(refreshItem(again).getActionView());
			assertTrue(AndroidHost.until(() -> refreshItem(again).getActionView() == null, 10000));
			// The failed refresh leaves the three rows from the last successful expand.
			assertEquals(3, rows(again).size());
			close(again);
			// Removed so the next screen's first expand again lists exactly two episodes.
			new File(folder, "Episode 3.wav").delete();
		}
	}

	@Test
	public void tappingAnEpisodeOpensItsEpisodeScreenAtThatIndex() throws Exception {
		for (Class<?> screen : SCREENS) {
			// The services are not reset here, so each screen reuses the same AudioService.
			Activity activity = open(screen, 2);
			rows(activity).get(1).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(screen.getName() + "_Episode", intent.getComponent().getClassName());
			// Row 1 is the second episode; its index is passed as TRACK_INDEX.
			assertEquals(1, intent.getIntExtra("TRACK_INDEX", -1));
			close(activity);
		}
	}

	@Test
	public void contextMenuPlaysDownloadsDeletesAndShares() throws Exception {
		// Fetched once and shared by every screen in the loop, since AndroidHost is not reset
		// between screens.
		AudioService player = AndroidHost.service(AudioService.class);
		AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
		for (Class<?> screen : SCREENS) {
			Activity activity = open(screen, 2);
			// Stream resumes at the stored progress; pause, rewind and stop act on it.
			cache.setProgress(uri(1), 1500);
			assertTrue(pick(activity, 0, 14));
			assertTrue(AndroidHost.until(() -> player.isPlaying() && player.getCurrentItem().uri.equals(uri(1)), 5000));
			assertTrue(player.getCurrentPosition() >= 1500);
			assertTrue(pick(activity, 0, 16));
			assertTrue(AndroidHost.until(player::isPaused, 5000));
			assertTrue(pick(activity, 0, 18));
			assertTrue(AndroidHost.until(() -> player.getCurrentPosition() == 0, 5000));
			// Rewind also zeroes the stored progress, not only the player's position.
			assertEquals(0, cache.getProgress(uri(1)));
			assertTrue(pick(activity, 0, 17));
			assertTrue(AndroidHost.until(player::isStopped, 5000));

			// Download fetches the file and the row shows it; Play plays the saved file.
			assertTrue(pick(activity, 1, 12));
			assertTrue(AndroidHost.until(() -> text(activity, 1, R.id.status_text)
					.equals(CacheItem.CacheItemStatus.DOWNLOADED.getLabel(activity).toString()), 10000));
			// Path where the cache keeps episode 2's download.
			File saved = new File(cache.getFilePath(uri(2)));
			assertTrue(saved.exists());
			assertTrue(pick(activity, 1, 15));
			assertTrue(AndroidHost.until(() -> player.isPlaying() && player.isPlayingLocal(), 5000));
			assertTrue(pick(activity, 1, 17));
			assertTrue(AndroidHost.until(player::isStopped, 5000));
			// Delete removes the file.
			ShadowToast.reset();
			assertTrue(pick(activity, 1, 19));
			assertTrue(AndroidHost.until(() -> activity.getString(R.string.downloaded_file_deleted).equals(ShadowToast.getTextOfLatestToast()), 5000));
			assertFalse(saved.exists());

			// Download and play plays the episode once it is saved.
			assertTrue(pick(activity, 0, 11));
			assertTrue(AndroidHost.until(() -> cache.isSaved(uri(1)) && player.isPlayingLocal()
					&& player.getCurrentItem().uri.equals(uri(1)), 10000));
			assertTrue(pick(activity, 0, 17));
			assertTrue(AndroidHost.until(player::isStopped, 5000));
			// Clears episode 1's saved file so the next screen starts with no saved files.
			cache.deleteCache(uri(1));

			// Cancel download asks the downloader to cancel that episode.
			assertTrue(pick(activity, 1, 12));
			// The entry is selected through contextItem because, once the download is under way,
			// the built menu may not offer it.
			assertTrue(activity.onContextItemSelected(contextItem(activity, 1, 13)));
			// The last service started by the app must be the downloader's cancel for episode 2.
			Intent cancel = shadowOf(app).getAllStartedServices().get(shadowOf(app).getAllStartedServices().size() - 1);
			assertEquals(APP + "FileDownloader.action.CANCEL", cancel.getAction());
			assertEquals(uri(2), cancel.getStringExtra(APP + "extra.FROM_URI"));
			// Waits, without asserting, for episode 2 to settle at DOWNLOADED, then clears it so
			// the next screen starts with no saved file.
			AndroidHost.until(() -> cache.getStatus(uri(2)) == CacheItem.CacheItemStatus.DOWNLOADED, 5000);
			cache.deleteCache(uri(2));
			AndroidHost.step();

			// Share sends the episode's title, date and address.
			assertTrue(pick(activity, 0, 4));
			assertEquals(shareText(activity, 1), sharedText(activity));
			close(activity);
		}
	}

	@Test
	public void aDownloadAnsweredWithAWebPageShowsErrorAndTheDownloadersMessage() throws Exception {
		// Only the first screen is run, since the download path is shared.
		Activity activity = open(SCREENS[0], 2);
		// Local HTTP server on a free port that answers every path with an HTML page.
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", exchange -> {
			byte[] body = "<html></html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		// Points http.proxyPort at this server, so download requests sent through the HTTP proxy
		// get the HTML page instead of audio.
		System.setProperty("http.proxyPort", String.valueOf(page.getAddress().getPort()));
		try {
			ShadowToast.reset();
			assertTrue(pick(activity, 1, 12));
			// The row must show ERROR, and the latest toast must carry the downloader's message.
			assertTrue(AndroidHost.until(() -> text(activity, 1, R.id.status_text)
					.equals(CacheItem.CacheItemStatus.ERROR.getLabel(activity).toString())
					&& "Unacceptable content-type.".equals(ShadowToast.getTextOfLatestToast()), 10000));
		} finally {
			// Stops with no delay; the server is stopped even if the assertion fails.
			page.stop(0);
		}
	}

	/** An entry the menu may not offer now, as a long press would build it. */
	private static MenuItem contextItem(Activity activity, int row, int group) {
		// Menu item with the same group and item id a long press would give (row as the id),
		// whatever the screen offers now.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		return menu.add(group, row, 0, "");
	}

	@Test
	public void optionsMenuSharesGoesToTheCurrentTrackSetsRepeatAndStops() throws Exception {
		for (Class<?> screen : SCREENS) {
			// Reset for each screen, so nothing is playing and "go to current track" first finds
			// no track.
			AndroidHost.reset();
			connect();
			AudioService player = AndroidHost.service(AudioService.class);
			Activity activity = open(screen, 2);
			shadowOf(activity).clickMenuItem(R.id.preferences);
			Intent settings = shadowOf(activity).getNextStartedActivity();
			assertEquals(PodcastPreferences.class.getName(), settings.getComponent().getClassName());
			// Its one setting is the player that getPlayerType reads.
			PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, settings).setup().get();
			ListPreference setting = (ListPreference) preferences.findPreference("player_type");
			assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayerType(app));
			setting.setValue(PlayerType.CACHE.name());
			assertEquals(PlayerType.CACHE, PodcastPreferences.getPlayerType(app));
			// Put back to STREAM, so the stream entries used below behave as in the other tests.
			setting.setValue(PlayerType.STREAM.name());
			shadowOf(activity).clickMenuItem(R.id.goto_current_track);
			assertNull(shadowOf(activity).getNextStartedActivity());
			assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

			assertTrue(pick(activity, 1, 14));
			assertTrue(AndroidHost.until(player::isPlaying, 5000));
			shadowOf(activity).clickMenuItem(R.id.share);
			// While a track plays, Share sends only the title and address, with no date.
			assertEquals(activity.getString(R.string.listening_to, "Episode 2") + " " + uri(2), sharedText(activity));
			shadowOf(activity).clickMenuItem(R.id.goto_current_track);
			Intent episode = shadowOf(activity).getNextStartedActivity();
			assertEquals(screen.getName() + "_Episode", episode.getComponent().getClassName());
			assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

			int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
			for (int i = 0; i < ids.length; i++) {
				shadowOf(activity).clickMenuItem(ids[i]);
				// Each pick stores the next enum value: i = 0 expects values()[1], and i = 2 wraps
				// to values()[0]. The mode is kept on the playlist and in the SoundBoardActivity
				// preferences.
				Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
				assertEquals(mode, player.getPlaylist().repeatMode);
				assertEquals(mode.name(), app.getSharedPreferences(APP + "SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
			}
			// The repeat indicator moves the mode on from the current one.
			View indicator = new View(activity);
			indicator.setId(R.id.indicator_repeat);
			for (int i = 0; i < 3; i++) {
				((View.OnClickListener) activity).onClick(indicator);
				// Starting from values()[0] left by the loop above, three clicks give values()[1],
				// values()[2], then values()[0].
				assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3], player.getPlaylist().repeatMode);
			}

			shadowOf(activity).clickMenuItem(R.id.stop);
			assertTrue(AndroidHost.until(player::isStopped, 5000));
			close(activity);

			// After a restart nothing plays, and Share sends the episode the saved list is on.
			AndroidHost.reset();
			connect();
			Activity again = open(screen, 2);
			shadowOf(again).clickMenuItem(R.id.share);
			assertEquals(shareText(again, 2), sharedText(again));
			close(again);
		}
	}

	@Test
	public void rowsFollowTheCacheAndPlayerBroadcasts() throws Exception {
		AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
		for (Class<?> screen : SCREENS) {
			Activity activity = open(screen, 2);
			// An episode with no cache status shows an empty status line.
			assertEquals("", text(activity, 0, R.id.status_text));
			cache.setStatus(uri(1), CacheItem.CacheItemStatus.QUEUED);
			// The label appears only after AndroidHost.step delivers the status change.
			AndroidHost.step();
			assertEquals(CacheItem.CacheItemStatus.QUEUED.getLabel(activity).toString(), text(activity, 0, R.id.status_text));
			// Set back without stepping; close steps later, before the next screen.
			cache.setStatus(uri(1), CacheItem.CacheItemStatus.NONE);

			assertTrue(pick(activity, 1, 14));
			// The playing row gets a ColorDrawable background with a non-zero colour.
			assertTrue(AndroidHost.until(() -> rows(activity).get(1).getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) rows(activity).get(1).getBackground()).getColor() != 0, 5000));
			// The cast requires row 0 to carry a ColorDrawable too, and its colour must be 0.
			assertFalse(((ColorDrawable) rows(activity).get(0).getBackground()).getColor() != 0);
			shadowOf(activity).clickMenuItem(R.id.stop);
			assertTrue(AndroidHost.until(() -> AndroidHost.service(AudioService.class).isStopped(), 5000));
			close(activity);
		}
	}
}
