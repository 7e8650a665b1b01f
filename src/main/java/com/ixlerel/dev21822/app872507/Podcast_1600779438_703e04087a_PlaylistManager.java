/*
 * Runs playlist work on a background queue: LOAD reads a saved playlist and checks its age, EXPAND
 * builds a fuller playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Each of these steps records a PlaylistStatus both in a field and in
 * private SharedPreferences, so static helpers such as getStatus and isExpanding can answer from
 * other components without a service instance. The static currentPlaylist links the steps: LOAD
 * and EXPAND set it, and EXPAND and SAVE read it, so they need a prior load or setCurrentPlaylist
 * call. Outcomes go out as local broadcasts, and a CANCEL intent takes effect on the main thread
 * in onStartCommand.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast_1600779438_703e04087a_PlaylistManager extends IntentService {

    /**
     * Last status set by this instance; broadcastError and the not-loaded broadcast copy its name,
     * so setStatus must run before they are sent.
     */
    private volatile PlaylistStatus status;

	/**
	 * Current load or save worker; it is replaced on each loadPlaylist and savePlaylist call and
	 * read from the main thread by onStartCommand and onDestroy, which is why it is volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Worker of the latest EXPAND; it stays set after that expansion ends, so later cancel checks
	 * in this instance still see it.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL in onStartCommand while the worker thread may be busy; nothing in this class
	 * sets it back to false, so it affects every later LOAD and EXPAND this instance handles.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so a new service instance started for SAVE or EXPAND still finds the playlist from
	 * an earlier LOAD in the same process.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Returns null when loading was cancelled or failed (status left unchanged), when the file is
	 * stale, missing or unreadable. A maxAgeInMillis of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMillis) {
		loader = new Playlist.PlaylistLoader();
		final Playlist playlist;
        PlaylistStatus failureStatus;
		if (loader != null) {
            try {
                long 			currTime;
                long 			loadTime;
                currTime 		= System.currentTimeMillis();
				// Blocks until the file has been read; currTime is taken before the read, so the
				// age is measured from when the request began.
				loader.load(this, filename);
				// Nothing to do if loading was cancelled or failed
				if (loader.isCancelled() || loader.hasError()) {
					if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				loadTime 		= loader.timestamp;
				// Example: a limit of one day (86,400,000) and a timestamp two days old give an
				// age of 172,800,000, which is over the limit, so STALE; a timestamp ahead of the
				// clock gives a negative age and is STALE too.
				long age 		= currTime - loadTime;
				if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
                playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here, before onHandleIntent sends the
				// PLAYLIST_LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
            setStatus(failureStatus);
		}
		return null;
	}
	
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Same file name and key that putStatusPref writes, so both must change together; with no
        // stored value the result is UNKNOWN, and a stored name matching no PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = ctx.getSharedPreferences("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
		return status;
	}	
	
	/**
	 * Shared start of the action and broadcast strings this service uses.
	 */
	public static String getActionPrefix() {
		return "com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will use, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Failure is reported both as ERROR_SAVING and as an ERROR broadcast; a null filename
		// leaves FILENAME out of that broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// While the status is SAVING, onDestroy leaves the loader running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
		    return;
        }
		try {
			loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

    public Podcast_1600779438_703e04087a_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast_1600779438_703e04087a_PlaylistManager");
        // Only the field is set; the stored preference keeps whatever was last written, so
        // getStatus can differ from this field until the first setStatus.
        this.status = PlaylistStatus.UNKNOWN;
	}

    static Intent createLoadIntent(Context ctx, String filename) {
        // Explicit intent to this service; a max age of 0 turns the age check off, whereas an
        // intent without that extra gets the one-day default in onHandleIntent.
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.action.LOAD", null, ctx, com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, and onCreate runs before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		Playlist					playlist;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename check so isLoadingOrExpanding reports the
				// work at once; an empty or null name then replaces it with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
	            final String    filename;
	            final long      maxAgeInMillis;

	            filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME");
	            maxAgeInMillis = intent.getLongExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	            if (filename == null || "".equals(filename)) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            // Load playlist, blocks until done
	            playlist = loadPlaylist(filename, maxAgeInMillis);
	            // A cancel can arrive while loadPlaylist blocks, so the flag and both workers are
	            // checked after it returns, and a cancel wins over any result it produced.
	            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            if (playlist != null) {
	            	// notify those that are interested that list has been loaded and is available
	            	if (playlist != null) {
		                Intent broadcastIntent;
		                broadcastIntent = new Intent();
		    	        broadcastIntent.setAction("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	        // Set before the broadcast so a receiver calling getCurrentPlaylist gets
		    	        // this playlist.
		    	        currentPlaylist = playlist;
	    	            broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", filename);
	    	            broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    	        broadcaster.sendBroadcast(broadcastIntent);
	            	}
	            } else {
	                Intent broadcastIntent;
	                broadcastIntent = new Intent();
	                broadcastIntent.setAction("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                // Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING. After a failed read
	                // it is still LOADING.
	                broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.STATUS", status.name());
	                broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", filename);
	                broadcaster.sendBroadcast(broadcastIntent);
	            }
			} else if ("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// currentPlaylist may be null, so check for this
				playlist 		= currentPlaylist;
				if (playlist != null) {
					String playlistId;
					playlistId 		= playlist.id;
                    // Each id is 0 when its extra is missing; all four go to getStringArray, so
                    // callers must supply string-array resource ids.
                    int filesResId = intent.getIntExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // still passes, since !"".equals(null) is true, and then ends in ERROR_SAVING
                    // inside savePlaylist.
                    boolean saveDownloadedPlaylist = !"".equals(filename) && intent.getBooleanExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // Checked before reading resources so a cancel that came first skips the
                    // expansion entirely.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
                    } else {
                    	if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descs = resources.getStringArray(descsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expander.description = playlist.description;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.author = playlist.author;
                                    expander.link = playlist.link;
                                    expandedPlaylist = expander.expand(files, titles, descs, trackTypes).build();
                                }
                            }
                    		
                        }
                    }
                    // Check again in case cancelled
                    if (expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                    	// Order: EXPANDED is stored, AudioService is told, currentPlaylist is
                    	// replaced and the broadcast sent, then the optional save moves the status
                    	// on to SAVING and then SAVED or ERROR_SAVING.
                    	setStatus(PlaylistStatus.EXPANDED);
                    	AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
	                    	// broadcast playlist ready
			                Intent broadcastIntent;
			                broadcastIntent = new Intent();
			                broadcastIntent.setAction("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                currentPlaylist = expandedPlaylist;
	    	                broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			    	        broadcaster.sendBroadcast(broadcastIntent);        	
                    	}
                        if (saveDownloadedPlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
				} else {
                	// No current playlist, so the error broadcast carries neither filename nor
                	// playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
			} else if ("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME");
                // A null currentPlaylist or filename makes savePlaylist report ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
			} else if ("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.action.CANCEL".equals(action)) {
				// Intents reach this method one at a time, so the cancel itself is done in
				// onStartCommand; by the time CANCEL arrives here the work it targeted has ended.
				return;
			}
		}
	}

    /**
     * The field serves this instance's broadcasts and the preference serves the static queries, so
     * both are updated together.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	putStatusPref("STATUS", newStatus);
    }
    
    private void putStatusPref(final String key, final PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously on this worker thread, so a getStatus call made
				// after setStatus returns sees the new value.
				editor.commit();
			}
		}
    }
    
    /**
     * The STATUS extra comes from the field, so callers set the error status first; filename and
     * id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;
        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);        	
	}

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These read the stored status rather than a field, so any component with a ContextWrapper can
	 * ask without a service instance.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status;
		status 				= getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status;
		status 				= getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onDestroy() {
        // A pending or running load is cancelled by setting its state directly, except while
        // saving, when the loader is writing the file.
        if (status != PlaylistStatus.SAVING) {
	        if (loader != null) {
	        	if (loader.isPending() || loader.isRunning()) {
	        		loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
	        	}
	        }
        }
        // An active expansion is cancelled whatever the status.
        if (expander != null) {
        	if (expander.isPending() || expander.isRunning()) {
        		expander.cancel();
        	}
        }
        super.onDestroy();
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread when the intent arrives, before it is queued for
		// onHandleIntent, so CANCEL can reach work that is running now.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
				}
		        if (expander != null) {
		        	expander.cancel();
		        }
				// The CANCEL intent is still handed to super below after the stop request.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
	}

}
