/*
 * Loads, expands and saves a playlist on the IntentService worker thread. It records each step as
 * a PlaylistStatus in private shared preferences and reports outcomes through in-process
 * broadcasts whose actions begin with getPrefix(). LOAD reads a file through a
 * Playlist.PlaylistLoader and keeps the result in the static currentPlaylist. EXPAND needs that
 * playlist (from a LOAD or setCurrentPlaylist) and builds a fuller one from string-array
 * resources, optionally saving it, while SAVE writes whatever currentPlaylist holds. CANCEL is
 * handled in onStartCommand on the main thread: it flags the job and cancels the live loader or
 * expander, and onHandleIntent checks these after the work returns.
 */
package com.ixlerel.dev21822.app872507;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1600894881_f0d2cb5156_PlaylistManager
        extends IntentService {

    // Static members.
    private static final String ACTION_LOAD =
            "com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.action.LOAD",
            ACTION_EXPAND =
                    "com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.action.EXPAND",
            ACTION_SAVE =
                    "com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.action.SAVE",
            ACTION_CANCEL =
                    "com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.action.CANCEL",
            EXTRA_FILENAME =
                    "com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME",
            EXTRA_TITLES_RES_ID =
                    "com.ixlerel.dev21822.app872507.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID =
                    "com.ixlerel.dev21822.app872507.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_FILES_RES_ID =
                    "com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID =
                    "com.ixlerel.dev21822.app872507.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING =
                    "com.ixlerel.dev21822.app872507.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_STATUS =
                    "com.ixlerel.dev21822.app872507.PlaylistManager.extra.STATUS",
            EXTRA_MAX_AGE_MILLISECS =
                    "com.ixlerel.dev21822.app872507.PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID =
                    "com.ixlerel.dev21822.app872507.PlaylistManager.extra.PLAYLIST_ID",
            BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_ERROR = "broadcast.ERROR";
    /**
     * One day. This applies only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_FILE_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Preferences file holding the persisted status, so the static status queries can read it from
     * any ContextWrapper without a service instance.
     */
    private static final String PLAYLIST_MANAGER_PREFS =
            "com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager";
    /**
     * Key under which the status enum's name() is stored.
     */
    private static final String STATUS = "STATUS";
    /**
     * Static so it outlives each service instance; it is set by a successful LOAD, a successful
     * EXPAND or setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; the
     * shown code only ever sets it to true, so it stays set for this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, mirrored to preferences by setStatus; its name is what
     * error and not-loaded broadcasts carry.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader of the most recent load or save, volatile because onStartCommand and onDestroy cancel
     * it from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Expander of the most recent EXPAND, shared with the main thread for cancellation in the same
     * way.
     */
    private volatile Playlist.PlaylistExpander expander;
    // Members.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * An IntentService must always have a constructor that calls the
     * super constructor. The string supplied to the super() parameter is used
     * to give a name to the IntentService's worker thread.
     */
    public Podcast_1600894881_f0d2cb5156_PlaylistManager() {
        super(
                Podcast_1600894881_f0d2cb5156_PlaylistManager.class.getSimpleName());
        // Only the in-memory field starts as UNKNOWN; nothing is written to preferences until the
        // first setStatus, so getStatus can still return a status saved earlier.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent; the max age of 0L makes loadPlaylist accept the file
     * whatever its age, so the one-day default never applies to intents made here.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent =
                new Intent(ACTION_LOAD, null, context,
                        Podcast_1600894881_f0d2cb5156_PlaylistManager.class);

        // Include filename.
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only for a FRESH load, and null otherwise. A cancelled load leaves the
     * status unchanged for the caller to settle; one that failed without an exception is
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Load the saved Playlist.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }

        Playlist playlist = null;
        try {
            // Load the playlist.
            final long millisNow = System.currentTimeMillis();
            // A missing file surfaces as FileNotFoundException, which is caught before the general
            // IOException because it is a subclass of it.
            playlistStore.load(this, filename);

            // Don't use the file if loading was cancelled or failed,
            // or if the max age for the file to be used is exceeded.
            if (!playlistStore.isCancelled() &&
                    (!playlistStore.hasError())) {

                // Age is measured from the time taken just before loading to the timestamp stored
                // in the file; for example, a file stamped 30 minutes earlier gives 1,800,000 ms.
                final long millisDelta =
                        (millisNow - playlistStore.timestamp);
                // With maxAge 0 or below any age is accepted; with the one-day default, a delta of
                // 25 hours, or a negative delta from a future timestamp, gives STALE and a null
                // result.
                if ((maxAge <= 0L) || (millisDelta >= 0L &&
                        millisDelta <= maxAge)) {
                    playlist = playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent decides whether
                    // the load counts as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (!playlistStore.isCancelled()) {
                // Reached only for a failed, uncancelled load; a cancelled one sets no status here
                // so the caller can mark it CANCELLED_LOADING.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        } catch (final FileNotFoundException e) {
            // Keeps a missing file apart from a read error; the distinction reaches listeners
            // through the status extra of the not-loaded broadcast.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Gets the saved status of the playlist manager.
     *
     * @return The PlaylistStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper) {
        // UNKNOWN is returned when no status has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Load the status, if available.
        final SharedPreferences prefs =
                wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                        Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(STATUS)) {
            final String strStatus =
                    prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a string that matches no constant;
            // saveStatus only ever stores name(), so stored values match while the enum keeps its
            // constant names.
            status = PlaylistStatus.valueOf(strStatus);
        }

        return status;
    }

    /**
     * Lets a caller supply the playlist that EXPAND and SAVE operate on without running a LOAD.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, is refused with ERROR_SAVING and an error
        // broadcast instead of attempting a write.
        if (null != playlist && null != filename && !"".equals(filename)) {
            // SAVING is set before writing, and onDestroy skips cancelling the loader while this
            // status holds, so a write in progress is left to finish.
            setStatus(PlaylistStatus.SAVING);

            // Create the PlaylistLoader used for saving.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }

            try {
                // Save the Playlist to a file.
                playlistStore.save(this, filename);

                // Update status and send broadcast.
                setStatus(PlaylistStatus.SAVED);
                // The saved broadcast carries only the filename; the status can be read with
                // getStatus.
                sendSavedBroadcast(filename);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * All status changes go through here so the field and the persisted value stay equal and the
     * static queries see every transition.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        // Save the status.
        saveStatus(STATUS, status);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        // Receivers must register for the full getPrefix() plus suffix string, not the bare suffix
        // constant.
        intent.setAction(getPrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // LocalBroadcastManager delivers only within this process; broadcastManager is set in
        // onCreate, so broadcasts rely on onCreate having run first.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the new status is stored before the
     * broadcast that follows it is sent.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS,
                        Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed; filename and
     * playlist id are added only when not null.
     */
    private void sendErrorBroadcast(final String filename,
                                    final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getPrefix() + BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until a LOAD succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two checks below, this reads the persisted status, so it answers for any component
     * in the app and not just this service instance.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the prefix of this service's intent actions.
     *
     * @return String The intent action prefix.
     */
    public static String getPrefix() {
        return "com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.";
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        final PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched before any intent is handled, because every broadcast path in onHandleIntent
        // uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading or saving the file.
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isRunning() || playlistStore.isPending())) {
            // Loads are cancelled only while running or pending and not during SAVING; the flag is
            // set on the shared loader, which checks it as it works.
            playlistStore.state =
                    Playlist.PlaylistLoader.CancelState.CANCELLED;
        }

        // Stop expanding the Playlist.
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            // LOADING is persisted first so isLoadingOrExpanding reports true throughout the read.
            if (ACTION_LOAD.equals(action)) {
                // Update status and send broadcast.
                setStatus(PlaylistStatus.LOADING);

                // Extract the necessary loading params.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // supplies 0L.
                final long maxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_FILE_AGE_MILLISECS);

                // No load is attempted for a null or empty filename.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }

                // Load the playlist.
                final Playlist playlist = loadPlaylist(filename, maxAge);

                // Stop if cancelled.
                if (cancelled ||
                        (playlistStore != null && playlistStore.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    // A cancellation from the flag, the loader or the expander turns the outcome
                    // into CANCELLED_LOADING. This holds even when loadPlaylist already returned a
                    // FRESH playlist, which is then not kept.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                } else if (playlist != null) {
                    // Keep a handle to the current Playlist for use elsewhere,
                    // and broadcast.
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix() +
                                BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast is sent, so a receiver
                        // calling getCurrentPlaylist sees it.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getPrefix() +
                            BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra holds STALE, NOT_FOUND or ERROR_LOADING, set by
                    // loadPlaylist, to explain why nothing was loaded.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Update status.
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the Playlist.
                final Playlist expanded;
                // A snapshot of the shared playlist, so a concurrent setCurrentPlaylist does not
                // change what this run expands.
                final Playlist playlist = currentPlaylist;

                // Nothing to expand.
                if (playlist == null) {
                    // EXPAND cannot run before a playlist exists, so it fails at once with
                    // ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // The id is kept for the error broadcasts sent later in this branch.
                final String playlistId = playlist.id;

                // Grab the Resource IDs.
                final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titlesResId =
                                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptionsResId =
                                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                        0),
                        trackTypesResId =
                                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                        0);
                // Grab the save file name.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Grab the save flag.
                final boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false));

                // The flag is checked once before expanding; a cancel that arrives during
                // expansion is caught through the expander below.
                if (cancelled) {
                    expanded = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // Load resources from the APK.
                    final Resources resources = getResources();
                    // Each of the four arrays is looked up by the resource id passed in the
                    // intent; a missing extra gives 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException.
                    if (null == resources) {
                        expanded = null;
                    } else {
                        // Then expand it.
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.title);

                        if (null != expander) {
                            // Copy the Playlist details to the expander.
                            expander.description = playlist.description;
                            // Metadata is copied from the loaded playlist, while the four string
                            // arrays passed to expand supply the tracks, and build() produces the
                            // new Playlist.
                            expander.genre = playlist.genre;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;

                            // Expand the Playlist for displaying and playing.
                            expanded = expander.expand(resources.getStringArray
                                            (filesResId),
                                    resources.getStringArray(titlesResId),
                                    resources.getStringArray
                                            (descriptionsResId),
                                    resources.getStringArray
                                            (trackTypesResId)
                            ).build();
                        } else {
                            expanded = null;
                        }
                    }
                } else {
                    expanded = null;
                }

                // Stop if cancelled.
                if (expander != null && expander.isCancelled()) {
                    // Cancelling through onStartCommand during expand discards the result even if
                    // one was built.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                    return;
                } else if (expanded != null) {
                    // Update the status.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the expanded playlist before it replaces
                    // currentPlaylist and before listeners are told.
                    AudioService.onPlaylistExpanded(expanded);

                    // Keep the expanded Playlist and notify listeners.
                    if (expanded != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getPrefix() +
                                BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later EXPAND or SAVE
                        // works on the expanded version.
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    // Save the expanded Playlist, if requested.
                    if (saveAfterExpanding) {
                        // Runs only when the save extra was true and the filename not empty; a
                        // null filename still gets here and savePlaylist reports ERROR_SAVING. The
                        // status then moves from EXPANDED to SAVING and to SAVED or ERROR_SAVING,
                        // after the expanded broadcast has gone out.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // Reached when the resources or the expander were unavailable, with no
                    // cancellation.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Update status.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist.
                final Playlist playlist = currentPlaylist;
                // Saves whatever currentPlaylist holds when this intent is handled, which can be
                // the loaded or the expanded playlist.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for each startService call before the intent is queued, so a CANCEL
     * takes effect while an earlier intent is still running on the worker thread.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flag the job as cancelled.
                cancelled = true;

                // Stop loading or saving the file.
                if (null != playlistStore) {
                    playlistStore.state =
                            Playlist.PlaylistLoader.CancelState.CANCELLED;
                }

                // Stop expanding the Playlist.
                if (null != expander) {
                    expander.cancel();
                }

                // Asks the service to stop; onDestroy then repeats the cancellation for a worker
                // that is still running or pending.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
