/*
 * Holds one MediaPlayer at a time: play releases the old one, picks a data source, prepares
 * asynchronously and moves the state through Preparing to Playing, while pause, resume, stop and
 * failures move it on from there. Every state, track and position change goes out as a local
 * broadcast, and each broadcast first copies the service's state and track index into the
 * playlist. A PLAY for another playlist is parked in pendingPlaylistId until the manager calls
 * onPlaylistLoaded or onPlaylistExpanded, whose work is posted to the main thread so those fields
 * are only touched there. Track ends, PREVIOUS and NEXT step the playlist through moveTo.
 */
package com.ixlerel.dev21822.app872507;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Service that plays the tracks of the playlist handed to it with setPlaylist through one
 * MediaPlayer. Clients bind it with START, send PLAY, PAUSE, STOP, PREVIOUS and NEXT as started
 * intents, and hear about the player through local broadcasts. It stays in the foreground while
 * it plays.
 */
public class AudioService extends Service {

	public enum PlaybackState {
		Playing, Paused, Preparing, Stopped
	}

	/**
	 * The kind of client that started playback; the podcast screens set 2 and check it on every
	 * broadcast.
	 */
	public int playerType;
	/**
	 * -1 until the first play; play sets it before preparing, so a track that fails still leaves
	 * its index here.
	 */
	public int currentTrackIndex = -1;
	/**
	 * A service that never played reads as Stopped, so the screens' autoplay starts it.
	 */
	public PlaybackState state = PlaybackState.Stopped;
	/**
	 * The running instance, for the static calls that the playlist managers make from their
	 * worker threads.
	 */
	private static volatile AudioService instance;
	/**
	 * Main-thread handler that the static callbacks use to reach the service from the managers'
	 * worker threads.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * True from onPrepared until releasePlayer; position, duration and seeks depend on it.
	 */
	private boolean prepared;
	/**
	 * True only when the last play took its source from a uri that is neither a path nor a file:
	 * uri.
	 */
	private boolean streaming;
	/**
	 * Set by the screens before they play; only an active service moves on by itself at a track's
	 * end.
	 */
	private boolean active;
	/**
	 * Start position in ms, applied once the player is prepared.
	 */
	private int startPosition;
	/**
	 * A PLAY for a playlist the service does not hold waits here until the manager loads it.
	 */
	private String pendingPlaylistId;
	/**
	 * The track index the parked PLAY asked for; it plays from 0 ms once the playlist arrives.
	 */
	private int pendingTrackIndex;

	/**
	 * Called on the manager's worker thread after a fresh load. A PLAY waiting for this playlist
	 * takes it and plays its track on the main thread.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = instance;
		if (null != service && null != playlist) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked on the main thread: a playlist with another id, or one arriving
					// after a newer PLAY cleared the request, is ignored.
					if (null != service.pendingPlaylistId && service.pendingPlaylistId.equals(playlist.id)) {
						service.pendingPlaylistId = null;
						service.setPlaylist(playlist);
						service.play(service.pendingTrackIndex, 0);
					}
				}
			});
		}
	}

	/**
	 * Called on the manager's worker thread after an expansion, with the expanded playlist. A PLAY
	 * waiting for this playlist takes it as after a fresh load.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getPlayerType() {
		return playerType;
	}

	public String getPlayAction() {
		return "com.ixlerel.dev21822.app872507.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.ixlerel.dev21822.app872507.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.ixlerel.dev21822.app872507.audio.action.STOP";
	}

	public String getPrevAction() {
		return "com.ixlerel.dev21822.app872507.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.ixlerel.dev21822.app872507.audio.action.NEXT";
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	public boolean isStreaming() {
		return null != player && streaming;
	}

	public boolean isPlayingLocal() {
		return null != player && !streaming;
	}

	public boolean isPrepared() {
		return null != player && prepared;
	}

	/**
	 * -1 when no media is prepared.
	 */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/**
	 * Seeks the current track; a track still preparing starts at the position instead. The new
	 * position is broadcast so the screens store it.
	 */
	public void seekTo(int ms) {
		// Example: seekTo(30000) while preparing stores 30000, and onPrepared seeks there before
		// starting.
		if (isPrepared()) {
			player.seekTo(ms);
		} else {
			startPosition = ms;
		}
		broadcastPosition(ms);
	}

	/**
	 * Never null: without a track it is the empty item, which matches no real one.
	 */
	public AudioItem getCurrentItem() {
		return null != currentItem ? currentItem : AudioItem.empty();
	}

	public boolean hasCurrentTrack() {
		return null != currentItem;
	}

	public String getNowPlayingText() {
		if (null == currentItem) {
			return getString(R.string.no_track);
		}
		return null != currentItem.title && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/**
	 * The mode lives on the playlist, which the track's end reads.
	 */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (null != playlist) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return null != playlist ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * A cancelled PendingIntent is ignored, so the request stays parked until another PLAY
	 * replaces it.
	 */
	private void sendLoadIntent(PendingIntent loadIntent) {
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException exception) {
		}
	}

	/**
	 * Plays track index of the playlist from startAt ms. A file saved in the audio cache plays
	 * from there, an asset from the playlist's folder, a local file from its path, and anything
	 * else streams from its uri.
	 */
	private void play(int index, int startAt) {
		AudioItem item = null != playlist ? playlist.getItem(index) : null;
		if (null == item) {
			return;
		}
		// The previous player is released before anything else, so its callbacks cannot fire for
		// the new track.
		releasePlayer();
		currentTrackIndex = index;
		currentItem = item;
		startPosition = startAt;
		streaming = false;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A partial wake lock keeps the CPU running during playback while the screen is off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				// Only positive positions seek, so both 0 and the -1 of a PLAY without SEEK_TO
				// start at the beginning.
				if (startPosition > 0) {
					mp.seekTo(startPosition);
				}
				mp.start();
				setState(PlaybackState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onTrackEnd();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error handled, so MediaPlayer does not also call the
				// completion listener.
				fail();
				return true;
			}
		});
		try {
			// The screens select this cache file in AudioCacheService, which keeps its map by name.
			AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
			// A cached path counts only when the entry is marked saved; a saved entry whose file
			// is gone falls through to the uri.
			String cachedPath = null != cache && cache.isSaved(item.uri) ? cache.getFilePath(item.uri) : null;
			if (item.isAsset()) {
				// Assets are looked up under the playlist's folder: uri "a.mp3" in folder "pod"
				// opens "pod/a.mp3".
				String filename = item.uri;
				if (null != playlist.folder && playlist.folder.length() > 0) {
					filename = playlist.folder + "/" + filename;
				}
				AssetFileDescriptor afd = getAssets().openFd(filename);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else if (null != cachedPath && new File(cachedPath).exists()) {
				player.setDataSource(cachedPath);
			} else {
				// Cached files and local paths play with streaming false; everything else, for
				// example an http or content: uri, streams.
				streaming = !item.isLocal();
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException exception) {
			// Reached for openFd and setDataSource failures as well as runtime ones such as
			// IllegalArgumentException; the track's index and item stay set, and no TRACK_CHANGED
			// goes out.
			fail();
			return;
		}
		broadcast(new Intent("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED")
				.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", index));
		broadcast(new Intent("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED"));
		// Preparing is broadcast after prepareAsync yet always before Playing, because the
		// player's callbacks arrive through the main looper once this method has returned.
		setState(PlaybackState.Preparing);
	}

	/**
	 * An active service moves on at a track's end as the playlist's repeat mode says: ONE_TRACK
	 * plays it again, ALL_TRACKS wraps after the last, and OFF stops there.
	 */
	private void onTrackEnd() {
		// An inactive service, or one without a playlist, stops at the end of every track.
		if (active && null != playlist && moveTo(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex(), 0);
		} else {
			stop();
		}
	}

	/**
	 * Steps the playlist from the service's track, back for a null mode; true when that gives a
	 * track.
	 */
	private boolean moveTo(Playlist.AdvanceMode mode) {
		// The screens may have moved the playlist's index, so stepping starts from the service's
		// own track.
		playlist.setCurrentIndex(currentTrackIndex);
		if (null == mode) {
			playlist.previous();
		} else {
			playlist.advance(mode);
		}
		// An invalid index after the step means there is no track to go to, so onTrackEnd stops
		// and PREVIOUS or NEXT do nothing.
		return playlist.isValidIndex(playlist.getCurrentIndex());
	}

	private void pause() {
		// Pausing while Preparing does nothing; the track still starts once it is prepared.
		if (isPlaying()) {
			player.pause();
			// The position is sent before the state so the screens store where playback stopped
			// before they see Paused.
			broadcastPosition(player.getCurrentPosition());
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		if (isPaused()) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void stop() {
		// The position is read while the player still exists; an unprepared player has no position
		// to report.
		if (isPrepared()) {
			broadcastPosition(player.getCurrentPosition());
		}
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void fail() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// STATE_CHANGED with Stopped goes out before ERROR.
		broadcast(new Intent("com.ixlerel.dev21822.app872507.broadcast.ERROR")
				.putExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE", getString(R.string.audio_playback_error)));
	}

	private void releasePlayer() {
		if (null != player) {
			player.release();
			player = null;
		}
		// Reset even without a player, so isPrepared stays false after any release.
		prepared = false;
	}

	/**
	 * Sets the state and broadcasts it. The service is in the foreground while it plays; a pause
	 * leaves the notification and a stop removes it.
	 */
	private void setState(PlaybackState newState) {
		state = newState;
		if (newState == PlaybackState.Playing) {
			// A new notification is posted on every Playing, so its title follows the current
			// track.
			startForeground(R.id.audio_player_notification, buildNotification());
		} else if (newState != PlaybackState.Preparing) {
			// Reached for Paused and Stopped only; Preparing skips both calls, so between tracks
			// the service keeps its foreground and notification.
			stopForeground(newState == PlaybackState.Stopped);
		}
		broadcast(new Intent("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED")
				.putExtra("com.ixlerel.dev21822.app872507.extra.STATE", state.name())
				.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", playerType)
				.putExtra("com.ixlerel.dev21822.app872507.extra.CURRENT_ITEM", getCurrentItem()));
	}

	private void broadcastPosition(int position) {
		if (null != currentItem) {
			broadcast(new Intent("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED")
					.putExtra("com.ixlerel.dev21822.app872507.extra.FILE", currentItem.uri)
					.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_POSITION", position));
		}
	}

	/**
	 * The screens read the playlist's current index and state when a broadcast arrives, so both
	 * are brought up to date first.
	 */
	private void broadcast(Intent intent) {
		if (null != playlist) {
			playlist.state = state;
			// An invalid index, such as -1 before the first play, leaves the playlist's own index
			// alone.
			if (playlist.isValidIndex(currentTrackIndex)) {
				playlist.setCurrentIndex(currentTrackIndex);
			}
		}
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private Notification buildNotification() {
		return new NotificationCompat.Builder(getApplicationContext(), "audio_player")
				.setContentTitle(getNowPlayingText())
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder built around this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// The audio_player channel has to exist on Android 8 and later before buildNotification's
		// notification can show; IMPORTANCE_LOW posts it without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel = new NotificationChannel("audio_player", getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Set last, once broadcastManager and the channel are ready for the static callbacks to
		// use.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared only if it is still this instance, so a newer service created meanwhile stays
		// reachable.
		if (instance == this) {
			instance = null;
		}
		releasePlayer();
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives no action, so nothing happens.
		String action = null != intent ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			// Missing extras keep the current player type and track; SEEK_TO -1 means no seek.
			playerType = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", playerType);
			int index = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", currentTrackIndex);
			int seekTo = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", -1);
			String playlistId = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.PLAYLIST_ID");
			// A newer PLAY replaces any request still waiting for its playlist.
			pendingPlaylistId = null;
			// Example: a PLAY with id p2 while p1 is held parks the track index and sends the load
			// intent; a PLAY with no id, or with the held id, plays from the held playlist.
			if (null != playlistId && (null == playlist || !playlistId.equals(playlist.id))) {
				// A playlist this service does not hold is loaded by its manager first; the track
				// plays once onPlaylistLoaded hands it over.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				PendingIntent loadIntent = intent.getParcelableExtra("com.ixlerel.dev21822.app872507.extra.PLAYLIST_LOAD_INTENT");
				if (null != loadIntent) {
					sendLoadIntent(loadIntent);
				}
			} else if (null != player && index == currentTrackIndex && null != playlist && AudioItem.isSame(playlist.getItem(index), currentItem)) {
				// The track already loaded resumes where it is, or at SEEK_TO when one is given.
				if (seekTo >= 0) {
					seekTo(seekTo);
				}
				// player is non-null only between play and the next stop or failure, so this
				// branch sees Preparing, Playing or Paused; resume acts on Paused only, and the
				// others carry on as they are.
				resume();
			} else {
				play(index, seekTo);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPrevAction().equals(action) || getNextAction().equals(action)) {
			// A step that stays on the same track, as at either end without ALL_TRACKS, does
			// nothing.
			if (null != playlist && moveTo(getPrevAction().equals(action) ? null : Playlist.AdvanceMode.MANUAL) && playlist.getCurrentIndex() != currentTrackIndex) {
				play(playlist.getCurrentIndex(), 0);
			}
		}
		// Not sticky: if the system kills the service, it is not restarted until someone starts it
		// again.
		return START_NOT_STICKY;
	}
}
