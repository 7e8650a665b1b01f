/*
 * Drives AudioService under Robolectric through start intents and checks its state, its position,
 * its notification and the local broadcasts it sends. setUp registers fake media for three
 * loopback URIs, builds a three-track playlist, records every broadcast into heard and hands the
 * playlist to the service before any PLAY is sent. send builds an action intent, starts the
 * service and steps the host, so a test can assert right after it. idle moves the main looper's
 * clock so the fake players prepare, play and reach their ends, and the tests compare heard, the
 * service and the playlist with the timing that follows.
 */
package com.ixlerel.dev21822.app872507;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Action and extra names are these prefixes with a suffix appended, such as PLAY or
	 * TRACK_INDEX.
	 */
	private static final String ACTION = "com.ixlerel.dev21822.app872507.audio.action.";
	private static final String EXTRA = "com.ixlerel.dev21822.app872507.extra.";
	/**
	 * Nothing is fetched from these URIs: ShadowMediaPlayer answers from the media info registered
	 * for each data source in setUp.
	 */
	private static final String[] URIS = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};

	private Application app;
	private AudioService service;
	private Playlist playlist;
	/** Each broadcast as "NAME value", the value being the extra that NAME carries. */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		AndroidHost.reset();
		app = RuntimeEnvironment.getApplication();
		for (String uri : URIS) {
			// Each track lasts 10000 ms and takes 100 ms to prepare, so idle(200) after a PLAY
			// gets past Preparing, and about 10000 ms of idling reaches a track's end.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(10000, 100));
		}
		// Three FILE items titled A, B and C, one per URI, with the third array left as nulls.
		playlist = new Playlist.PlaylistExpander("Podcast_1/podcast_playlist_1", "Podcast")
				.expand(URIS, new String[] {"A", "B", "C"}, new String[3], new String[] {"FILE", "FILE", "FILE"}).build();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
			filter.addAction("com.ixlerel.dev21822.app872507.broadcast." + name);
		}
		// With the default category in the filter, broadcasts that carry that category still
		// match; those with no category match anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The last dot-separated part of the action, e.g. an action ending in
				// broadcast.TRACK_CHANGED gives TRACK_CHANGED.
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				// Picks the extra each broadcast carries: STATE for STATE_CHANGED, TRACK_INDEX for
				// TRACK_CHANGED, ERROR_MESSAGE for ERROR, and SEEK_POSITION otherwise, which is
				// POSITION_CHANGED; a missing extra is recorded as null.
				Object value = intent.getExtras().get(EXTRA + ("STATE_CHANGED".equals(name) ? "STATE"
						: "TRACK_CHANGED".equals(name) ? "TRACK_INDEX" : "ERROR".equals(name) ? "ERROR_MESSAGE" : "SEEK_POSITION"));
				heard.add(name + " " + value);
			}
		}, filter);
		// As a screen does once bound: the playlist goes to the service before any PLAY.
		service = AndroidHost.service(AudioService.class);
		service.setPlaylist(playlist);
		// The same value that send puts in PLAYER_TYPE.
		service.playerType = 2;
		service.setActive(true);
	}

	private void send(String action, int trackIndex, int seekTo) throws Exception {
		Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
		// A negative trackIndex or seekTo leaves that extra out, e.g. send("PAUSE", -1, -1)
		// carries only the action; PLAYER_TYPE travels only with a track index.
		if (trackIndex >= 0) {
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 2);
		}
		if (seekTo >= 0) {
			intent.putExtra(EXTRA + "SEEK_TO", seekTo);
		}
		app.startService(intent);
		// Stepped here so that assertions made right after send see the service's handling of the
		// intent, as the Preparing check below relies on.
		AndroidHost.step();
	}

	private void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playSeekPauseResumeStop() throws Exception {
		send("PLAY", 1, 3000);
		// Still Preparing: no clock time has passed since send, and preparation takes 100 ms.
		assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
		idle(200);
		// The track is announced first, then the two state changes.
		assertEquals("[TRACK_CHANGED 1, STATE_CHANGED Preparing, STATE_CHANGED Playing]", heard.toString());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		// At least 3000 because SEEK_TO set the start, not because 3000 ms passed.
		assertTrue(service.getCurrentPosition() >= 3000);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// One notification while playing; STOP takes it away below.
		assertEquals(1, shadowOf(notifications).size());

		idle(1000);
		send("PAUSE", -1, -1);
		// Read after PAUSE; two seconds of idling must not move it.
		int position = service.getCurrentPosition();
		idle(2000);
		assertTrue(service.isPaused());
		assertEquals(position, service.getCurrentPosition());
		// PLAY with no SEEK_TO resumes where it paused, checked before any idling so the clock has
		// not moved.
		send("PLAY", 1, -1);
		assertTrue(service.isPlaying());
		assertEquals(position, service.getCurrentPosition());

		send("STOP", -1, -1);
		assertTrue(service.isStopped());
		// -1 is the position reported once stopped.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void nextPreviousAndTrackEndUnderEachRepeatMode() throws Exception {
		send("PLAY", 0, -1);
		idle(200);
		send("NEXT", -1, -1);
		idle(200);
		assertEquals(URIS[1], service.getCurrentItem().uri);
		send("PREVIOUS", -1, -1);
		idle(200);
		assertEquals(0, service.currentTrackIndex);
		assertTrue(service.isPlaying());

		// OFF goes on to the next track, and stops after the last.
		idle(10000);
		// Track 0 restarted about 200 ms ago, so 10000 ms more reaches its 10000 ms end, and OFF
		// moves on to track 1.
		assertEquals(1, service.currentTrackIndex);
		send("PLAY", 2, -1);
		idle(10200);
		// 10200 ms covers 100 ms of preparing plus the whole track, and under OFF nothing follows
		// the last track.
		assertTrue(service.isStopped());
		// ALL_TRACKS wraps after the last; ONE_TRACK plays the track again.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 2, -1);
		idle(10300);
		// 10300 ms leaves room for track 2's preparing, its 10000 ms, and track 0's 100 ms of
		// preparing after the wrap.
		assertEquals(0, service.currentTrackIndex);
		assertTrue(service.isPlaying());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		heard.clear();
		// Track 0 has been playing about 100 ms, so 10100 ms more runs it out and restarts it
		// once; heard then holds just that restart's three broadcasts.
		idle(10100);
		assertEquals(0, service.currentTrackIndex);
		assertEquals("[TRACK_CHANGED 0, STATE_CHANGED Preparing, STATE_CHANGED Playing]", heard.toString());
	}

	@Test
	public void downloadedItemPlaysFromCacheAndOtherRemoteItemStreams() throws Exception {
		// Port 0 lets the system choose a free port, read back below; every path gets 2048 zero
		// bytes typed as audio/mpeg.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = new byte[2048];
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			String saved = "http://127.0.0.1:" + server.getAddress().getPort() + "/saved.mp3";
			playlist = new Playlist.PlaylistExpander("Podcast_1/podcast_playlist_1", "Podcast")
					.expand(new String[] {saved, URIS[1]}, new String[2], new String[2], new String[] {"FILE", "FILE"}).build();
			service.setPlaylist(playlist);
			// As a screen does: the cache file is selected, and the download plays the item when done.
			AudioCacheService cacheService = AndroidHost.service(AudioCacheService.class);
			cacheService.selectFile("audio_cache.dat");
			Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
					.putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYER_TYPE", 2);
			// startDownload must report true; the PendingIntent is the PLAY of track 0.
			assertTrue(cacheService.startDownload(saved, false, true, PendingIntent.getService(app, 1, play, 0)));
			// Registered under the path the cache uses for saved, so the player has media info
			// there when the play request arrives; no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cacheService.getFilePath(saved)), new ShadowMediaPlayer.MediaInfo(10000, 0));
			// Polls for up to 10000 until the pending PLAY has run and the local file plays.
			assertTrue(AndroidHost.until(() -> service.isPlaying(), 10000));
			assertTrue(service.isPlayingLocal());
			assertFalse(service.isStreaming());
		} finally {
			// The server is stopped before track 1 plays; the streamed track needs no network,
			// since its media info comes from setUp.
			server.stop(0);
		}
		send("PLAY", 1, -1);
		idle(200);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
	}

	@Test
	public void playForAnotherPlaylistLoadsTheSavedOneFirst() throws Exception {
		Playlist other = new Playlist.PlaylistExpander("Podcast_1600505409_ea2d65b73f/podcast_playlist_1", "Podcast")
				.expand(URIS, new String[3], new String[3], new String[] {"FILE", "FILE", "FILE"}).build();
		// The file name is the playlist id plus _playlist.json; the service still holds the setUp
		// playlist, so playing this one needs the saved file.
		new Playlist.PlaylistLoader(other).save(app, "Podcast_1600505409_ea2d65b73f_playlist.json");
		// The list screen's play request, as a finished download sends it.
		Podcast_1600505409_ea2d65b73f.buildPlayPendingIntent(app, other, 2, "C", 5).send();
		// Waits until the request has taken the service out of stopped, then gives 200 ms for
		// preparing.
		assertTrue(AndroidHost.until(() -> !service.isStopped(), 10000));
		idle(200);
		assertTrue(service.isPlaying());
		// The service switched to the other playlist at its index 2, the third URI.
		assertEquals(other.id, service.getPlaylist().id);
		assertEquals(URIS[2], service.getCurrentItem().uri);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void playerErrorIsBroadcast() throws Exception {
		String uri = "http://127.0.0.1/broken.mp3";
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(10000, 0);
		// The fake player raises MEDIA_ERROR_UNKNOWN when playback reaches 500 ms; with no
		// preparation delay, idle(1000) passes that point.
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), info);
		playlist = new Playlist.PlaylistExpander("Podcast_1/podcast_playlist_1", "Podcast")
				.expand(new String[] {uri}, new String[1], new String[1], new String[] {"FILE"}).build();
		service.setPlaylist(playlist);
		send("PLAY", 0, -1);
		idle(1000);
		assertTrue(service.isStopped());
		String last = heard.get(heard.size() - 1);
		// The last broadcast must be an ERROR whose entry is longer than "ERROR null", so a
		// missing message fails; the entry itself is the failure message.
		assertTrue(last, last.startsWith("ERROR ") && last.length() > "ERROR null".length());
	}
}
