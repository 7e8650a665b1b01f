/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and ringtone
 * setting for it through two services: an audio player service and an audio cache service. The
 * Playlist comes either straight from resource arrays or, when it can be expanded, from a playlist
 * manager service that loads, expands and saves it and answers by local broadcast.
 * PlaylistManagerReceiver swaps the new list in, syncs it with the player service and redraws the
 * rows. onStart binds both services and registers four local receivers; onStop saves, unbinds and
 * unregisters them, clearing the cache service and receiver fields. Context-menu entries carry the
 * row index as item id and an action number as group id. CacheSyncTask reconciles cache entries
 * with files on disk and with what the player reports, and a track-info flow runs from a progress
 * dialog through a background loader to a details dialog.
 */
package com.ixlerel.dev21822.app872507;

import android.Manifest;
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.ixlerel.dev21822.app872507.AudioService.PlaybackState;
import com.ixlerel.dev21822.app872507.CacheItem.CacheItemStatus;
import com.ixlerel.dev21822.app872507.Playlist.AdvanceMode;
import com.ixlerel.dev21822.app872507.Playlist.PlaylistExpander;
import com.ixlerel.dev21822.app872507.Playlist.RepeatMode;
import com.ixlerel.dev21822.app872507.Playlist.ShuffleMode;
import com.ixlerel.dev21822.app872507.Playlist.TriggerMode;

import java.io.File;
import java.io.IOException;

public class Podcast_1600894881_f0d2cb5156 extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance of this activity. When false, the context menu
     * offers no download entries for items that are not yet saved.
     */
    private static boolean downloadMenuEnabled = true;
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Created when the activity is constructed, which happens on the main thread, so runnables
     * posted here, such as showTrackInfo's dialog update, run on the main looper.
     */
    private final Handler uiHandler = new Handler();
    /**
     * True while the track-info dialog (id 2) is meant to be open. It is saved across recreation,
     * and onCreate then loads the playlist with a zero max age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved under
     * "GettingTrackInfo" and cleared when the result arrives or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The six trackInfo strings are what onPrepareDialog shows in the info dialog. A null or empty
     * one hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is saved only while the dialog is
     * showing and applied again after the next layout.
     */
    int infoScrollY;
    /**
     * URI compared by isNewHtml: a live stream whose URI equals it gets no stream lookup, only its
     * title. Being volatile, a write made on any thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup task, kept so that the progress dialog's cancel listener, onDestroy or
     * cancelTrackInfoTask can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * -1 until onCreate resolves the theme. It is also passed to AppHelper.getAppName for the
     * share fallback text.
     */
    int themeId;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * Set when a bind is requested and cleared in onStop. Together with serviceBound it keeps
     * onStart from binding a second time while the first connection is still pending.
     */
    private boolean serviceStarting;
    private ServiceConnection audioServiceConnection;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Plays the role for the cache service that serviceStarting plays for the audio service. The
     * connection callback does not clear it, so after connecting, onStart takes the reload branch
     * through cacheBound.
     */
    private boolean cacheStarted;
    private ServiceConnection cacheServiceConnection;
    /**
     * These four flags gate the ringtone, notification, alarm and share actions in
     * onContextItemSelected. shareEnabled also decides whether the row menu gets a share entry.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When true, the options-menu share item is always shown as an action; otherwise it is removed
     * from the menu.
     */
    private boolean showShareAction;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * pendingRequestCode and pendingItemIndex carry a ringtone request across the permission
     * dialogs and the system settings screen. A value of -1 in either means nothing is waiting.
     */
    private int pendingRequestCode;
    private int pendingItemIndex;
    /**
     * Whether the track arrays describe a list the playlist manager must expand. It chooses
     * between loading through the manager and building in place, and whether onStop and onRestart
     * act on the manager.
     */
    private boolean playlistExpandable;
    /**
     * The list being shown. It is replaced by the manager's result on load or expansion, and after
     * onServiceConnected it can be the very object the audio service holds.
     */
    private Playlist playlist;
    /**
     * autoPlayFirst and autoPlayTrack ask for one automatic start. It is consumed by
     * onServiceConnected or refreshList, whichever first has both a playlist and the service;
     * autoPlayTrack wins when both are set.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retaining;
    private BlinkScheduler blinkScheduler;
    private Runnable progressUpdater;
    /**
     * Means a refresh spinner is wanted but the refresh menu item did not exist yet, so
     * onCreateOptionsMenu must start it. It is saved under "StartProgressWhenActionReady".
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps its refresh item. It is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Last status line. It is kept so it survives recreation through the "StatusText" key.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private View infoDialogView;
    /**
     * Read from PodcastPreferences in onStart. This class still always tells the service player
     * type 2.
     */
    private PlayerType playerType;
    private CacheController dataSource;
    private Toast toast;
    private int lastSeekPosition;
    private int lastProgressPosition;
    private boolean timeVisible;
    private CacheSyncTask cacheSyncTask;
    /**
     * Vibrant toolbar colour. It is updated only when onToolbarSwatchReady gets a value other than
     * -1.
     */
    private int toolbarSwatch;
    /**
     * Display rotation when onCreate ran, or -1 if no display was found.
     */
    private int initialRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none.
     */
    private int autoPlayTrack;

    /**
     * Sets field defaults and builds the two service connections and the two timed runnables. All
     * four capture this activity and read or write its fields directly.
     */
    public Podcast_1600894881_f0d2cb5156() {
        this.themeId = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.lastSeekPosition = -536870913;
        this.lastProgressPosition = -536870913;
        this.serviceBound = false;
        this.serviceStarting = false;
        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.timeVisible = false;
        this.initialRotation = -1;
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
        this.autoPlayTrack = -1;
        // On connect, the service's list and this one are reconciled. If the service already holds
        // a non-empty list that isSameAs this one, the activity adopts the service's instance, so
        // the index and state come from the service. If the service holds no list or an empty one,
        // this list is handed to it. A different non-empty list is left playing untouched.
        this.audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The service instance is read from the binder's serviceRef.
                audioService = ((AudioService) ((ServiceBinder) iBinder).serviceRef.get());
                serviceBound = true;
                // While playlist is still null, because the manager has not answered yet, nothing
                // is synced here, and refreshList does any auto-play once the list arrives.
                if (playlist != null && audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        if (playlist.isSameAs(currentPlaylist)) {
                            // From here on the activity and the service share one Playlist object,
                            // so index and state changes made by either side are seen by the
                            // other.
                            playlist = currentPlaylist;
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                            if (episodeAdapter != null) {
                                episodeAdapter.setPlaylist(currentPlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                        audioService.setActive(true);
                    }
                    // A fresh sync pass runs on each connect, so the cache markers match what the
                    // service is playing now.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    // The explicit track from the intent is played before the autoPlayFirst
                    // fallback. Both requests are cleared, so a later reconnect does not play
                    // again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayFirst = false;
                    } else if (autoPlayFirst) {
                        playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
                // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track
                // now that the service is known.
                supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared. audioService keeps its old value until onDestroy.
                serviceBound = false;
            }
        };
        // Loads the cache from two files in order: selectFile picks the shared audio_cache.dat,
        // then mergeAndLoad merges in this activity's own file. AudioCacheServiceReceiver reacts
        // to the LOADED broadcast for either name with another sync.
        this.cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                audioCacheService = ((AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get());
                cacheBound = true;
                audioCacheService.selectFile("audio_cache.dat");
                audioCacheService.mergeAndLoad("Podcast_1600894881_f0d2cb5156_cache.dat");
                // If the service already plays this list, it is marked active again.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                	audioService.setActive(true);
                }
                // The adapter gets the cache controller so its rows can show download state.
                EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                if (episodeAdapter != null) {
                    episodeAdapter.setCacheController(audioCacheService);
                }
                // A sync is started here as well, because the cache connection can arrive after
                // the audio connection's pass has already run.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // The adapter is detached as well, so no row keeps using a service that has gone
                // away.
                cacheBound = false;
                audioCacheService = null;
                EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
                if (episodeAdapter != null) {
                    episodeAdapter.setCacheController(null);
                }
            }
        };
        // Each run flips the current-time label. timeVisible holds the state the next run applies:
        // starting from false, the first run hides the label and the second shows it again.
        this.blinkScheduler = new BlinkScheduler(new Runnable() {

            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (timeVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeVisible = !timeVisible;
                }
            }
        });
        this.progressUpdater = new Runnable() {

            // Shows the service's position on the seek bar and the time label, then posts itself
            // again one second later while the service is playing. Once playback stops the chain
            // ends until something posts it again.
            @Override
            public void run() {
                int progress;
                // Runs as a no-op before the service is bound or after onStop has dropped the seek
                // bar.
                if (audioService == null || seekBar == null) {
                    return;
                }
                progress = audioService.getCurrentPosition();
                // A position of -1 means none is known. The label then reads 0:00, and the seek
                // bar clamps the value to its range and shows the start.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    // The label is looked up on first use and kept afterwards.
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatPosition(progress));
                    }
                } else {
                    seekBar.setProgress(progress);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    /**
     * The request code keeps PendingIntents for different requests apart, because the platform
     * treats intents that differ only in extras as the same PendingIntent. With flags 0, an
     * existing match is returned unchanged.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int track, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, track, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService: the track index, player type 2, the playlist id
     * when known, the manager's prefix, the title when non-empty, and a nested PendingIntent
     * wrapping the manager's load intent for the playlist JSON file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int track, String title) {
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", track);
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1600894881_f0d2cb5156_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
        	intent.putExtra("com.ixlerel.dev21822.app872507.extra.TITLE", title);
        }
        Intent playlistLoadIntent = Podcast_1600894881_f0d2cb5156_PlaylistManager.createLoadIntent(context, "Podcast_1600894881_f0d2cb5156_playlist.json");
        // The nested PendingIntent gets its own fresh request code from RequestCodes.next().
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return intent;
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem currentItem = playlist.getItem(index);
                if (currentItem != null) {
                    menu.setHeaderTitle(currentItem.title);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Two layouts follow. Remote, downloadable items that are not yet saved get
                // download and stream choices based on their cache status. Local, non-downloadable
                // or saved items get play controls driven by playlist.state.
                if (audioCacheService != null) {
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.isLocal() &&
                            !audioCacheService.isSaved(currentItem.uri)) {
                        if (downloadMenuEnabled) {
                            CacheItemStatus downloadStatus;
                            // Downloading is offered only when the item is not queued,
                            // downloading, downloaded or playing. A STREAMING item, for example,
                            // gets Download but not Download and play, which also needs a status
                            // other than STREAMING.
                            boolean canDownload = audioCacheService != null
                                    && (downloadStatus = audioCacheService.getStatus(currentItem.uri)) != CacheItemStatus.QUEUED
                                    && downloadStatus != CacheItemStatus.DOWNLOADING
                                    && downloadStatus != CacheItemStatus.DOWNLOADED
                                    && downloadStatus != CacheItemStatus.PLAYING;
                            if (canDownload) {
                                if (audioCacheService.getStatus(currentItem.uri) != CacheItemStatus.STREAMING) {
                                    menu.add(11, index,
                                            0, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(12, index, 0,
                                        R.string.audio_context_menu_download);
                            }
                        }
                        // Cancel appears only while the download is running.
                        if (audioCacheService != null &&
                                audioCacheService.getStatus(
                                        currentItem.uri) == CacheItemStatus.DOWNLOADING) {
                            menu.add(13, index, 0,
                                    R.string.audio_context_menu_cancel_download);
                        }
                        CacheItemStatus streamStatus;
                        // Streaming is offered for any status except STREAMING, DOWNLOADING,
                        // DOWNLOADED and PLAYING.
                        boolean canStream = audioCacheService != null
                                && (streamStatus = audioCacheService.getStatus(currentItem.uri)) != CacheItemStatus.STREAMING
                                && streamStatus != CacheItemStatus.DOWNLOADING
                                && streamStatus != CacheItemStatus.DOWNLOADED
                                && streamStatus != CacheItemStatus.PLAYING;
                        if (canStream) {
                            menu.add(14, index, 0,
                                    R.string.audio_context_menu_stream);
                        }
                        // A row counts as current only when the service holds a list that isSameAs
                        // this one and this list's current index is the row.
                        boolean isCurrentFile = (audioService != null && playlist.isSameAs(audioService.getPlaylist()))
        						&& playlist.isCurrentIndex(index);
                        if (isCurrentFile && audioService.isPlaying()) {
                            menu.add(16, index, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        // In this layout, stop and rewind follow the service's own playing and
                        // paused checks, and rewind also needs a position past zero. A row that is
                        // not current can still be rewound when the cache holds saved progress for
                        // it.
                        if (isCurrentFile && (audioService.isPlaying() || audioService.isPaused())) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                            if (audioService != null && audioService.getCurrentPosition() > 0) {
                                menu.add(18, index, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getProgress(currentItem.uri) > 0) {
                            menu.add(18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else {
                    	boolean isCurrentFile = (audioService != null && playlist.isSameAs(audioService.getPlaylist()))
                                && playlist.isCurrentIndex(index);
                        // This layout reads the state stored on the playlist instead of asking the
                        // service.
                        PlaybackState state = playlist.state;
                        // Play is offered unless this row is the current one and already Playing.
                        // Pause also covers Preparing, and stop covers any state except Stopped.
                        if (!(isCurrentFile && state == PlaybackState.Playing)) {
                            menu.add(15, index, 0,
                                    R.string.audio_context_menu_play);
                        }
                        if (isCurrentFile) {
                            if (state == PlaybackState.Playing ||
                                    state == PlaybackState.Preparing) {
                                menu.add(16, index, 0,
                                        R.string.audio_context_menu_pause);
                            }
                            if (state != PlaybackState.Stopped) {
                                menu.add(17, index, 0,
                                        R.string.audio_context_menu_stop);
                            }
                            if (audioService != null && audioService.getCurrentPosition() > 0) {
                                menu.add(18, index, 0,
                                        R.string.audio_context_menu_rewind);
                            }
                        } else if (audioCacheService.getProgress(currentItem.uri) > 0) {
                            menu.add(18, index, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                        // Delete appears only for items the cache reports as saved.
                        if (currentItem != null &&
                                audioCacheService.isSaved(currentItem.uri)) {
                            menu.add(19, index, 0,
                                    R.string.audio_context_menu_delete);
                        }
                    }
                }
                // Share is added whether or not the cache service is bound.
                if (shareEnabled) {
                    menu.add(4, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds the share text. It takes the title, then in parentheses whichever of artist, album
     * and date exist, joined by commas, then a space and the URI, and passes the result to the
     * listening_to string. For title T, album B and no artist or date, the label is "T (B) "
     * followed by the URI. Without a title only the URI is used, and with neither an empty label
     * goes into the string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String itemLabel = "";
        if (!(audioItem == null || audioItem.title == null || audioItem.title.length() <= 0)) {
            boolean hasArtist;
            boolean hasAlbum;
            boolean hasDate;
            String syntheticTitle = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String date = audioItem.date;
            hasArtist = artist != null && artist.length() > 0;
            hasAlbum = album != null && album.length() > 0;
            hasDate = date != null && date.length() > 0;
            if (hasArtist || hasAlbum || hasDate) {
                syntheticTitle += " (";
                if (hasArtist) {
                    syntheticTitle += artist;
                    if (hasAlbum) {
                        syntheticTitle += ", " + album;
                    }
                    if (hasDate) {
                        // The stored date is parsed and formatted as an abbreviated date in the
                        // device's locale.
                        syntheticTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasAlbum) {
                    syntheticTitle += album;
                    if (hasDate) {
                        syntheticTitle += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (hasDate) {
                    syntheticTitle += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                syntheticTitle += ")";
            }
            // This check always passes here, because the title tested above is non-empty, so a
            // space always separates it from the URI.
            if (syntheticTitle.length() > 0) {
                syntheticTitle += " ";
            }
            itemLabel = syntheticTitle + audioItem.uri;
            return getString(R.string.listening_to, itemLabel);
        }
        if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            itemLabel = audioItem.uri;
        }
        return getString(R.string.listening_to, itemLabel);
    }

    /**
     * Stores the request, then either asks for storage write permission or, if it is already
     * granted, acts at once. The type doubles as the permission request code, so
     * onRequestPermissionsResult can tell which sound to set. Types 1, 2 and 3 map to sound types
     * 1, 2 and 4; an alarm request of type 3, for example, calls setAsSound(index, 4).
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, a confirm dialog comes first. OK requests
            // the permission with the stored code, while Cancel, back or any other dismissal
            // clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1600894881_f0d2cb5156.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // When no rationale is needed, the system dialog is shown directly, and the pending
            // fields stay set until its result arrives.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        switch (type) {
            case 1:
                setAsSound(index, 1);
                break;
            case 2:
                setAsSound(index, 2);
                break;
            case 3:
                setAsSound(index, 4);
                break;
        }
        // Cleared after acting, so a later write-settings result does not repeat the request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing maxAge in milliseconds.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.action.LOAD", null, this,
                Podcast_1600894881_f0d2cb5156_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", "Podcast_1600894881_f0d2cb5156_playlist.json");
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The pending task and item are cleared at once on the calling thread. The dialog work is
     * posted to the UI handler, so it runs on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    String shoutcastInfo;
                    // The progress dialog (id 3) is removed before the details dialog (id 2) is
                    // shown.
                    removeDialog(3);
                    // With no result, or with the object AudioResult.empty() returns, only the
                    // item title is shown and the stream text is empty, which hides that section.
                    if (result == null || result == AudioResult.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // A non-empty song title goes under the item title, after a blank
                            // line.
                            trackInfoTitle = item.title + separator + separator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero streamStatus reads as online. Current and unique listeners,
                        // peak, maximum and bitrate then follow, one per line.
                        shoutcastInfo = getString(result.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastInfo += separator + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastInfo += separator + getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastInfo += separator + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied, so onPrepareDialog hides their sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The new dialog always opens scrolled to the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The steps showTrackInfo takes, for the track-info helpers: hand a result over, drop the
    // finished task, drop the pending item, and start the new dialog scrolled to the top.
    static void handleAudioResult(Podcast_1600894881_f0d2cb5156 activity, AudioItem item, AudioResult result) {
        activity.showTrackInfo(item, result);
    }

    /**
     * cancel(true) lets the running task be interrupted. Clearing the field keeps later cancel
     * paths from acting on a finished task.
     */
    static void cancelTrackInfoTask(Podcast_1600894881_f0d2cb5156 activity) {
        if (activity.pendingTask != null) {
            activity.pendingTask.cancel(true);
            activity.pendingTask = null;
        }
    }

    static void clearPendingItem(Podcast_1600894881_f0d2cb5156 activity) {
        activity.pendingItem = null;
    }

    static void resetInfoScroll(Podcast_1600894881_f0d2cb5156 activity) {
        activity.infoScrollY = 0;
    }

    /**
     * Applies the mode to the service and to this list, stores its enum name under REPEAT_MODE,
     * and shows toastMessage when it is non-empty. One Toast is reused, so quick taps replace its
     * text instead of stacking new toasts.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // The preferences file name is the package name plus ".SoundBoardActivity". commit writes
        // synchronously before the toast is shown.
        SharedPreferences sharedPreferences = getSharedPreferences("com.ixlerel.dev21822.app872507" + ".SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (!(toastMessage == null || toastMessage.length() <= 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * The same listener serves OK and Cancel. It tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Confirms with the user, then opens the system screen that lets this package write settings.
     * Request code 50 brings the answer to onActivityResult, which resumes the stored request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package name in this URI has to match the app's own, so the settings
                        // screen opens on this app.
                        intent.setData(Uri.parse("package:com.ixlerel.dev21822.app872507"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /** Brings the given playlist in line with the one the audio service currently holds. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Skipped when the service or the new list is missing. When the service holds no list, the
        // new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // Index recovery runs only when the service's list is not isEqual to the shown
                // one. If the service's list is not isSameAs newPlaylist either, the method
                // returns without handing anything over.
                if (!currentPlaylist.isEqual(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item matches the service's current
                    // item. Otherwise the current item is searched in newPlaylist, first as an
                    // item and then by URI. For example, a service index of -1 while it plays URI
                    // U, with U at index 5 of the new list, gives index 5.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.isSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The state is copied whenever the service has a list, so the rows show the
                // service's playback state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    @Override
    public final void onEpisodeClick(int track) {
        if (track < 0) {
            return;
        }
        Intent i = new Intent(this, Podcast_1600894881_f0d2cb5156_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", track);
        Podcast_1600894881_f0d2cb5156_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, i));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1600894881_f0d2cb5156_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // Play hands this list to the service and starts its current index, or index 0
                // when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list, it moves the track itself. Otherwise only this
                // list's current index moves and the rows are redrawn to show it.
                if (isPlaylistPlaying()) {
                	startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // MANUAL advance mode is passed, as for a user press.
                        playlist.advance(AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                ShuffleMode shuffleMode;
                String shuffleText;
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    shuffleText = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    shuffleText = getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves the shown list's mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF again.
                RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateEpisodeContextMenu. A value of -1 goes to
        // super.
        int index = item.getItemId();
        if (index != -1) {
            boolean rewound;
            Intent playIntent;
            // Every handled group returns true, even when its guards stop it from acting. Unknown
            // groups go to super.
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 set the ringtone, notification or alarm sound when enabled.
                    // Without write-settings permission the system screen comes first; otherwise
                    // setRingtoneWithPermission checks storage permission next.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    // Share uses buildTrackLabel for the row's item and falls back to the app name
                    // when the label is empty. A missing item or list gives a toast instead of a
                    // share.
                    if (shareEnabled) {
                        playIntent = null;
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(index);
                            if (currentItem != null) {
                                String shareLabel = buildTrackLabel(currentItem);
                                if (shareLabel.length() == 0) {
                                    shareLabel = getString(R.string.listening_to, AppHelper.getAppName(this, themeId));
                                }
                                playIntent = new Intent(Intent.ACTION_SEND);
                                playIntent.setType("text/plain");
                                playIntent.putExtra(Intent.EXTRA_TEXT, shareLabel);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (playIntent != null) {
                            startActivity(playIntent);
                        }
                    }
                    break;
                case 6: // track info
                    // Track info stores the item and opens the progress dialog. onPrepareDialog
                    // for id 3 then starts the lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // download and play
                	if (playlist != null) {
                		AudioItem itemDownloadAndPlay = playlist.getItem(index);
                		if (itemDownloadAndPlay != null && itemDownloadAndPlay.isDownloadable()) {
                			// Live streams are skipped. A play PendingIntent for this index is
                			// built first and sent with autoPlay true, either to the bound
                			// service's startDownload or, when the service is not bound, as the
                			// AUTOPLAY_INTENT extra of a DOWNLOAD start intent.
                			if (!itemDownloadAndPlay.type.isLiveStream()) {
                				// Each request takes a new code, so an earlier download-and-play
                				// PendingIntent with other extras is not returned in its place.
                				int requestCode = RequestCodes.next();
                				String defaultTitle = itemDownloadAndPlay.title;
                				PendingIntent autoPlayPendingIntent =
                						createPlayPendingIntent(this, playlist,
                								index, defaultTitle, requestCode);
                				if (autoPlayPendingIntent != null) {
                					if (audioCacheService != null) {
                						String uri = itemDownloadAndPlay.uri;
                						boolean retry = false;
                						boolean autoPlay = true;
                						audioCacheService.startDownload(uri, retry, autoPlay,
                								autoPlayPendingIntent);
                					} else {
                						Intent downloadIntent =
                								new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null,
                										getApplicationContext(), AudioCacheService.class);
                						downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI",
                								itemDownloadAndPlay.uri);
                						downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", true);
                						downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY_INTENT",
                								autoPlayPendingIntent);
                						startService(downloadIntent);
                					}
                					getAnalyticsEventName();
                					getActivityTitleForAnalytics();
                				} else {
                					Toast.makeText(this,
                							R.string.error_unable_to_start_audio_service,
                							Toast.LENGTH_LONG).show();
                				}
                			}
                		}
                	}
                	break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem itemToDownload = playlist.getItem(index);
                        // A plain download calls the bound service's download with false, or sends
                        // a DOWNLOAD intent with AUTOPLAY false. Live streams and non-downloadable
                        // items are ignored.
                        if (itemToDownload != null && itemToDownload.isDownloadable()) {
                            if (!itemToDownload.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(itemToDownload.uri, false);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", itemToDownload.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancel has no fallback intent, so without a bound cache service it does
                    // nothing.
                    if (!(playlist == null || audioCacheService == null)) {
                        AudioItem itemToCancel = playlist.getItem(index);
                        if (itemToCancel != null) {
                            audioCacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                    break;
                case 14: // stream
                case 15: // play
                    // Stream and play share one path, and playTrackAt resumes at any saved
                    // position.
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    // Pause and stop act only on the row that is the service's current track. The
                    // service is marked active with player type 2 before the intent goes out.
                    if (!(audioService == null || playlist == null)) {
                        boolean isCurrentFile = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentFile) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17: // stop
                    if (!(audioService == null || playlist == null)) {
                        boolean isCurrentFile = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isCurrentFile) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 18: // rewind
                    // Rewinding the current track seeks the service to 0 and clears its saved
                    // progress. Any other row only has its saved progress cleared, which needs the
                    // cache service. The rows are redrawn only if one of these happened.
                    if (!(audioService == null || playlist == null)) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            rewound = true;
                        } else {
                            rewound = false;
                        }
                        if (rewound) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete download
                    // Delete goes through the bound cache service, or through a DELETE start
                    // intent carrying the URI when it is not bound.
                    if (playlist != null) {
                        AudioItem itemToDelete = playlist.getItem(index);
                        if (itemToDelete != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(itemToDelete.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", itemToDelete.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1600894881_f0d2cb5156_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declaring a fixed size means adapter changes do not make the RecyclerView re-measure
        // itself.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppHelper.getThemeResId(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // These keys must match the ones onSaveInstanceState writes, including the spelling
            // "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            AudioItem savedItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = savedItem;
            // A saved pending item means a lookup was under way when the activity was destroyed.
            gettingTrackInfo = savedItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            String currentStatusText = savedInstanceState.getString("StatusText");
            statusText = currentStatusText;
            if (currentStatusText != null) {
                setStatusText(currentStatusText);
            }
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // autoPlayFirst starts false on every create, so here only an AutoPlayTrack extra leads to
        // automatic playback.
        autoPlayFirst = false;
        // This activity starts work only when the manager is neither loading nor expanding. If it
        // is busy, the result arrives later through PlaylistManagerReceiver.
        if (!Podcast_1600894881_f0d2cb5156_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean canExpandPlaylist = Playlist.isExpandable(this, R.array.Podcast_1600894881_f0d2cb5156_track_types, R.array.Podcast_1600894881_f0d2cb5156_track_files);
            playlistExpandable = canExpandPlaylist;
            if (canExpandPlaylist) {
                needRefreshAction = true;
                // When a track-info dialog or lookup is being restored, the load passes 0 as the
                // maximum age instead of a day.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else {
                // A list that needs no expansion is built in place from the file, title,
                // description and type arrays, with manual trigger, the current shuffle mode and
                // no repeat, and is shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Podcast_1600894881_f0d2cb5156/podcast_playlist_3";
                PlaylistExpander tracks = expander.addTracks(this, R.array.Podcast_1600894881_f0d2cb5156_track_files,
                        R.array.Podcast_1600894881_f0d2cb5156_track_titles,
                        R.array.Podcast_1600894881_f0d2cb5156_track_descriptions,
                        R.array.Podcast_1600894881_f0d2cb5156_track_types);
                tracks.triggerMode = TriggerMode.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = RepeatMode.OFF;
                tracks.activityClassName = "com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156_Episode";
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, expandability is computed here. After
            // recreation the saved values are kept instead.
            if (savedInstanceState == null) {
                boolean canExpandPlaylist = Playlist.isExpandable(this, R.array.Podcast_1600894881_f0d2cb5156_track_types, R.array.Podcast_1600894881_f0d2cb5156_track_files);
                playlistExpandable = canExpandPlaylist;
                needRefreshAction = canExpandPlaylist;
            }
            // A running expansion shows the refresh spinner, deferred until the menu exists if
            // needed.
            if (Podcast_1600894881_f0d2cb5156_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.PlacementType.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling acts only when a task exists. Otherwise the platform just
                        // dismisses the dialog and pendingItem stays set.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.PlacementType.CONTENT);
	}

    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean consumed;
        boolean isCurrentPlaylist;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the list, so
                // refreshList can scroll back to it.
                saveListPosition();
                expandPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
                String shareLabel = "";
                // When the service has a current track, the now-playing text is shared, except for the
                // no_track placeholder, followed by the URI. Otherwise the label is built from the
                // playlist's current item. The app title is used as a last resort.
                if (audioService == null || !audioService.hasCurrentTrack()) {
                    if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                        shareLabel = buildTrackLabel(playlist.getCurrentItem());
                    }
                } else {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (!nowPlayingText.equals(getString(R.string.no_track))) {
                            shareLabel = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (shareLabel.length() > 0) {
                            shareLabel = shareLabel + " ";
                        }
                        shareLabel = shareLabel + playingItem.uri;
                    }
                }
                // When neither source gave any text, the app name is shared instead.
                if (shareLabel.length() == 0) {
                    shareLabel = getString(R.string.listening_to, AppHelper.getAppName(this, themeId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareLabel);
                startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.goto_current_track:
                // goto_current_track opens the episode screen at the current index, but only when
                // the service holds this list and the list has a current index. Otherwise a toast
                // explains that there is no current track.
                isCurrentPlaylist = false;
                int trackIndex = -1;
                if (playlist != null && audioService != null) {
                    isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();
                }
                if (!isCurrentPlaylist || trackIndex == -1) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    consumed = true;
                    break;
                }
                intent = new Intent(this, Podcast_1600894881_f0d2cb5156_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", trackIndex);
                Podcast_1600894881_f0d2cb5156_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // The three repeat items set the mode without a toast. Without a playlist they
                    // are not consumed and go to super.
                    RepeatMode mode = RepeatMode.OFF;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            mode = RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            mode = RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            mode = RepeatMode.ALL_TRACKS;
                            break;
                    }
                    setRepeatMode(mode, null);
                    consumed = true;
                } else {
                    consumed = false;
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                switch (item.getItemId()) {
                    case R.id.shuffle_mode_on:
                        shuffleMode = ShuffleMode.SHUFFLE;
                        break;
                    case R.id.shuffle_mode_off:
                        shuffleMode = ShuffleMode.SEQUENTIAL;
                        break;
                }
                consumed = false;
                break;
            default:
                consumed = false;
                break;
        }
        if (consumed || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled when showingTrackInfo is false or the layout was never inflated.
            if (showingTrackInfo && infoDialogView != null) {
                TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or null title shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are hidden together when its field is
                // null or empty, and shown with the text otherwise. The album, year, stream and
                // description sections below follow the same pattern.
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                        // The description is the last section, so returning here skips only the
                        // scroll restore.
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted, so it applies after the text has been laid out and
                        // the content is tall enough to scroll.
                        scrollView.post(new Runnable() {

                            @Override
                            public void run() {
                                scrollView.scrollTo(0, infoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;
            // Track-info loading picks one of three loaders. Live streams get an InfoTask,
            // unless their URI equals lastBadHtml, in which case only the title is shown. Asset
            // files get a MetadataLoader on the file, every other item one on its URI. pendingTask
            // is set before execute so the progress dialog's cancel listener can stop it.
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackLoadListener listener = new TrackLoadListener(this, item);
                        InfoTask streamInfoTask = new InfoTask(listener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, item);
                    if (item.isAsset()) {
                        MetadataLoader assetFileInfoTask = new MetadataLoader(callback);
                        pendingTask = assetFileInfoTask;
                        try {
                            // An asset URI is relative to the playlist's folder when there is one:
                            // folder audio and URI a.mp3 open audio/a.mp3.
                            String filename = item.uri;
                            String path = this.playlist.folder;
                            if (!(path == null || "".equals(path))) {
                                filename = path + "/" + filename;
                            }
                            assetFileInfoTask.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        MetadataLoader metadataLoader = new MetadataLoader(callback);
                        pendingTask = metadataLoader;
                        metadataLoader.execute(item.uri);
                    }
                }
            } else if (uiHandler != null) {
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem playerItem = menu.findItem(R.id.goto_current_track);
        if (playerItem != null) {
            boolean currentIsPlaying = false;
            if (playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1) {
                currentIsPlaying = true;
            }
            playerItem.setVisible(currentIsPlaying);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus currentStatus = Podcast_1600894881_f0d2cb5156_PlaylistManager.getStatus(this);
            if (currentStatus == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
                return;
            }
            if (currentStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // The pending item is saved only while a lookup is running, so its absence tells
            // onCreate that none was.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        String badHtml = lastBadHtml;
        outState.putString("LastBad7Html", badHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoDialogView != null) {
            View scrollView = infoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The audio service is bound here but not started. Later play intents start it.
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }


        if (!this.cacheBound && !this.cacheStarted) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            this.cacheStarted = true;
            Intent intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.cacheBound && this.audioCacheService != null) {
            this.audioCacheService.selectFile("audio_cache.dat");
            this.audioCacheService.mergeAndLoad("Podcast_1600894881_f0d2cb5156_cache.dat");
        }


        // Each receiver is registered with the local broadcast manager only while its field is
        // null. onStop unregisters it and sets the field back to null.
        if (this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixlerel.dev21822.app872507.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixlerel.dev21822.app872507.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, managerFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only when it comes from the manager and no save or expansion is
        // already running.
        if (playlistExpandable && !Podcast_1600894881_f0d2cb5156_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A binding still waiting for its connection, or whose service was lost, is released too.
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The adapter loses its controller before audioCacheService is cleared, so rows drawn
        // after this do not reach an unbound service.
        EpisodeAdapter adapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        // The save is requested before unbinding. audioCacheService may already be null here, and
        // requestSave receives it as it is.
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so they are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int mutedSwatch) {
        if (vibrantSwatch != -1) {
            toolbarSwatch = vibrantSwatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the text for saving, then shows it in the track title view. That view is looked up
     * again after onStop or playTrackAt has cleared it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for ringtones only. Notification and alarm types skip the
     * telephony check. On success SetRingtoneService gets the item, the playlist folder and the
     * type; each failure shows its own toast.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem;
            if (playlist != null) {
                audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev21822.app872507.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlerel.dev21822.app872507.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev21822.app872507.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Types 1, 2 and 4 name the sound in messages. Any other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    private static String getAnalyticsEventName() {
    	// Returns "podcast_event".
    	return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. The
     * manager's current playlist is first set to an expander result carrying the list's id, manual
     * trigger, the current shuffle mode, no repeat and the episode activity name, with no tracks
     * added here; the array ids travel in the intent. The spinner starts now, and
     * PLAYLIST_EXPANDED later stops it.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1600894881_f0d2cb5156_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Podcast_1600894881_f0d2cb5156/podcast_playlist_3";
        expander.triggerMode = TriggerMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.activityClassName = "com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156_Episode";
        Podcast_1600894881_f0d2cb5156_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1600894881_f0d2cb5156_track_files);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1600894881_f0d2cb5156_track_titles);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1600894881_f0d2cb5156_track_descriptions);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1600894881_f0d2cb5156_track_types);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", "Podcast_1600894881_f0d2cb5156_playlist.json");
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, or otherwise updates it with the current list and cache
     * controller. It then scrolls back to the saved row and consumes any auto-play request.
     */
    private void refreshList() {
    	if (recyclerView == null) {
    		return;
    	}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new EpisodeAdapter(this, this, this, playlist,
            		audioCacheService, R.layout.podcast_list_row_podcast_1600894881_f0d2cb5156));
        } else {
            EpisodeAdapter episodeAdapter = (EpisodeAdapter) recyclerView.getAdapter();
            if (episodeAdapter != null) {
                episodeAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    episodeAdapter.setCacheController(audioCacheService);
                }
            }
        }
        restoreListPosition();
        // Auto-play needs both a list and the service; if either is missing, the request stays for
        // onServiceConnected. A start happens only when the service is stopped, or paused on a
        // different list. For example, when it is paused on this same list, an autoPlayTrack
        // request is cleared without playing.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a request, nothing more is done.
                if (!autoPlayFirst) {
                    return;
                }
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private ShuffleMode getShuffleMode() {
    	// The shown list's mode wins, then the service's mode, then SEQUENTIAL.
    	ShuffleMode currentShuffle;
        if (playlist != null) {
            currentShuffle = playlist.shuffleMode;
        } else if (audioService != null) {
            currentShuffle = audioService.getShuffleMode();
        } else {
            currentShuffle = ShuffleMode.SEQUENTIAL;
        }
        return currentShuffle;
    }

    /**
     * Moves this list's current index, then plays the item the adapter returns for that index.
     * With no adapter or no item, nothing is sent to the service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        EpisodeAdapter episodeAdapter = (EpisodeAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (episodeAdapter != null) {
            audioItem = (AudioItem) episodeAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // A saved progress of 0 or more is sent as the seek position, so playback resumes
                // where it stopped. A negative value means nothing is saved.
                int savedPosition = audioCacheService.getProgress(audioItem.uri);
                if (savedPosition >= 0) {
                    intent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", savedPosition);
                }
            }
            startService(intent);
            titleView = null;
            // If the service is not bound yet, the play intent also binds it and marks the bind as
            // pending.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the row saved under listIndex in this activity's preferences, or to row 0 if
        // none is saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            final LinearLayoutManager llm = this.layoutManager;
            if (llm != null) {
                llm.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // When no row is fully visible, findFirstCompletelyVisibleItemPosition returns -1, which
        // is stored as 0. The playlist's state name and current index are saved with it.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.state.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list that isSameAs this one, whether it is playing, paused
     * or stopped.
     */
    private boolean isPlaylistPlaying() {
    	return this.audioService != null && this.playlist != null &&
    			this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API level 23 there is no runtime check, and true is returned.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (!Settings.System.canWrite(this)) {
            can = false;
        }
        return can;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony being present. Only PHONE_TYPE_NONE
        // reports its absence.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the spinner in the refresh item when that item exists. Otherwise progressStarted
     * records that onCreateOptionsMenu should start it. Once the spinner is shown, progressStarted
     * is false.
     */
    private void startRefreshProgress() {
        boolean deferred = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            deferred = true;
        }
        progressStarted = deferred;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressStarted = false;
    }

    /**
     * Hands the list to the manager through its static slot and asks it to save the list to the
     * playlist JSON file.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.action.SAVE", null, this, Podcast_1600894881_f0d2cb5156_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", "Podcast_1600894881_f0d2cb5156_playlist.json");
        Podcast_1600894881_f0d2cb5156_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with playback. It
     * returns true when it changed any entry, and only then does onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // A local copy, so onStop clearing the field can't reach a pass under way.
            AudioCacheService audioCacheService = Podcast_1600894881_f0d2cb5156.this.audioCacheService;
            // No playlist or no bound cache service means there is nothing to reconcile, and false
            // is returned.
            if (playlist == null || audioCacheService == null) {
                return false;
            }

            boolean changed = false;
            // Storage and network availability are read once for the whole pass.
            boolean storageMounted = NetworkState.isExternalStorageAvailable();
            boolean canDownload = NetworkState.isAvailable();
            if (audioService != null) {
                boolean currentlyPlaying = playlist.isSameAs(audioService.getPlaylist());
                AudioItem currentItem = currentlyPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                int playlistCount = playlist.size();
                // isCancelled is checked for each item, so onStop's cancel stops the loop between
                // items.
                for (int index = 0; index < playlistCount && !isCancelled(); index++) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String baseUrl = audioItem.uri;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);
                        if (audioCacheService.hasEntry(baseUrl)) {
                            boolean fileExists;
                            CacheItem item = audioCacheService.getItem(baseUrl);
                            // A pinned entry whose file is gone is unpinned. A downloaded entry
                            // that is not pinned is pinned if its file exists and reset to NONE if
                            // not. When storage is not mounted, every file counts as missing.
                            if (item.pinned) {
                                fileExists = storageMounted && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists();
                                if (!fileExists) {
                                    audioCacheService.setPinned(baseUrl, false);
                                    changed = true;
                                }
                            } else if (item.status == CacheItemStatus.DOWNLOADED) {
                                fileExists = storageMounted && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists();
                                if (fileExists) {
                                    audioCacheService.setPinned(baseUrl, true);
                                } else {
                                    audioCacheService.setStatus(baseUrl, CacheItemStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItemStatus status = item.status;
                            // Queued downloads resume when the network is available, except live
                            // streams and non-downloadable items. A PLAYING or STREAMING marker on
                            // any item that is not the service's current one becomes STOPPED.
                            if (canDownload && status == CacheItemStatus.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.download(audioItem.uri, false);
                                }
                            } else if ((status == CacheItemStatus.PLAYING || status == CacheItemStatus.STREAMING) && (!currentlyPlaying || !isCurrentItem)) {
                                audioCacheService.setStatus(baseUrl, CacheItemStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's marker comes from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves it
                        // unchanged.
                        if (currentlyPlaying && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(baseUrl, CacheItemStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(baseUrl, CacheItemStatus.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(baseUrl, CacheItemStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the service only the pin and file checks run. Entries whose state
                // already matches are skipped with continue and do not count as a change.
                int playlistCount = playlist.size();
                for (int index = 0; index < playlistCount && !isCancelled(); index++) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String baseUrl = audioItem.uri;
                        if (audioCacheService.hasEntry(baseUrl)) {
                            boolean fileExists;
                            CacheItem item = audioCacheService.getItem(baseUrl);
                            if (item.pinned) {
                                fileExists = storageMounted && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists();
                                if (fileExists) {
                                    continue;
                                }
                                audioCacheService.setPinned(baseUrl, false);
                            } else if (item.status != CacheItemStatus.DOWNLOADED) {
                            	continue;
                            } else {
                                fileExists = storageMounted && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(audioCacheService.getFilePath(item.fileName)).exists();
                                if (fileExists) {
                                    audioCacheService.setPinned(baseUrl, true);
                                } else {
                                    audioCacheService.setStatus(baseUrl, CacheItemStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task or a false result, autoboxed to Boolean.FALSE, skips the redraw.
            if (!(isCancelled() || result == Boolean.FALSE || recyclerView == null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts. Status changes redraw the rows, deletions of items in this
     * list show a toast, a load of either cache file starts a sync and redraws, and errors with
     * text show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromUri;
            if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (!(!"com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED".equals(action) &&
                    !"com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                fromUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0 || playlist == null)) {
                	playlist.indexOf(fromUri);
                }
            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED".equals(action)) {
                fromUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
                if (!(fromUri == null || fromUri.length() <= 0 || playlist == null || playlist.indexOf(fromUri) == -1)) {
                    Toast.makeText(Podcast_1600894881_f0d2cb5156.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED".equals(action)) {
                // For LOADED, the extra read is a file name, not a URI, though it goes into the
                // same variable.
                fromUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
                if (fromUri != null && (fromUri.equals("audio_cache.dat")
                		|| fromUri.equals("Podcast_1600894881_f0d2cb5156_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1600894881_f0d2cb5156.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles player broadcasts, but every broadcast is ignored unless the service holds this
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			if (!isPlaylistPlaying()) {
				return;
			}
            int position;
            // State changes redraw the rows. Position changes move the seek bar and time label
            // when the bar exists. Errors become the status text.
            if ("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatPosition(position));
                    }
                }
            } else if ("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev21822.app872507.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev21822.app872507.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev21822.app872507.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. A loaded or expanded list replaces the shown one, a failed
     * load falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean serviceTakesList;
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before the swap, while
                // playlist is still the old one. The answer is yes when the service holds no list,
                // or holds one that isSameAs the old list.
                if (audioService == null) {
                    serviceTakesList = false;
                } else if (audioService.getPlaylist() == null) {
                    serviceTakesList = true;
                } else {
                    serviceTakesList = audioService.getPlaylist().isSameAs(playlist);
                }
                // Repeat and shuffle are read from the old list before the swap, because
                // getShuffleMode reads the field about to be replaced. They are then carried onto
                // the new list.
                RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode currentShuffle = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1600894881_f0d2cb5156_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // A loaded list is saved back to file. The expanded branch below does not do
                    // this, because its EXPAND intent already asked the manager to save.
                    savePlaylistToFile();
                    if (serviceTakesList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built from the resources.
                expandPlaylistFromResources();
            } else if ("com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    serviceTakesList = false;
                } else if (audioService.getPlaylist() == null) {
                    serviceTakesList = true;
                } else {
                    serviceTakesList = audioService.getPlaylist().isSameAs(playlist);
                }
                RepeatMode currentRepeat = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
                ShuffleMode currentShuffle = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1600894881_f0d2cb5156_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceTakesList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshProgress();
            } else if (!"com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.ixlerel.dev21822.app872507.Podcast_1600894881_f0d2cb5156.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                        	stopRefreshProgress();
                        	break;
                        default:
                        	break;
                    }
                }
            }
        }
    }
}
