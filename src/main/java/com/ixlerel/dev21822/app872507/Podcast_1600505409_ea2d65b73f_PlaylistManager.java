/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught in onStartCommand on the main thread so they can interrupt a
 * loader or expander that is already running. Every state change goes through setStatus, which
 * also writes the status to shared preferences so the static is* helpers can read it without a
 * service instance. A load or expand stores the resulting playlist in a static field that later
 * expand and save requests read, so those need an earlier successful load. Results go out as local
 * broadcasts carrying the filename, playlist id or status name.
 */
package com.ixlerel.dev21822.app872507;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1600505409_ea2d65b73f_PlaylistManager extends IntentService {
	
	/**
	 * Action strings select the branch in onHandleIntent; ACTION_CANCEL is also matched in
	 * onStartCommand, where the cancelling is actually done.
	 */
	private static final String ACTION_SAVE = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_ERROR = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_FILENAME = "com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev21822.app872507.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev21822.app872507.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev21822.app872507.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev21822.app872507.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev21822.app872507.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev21822.app872507.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.ixlerel.dev21822.app872507.PlaylistManager.extra.STATUS";
	
	/**
	 * Set in onCreate; every broadcast helper needs it, so none may run before onCreate.
	 */
	private LocalBroadcastManager localBroadcast;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * mirrors the value last written to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so it holds whichever ran last; onStartCommand and
     * onDestroy read it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each expand request and kept afterwards, so a later load on this instance still
     * checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so after a cancel every later load or expand handled by this instance
     * reports cancelled.
     */
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;
	
	private static final String PREFS_NAME = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * A missing key gives UNKNOWN, and valueOf throws IllegalArgumentException for a stored string
	 * that is not a constant name, though setStatus only ever writes name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				s = PlaylistStatus.valueOf(value);
			}
		}
		return s;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		if (s == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	public Podcast_1600505409_ea2d65b73f_PlaylistManager() {
		super("Podcast_1600505409_ea2d65b73f_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// savePlaylist keeps its own loader in the same field, so the loader is left alone while a
		// save is in progress.
		if (status != PlaylistStatus.SAVING) {
	    	// Interrupt playlist loading, if running
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			}
	    }
		// Interrupt playlist expanding
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A one-day maximum applies only when the extra is absent. createLoadIntent
				// passes 0, which turns the age check off.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING, with the
				// filename in the broadcast only if it is not null.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation wins over the result: if the flag, the loader or a leftover
					// expander shows a cancel, the outcome is CANCELLED_LOADING even when a
					// playlist came back.
					if (!cancelled) {
						if (loader == null || !loader.isCancelled()) {
							if (expander == null || !expander.isCancelled()) {
								if (playlist != null) {
									if (playlist != null) {
										// Normal completion
										handleActionPlaylistLoaded(filename, playlist);
									}
									return;
								}
								// A null playlist here means loadPlaylist already stored the
								// reason, such as STALE, NOT_FOUND or ERROR_LOADING; for a
								// two-day-old file with a one-day limit the broadcast carries
								// STALE.
								handleActionPlaylistNotLoaded(filename);
								return;
							}
						}
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null) {
					final String playlistId = currentPlaylist.id;
					// Each id must name a string array; a missing extra gives 0, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the extra set and a filename that is not empty; a null filename
					// still passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Stored in the field before expanding so onStartCommand can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.album = currentPlaylist.album;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.genre = currentPlaylist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expand discards any result and reports CANCELLED_EXPANDING
					// with the playlist id.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, which then replaces the
						// current playlist in the next call.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Sets the current playlist and broadcasts; the save comes after, so the
						// status runs EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						handleActionPlaylistExpanded(expandedPlaylist);
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever getCurrentPlaylist holds; a null playlist or a null or empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Only builds the intent; the caller must start the service with it, and a null filename leads
	 * to ERROR_LOADING once it is handled.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		final Intent intent = new Intent(c, Podcast_1600505409_ea2d65b73f_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The status extra is read from the field at call time, so every caller sets the status first;
	 * a null filename or id is left out of the message.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) msgIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcast.sendBroadcast(msgIntent);
	}
	
	/**
	 * The static playlist is set before sending, so receivers that call getCurrentPlaylist on this
	 * broadcast find the new one.
	 */
	private void handleActionPlaylistLoaded(String filename, Playlist playlist) {
		final Intent msgIntent = new Intent();
    	msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	setCurrentPlaylist(playlist);
    	msgIntent.putExtra(EXTRA_FILENAME, filename);
		msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcast.sendBroadcast(msgIntent);
	}
	
	private void handleActionPlaylistNotLoaded(String filename) {
		final Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		msgIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(msgIntent);
	}
	
	private void handleActionPlaylistExpanded(Playlist playlist) {
		final Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcast.sendBroadcast(msgIntent);
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Wraps the playlist in a new PlaylistLoader held in the loader field while it saves; any
	 * IOException, FileNotFoundException included, or a null or empty argument ends in
	 * ERROR_SAVING with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastSaved(String filename) {
		final Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcast.sendBroadcast(msgIntent);
	}
	
	/**
	 * The field and the preference are updated together so the service and the static getters
	 * agree.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatusPref(PREF_STATUS, s);
	}
	
	private void saveStatusPref(String pref, PlaylistStatus s) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, s.name());
				// commit writes synchronously, so the status is stored before the next step or
				// broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the playlist only when it loads without error or cancel and is young enough; every
	 * other path returns null after storing a status, except a cancel, which leaves the status for
	 * the caller to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus playlistStatus;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel is not reported as ERROR_LOADING even if the loader also has an error.
				if (!loader.isCancelled() && loader.hasError()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasError()) return null;
				final long age = now - loader.timestamp;
				// Example: with maxAge one day and a timestamp one hour old, age is 3600000 and
				// the playlist is FRESH; a timestamp in the future gives a negative age and is
				// STALE unless maxAge is 0 or less.
				if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
					final Playlist playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				setStatus(PlaylistStatus.STALE);
				return null;
			} catch (FileNotFoundException e) {
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(playlistStatus);
		}
		return null;
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// Interrupt playlist loading, if running
			    if (loader != null) {
			    	loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
			    }
			    // Interrupt playlist expanding
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent lets it fall through
		// without doing anything.
		return super.onStartCommand(intent, flags, startId);
    }
	
	/**
	 * Matches the action and broadcast strings, so getPrefix() plus "broadcast.ERROR" equals
	 * BROADCAST_ERROR.
	 */
	public static String getPrefix() { return "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager."; }
}
