/*
 * Tests the per-screen playlist managers through the actions they are started with, and tests
 * Playlist and AudioItem directly. listen registers a local receiver for one screen's broadcasts
 * and appends them to received; await then polls until the newest broadcast has the wanted name.
 * call reaches a manager's static methods by reflection, so the tests set and read the current
 * playlist and status directly. The expand tests serve two WAV files lasting 2 and 3 seconds and
 * send EXPAND with the screen's resource arrays. They then check the broadcasts, the parsed items,
 * the saved JSON, and that a PLAY sent earlier was given the expanded playlist.
 */
package com.ixlerel.dev21822.app872507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String APP = "com.ixlerel.dev21822.app872507.";
	/**
	 * Prefix of every PlaylistManager extra key, such as EXTRA + "FILENAME".
	 */
	private static final String EXTRA = APP + "PlaylistManager.extra.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Context context;
	/**
	 * Filled by every receiver listen registers; await only looks at the last entry.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		AndroidHost.reset();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Stops the host whether or not the test started one.
		PodcastHost.stop();
	}

	private void listen(String screen) {
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			// Action names are APP + screen + ".PlaylistManager.broadcast." + name.
			filter.addAction(APP + screen + ".PlaylistManager.broadcast." + b);
		}
		// An intent carrying a category matches only a filter that lists it, so DEFAULT is added
		// to catch broadcasts sent with that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Waits for the broadcast ending in the given name and returns it. */
	private Intent await(String name) throws Exception {
		// The wait's result is ignored; on timeout last() returns whatever arrived, and the
		// caller's assertion reports the mismatch.
		AndroidHost.until(() -> last() != null && last().getAction().endsWith(name), 10000);
		return last();
	}

	private Intent last() {
		return received.isEmpty() ? null : received.get(received.size() - 1);
	}

	private static Object call(Class<?> manager, String method, Object... args) throws Exception {
		// Picks the first declared method with that name and argument count, then invokes it with
		// no receiver; setAccessible allows non-public statics.
		for (Method m : manager.getDeclaredMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	private Intent action(Class<?> manager, String screen, String action, String filename) {
		// Started-service request to one screen's manager; CANCEL passes a null filename.
		return new Intent(APP + screen + ".PlaylistManager.action." + action, null, context, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	/** Sets a template playlist, as the list screens do, and starts EXPAND with the screen's arrays. */
	private void startExpand(Class<?> manager, String screen, int n) throws Exception {
		listen(screen);
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
		// The id must match the PLAY request's PLAYLIST_ID, so the expanded playlist keeps it and
		// reaches the waiting player.
		template.id = screen + "/podcast_playlist_" + n;
		call(manager, "setCurrentPlaylist", template.build());
		String res = APP + "R$array";
		// Resource ids are looked up by name, such as screen + "_track_files", in the generated
		// R$array class.
		Class<?> array = Class.forName(res);
		context.startService(action(manager, screen, "EXPAND", screen + "_playlist.json")
				.putExtra(EXTRA + "FILES_RES_ID", array.getField(screen + "_track_files").getInt(null))
				.putExtra(EXTRA + "TITLES_RES_ID", array.getField(screen + "_track_titles").getInt(null))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array.getField(screen + "_track_descriptions").getInt(null))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array.getField(screen + "_track_types").getInt(null))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	/** A WAV file of 8000 one-byte samples a second. */
	private File wav(File dir, String name, int seconds, long modified) throws Exception {
		File f = new File(dir, name);
		// The header's byte rate is 8000, so 8000 * seconds data bytes give a track of that many
		// seconds; the playlist reports durations 2 and 3.
		int size = 8000 * seconds;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + size).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(size);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array());
		}
		f.setLastModified(modified);
		return f;
	}

	private void expandWithHost(Class<?> manager, String screen, int n) throws Exception {
		File dir = tmp.newFolder();
		wav(dir, "Episode 1.wav", 2, 1500000000000L);
		wav(dir, "Episode 2.wav", 3, 1600000000000L);
		PodcastHost.start(dir);
		// A PLAY waiting for this podcast's playlist is handed the expanded one.
		AudioService service = AndroidHost.service(AudioService.class);
		// PLAY is sent before the playlist exists, asking for index 1 of this screen's playlist.
		context.startService(new Intent(APP + "audio.action.PLAY", null, context, AudioService.class)
				.putExtra(APP + "extra.PLAYLIST_ID", screen + "/podcast_playlist_" + n).putExtra(APP + "extra.TRACK_INDEX", 1));
		startExpand(manager, screen, n);

		assertTrue(await("PLAYLIST_SAVED").getAction().endsWith("PLAYLIST_SAVED"));
		// EXPANDED must come just before SAVED, because SAVE_AFTER_EXPANDING saves right after
		// expanding.
		assertTrue(received.get(received.size() - 2).getAction().endsWith("PLAYLIST_EXPANDED"));
		Playlist p = (Playlist) call(manager, "getCurrentPlaylist");
		assertEquals(screen + "/podcast_playlist_" + n, p.id);
		assertEquals(2, p.size());
		assertEquals("Episode 1", p.getItem(0).title);
		assertEquals("http://feeds.example.com/Episode%201.wav", p.getItem(0).uri);
		// The item's date comes from the file's last-modified time.
		assertEquals("Fri, 14 Jul 2017 02:40:00 +0000", p.getItem(0).date);
		assertEquals(2, p.getItem(0).duration);
		assertEquals("Episode 2", p.getItem(1).title);
		assertEquals(3, p.getItem(1).duration);
		// SAVE_AFTER_EXPANDING wrote the playlist to the named file in the app's files directory.
		assertTrue(new File(context.getFilesDir(), screen + "_playlist.json").length() > 0);
		assertTrue(AndroidHost.until(() -> service.getPlaylist() != null, 5000));
		assertEquals(2, service.getPlaylist().size());
		// The pending PLAY's index 1 now points at episode 2.
		assertEquals(p.getItem(1).uri, service.getCurrentItem().uri);
	}

	@Test
	public void expandsFirstPodcastFeed() throws Exception {
		expandWithHost(Podcast_1600505409_ea2d65b73f_PlaylistManager.class, "Podcast_1600505409_ea2d65b73f", 1);
	}

	@Test
	public void expandsSecondPodcastFeed() throws Exception {
		expandWithHost(Podcast_1600779438_703e04087a_PlaylistManager.class, "Podcast_1600779438_703e04087a", 2);
	}

	@Test
	public void expandsThirdPodcastFeed() throws Exception {
		expandWithHost(Podcast_1600894881_f0d2cb5156_PlaylistManager.class, "Podcast_1600894881_f0d2cb5156", 3);
	}

	@Test
	public void savedPlaylistLoadsWhileFreshOnly() throws Exception {
		Class<?> m = Podcast_1600894881_f0d2cb5156_PlaylistManager.class;
		String screen = "Podcast_1600894881_f0d2cb5156";
		listen(screen);
		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander("p/3", "Three");
		// One absolute and one relative address, typed FILE and ASSET, so the saved JSON must keep
		// the item types.
		Playlist saved = e.expand(new String[] {"http://h/a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"a", "b"}, new String[] {"FILE", "ASSET"}).build();
		call(m, "setCurrentPlaylist", saved);
		context.startService(action(m, screen, "SAVE", "x.json"));
		await("PLAYLIST_SAVED");

		// Cast to Object, so call receives one null argument rather than a null varargs array.
		call(m, "setCurrentPlaylist", (Object) null);
		// The file was just written, so it is younger than 60000 ms and loads.
		context.startService(action(m, screen, "LOAD", "x.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		await("PLAYLIST_LOADED");
		Playlist loaded = (Playlist) call(m, "getCurrentPlaylist");
		assertTrue(loaded.isEqual(saved));
		assertTrue(loaded.getItem(1).isAsset());
		assertEquals("B", loaded.getItem(1).title);

		// After 20 ms the file is older than the 5 ms limit, so LOAD reports STALE.
		Thread.sleep(20);
		context.startService(action(m, screen, "LOAD", "x.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// Cleared so the next await cannot be satisfied by the STALE broadcast, which ends with
		// the same name.
		received.clear();
		context.startService(action(m, screen, "LOAD", "missing.json"));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelStopsRunningExpand() throws Exception {
		// A server that accepts and never answers keeps the feed's fetch running.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			Class<?> m = Podcast_1600779438_703e04087a_PlaylistManager.class;
			startExpand(m, "Podcast_1600779438_703e04087a", 2);
			AndroidHost.until(() -> call(m, "getStatus", context) == PlaylistStatus.EXPANDING, 5000);
			// Gives the blocked fetch time to be under way before CANCEL arrives.
			Thread.sleep(300);
			context.startService(action(m, "Podcast_1600779438_703e04087a", "CANCEL", null));
			assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void unreachableFeedIsAnExpandError() throws Exception {
		int port;
		// The socket is bound and closed at once, leaving a known port with nothing listening, so
		// the feed fetch fails.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = closed.getLocalPort();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		startExpand(Podcast_1600505409_ea2d65b73f_PlaylistManager.class, "Podcast_1600505409_ea2d65b73f", 1);
		assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
	}

	private static Playlist three(Playlist.RepeatMode mode) {
		// Titles, descriptions and types may be null; the id "p/1" is what isSameAs compares.
		Playlist p = new Playlist.PlaylistExpander("p/1", null).expand(new String[] {"u0", "u1", "u2"}, null, null, null).build();
		p.repeatMode = mode;
		return p;
	}

	@Test
	public void stepsFollowTheRepeatMode() {
		Playlist off = three(Playlist.RepeatMode.OFF);
		off.setCurrentIndex(2);
		// OFF: a manual step from the last track stays there, an automatic one ends with index -1,
		// and previous from 0 stays at 0.
		off.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, off.getCurrentIndex());
		off.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(-1, off.getCurrentIndex());
		off.setCurrentIndex(0);
		off.previous();
		assertEquals(0, off.getCurrentIndex());

		Playlist one = three(Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		// ONE_TRACK repeats the same track only on automatic steps; a manual step still moves on.
		one.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(1, one.getCurrentIndex());
		one.advance(Playlist.AdvanceMode.MANUAL);
		assertEquals(2, one.getCurrentIndex());

		Playlist all = three(Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		// ALL_TRACKS wraps both ways: from 2 forward to 0, and from 0 back to 2.
		all.advance(Playlist.AdvanceMode.AUTOMATIC);
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void sameAsTellsPlaylistsByIdAndEqualByTracks() {
		Playlist a = three(Playlist.RepeatMode.OFF);
		Playlist copy = three(Playlist.RepeatMode.OFF);
		Playlist shorter = new Playlist.PlaylistExpander("p/1", null).expand(new String[] {"u0", "u1"}, null, null, null).build();
		Playlist other = new Playlist.PlaylistExpander("p/2", null).expand(new String[] {"u0", "u1", "u2"}, null, null, null).build();
		// Same id counts as the same playlist; isEqual also needs the same tracks, so a shorter
		// list or another id fails it.
		assertTrue(a.isSameAs(shorter));
		assertFalse(a.isEqual(shorter));
		assertTrue(a.isEqual(copy));
		assertFalse(a.isSameAs(other));
		assertFalse(a.isEqual(other));
	}

	@Test
	public void itemsAreFoundByItemAndUri() {
		Playlist p = three(Playlist.RepeatMode.OFF);
		assertEquals(1, p.indexOf(p.getItem(1)));
		// An empty item is not in any playlist, and two empty items never count as the same.
		assertEquals(-1, p.indexOf(AudioItem.empty()));
		assertEquals(2, p.indexOf("u2"));
		assertEquals(-1, p.indexOf("u9"));
		assertTrue(p.isValidIndex(2));
		assertFalse(p.isValidIndex(3));
		assertFalse(p.isValidIndex(-1));
		assertNull(p.getItem(-1));
		// A new playlist has no current index, so it has no current item.
		assertNull(p.getCurrentItem());
		assertFalse(AudioItem.isSame(AudioItem.empty(), AudioItem.empty()));
	}

	@Test
	public void audioItemSurvivesParcel() {
		AudioItem item = new AudioItem(AudioItem.TrackType.LIVE_STREAM, "http://s/live", "Live", "d");
		item.date = "Mon, 01 Jan 2024 00:00:00 GMT";
		item.duration = 90;
		item.author = "Au";
		Parcel parcel = Parcel.obtain();
		// writeParcelable writes the class name and the fields; setDataPosition(0) rewinds so
		// readParcelable reads them back.
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(back.isSameAs(item));
		assertTrue(back.type.isLiveStream());
		assertEquals("Live", back.title);
		assertEquals("d", back.description);
		assertEquals(item.date, back.date);
		assertEquals(90, back.duration);
		assertEquals("Au", back.author);
	}
}
