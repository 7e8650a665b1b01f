/*
 * Shows a podcast's episodes in a list backed by a Playlist, and keeps that list, the audio
 * playback service and the audio cache service in step with each other. The playlist is either
 * built at once from resource arrays or, when expandable, loaded or expanded by the playlist
 * manager service, which reports back through local broadcasts that PlaylistManagerReceiver turns
 * into a new list, a service sync, an adapter refresh and a save. onStart binds both services and
 * registers four local receivers, and onStop saves, cancels the background CacheStatusTask,
 * unbinds and unregisters them again. The two service connections hand over the playlist and cache
 * controller and start a CacheStatusTask pass, which matches cache entries against files on disk
 * and the live playback state. Row context menus route actions by group id: download, stream,
 * pause, stop, rewind, delete, share, track info, and a ringtone chain that goes from
 * write-settings to storage permission to SetRingtoneService.
 */
package com.ixlerel.dev21822.app872507;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Serves as the click listener for the transport buttons and as the adapter's listener for row
 * clicks and row context menus. Its fields are read on the main thread, and CacheStatusTask also
 * reads playlist, cacheService and audioService from its background thread.
 */
public class Podcast_1600779438_703e04087a extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener
{
    /**
     * Reloaded from the podcast preferences in onStart. The requests this class sends to the audio
     * service carry the fixed player type 2, not this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * On connect, the service is taken from the binder's serviceRef. If the service holds no list,
     * or an empty one, this screen's list is installed. If it already plays a list that isSameAs
     * this one, the screen adopts the service's instance instead, so the index and state the
     * service updates are the ones the rows draw.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            // While an expandable playlist is still loading, nothing is handed over here. The
            // PlaylistManagerReceiver pushes the list to the service once the manager broadcasts
            // it.
            if (playlist != null && audioService != null)
            {
                Playlist current = audioService.getPlaylist();

                // An empty service list is treated like no list: this screen's list is installed
                // and the service is marked active with player type 2.
                if (current == null || current.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }
                else if (playlist.isSameAs(current))
                {
                    // Swapping the field for the service's instance makes the adapter read the
                    // same object whose current index and state the service changes.
                    playlist = current;
                    audioService.playerType = 2;
                    audioService.setActive(true);

                    EpisodeAdapter adapter = (EpisodeAdapter) listView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(current);
                }

                // A status pass runs now because the current item's PLAYING, STREAMING or PAUSED
                // cache status can only be derived once audioService is set.
                startCacheStatusTask();

                // autoPlayTrack comes from the launching intent's AutoPlayTrack extra and is used
                // once. For example, AutoPlayTrack 3 plays track 3 and then resets to
                // INVALID_INDEX, so a later rebind does not restart it.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = INVALID_INDEX;
                    autoStartPending = false;
                }
                else if (autoStartPending)
                {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // The goto-current-track item's visibility depends on audioService, so the menu is
            // rebuilt once the service is known.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared. onStop still unbinds while audioBinding is true.
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioBound = false;
        }
    };
    /**
     * On connect, the shared cache file is selected first and this podcast's own cache file is
     * merged and loaded after it. The adapter then gets the controller and a status pass runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // A LOADED broadcast naming either of these two files later starts another status pass
            // and redraws the list in AudioCacheServiceReceiver.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndLoad("Podcast_1600779438_703e04087a_cache.dat");

            // The service is marked active again only when it already plays this screen's list.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                audioService.setActive(true);

            // The adapter may not exist yet while the list is loading. In that case refreshAdapter
            // passes cacheService when it creates the adapter.
            EpisodeAdapter adapter = (EpisodeAdapter) listView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(cacheService);

            startCacheStatusTask();
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The adapter must stop using the old cache service once it is gone.
            cacheService = null;

            EpisodeAdapter adapter = (EpisodeAdapter) listView.getAdapter();
            if (adapter != null)
                adapter.setCacheController(null);
        }
    };

    /**
     * Sentinel for "nothing pending", used by autoPlayTrack, pendingPermissionRequest and
     * pendingItemId.
     */
    private static final int INVALID_INDEX = -1;
    /**
     * Static, so it is shared by every instance of this screen. When false, the download entries
     * (groups 11 and 12) are left out of the row context menu.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Static checker that isParentReachable queries with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioService audioService;
    private boolean audioBound = false;
    /**
     * Set when a bind has been requested but not yet released. onStart checks it together with
     * audioBound so it does not bind a second time, and onStop unbinds when either flag is set.
     */
    private boolean audioBinding = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Same role as audioBinding, for the cache service connection.
     */
    private boolean cacheBinding;
    private CacheController cacheSource;
    /**
     * A single Toast reused by setRepeatMode, so repeated taps replace the shown text rather than
     * queuing a new toast for each tap.
     */
    private Toast toast = null;
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * Holds the context-menu group (1 ringtone, 2 notification, 3 alarm) while the write-settings
     * screen or the runtime storage permission dialog is open. pendingItemId holds the playlist
     * position it applies to, and both return to INVALID_INDEX once the request ends either way.
     */
    private int pendingPermissionRequest = INVALID_INDEX;
    private int pendingItemId = INVALID_INDEX;
    /**
     * These three flags gate context-menu groups 1, 2 and 3 in onContextItemSelected; while one is
     * false, that group's selection does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled gates the share entry (group 4) in the row context menu and its handling.
     * shareVisible decides whether the toolbar share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * When true, track 0 is played once both the service and the list are ready, and the flag is
     * then cleared.
     */
    private boolean autoStartPending;
    private int autoPlayTrack = INVALID_INDEX;
    /**
     * Holds the display rotation read at the end of onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;
    /**
     * Stays -1 until onCreate reads the theme. The share fallback text uses it to look up the app
     * name.
     */
    int themeResId = -1;
    protected RecyclerView listView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * The list this screen shows. PlaylistManagerReceiver replaces it on load or expand, and
     * CacheStatusTask reads it from a background thread.
     */
    private Playlist playlist;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and set back to null in onStop, so each one is registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Wraps the play intent for the audio service. With flags 0, an existing PendingIntent with
     * the same request code and an equal intent would be reused with its old extras, so callers
     * pass a fresh code from RequestCodes.next() for each download.
     */
    static PendingIntent buildPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int
            requestCode)
    {
        Intent playIntent = buildPlayIntent(context, playlist, trackIndex, title);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Builds a PLAY request carrying the track index, player type 2, the playlist id, the
     * manager's action prefix, an optional title, and a PendingIntent that asks the playlist
     * manager to load this podcast's saved JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title)
    {
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);

        // With no playlist, the id extra is left out and the other extras are still set.
        if (playlist != null)
            intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1600779438_703e04087a_PlaylistManager
                .getActionPrefix());

        // Null and empty titles are both left out, so the receiving service never sees an empty
        // title extra.
        if (title != null && !title.isEmpty())
            intent.putExtra("com.ixlerel.dev21822.app872507.extra.TITLE", title);

        // The nested load request gets its own request code, so it does not collide with the outer
        // PendingIntent that buildPendingIntent creates.
        Intent loadIntent = Podcast_1600779438_703e04087a_PlaylistManager.createLoadIntent(context,
                "Podcast_1600779438_703e04087a_playlist.json");
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(),
                loadIntent, 0));

        return intent;
    }

    /**
     * Builds share text of the form "title (album, artist, date) uri", wrapped in the listening_to
     * string. For example, title "Intro", no album, artist "Host" and a date give "Intro (Host,
     * <short date>) <uri>". With no title, only the uri is used, and a null item gives an empty
     * argument.
     */
    private String formatTrackTitle(AudioItem item)
    {
        String title = "";

        if (item != null)
        {
            title = item.title;

            // The album, artist and date suffix is only added when a non-empty title exists;
            // otherwise the else branch falls back to the uri alone.
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String date = item.date;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                // Parentheses are added only when at least one of album, artist or date is
                // non-empty, and the parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasDate)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                            title += ", " + artist;

                        if (hasDate)
                        {
                            // The raw date string goes through DateParser and is shown as a short
                            // date in the device locale, using FORMAT_SHOW_DATE with
                            // FORMAT_ABBREV_ALL.
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils
                                    .FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasDate)
                        {
                            Date parsedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils
                                    .FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        Date parsedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils
                                .FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // The title is non-empty on this path, so a single space always separates it from
                // the uri that follows.
                if (title.length() > 0)
                    title += " ";

                title += item.uri;
            }
            else
            {
                // With no title, the text is the uri when it is non-empty, and "" otherwise.
                title = "";
                String url = item.uri;

                if (url != null && url.length() > 0)
                    title = item.uri;
            }
        }

        // The final text always goes through the listening_to format, even when the argument is
        // empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Request code 50 comes from the write-settings screen that requestWriteSettingsPermission
     * opens. The result code is not consulted: canWriteSettings is checked again, and only if the
     * permission is now held does a stored group and position continue to the storage-permission
     * step. Otherwise the pending pair is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != INVALID_INDEX && pendingItemId != INVALID_INDEX)
                    checkStoragePermission(pendingPermissionRequest, pendingItemId);
            }
            else
            {
                pendingPermissionRequest = INVALID_INDEX;
                pendingItemId = INVALID_INDEX;
            }
        }

        // super is still called, so the base activity sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager service to load this podcast's JSON playlist with the given
     * maximum age. The manager's reply arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one triggers expandPlaylist. onCreate passes 0 when a track-info
     * dialog was open and one day otherwise, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.action.LOAD", null, this, Podcast_1600779438_703e04087a_PlaylistManager
                .class);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", "Podcast_1600779438_703e04087a_playlist.json");
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Registers a playlist with this podcast's id and settings as the manager's current list, then
     * asks the manager to expand it from the resource arrays and save it afterwards. The refresh
     * spinner starts now and stops on PLAYLIST_EXPANDED or on an ERROR broadcast with status
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Podcast_1600779438_703e04087a_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // onCreate uses the same id string when it builds the list directly.
        builder.id = "Podcast_1600779438_703e04087a/podcast_playlist_2";
        builder.triggerMode = Playlist.TriggerMode.MANUAL;
        // The shuffle mode is taken from the current list, or the service, or defaults to
        // SEQUENTIAL, in that order (see getShuffleMode).
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.activityClassName = "com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a_Episode";
        Playlist result = builder.build();
        // Registered before the request is sent. PlaylistManagerReceiver reads the result back
        // through getCurrentPlaylist.
        Podcast_1600779438_703e04087a_PlaylistManager.setCurrentPlaylist(result);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1600779438_703e04087a_track_files);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1600779438_703e04087a_track_titles);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
                .Podcast_1600779438_703e04087a_track_descriptions);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
                .Podcast_1600779438_703e04087a_track_types);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", "Podcast_1600779438_703e04087a_playlist.json");
        // Because the manager is asked to save after expanding, the PLAYLIST_EXPANDED handler does
        // not call savePlaylist, unlike the PLAYLIST_LOADED handler.
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Handles the transport buttons. Play pushes this list to the service and sends PLAY with the
     * list's current index, or 0 with no list. Pause and stop only send their action when the
     * service is bound. Prev and next act through the service when it plays this list; otherwise
     * they only move this list's own index and redraw, so playback is not started.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index comes from the list itself, so play resumes at whatever row prev
                    // and next last selected while the service was playing something else.
                    intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When this list is the one playing, the service moves to the previous track
                // itself, and the rows follow through its STATE_CHANGED broadcast.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // Only the local index moves here; notifyDataSetChanged redraws the
                        // highlighted row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = listView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        // MANUAL advance mode is used for a user's tap, as opposed to a track
                        // finishing on its own.
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = listView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // Without a list there is nothing to move, so a long toast reports it.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves the shown list's mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF again.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets up the recycler, restores the track-info and refresh state from the bundle, reads
     * AutoPlayTrack, and chooses how the playlist arrives. If the manager is idle, an expandable
     * list is requested from file, while a fixed list is built from resource arrays at once. If
     * the manager is busy, the result arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1600779438_703e04087a_activity_title);
        listView = (RecyclerView) findViewById(R.id.recycler);
        // Every row change is drawn through notifyDataSetChanged on an adapter whose item changes
        // do not resize the recycler, so fixed size is declared.
        listView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        listView.setLayoutManager(layoutManager);

        // -1 means the theme has not been read yet.
        if (themeResId == -1)
            themeResId = AppHelper.getThemeResId(this);

        // Set when a saved in-progress track-info item is found, and used below to ask for a fresh
        // playlist load.
        boolean showTrackInfo = false;

        if (state != null)
        {
            trackInfoShowing = state.getBoolean(TRACK_INFO_SHOWING_KEY);
            lastBadHtml = state.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = (AudioItem) state.getParcelable(GETTING_TRACK_INFO_KEY);
            // A saved trackInfoItem means a fetch was in progress when the state was saved.
            showTrackInfo = (trackInfoItem != null || showTrackInfo);
            trackTitle = state.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = state.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = state.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = state.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = state.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = state.getString(TRACK_INFO_DESCRIPTION_KEY);
            scrollY = state.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = state.getString(STATUS_TEXT_KEY);

            // Restored status text, such as an audio error message, is shown again in the title
            // view.
            if (statusText != null)
                setStatusText(statusText);

            // A spinner request saved while the refresh menu item did not exist;
            // onCreateOptionsMenu applies it once the item is created.
            refreshAnimating = state.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needRefresh = state.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = state.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // The extra defaults to INVALID_INDEX, so a missing extra never triggers auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", INVALID_INDEX);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every creation, so auto-start of track 0 only happens when set after this
        // point.
        autoStartPending = false;

        // While the manager is already loading or expanding, no second request is sent, because
        // its broadcast will deliver the list.
        if (!Podcast_1600779438_703e04087a_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Whether the list is expandable is decided from the track types and track files
            // arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1600779438_703e04087a_track_types, R.array
                    .Podcast_1600779438_703e04087a_track_files);

            if (playlistExpandable)
            {
                // needRefresh keeps the refresh action in the options menu.
                needRefresh = true;
                // When the track-info dialog is showing or was in
                // progress, 0 is passed instead.
                long maxAge = (trackInfoShowing || showTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else
            {
                // A fixed list is built synchronously with all tracks, and refreshAdapter creates
                // the adapter at once instead of waiting for a broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Podcast_1600779438_703e04087a/podcast_playlist_2";
                builder = builder.addTracks(this, R.array.Podcast_1600779438_703e04087a_track_files, R.array
                        .Podcast_1600779438_703e04087a_track_titles, R.array
                        .Podcast_1600779438_703e04087a_track_descriptions, R.array
                        .Podcast_1600779438_703e04087a_track_types);
                builder.triggerMode = Playlist.TriggerMode.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.activityClassName = "com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a_Episode";
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            // A fresh start (no saved state) has to compute these flags itself; after a restore
            // they already came from the bundle.
            if (state == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1600779438_703e04087a_track_types, R.array
                        .Podcast_1600779438_703e04087a_track_files);
                needRefresh = playlistExpandable;
            }

            // If an expansion is in flight, the spinner is shown at once or queued until the menu
            // exists.
            if (Podcast_1600779438_703e04087a_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Lets the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.PlacementType.CONTENT);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // getDefaultDisplay may return null, in which case rotation keeps its -1 default.
        if (display != null) rotation = display.getRotation();
    }

    /**
     * A swatch color of -1 leaves toolbarColor unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        if (swatchColor != -1)
            this.toolbarColor = swatchColor;
    }

    /**
     * Creates the two managed dialogs: the progress dialog (TRACK_INFO_PROGRESS_ID) shown while
     * track info is fetched, and the info dialog (TRACK_INFO_DIALOG_ID) that shows the result. Any
     * other id is passed to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_PROGRESS_ID:
            {
                //-- create a progress dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                String msg = getString(R.string.getting_track_info);
                progressDialog.setMessage(msg);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling while a task runs cancels it, drops the pending item so
                        // onSaveInstanceState will not save a fetch to resume, and removes the
                        // dialog so the next showDialog builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            case TRACK_INFO_DIALOG_ID:
            {
                // Kept in infoView so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Clearing the flag on OK or on cancel keeps a later state restore from
                        // reopening the dialog.
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        trackInfoShowing = false;
                    }
                });

                dialog = builder.create();
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For the info dialog, each section (title, artist, album, year, stream status, description)
     * is filled the same way: a non-empty value shows its heading, divider line and text; an empty
     * one hides all three. For the progress dialog, this is where the fetch task starts, so it
     * begins each time the dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG_ID)
        {
            if (trackInfoShowing && infoView != null)
            {
                TextView textView = (TextView) infoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // A missing or empty title shows the track_has_no_title string rather than an
                    // empty row.
                    String text = (trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string
                            .track_has_no_title);
                    textView.setText(text);
                }

                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                textView = (TextView) infoView.findViewById(R.id.artist_text);
                String text = "";

                // Artist, album and year are set to "" by populateTrackInfo, so after a fetch
                // these three sections stay hidden. They only show with values restored from saved
                // state.
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    text = trackArtist;

                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = (TextView) infoView.findViewById(R.id.album_text);
                text = "";

                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    text = trackAlbum;

                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = (TextView) infoView.findViewById(R.id.year_text);

                text = "";

                if (trackYear != null && trackYear.length() > 0)
                {
                    text = trackYear;

                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                text = "";

                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    text = trackShoutcast;

                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = (TextView) infoView.findViewById(R.id.description_text);
                text = "";

                if (trackDescription != null && trackDescription.length() > 0)
                {
                    text = trackDescription;

                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(text);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out. scrollY is the saved offset after a restore, or 0 for a fresh
                        // result.
                        ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_INFO_PROGRESS_ID)
        {
            // The item was set by the context-menu handler (group 6) or restored in onCreate.
            AudioItem item = trackInfoItem;

            if (item != null)
            {
                // Live streams are queried over the network with InfoTask; other items have their
                // file metadata read with MetadataLoader.
                if (item.type.isLiveStream())
                {
                    // A uri equal to lastBadHtml is not fetched again; the dialog opens at once
                    // with an empty result. isNewHtml is also false for a null uri.
                    if (isNewHtml(item.uri))
                    {
                        trackInfoItem = item;
                        TrackResultCallback caller = new TrackResultCallback(item);
                        InfoTask task = new InfoTask(caller);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        showTrackInfo(item, AudioResult.empty());
                    }
                }
                else
                {
                    trackInfoItem = item;
                    TrackInfoCallback caller = new TrackInfoCallback(item);

                    // Asset paths get the playlist folder as a prefix when it is non-empty. For
                    // example, folder "audio" with uri "ep1.mp3" opens "audio/ep1.mp3".
                    if (item.isAsset())
                    {
                        MetadataLoader task = new MetadataLoader(caller);
                        trackInfoTask = task;
                        AssetFileDescriptor afd;
                        try
                        {
                            String assetPath = item.uri;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder))
                                assetPath = folder + "/" + assetPath;

                            afd = getAssets().openFd(assetPath);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the task and item are cleared and the
                            // posted PlaylistRefreshTask removes the progress dialog and shows an
                            // error toast.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                                handler.post(new PlaylistRefreshTask(item));
                        }
                    }
                    else
                    {
                        MetadataLoader task = new MetadataLoader(caller);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // With no item to fetch, only an error toast is posted.
                if (handler != null)
                    handler.post(new ToastOnFailure());
            }
        }
    }

    // Posted when there is no item to get track info for
    final class ToastOnFailure implements Runnable
    {
        public void run()
        {
            // Shows the long error_getting_track_info toast.
            Toast.makeText(Podcast_1600779438_703e04087a.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
        }
    }

    // Posted when the asset of a track could not be opened
    final class PlaylistRefreshTask implements Runnable
    {
        private final AudioItem item;

        public PlaylistRefreshTask(AudioItem item)
        {
            this.item = item;
        }

        public void run()
        {
            // Removes the progress dialog before the toast, so it does not stay open after the
            // failure.
            removeDialog(TRACK_INFO_PROGRESS_ID);
            Toast.makeText(Podcast_1600779438_703e04087a.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflates the options menu. The share action is always shown in the toolbar when shareVisible
     * is true and removed otherwise. The refresh item exists only while needRefresh is true; it is
     * kept in refreshItem so the spinner can attach, and a spinner requested earlier through
     * refreshAnimating is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.PlacementType.CONTENT);
    }

    /**
     * Options menu actions. Each branch sets handled when it consumes the item; otherwise the base
     * class gets it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Opens the episode screen on the current track only when the service plays this list
            // and it has a current index; otherwise a toast says there is no current track. The
            // item counts as handled in both cases.
            case R.id.goto_current_track:
            {
                boolean onCurrent = false;

                if (playlist != null && audioService != null)
                {
                    onCurrent = playlist.isSameAs(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (onCurrent && currentTrack != -1)
                    {
                        Intent intent = new Intent(this, Podcast_1600779438_703e04087a_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        // The manager's current playlist is set before starting the episode
                        // screen, which is shown by track index.
                        Podcast_1600779438_703e04087a_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    }
                }

                if (!handled)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.share:
            {
                Intent intent;
                String msg = "";

                // The share text prefers the service's now-playing text plus the current item's
                // uri, then this list's current item formatted by formatTrackTitle, and finally
                // the app name.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // A title equal to the no_track placeholder is skipped, so the share text does
                    // not say you are listening to "no track".
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (msg.length() > 0)
                            msg += " ";

                        msg += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    msg = formatTrackTitle(playlist.getCurrentItem());
                }

                // If nothing produced text, the share falls back to the app name, so the message
                // is never empty.
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppHelper.getAppName(this, themeResId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved first, so refreshAdapter's restoreScrollPosition
                // brings the user back to the same row after the expansion.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
            {
                // Repeat choices need a list; with no playlist, handled stays false and the base
                // class receives the item.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Stop is reported as handled even when the service is not bound.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }

        // Items not handled here, including a repeat choice with no list, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the repeat mode to the service and to this list, and stores its enum name under
     * REPEAT_MODE in a private preferences file. A toast appears only for a non-empty message, so
     * the menu paths (which pass null) are silent and the repeat button shows its text. commit
     * writes the value synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev21822.app872507.SoundBoardActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            if (message != null && message.length() > 0)
            {
                if (toast == null)
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

                if (toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
    }

    @Override
    public void onDestroy()
    {
        // Cancels any track-info fetch, so it cannot post its result after the activity is
        // destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView()
    {
        // The base activity calls this to inflate the layout, which contains the recycler that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast_1600779438_703e04087a_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable()
    {
        // The base activity calls this to decide whether its parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Shows goto_current_track under the same rule its handler uses: the service plays this list
     * and that list has a current index (not -1).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);

        if (gotoCurrent != null)
        {
            boolean onCurrent = false;

            if (playlist != null && audioService != null)
            {
                onCurrent = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                if (onCurrent && currentTrack != -1)
                    onCurrent = true;
                else
                    onCurrent = false;
            }
            gotoCurrent.setVisible(onCurrent);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions are ignored, for example -1 for a row that is no longer in the adapter.
     * The list is registered with the manager for the episode screen, and the launch goes through
     * an interstitial ad first by way of IntentLauncher.
     */
    @Override
    public void onEpisodeClick(int position)
    {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast_1600779438_703e04087a_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1600779438_703e04087a_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Group IDs match those added in onCreateEpisodeContextMenu, and the item ID carries the playlist
     * position. Every group listed returns true, even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();

        // A MenuItem with id -1 carries no playlist position, so it goes to the base class.
        if (itemId != -1)
        {
            Intent intent = null;

            switch (menuItem.getGroupId())
            {
                // Groups 1 to 3 set the row's audio as ringtone, notification or alarm sound. If
                // settings cannot be written yet, requestWriteSettingsPermission stores the group
                // and position, and onActivityResult resumes the chain after the settings screen.
                case 2:
                {
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(2, itemId);
                        else
                            requestWriteSettingsPermission(2, itemId);
                    }
                    break;
                }
                case 3:
                {
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(3, itemId);
                        else
                            requestWriteSettingsPermission(3, itemId);
                    }
                    break;
                }
                case 1:
                {
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                            checkStoragePermission(1, itemId);
                        else
                            requestWriteSettingsPermission(1, itemId);
                    }
                    break;
                }
                case 4:
                {
                    // Shares the row's formatted title. A missing item or missing list shows a
                    // matching error toast instead of starting the share chooser.
                    if (shareEnabled)
                    {
                        String msg = "";
                        int errorMessage = -1;

                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(itemId);

                            if (item != null)
                            {
                                String title = formatTrackTitle(item);

                                if (title.length() == 0)
                                    title = getString(R.string.listening_to, AppHelper.getAppName(this, themeResId));

                                msg = title;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                errorMessage = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            errorMessage = R.string.error_no_playlist;
                        }

                        if (intent != null)
                            startActivity(intent);
                        else
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Stores the row's item and shows the progress dialog; onPrepareDialog then starts
                // the fetch for it.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            trackInfoItem = item;
                            showDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }
                    break;
                }
                // Download-and-play, only for downloadable items that are not live streams. The
                // PendingIntent lets the download start playback of this row when it finishes.
                // With the cache service bound, the request goes to it directly; otherwise a
                // DOWNLOAD intent with AUTOPLAY true starts the service.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                // A fresh request code per download keeps two pending downloads
                                // from sharing one PendingIntent.
                                int requestCode = RequestCodes.next();
                                PendingIntent pi = buildPendingIntent(this, playlist, itemId, item.title, requestCode);

                                if (pi != null)
                                {
                                    if (cacheService != null)
                                    {
                                        cacheService.startDownload(item.uri, false, true, pi);
                                    }
                                    else
                                    {
                                        Intent i = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        i.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", item.uri);
                                        i.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", true);
                                        i.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY_INTENT", pi);
                                        startService(i);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast
                                            .LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                // Download only. Same rules as group 11, but with no playback intent and AUTOPLAY
                // false on the fallback intent.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            if (item.isDownloadable() && !item.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(item.uri, false);
                                }
                                else
                                {
                                    Intent i = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", item.uri);
                                    i.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                            cacheService.cancelDownload(item.uri);
                    }
                    break;
                }
                // Group 14 (stream) and group 15 (play) both lead to playTrack, which resumes from
                // any saved progress.
                case 15:
                    // Fall through
                case 14:
                {
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop (17) act only when the service plays this list and the row is its
                // current track, so a row that is not playing cannot stop another track.
                case 16:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService
                            .getPlaylist()) && playlist
                            .isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17:
                {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService
                            .getPlaylist()) && playlist
                            .isCurrentIndex(itemId))
                    {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Rewind: on the current track, the service seeks to 0 and the saved progress
                // resets. On another row, only the saved progress resets, and the list redraws
                // only when the cache service was there to do it.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean onCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist
                                .isCurrentIndex(itemId);
                        boolean needRedraw = false;

                        if (onCurrent)
                        {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            needRedraw = true;

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                needRedraw = true;
                            }
                        }

                        if (needRedraw)
                        {
                            RecyclerView.Adapter adapter = listView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the row's cached file, directly through the bound service or with a
                // DELETE intent when it is not bound.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            if (cacheService != null)
                                cacheService.deleteCache(item.uri);
                            else
                            {
                                Intent i = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", item.uri);
                                startService(i);
                            }
                        }
                    }
                    break;
                }
                default:
                {
                    // Unknown groups go to the base class without the true return below.
                    return super.onContextItemSelected(menuItem);
                }
            }

            // Reached by every group listed above, whether or not its action ran.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    private static String getEventName()
    {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode getRepeatModeOff()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The mode comes from this list, then the service, and defaults to SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Builds the row menu. Each entry's group id matches a case in onContextItemSelected, and its
     * item id is the row position. Without a bound cache service, only share can be added. Remote
     * downloadable files that are not saved get the download, stream, pause, stop and rewind
     * entries; local or saved files get play, pause, stop, rewind and delete.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (cacheService != null)
            {
                String uri = null;
                boolean canPlay = false;

                // This branch is for items that are downloadable, not local, and not yet saved by
                // the cache service.
                if (item != null && item.isDownloadable() && !item.isLocal() && !cacheService.isSaved(item.uri))
                {
                    if (downloadMenuEnabled)
                    {
                        uri = item.uri;
                        boolean canDownload = false;

                        if (cacheService != null)
                        {
                            CacheItem.CacheItemStatus status = cacheService.getStatus(uri);
                            // Downloading is offered unless the item is already queued,
                            // downloading, downloaded or playing.
                            if (status != CacheItem.CacheItemStatus.QUEUED && status != CacheItem.CacheItemStatus.DOWNLOADING && status
                                    != CacheItem.CacheItemStatus.DOWNLOADED && status != CacheItem.CacheItemStatus.PLAYING)
                                canDownload = true;
                        }

                        if (canDownload)
                        {
                            // Download-and-play is hidden while the item streams, but plain
                            // download is still offered.
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheItemStatus.STREAMING)
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);

                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    uri = item.uri;

                    // Cancel appears only while the item's status is DOWNLOADING.
                    if (cacheService != null && cacheService.getStatus(uri) == CacheItem.CacheItemStatus.DOWNLOADING)
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);

                    uri = item.uri;
                    boolean canStream = false;

                    if (cacheService != null)
                    {
                        CacheItem.CacheItemStatus status = cacheService.getStatus(uri);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        if (status != CacheItem.CacheItemStatus.STREAMING && status != CacheItem.CacheItemStatus.DOWNLOADING && status !=
                                CacheItem.CacheItemStatus.DOWNLOADED && status != CacheItem.CacheItemStatus.PLAYING)
                            canStream = true;
                    }

                    if (canStream)
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);

                    // canPlay means this row is the current track of the list the service plays.
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                        canPlay = true;

                    if (canPlay && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);

                    // Stop appears while the track is playing or paused, and rewind appears when
                    // its position is past 0. For rows that are not playing, rewind appears when
                    // the cache holds saved progress greater than 0.
                    if (canPlay && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                        canPlay = true;

                    // playlist.state is the service's playback state, copied into the list by
                    // syncPlaylistWithService.
                    AudioService.PlaybackState playerState = playlist.state;

                    // Play is offered for every row except the current track while it is Playing.
                    if (!canPlay || playerState != AudioService.PlaybackState.Playing)
                        menu.add(15, position, 0, R.string.audio_context_menu_play);

                    if (canPlay)
                    {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing)
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);

                        if (playerState != AudioService.PlaybackState.Stopped)
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getCurrentPosition() > 0)
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    else if (cacheService.getProgress(item.uri) > 0)
                    {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for files the cache service has saved.
                    if (item != null && cacheService.isSaved(item.uri))
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }

            // Share is added whenever shareEnabled is true, even without a cache service.
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Creates the adapter the first time, with this screen as its click and context listener and
     * the current cacheService (which may be null); later calls swap in the new list and
     * controller. After restoring the scroll, a pending auto-play runs only if the service is
     * preparing, or is paused on another list. Either way the request is cleared.
     */
    private void refreshAdapter()
    {
        if (listView == null)
            return;

        if (listView.getAdapter() == null)
            listView.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1600779438_703e04087a));
        else
        {
            EpisodeAdapter adapter = (EpisodeAdapter) listView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);

                if (cacheService != null)
                    adapter.setCacheController(cacheService);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean onCurrent = playlist.isSameAs(audioService.getPlaylist());

                // For example, a service paused on another list lets AutoPlayTrack start here,
                // while a service already playing is left alone and the request is dropped.
                if (audioService.isPreparing() || (audioService.isPaused() && !onCurrent))
                    playTrack(autoPlayTrack);

                autoPlayTrack = INVALID_INDEX;
                autoStartPending = false;
            }
            else if (autoStartPending)
            {
                boolean onCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isPreparing() || (audioService.isPaused() && !onCurrent))
                    playTrack(0);

                autoStartPending = false;
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with live playback, and
     * returns a Boolean telling onPostExecute whether rows need redrawing. It starts from both
     * service connections and from the cache LOADED broadcast, and onStop cancels the latest one.
     */
    final class CacheStatusTask extends AsyncTask
    {
        public CacheStatusTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Works on local copies of the fields, so if a playlist broadcast replaces the list or
            // onStop clears the cache service during the loop, this pass still walks a single list.
            Playlist playlist = Podcast_1600779438_703e04087a.this.playlist;
            AudioCacheService cacheService = Podcast_1600779438_703e04087a.this.cacheService;

            if (playlist != null && cacheService != null)
            {
                // Storage and network availability are read once per pass rather than per item.
                boolean storageAvailable = NetworkState.isExternalStorageAvailable();
                boolean downloadAllowed = NetworkState.isAvailable();
                boolean onCurrent = false;
                // AudioItem.empty() gives isSameAs a non-null item to compare with when the
                // service plays another list.
                AudioItem currentItem = AudioItem.empty();

                if (audioService != null)
                {
                    onCurrent = playlist.isSameAs(audioService.getPlaylist());

                    if (onCurrent)
                        currentItem = audioService.getCurrentItem();

                    int count = playlist.size();

                    // The loop checks isCancelled on each item, so cancel(true) from onStop ends
                    // the pass early.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);
                        boolean isCurrentItem = false;

                        if (item != null)
                        {
                            String uri = item.uri;
                            isCurrentItem = item.isSameAs(currentItem);

                            if (cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    // An entry keeps its pin only when storage is available and the
                                    // file exists; if either is false, the pin is removed.
                                    boolean hasFile = storageAvailable && isFileCached(cacheItem.uri);

                                    if (!hasFile)
                                    {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    // A downloaded entry that is not pinned yet becomes pinned
                                    // when its file exists, and is reset to NONE when it does not.
                                    // Either way the pass reports a change.
                                    boolean hasFile = storageAvailable && isFileCached(cacheItem.uri);

                                    if (hasFile)
                                    {
                                        cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheItemStatus status = cacheItem.status;

                                // Queued entries are downloaded only while the network is
                                // available, and only for downloadable items that are not live
                                // streams.
                                if (downloadAllowed && (status == CacheItem.CacheItemStatus.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        cacheService.download(item.uri, false);
                                }
                                else if (status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                {
                                    // A PLAYING or STREAMING status left on any item other than
                                    // the service's current one is set to STOPPED.
                                    if (!onCurrent || !isCurrentItem)
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. Any other service state leaves
                            // the status as it is.
                            if (onCurrent && isCurrentItem)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                        cacheService.setStatus(uri, CacheItem.CacheItemStatus.STREAMING);
                                    else
                                        cacheService.setStatus(uri, CacheItem.CacheItemStatus.PLAYING);

                                    changed = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the pin and file checks run, and no playback
                    // status is touched.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    boolean hasFile = storageAvailable && isFileCached(cacheItem.uri);

                                    if (!hasFile)
                                    {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    boolean hasFile = storageAvailable && isFileCached(cacheItem.uri);

                                    if (hasFile)
                                    {
                                        cacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService service = cacheService;
            }

            return changed;
        }

        /**
         * Runs on the main thread. Rows redraw only when the pass was not cancelled and changed
         * something.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            final Boolean changed = (Boolean) result;

            if (!isCancelled() && changed)
            {
                if (listView != null)
                {
                    RecyclerView.Adapter adapter = listView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * The path comes from the cache service. Null or empty uris, or no bound service, count as not
     * cached. CacheStatusTask calls this from its background thread.
     */
    private boolean isFileCached(String uri)
    {
        if (cacheService != null && uri != null && uri.length() > 0)
        {
            File file = new File(cacheService.getFilePath(uri));
            return file.exists();
        }

        return false;
    }

    /**
     * The most recently started status pass; onStop cancels it and clears the reference.
     */
    private CacheStatusTask cacheTask;

    /**
     * Receives MetadataLoader results for files and assets.
     */
    final class TrackInfoCallback implements TrackInfoTask.Callback
    {
        private AudioItem item;

        public TrackInfoCallback(AudioItem item)
        {
            this.item = item;
        }

        public void onResult(AudioResult result)
        {
            showTrackInfo(item, result);
        }
    }

    /**
     * Clears the task and item at once, so a state save no longer records a fetch in progress.
     * Then it posts to the main thread the work of removing the progress dialog, filling the track
     * fields, resetting the scroll to the top, and showing the info dialog.
     */
    private void showTrackInfo(AudioItem item, AudioResult result)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            Runnable displayInfo = new Runnable()
            {
                public void run()
                {
                    removeDialog(TRACK_INFO_PROGRESS_ID);
                    populateTrackInfo(item, result);
                    scrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.uri);
                }
            };

            handler.post(displayInfo);
        }
    }

    // The steps showTrackInfo takes, for the track-info helpers: hand a result over, drop the
    // finished task, drop the pending item, and start the new dialog scrolled to the top.
    static void handleAudioResult(Podcast_1600779438_703e04087a owner, AudioItem item, AudioResult result)
    {
        // Delegates straight to showTrackInfo.
        owner.showTrackInfo(item, result);
    }

    /**
     * Cancels and drops the running fetch; trackInfoItem is left as it is.
     */
    static void cancelTrackInfoTask(Podcast_1600779438_703e04087a owner)
    {
        if (owner.trackInfoTask != null)
        {
            owner.trackInfoTask.cancel(true);
            owner.trackInfoTask = null;
        }
    }

    static void clearTrackInfoItem(Podcast_1600779438_703e04087a owner)
    {
        owner.trackInfoItem = null;
    }

    static void resetInfoScroll(Podcast_1600779438_703e04087a owner)
    {
        owner.scrollY = 0;
    }

    /**
     * With no result, or a result that is the same reference as AudioResult.empty(), only the
     * item's title and description are used. Otherwise the song title is added after two line
     * separators, and the stream-status text lists online or offline, current and unique
     * listeners, peak and max listeners, and bitrate, one per line. Artist, album and year are set
     * to "", so values from an earlier track are not shown.
     */
    private void populateTrackInfo(AudioItem item, AudioResult result)
    {
        String title;
        String shoutcast;

        if (result == null || result == AudioResult.empty())
        {
            title = item.title;
            shoutcast = "";
        }
        else
        {
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                title = item.title + separator + separator + result.getSongTitle();
            else
                title = item.title;

            // Add status
            shoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            // Add current listeners
            shoutcast += separator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);

            // Add peak listeners
            shoutcast += separator + getString(R.string.metadata_peak_listeners, result.peakListeners);

            // Add max listeners
            shoutcast += separator + getString(R.string.metadata_max_listeners, result.maxListeners);

            // Add bitrate
            shoutcast += separator + getString(R.string.metadata_bitrate, result.bitrate);
        }

        trackTitle = title;
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Receives InfoTask results for live streams.
     */
    final class TrackResultCallback implements TrackInfoTask.Callback
    {
        private AudioItem item;

        public TrackResultCallback(AudioItem item)
        {
            this.item = item;
        }

        public void onResult(AudioResult result)
        {
            showTrackInfo(item, result);
        }
    }

    /**
     * Stores the text so onSaveInstanceState can save it, and shows it in the track_title view.
     * The view lookup is kept until playTrack or onStop sets the field back to null, which forces
     * a new lookup.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Handles playback broadcasts, but ignores all of them unless the service plays this screen's
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            // A state change only redraws the rows; the state and player-type extras are read but
            // not kept.
            if ("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates move the seek bar and the time label only while a seek bar is
                // attached.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatPosition(position));
                }
            }
            else if ("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                return;
            }
            else if ("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            else if ("com.ixlerel.dev21822.app872507.broadcast.ERROR".equals(action))
            {
                // A non-null error message from the service replaces the status text.
                String msg = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");

                if (msg != null)
                    setStatusText(msg);
            }
        }
    }

    /**
     * Handles the cache service's broadcasts: status changes redraw the rows, deletions of this
     * list's files show a toast, and a load of either cache file starts a status pass.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                RecyclerView.Adapter adapter = listView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");

                // Null or empty uris are skipped before the list is searched.
                if (uri != null && uri.length() > 0)
                {
                    if (playlist != null)
                    {
                        int index = playlist.indexOf(uri);
                    }
                }
            }
            else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    int index = -1;

                    if (playlist != null)
                        index = playlist.indexOf(uri);

                    // The toast appears only when the deleted uri belongs to this list, so
                    // deletions for other podcasts stay silent.
                    if (index != -1)
                        Toast.makeText(Podcast_1600779438_703e04087a.this, R.string.downloaded_file_deleted, Toast
                                .LENGTH_LONG).show();
                }
            }
            else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED".equals(action))
            {
                String name = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");

                // Only the shared file and this podcast's own file, the two that cacheConnection
                // loads, trigger a status pass.
                if (name != null && (name.equals("audio_cache.dat") || name.equals(
                        "Podcast_1600779438_703e04087a_cache.dat")))
                {
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = listView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");

                // Non-empty cache error messages are shown as a long toast.
                if (msg != null && msg.length() > 0)
                    Toast.makeText(Podcast_1600779438_703e04087a.this, msg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Applies the playlist manager's results. LOADED and EXPANDED swap in the manager's list,
     * keeping the old repeat mode and the shuffle mode, sync it with the service, refresh the
     * adapter and menu, and hand it to the service when the service held no list or this one.
     * NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, because the check compares the service's
                // list with the old list.
                boolean wasPlayingPlaylist = false;
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    wasPlayingPlaylist = true;

                Playlist result = Podcast_1600779438_703e04087a_PlaylistManager.getCurrentPlaylist();
                if (result != null)
                {
                    playlist = result;
                    // Repeat is kept from the list shown until now, and shuffle is set from
                    // getShuffleMode, on every reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service sync copies the current index and state into the
                    // new list before the adapter draws it, and only then is the list saved to
                    // file.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (wasPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved file could be used, so the list is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlayingPlaylist = false;
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatModeOff();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)))
                    wasPlayingPlaylist = true;

                Playlist result = Podcast_1600779438_703e04087a_PlaylistManager.getCurrentPlaylist();
                if (result != null)
                {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();

                    if (wasPlayingPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
            }
            else if ("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the spinner; other
                    // errors leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registers the current list with the manager, then asks it to write this podcast's JSON file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.action.SAVE", null, this, Podcast_1600779438_703e04087a_PlaylistManager
                .class);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", "Podcast_1600779438_703e04087a_playlist.json");
        Podcast_1600779438_703e04087a_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Carries the service's current track and playback state into a newly loaded list. When the
     * service holds a different list (not isSameAs the new one), it returns early and leaves the
     * service unchanged. Otherwise the new list's current index is found and set, the state is
     * copied, and the new list is handed to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null)
            {
                Playlist.prepare();

                // The compare uses the playlist field, which the receivers have already set to
                // newPlaylist before calling. An equal list keeps its index, and only the state is
                // copied.
                if (!serviceList.isEqual(playlist))
                {
                    boolean playingNewList = serviceList.isSameAs(newPlaylist);

                    if (!playingNewList)
                        return;

                    int currentIndex = serviceList.getCurrentIndex();

                    // If the service list's own index no longer points at the item playing, the
                    // item is searched in the new list, first as an item and then by uri. For
                    // example, if the service is at index 4 and a new episode was added at the
                    // top, the item is found at 5.
                    if (currentIndex == -1 || !AudioItem.isSame(serviceList.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            // Do it the fast way first
                            currentIndex = newPlaylist.indexOf(currentItem);

                            // If that didn't work, try the slow way
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                newPlaylist.state = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets this list's current index, then sends PLAY for that track, adding SEEK_TO with the
     * saved progress so playback resumes where it stopped. If the adapter has no item there, or
     * the service is not bound, only the index changes. If the service was not yet bound, the play
     * intent is also used to bind it.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        EpisodeAdapter adapter = (EpisodeAdapter) listView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = adapter.getItem(trackIndex);

        if (item == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", trackIndex);

        if (cacheService != null)
        {
            int seekPos = cacheService.getProgress(item.uri);

            // A saved progress of 0 is still sent; only a negative value leaves SEEK_TO out.
            if (seekPos >= 0)
                intent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", seekPos);
        }

        startService(intent);
        // Dropped so the next setStatusText looks the view up again.
        titleView = null;

        if (!audioBound)
        {
            audioBinding = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * A new task is created and started on every call, and the field keeps only the newest.
     */
    private void startCacheStatusTask()
    {
        cacheTask = new CacheStatusTask();

        if (cacheTask != null)
            cacheTask.execute();
    }

    /**
     * Registered in onStart for the ringtone service's result broadcasts, which are received here
     * without further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.ixlerel.dev21822.app872507.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlerel.dev21822.app872507.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that the position is valid, that the
     * item is not a live stream, and that a ringtone-type request runs on a device with telephony.
     * It then passes the item, the playlist folder and the type to SetRingtoneService. Each failed
     * check shows its own toast.
     */
    private void setRingtone(int itemId, int type)
    {
        if (!isExternalStorageMounted())
        {
            // type must be one of the three RingtoneManager constants, or getRingtoneTypeName
            // throws.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;

        if (playlist != null)
        {
            item = null;

            if (playlist.isValidIndex(itemId))
                item = playlist.getItem(itemId);

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.ixlerel.dev21822.app872507.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.ixlerel.dev21822.app872507.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.ixlerel.dev21822.app872507.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String result;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                result = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                result = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                result = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so true is returned; on
     * 23 and later, Settings.System.canWrite decides.
     */
    @TargetApi(23)
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * Stores the group and position, then explains the need in a dialog. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles.
     * Cancel, back, or any other button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId)
    {
        pendingPermissionRequest = requestCode;
        pendingItemId = itemId;

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings page for this app.
                        intent.setData(Uri.parse("package:com.ixlerel.dev21822.app872507"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingPermissionRequest = INVALID_INDEX;
                        pendingItemId = INVALID_INDEX;
                        break;
                    }
                    default:
                    {
                        pendingPermissionRequest = INVALID_INDEX;
                        pendingItemId = INVALID_INDEX;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = INVALID_INDEX;
                pendingItemId = INVALID_INDEX;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, buttonListener, cancelListener);
    }

    /**
     * Stores the group and position. If WRITE_EXTERNAL_STORAGE is not granted, it either shows a
     * rationale dialog first or requests the permission at once, using the group (1 to 3) as the
     * request code so onRequestPermissionsResult can map it back. If it is already granted, the
     * ringtone is set at once and the pending pair is cleared.
     */
    private void checkStoragePermission(final int requestCode, int itemId)
    {
        pendingPermissionRequest = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // pendingPermissionRequest is read when OK is pressed; it still
                                // holds the group stored above unless another request replaced it.
                                ActivityCompat.requestPermissions(Podcast_1600779438_703e04087a.this, new
                                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingPermissionRequest = INVALID_INDEX;
                                pendingItemId = INVALID_INDEX;
                                break;
                            }
                            default:
                            {
                                pendingPermissionRequest = INVALID_INDEX;
                                pendingItemId = INVALID_INDEX;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = INVALID_INDEX;
                        pendingItemId = INVALID_INDEX;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, buttonListener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingPermissionRequest);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }

            pendingPermissionRequest = INVALID_INDEX;
            pendingItemId = INVALID_INDEX;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; the cancel
     * listener handles back and outside touches.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm, using the stored position. An
     * empty grant array, which a cancelled request gives, leaves the sound unchanged. The pending
     * pair is cleared after every result, including codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = INVALID_INDEX;
        pendingItemId = INVALID_INDEX;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * The lookup is kept in a field and repeated only while the view was not found.
     */
    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * Created on the thread that constructs the activity, normally the main thread, so posted
     * runnables touch views safely.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label. blinkVisible starts false, so the first run hides the
     * label, the next shows it, and so on.
     */
    private BlinkScheduler blinkTask = new BlinkScheduler(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Copies the service's position to the seek bar and time label. A position of -1 shows "0:00".
     * It reposts itself every 1000 ms only while the service is playing, so the updates stop after
     * pause or stop.
     */
    private Runnable progressTask = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.formatPosition(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTask, 1000);
                }
            }
        }
    };

    /**
     * Reloads the player type, binds the audio service (BIND_AUTO_CREATE creates it if needed),
     * and both starts and binds the cache service, so it keeps running after onStop unbinds it.
     * Receivers are registered with LocalBroadcastManager, so only broadcasts from this process
     * reach them.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding)
        {
            cacheBinding = true;
            Intent i = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null)
        {
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndLoad("Podcast_1600779438_703e04087a_cache.dat");
        }

        if (cacheReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app872507.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev21822.app872507.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * status pass, unbinds both services, and unregisters every receiver. The adapter drops the
     * cache controller, and requestSave receives the service, before the cacheService field is set
     * to null.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // A list that is not expandable is rebuilt from resources on each creation, so it is never
        // saved.
        if (playlistExpandable && !Podcast_1600779438_703e04087a_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding still waiting for its connection, or whose service was lost, is released too.
        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        EpisodeAdapter adapter = (EpisodeAdapter) listView.getAdapter();
        if (adapter != null)
            adapter.setCacheController(null);

        // Called while cacheService still holds the bound service.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheBinding)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Saves the track-info state so onCreate can reopen the dialog or resume the fetch. The
     * dialog's scroll offset is read from the live view only while it is showing. The refresh
     * flags and status text are saved too.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (trackInfoItem != null)
            state.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);

        state.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        state.putBoolean(TRACK_INFO_SHOWING_KEY, trackInfoShowing);

        if (trackInfoShowing && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLLY_KEY, scrollY);
            }
        }

        state.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, refreshAnimating);
        state.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        state.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        state.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * For expandable lists, the manager's last status decides the reload: EXPANDED expands again,
     * SAVED loads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();
            PlaylistStatus status = Podcast_1600779438_703e04087a_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Remembers the first visible row whenever the screen loses focus, and resets the
     * instance-retention flag.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Android calls this during a configuration change, so the flag is true only while the
        // activity is being recreated.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to row 0.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), together with the list's
     * playback state name and current index.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True only when both exist and the service plays a list that isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * True for a non-null uri that differs from the last one recorded as bad.
     */
    private boolean isNewHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * With the refresh item present, the progress view replaces its icon. Otherwise the request is
     * kept in refreshAnimating, and onCreateOptionsMenu applies it once the item exists.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * Clears the action view and any queued request, even when the menu item does not exist yet.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

        refreshAnimating = false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back; both sides must use the
     * same keys.
     */
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
    private final static String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private final static String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private final static String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String STATUS_TEXT_KEY = "StatusText";

    /**
     * Managed dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    final static int TRACK_INFO_DIALOG_ID = 2;
    final static int TRACK_INFO_PROGRESS_ID = 3;

    /**
     * The item whose track info is being fetched, or null when no fetch is pending.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the info dialog's description, restored after recreation and reset to 0 for
     * each new result.
     */
    int scrollY;
    private View infoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    boolean trackInfoShowing;
    /**
     * Declared volatile, so a write from any thread is visible to isNewHtml on the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch; cleared when it completes, is cancelled, or fails to open an asset.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True while a spinner was requested before the refresh menu item existed.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh action in the options menu; set for expandable playlists.
     */
    private boolean needRefresh;
    private boolean retainingInstance;
    private MenuItem refreshItem;
    /**
     * Whether the playlist comes from the manager service rather than being built directly; onStop
     * and onRestart read it.
     */
    private boolean playlistExpandable;
    private int toolbarColor;
    private String statusText;
}
