/*
 * Shows a podcast's episodes in a RecyclerView and lets the user play, stream, download, rewind,
 * delete, share or install an episode as ringtone, notification or alarm sound. Playback runs in
 * AudioService and downloads run in AudioCacheService. onStart binds both services and registers
 * four local broadcast receivers, and onStop undoes all of that. The playlist is built at once
 * from four resource arrays, or, when it is expandable, it comes from the playlist manager service
 * through that manager's static slot plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. The
 * connections, receivers and CacheSyncTask all share the playlist, audioService and cacheService
 * fields, and each sync pass brings cache states in line with files on disk and the player.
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
 * The activity is its own view-click, episode-click and context-menu listener, which is why
 * refreshList passes `this` to the EpisodeAdapter three times.
 */
public class Podcast_1600505409_ea2d65b73f extends AndromoActivity implements View.OnClickListener, EpisodeAdapter.EpisodeClickListener, EpisodeAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares it; when false, onCreateEpisodeContextMenu
     * leaves out the "download and play" and "download" entries.
     */
    private static boolean downloadOptionAllowed = true;

    /**
     * Shared checker that isParentReachable asks with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // display layout
    protected RecyclerView recycler;
    /**
     * Set in onCreate and used by restoreListPosition and saveListState to scroll to, and read,
     * the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, held only while needRefresh keeps it in the menu; while it is null,
     * showRefreshProgress can only record the request in startProgress.
     */
    private MenuItem refreshItem;
    /**
     * A refresh progress request that arrived before the menu existed; onCreateOptionsMenu replays
     * it once the item is found, and it is saved and restored with the instance state.
     */
    private boolean startProgress;
    /**
     * Whether the refresh action stays in the options menu; it is set for expandable playlists,
     * because only those can be rebuilt through expandPlaylist.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog (id 2) is up; its OK button and cancel clear it, and it is
     * saved so the dialog contents are refilled after recreation.
     */
    boolean showingTrackInfo;

    // playlist and services
    private boolean playlistExpandable;
    /**
     * When set, the first point where both playlist and service exist (onServiceConnected or
     * refreshList) plays index 0 and clears it; autoPlayTrack takes precedence.
     */
    private boolean restoreAutoPlay;
    /**
     * The list shown in the recycler; when the service already plays a list that isSameAs this
     * one, the field is replaced by the service's instance so both sides share one current index
     * and state.
     */
    private Playlist playlist;
    private CacheController cacheController;
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;
    /**
     * Set in onServiceConnected and nulled only in onDestroy; onServiceDisconnected clears just
     * audioConnected, so this reference outlives a lost connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate; all four receivers are registered on it, so they only hear broadcasts
     * sent through the in-process LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started sync pass; onStop cancels this one and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True between cacheConnection's onServiceConnected and its onServiceDisconnected or onStop.
     */
    private boolean cacheBound;
    /**
     * Set when onStart asks to bind, so a second onStart before the connection arrives does not
     * bind again; onStop unbinds when either this or cacheBound is set.
     */
    private boolean cacheBinding;

    // player views
    int themeResId = -1;
    /**
     * Read from PodcastPreferences on every onStart; the intents built here send the literal
     * player type 2 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private Toast toast = null;
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * Last background colour reported by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Together with audioBinding, this keeps bindService to AudioService from running twice and
     * tells onStop whether unbindService is needed.
     */
    private boolean audioConnected = false;
    private boolean audioBinding = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks
     * (showTrackInfo, the asset failure path) run on the UI thread, where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    // track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog's ScrollView; onSaveInstanceState captures it,
     * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by applyTrackInfo, read by onPrepareDialog, and saved and
     * restored with the instance state; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; set before showDialog(3) so onPrepareDialog knows what
     * to load, and parcelled into the saved state so onCreate can tell a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewBadHtml and saved under the key "LastBad7Html"; volatile makes a write on
     * one thread visible to reads on another.
     */
    volatile String lastBadHtml;

    // set ringtone
    private int pendingPermissionType = -1;
    /**
     * pendingPermissionType and pendingItemPosition carry a ringtone request across the permission
     * dialog, the system settings screen and the permission result; -1 means nothing is pending,
     * and every exit path of that flow resets both.
     */
    private int pendingItemPosition = -1;
    /**
     * These three flags gate context menu groups 1, 2 and 3 in onContextItemSelected; they start
     * false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    // share
    private boolean shareEnabled = true;
    /**
     * shareEnabled adds and handles the per-row share entry (group 4); showShareAction decides
     * whether the toolbar share item is pinned as an action or removed.
     */
    private boolean showShareAction = true;
    /**
     * Last text given to setStatusText, saved so onCreate can put it back on the title view after
     * recreation.
     */
    private String statusText;

    /**
     * Flipped on every blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Extra key through which the episode activity receives the row index.
     */
    private static final String TRACK_INDEX_KEY = "TRACK_INDEX";

    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Read from the launching intent in onCreate, -1 meaning none; whichever of onServiceConnected
     * or refreshList first has both a playlist and the service plays it and resets it to -1, so it
     * plays only once.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioConnected = true;
            hasPlayerControls();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A non-empty service playlist that isSameAs ours is adopted, so the activity
                    // and service share one object; a non-empty list from something else is left
                    // alone and ours is not pushed. For example, if the service is playing another
                    // podcast, nothing changes here.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(hasEpisodeList());
                        hasEpisodeList();
                        EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is handed this activity's list
                    // and marked with player type 2.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(hasEpisodeList());
                }
                hasEpisodeList();
                // A pass that ran before the service was bound could not mark the current item as
                // playing or paused, so cache states are synced again now.
                startCacheSync();
                // A requested track from the launching intent wins over restoreAutoPlay; both are
                // cleared so a later refreshList does not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playEpisodeAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    restoreAutoPlay = false;
                } else if (restoreAutoPlay) {
                    playEpisodeAt(0);
                    restoreAutoPlay = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, so the "go to current track" item reflects the
            // now-known service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and onStop still unbinds
            // because audioConnected or audioBinding may be set.
            audioConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The same two calls that onStart makes when already bound: select the shared cache
            // file, then merge in this podcast's own one; a LOADED broadcast naming either file
            // triggers another sync in AudioCacheServiceReceiver.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndLoad("Podcast_1600505409_ea2d65b73f_cache.dat");
            hasEpisodeList();
            // If the service is already on this list, it is marked active now that cache data is
            // available.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setActive(true);
            }
            // The adapter reads cache state per row, so it gets the controller as soon as the
            // service is bound.
            EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(cacheService);
            }
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The service reference is dropped and the adapter detached so rows stop reading from
            // a lost service; cacheBinding is left as is, so onStop still unbinds.
            cacheBound = false;
            cacheService = null;
            hasEpisodeList();
            EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(null);
            }
        }
    };

    // blinks the current time while paused
    private BlinkScheduler blinkTask = new BlinkScheduler(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the label if blinkVisible was true and hides it otherwise, then
            // flips the flag: starting from false, tick one hides it, tick two shows it, and so
            // on.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service position; the label shows "0:00" when the service reports -1 for
            // no position rather than formatting -1.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // It reschedules itself one second later only while playing, so the loop ends
                    // by itself on pause or stop and must be posted again to restart.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }
    };

    /**
     * Wraps the play intent as a service PendingIntent with flags 0; with flags 0, an existing
     * PendingIntent that matches the same request code and an equal intent is returned without its
     * extras being replaced, so callers pass a fresh code from RequestCodes.next().
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int index, String title, int requestCode) {
        Intent intent = buildPlayIntent(context, playlist, index, title);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * The play intent carries the track index, player type 2, the playlist id when there is a
     * playlist, the manager prefix, the title when non-empty, and a nested PendingIntent that
     * starts the playlist manager's load of the saved JSON file.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String title) {
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", index);
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYLIST_ID", playlist.id);
        }
        String plsMgrPrefix = Podcast_1600505409_ea2d65b73f_PlaylistManager.getPrefix();
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYLIST_MANAGER_PREFIX", plsMgrPrefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev21822.app872507.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1600505409_ea2d65b73f_PlaylistManager.createLoadIntent(context, "Podcast_1600505409_ea2d65b73f_playlist.json");
        // The nested load intent takes its own fresh request code so it stays distinct from any
        // other PendingIntent built here.
        intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds "title (details) uri" for sharing. Details are artist, album and date joined by ", ",
     * in that order, with only non-empty parts included. For example, title "Ep 5", artist "Ann",
     * no album and a date give "Ep 5 (Ann, <formatted date>) <uri>". With no title the text is
     * just the uri; with neither it is empty. The result is always passed through the listening_to
     * string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // Dates go through DateParser and are formatted abbreviated with the
                            // date only, in the device locale.
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            Date parsed = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasDate) {
                        Date parsed = DateParser.parse(date);
                        details = details + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so a single space always separates it from
                // the uri.
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The type and position are recorded first because two of the three outcomes finish
     * asynchronously. If permission is granted, the sound is set now and the pending fields
     * cleared. If a rationale is due, a dialog asks first. Otherwise permission is requested at
     * once. In both request cases the type (1, 2 or 3) is the request code that
     * onRequestPermissionsResult switches on.
     */
    private void checkStoragePermissionAndSet(int type, int position) {
        pendingPermissionType = type;
        pendingItemPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast_1600505409_ea2d65b73f.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                return;
                            // The negative button shares this listener, so any button other than
                            // positive abandons the pending request.
                            default:
                                pendingPermissionType = -1;
                                pendingItemPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Request types map to RingtoneManager constants: 1 is ringtone, 2 is notification, 3 is
        // alarm; any other value sets nothing but still clears the pending fields.
        switch (type) {
            case 1:
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingItemPosition = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON file with the given maximum age; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver answers the
     * latter with expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.action.LOAD", null, this, Podcast_1600505409_ea2d65b73f_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", "Podcast_1600505409_ea2d65b73f_playlist.json");
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called from the metadata listeners. It clears the task fields at once, then posts the dialog
     * work to the handler so the progress dialog is removed and the info dialog shown on the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog drops the progress dialog from the managed set entirely, so it
                    // is not shown again when the activity is recreated.
                    removeDialog(3);
                    applyTrackInfo(item, metadata);
                    // A new track's description starts at the top; onPrepareDialog posts scrollTo
                    // with this value.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2); // track info
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and to the shown list, stores its enum name under
     * REPEAT_MODE in the preferences file named for SoundBoardActivity, and toasts the message
     * when there is one; the options menu passes null, so it sets the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev21822.app872507.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the calling thread, unlike apply.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so quick repeated taps replace the text instead of
            // queueing several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With real metadata, the title becomes the item title, two line separators, then the song
     * title (e.g. "Morning Show", blank line, "Track A"), and the stream section lists status,
     * listeners, peak, max and bitrate on five lines. Otherwise only the item title is kept and
     * the stream section is empty, which hides it. Artist, album and year are always cleared, so
     * those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, AudioResult metadata) {
        String shoutcast;
        // AudioResult.empty() is compared by identity, so only that exact instance counts as no
        // metadata.
        if (metadata != null && metadata != AudioResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero streamStatus counts as online.
            String status = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
            shoutcast = status + newline + listeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, whose switch on `which` tells them apart; back or an
     * outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean hasPlayerControls() {
        return false;
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks
     * whether the path the cache service gives for that name exists on disk. CacheSyncTask calls
     * it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri is never new; while lastBadHtml is null, any non-null uri is new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatPosition(position);
    }

    /**
     * Stores the pending request, then asks the user; OK opens the system screen for modifying
     * system settings with request code 50, and onActivityResult resumes the flow from there.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingItemPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.ixlerel.dev21822.app872507"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingPermissionType = -1;
                        pendingItemPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemPosition = -1;
            }
        });
    }

    // keeps the audio service's playlist position in step with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded list to the service while keeping its position. The callers assign
        // the field first, so `playlist` here is the new list. If the service's list isEqual to
        // it, only the playback state is copied. If it is merely isSameAs, the service's index is
        // reused when that row still holds the current item; otherwise the current item is looked
        // up in the new list by item, then by uri. If the service holds some other list, it
        // returns without touching the service. For example, with index -1 and the current item at
        // new index 4, the list moves to 4.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.isEqual(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int svcIndex = svcPlaylist.getCurrentIndex();
                    if (svcIndex == -1 || !AudioItem.isSame(svcPlaylist.getItem(svcIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            svcIndex = newPlaylist.indexOf(currentItem);
                            if (svcIndex == -1) {
                                svcIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            // With no current item the index becomes -1, which is not valid, so
                            // the new list keeps its own current index.
                            svcIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(svcIndex)) {
                        newPlaylist.setCurrentIndex(svcIndex);
                    }
                }
                // The list takes the service's playback state, which the context menu later reads
                // through playlist.state.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The title view lookup is cached; playEpisodeAt and onStop null it so the next call finds the
     * view again.
     */
    void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private static boolean hasNowPlayingText() {
        return false;
    }

    /**
     * Marks the row current, then needs both an adapter item and the service. It hands the list
     * over, starts the service's play action with the index, and adds SEEK_TO when the cache has a
     * progress of 0 or more for that uri, so playback resumes where it stopped. A negative
     * progress sends no seek.
     */
    private void playEpisodeAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(i);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", i);
            if (cacheService != null) {
                int offset = cacheService.getProgress(audioItem.uri);
                if (offset >= 0) {
                    serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", offset);
                }
            }
            startService(serviceIntent);
            titleView = null;
            // When called before the connection exists, it binds with the same intent and sets
            // audioBinding, so onStop will unbind it.
            if (!audioConnected) {
                audioBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The checks run in order, each with its own toast: external storage mounted, a playlist, a
     * valid index with an item, not a live stream, and telephony for the ringtone type. Only then
     * does SetRingtoneService get the item, the playlist folder and the type; its outcome comes
     * back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds may be
                    // set on devices without a phone radio.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev21822.app872507.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev21822.app872507.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev21822.app872507.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private static boolean hasEpisodeList() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps a RingtoneManager type to its label. Any value other than the three types throws
     * IllegalArgumentException; the callers in this file pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static boolean hasPlaylistSpinner() {
        return false;
    }

    /**
     * Yields "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds an expander with the same id, trigger, repeat and activity class as onCreate's
     * non-expandable branch but without tracks, and puts its playlist in the manager's static
     * slot. It then sends EXPAND with the four resource array ids and SAVE_AFTER_EXPANDING, so the
     * manager builds the tracks and writes the JSON. The answer is a PLAYLIST_EXPANDED or ERROR
     * broadcast, and both hide the progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1600505409_ea2d65b73f_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1600505409_ea2d65b73f/podcast_playlist_1";
        expander.triggerMode = Playlist.TriggerMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f_Episode";
        Podcast_1600505409_ea2d65b73f_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1600505409_ea2d65b73f_track_files);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1600505409_ea2d65b73f_track_titles);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1600505409_ea2d65b73f_track_descriptions);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1600505409_ea2d65b73f_track_types);
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", "Podcast_1600505409_ea2d65b73f_playlist.json");
        intent.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * The adapter is created once and later only given the new playlist and cache controller, so
     * scrolling and row views survive. Pending autoplay is honoured only if the service is
     * stopped, or paused on a different list, so playback already running on any list, or paused
     * on this one, is left alone. Without the service, the flags wait for onServiceConnected.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new EpisodeAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast_1600505409_ea2d65b73f));
        } else {
            EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheController(cacheService);
                }
            }
        }
        // Scroll is restored on every refresh from the index saved by saveListState.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playEpisodeAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (restoreAutoPlay) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playEpisodeAt(0);
                }
            } else {
                return;
            }
            restoreAutoPlay = false;
        }
    }

    /**
     * The shown list's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // mode starts null, so one of the three branches below always runs.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * getPreferences is private to this activity class, so "listIndex" does not clash with keys of
     * other activities; with nothing saved it scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is (RecyclerView.NO_POSITION), plus the
     * list's state name and current index, synchronously with commit.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Guards every service-specific reaction: the audio receiver ignores broadcasts without it,
     * and prev/next only go to the service with it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M (API 23) the write-settings permission is granted at install, so true is
     * returned; from M on, the user's current choice is read.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * An AsyncTask can run only once, so each sync is a new instance; with execute, passes run one
     * after another on the default serial executor, not in parallel.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute(new Void[0]);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only tablet, returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present, a progress action view replaces its icon now; otherwise
     * startProgress records the request for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Clears the action view and any pending request, so a menu created later starts without
     * progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgress = false;
    }

    /**
     * The list goes into the manager's static slot before SAVE is sent; the PLAYLIST_SAVED reply
     * is received but nothing is done with it.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.action.SAVE", null, this, Podcast_1600505409_ea2d65b73f_PlaylistManager.class);
        i.putExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.FILENAME", "Podcast_1600505409_ea2d65b73f_playlist.json");
        Podcast_1600505409_ea2d65b73f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    @Override
    public final void onEpisodeClick(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast_1600505409_ea2d65b73f_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(TRACK_INDEX_KEY, index);
        // The episode activity gets the list through the manager's static slot and only the index
        // through the intent; CLEAR_TOP reuses an existing episode activity in the task. The
        // launch is handed to AdManager.showInterstitial wrapped in an IntentLauncher instead of
        // being started directly.
        Podcast_1600505409_ea2d65b73f_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new IntentLauncher(this, intent));
    }

    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean playingHere = false;
                CacheItem.CacheItemStatus status;
                // This branch needs an item that is downloadable, not local, and not yet saved in
                // the cache.
                if (currentItem != null && currentItem.isDownloadable() && !currentItem.isLocal() && !cacheService.isSaved(currentItem.uri)) {
                    if (downloadOptionAllowed) {
                        String uri = currentItem.uri;
                        boolean canDownload = true;
                        if (cacheService != null) {
                            status = cacheService.getStatus(uri);
                            // Downloading is offered only when the uri is not queued, downloading,
                            // downloaded or playing; "download and play" is also hidden while it
                            // streams.
                            if (status == CacheItem.CacheItemStatus.QUEUED
                                    || status == CacheItem.CacheItemStatus.DOWNLOADING
                                    || status == CacheItem.CacheItemStatus.DOWNLOADED
                                    || status == CacheItem.CacheItemStatus.PLAYING) {
                                canDownload = false;
                            }
                        }
                        if (canDownload) {
                            if (cacheService.getStatus(currentItem.uri) != CacheItem.CacheItemStatus.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    String uri = currentItem.uri;
                    boolean downloading = false;
                    if (cacheService != null) {
                        status = cacheService.getStatus(uri);
                        if (status == CacheItem.CacheItemStatus.DOWNLOADING) {
                            downloading = true;
                        }
                    }
                    if (downloading) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    uri = currentItem.uri;
                    boolean canStream = true;
                    if (cacheService != null) {
                        status = cacheService.getStatus(uri);
                        // Streaming is offered only when the uri is none of streaming,
                        // downloading, downloaded or playing.
                        if (status == CacheItem.CacheItemStatus.STREAMING
                                || status == CacheItem.CacheItemStatus.DOWNLOADING
                                || status == CacheItem.CacheItemStatus.DOWNLOADED
                                || status == CacheItem.CacheItemStatus.PLAYING) {
                            canStream = false;
                        }
                    }
                    if (canStream) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }

                    // playingHere means the service is on this list and this row is its current
                    // index.
                    playingHere = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (playingHere && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop appears while this row plays or is paused, with rewind when the service
                    // position is past 0; for any other row, rewind appears when the cache holds a
                    // saved progress above 0.
                    if (playingHere && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (cacheService.getProgress(currentItem.uri) > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    playingHere = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    AudioService.PlaybackState state = playlist.state;
                    // Play is offered unless this row is the one currently in the Playing state;
                    // this state is the one syncServicePlaylist copied from the service.
                    if (!playingHere || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (playingHere) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(currentItem.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items whose download is saved in the cache.
                    if (currentItem != null && cacheService.isSaved(currentItem.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1600505409_ea2d65b73f_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings screen. If permission is now granted
        // and both pending fields are set, the flow continues to the storage permission check;
        // otherwise the request is dropped. super still sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemPosition != -1) {
                    checkStoragePermissionAndSet(pendingPermissionType, pendingItemPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", index);
                intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }

        // the service handles prev/next only when it is playing this playlist
        if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // When the service is not on this list, prev and next only move the shown list's
                // current index and redraw the rows; nothing plays.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // MANUAL advance mode marks this as a user step, not an automatic one at the
                    // end of a track.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves the shown list's mode on: OFF, ONE_TRACK, ALL_TRACKS, OFF again.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    String msg = getString(R.string.repeating_current_song);
                    setRepeatMode(repeat, msg);
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeat, msg);
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    setRepeatMode(repeat, msg);
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId(); // context menu index
        if (index == -1) {
            // index is unknown
            return super.onContextItemSelected(item);
        }
        // The group id picks the action set up in onCreateEpisodeContextMenu; groups not listed go
        // to super, and every listed group returns true even if its guards let nothing happen.
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Groups 1 to 3 share one flow and pass their group id on as the pending type, which
            // later selects the RingtoneManager type. The write-settings permission comes first,
            // resumed through onActivityResult, and the storage permission comes after it.
            case 1:
                // set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // good to go, but make sure we have external storage
                        checkStoragePermissionAndSet(1, index);
                    } else {
                        // request permission and save pending data
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                // set as notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        // good to go, but make sure we have external storage
                        checkStoragePermissionAndSet(2, index);
                    } else {
                        // request permission and save pending data
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                // set as alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        // good to go, but make sure we have external storage
                        checkStoragePermissionAndSet(3, index);
                    } else {
                        // request permission and save pending data
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                // share this track
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            // An empty share text falls back to "listening to" with the app's
                            // name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppHelper.getAppName(this, themeResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Only stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the actual fetch.
            case 6: // get track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // For a downloadable, non-live item, a PendingIntent that plays this row is built with
            // a fresh request code and given to the cache as its completion action. When the cache
            // service is not bound, the same download is started through a DOWNLOAD intent with
            // AUTOPLAY set and that PendingIntent attached.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent onFinish = buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (onFinish != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, onFinish);
                            } else {
                                intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY_INTENT", onFinish);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download without autoplay, sent straight to the bound cache service or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri, false);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Stream and play share one path; playEpisodeAt resumes from the cached progress when
            // there is one.
            case 14: // stream
            case 15: // play
                playEpisodeAt(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                // The playing-here check is repeated, so a row that stopped being current after
                // the menu was built does nothing.
                if (audioService != null && playlist != null) {
                    boolean playingHere = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingHere) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean playingHere = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingHere) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the row now playing here, the service seeks to 0 and the saved cache progress is
            // zeroed. For any other row only the saved progress is zeroed, so the next play sends
            // SEEK_TO 0. Rows are redrawn only when one of these happened.
            case 18: // rewind
            {
                if (audioService != null && playlist != null) {
                    boolean done = false;
                    boolean playingHere = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingHere) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        done = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        done = true;
                    }
                    if (done) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // it is not bound; the resulting DELETED broadcast shows a toast.
            case 19: // delete
            {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1600505409_ea2d65b73f_activity_title);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // -1 marks the theme as unset, so it is looked up only once.
        if (themeResId == -1) {
            themeResId = AppHelper.getThemeResId(this);
        }

        // A parcelled pendingItem means a fetch was under way when the activity was destroyed;
        // this flag feeds the zero maximum age below.
        boolean fetchingTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState exactly, including
        // "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        restoreAutoPlay = false;
        // Unless the manager is loading or expanding, an expandable list is loaded asynchronously and arrives
        // with PLAYLIST_LOADED. Otherwise the list is built at once from the four resource arrays.
        if (!Podcast_1600505409_ea2d65b73f_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is worked out from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1600505409_ea2d65b73f_track_types, R.array.Podcast_1600505409_ea2d65b73f_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day is passed as MAX_AGE_MILLISECS. While track info is shown or being fetched
                // after a restore, 0 is passed instead.
                long maxAllowed = (showingTrackInfo || fetchingTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                // The load answer comes back as a broadcast to the receiver registered in onStart.
                requestPlaylistLoad(maxAllowed);
            } else {
                // A non-expandable list is built in place from the four arrays; refreshList runs
                // before the services are bound, so any autoplay waits for onServiceConnected.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast_1600505409_ea2d65b73f/podcast_playlist_1";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Podcast_1600505409_ea2d65b73f_track_files, R.array.Podcast_1600505409_ea2d65b73f_track_titles, R.array.Podcast_1600505409_ea2d65b73f_track_descriptions, R.array.Podcast_1600505409_ea2d65b73f_track_types);
                withTracks.triggerMode = Playlist.TriggerMode.MANUAL;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.activityClassName = "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f_Episode";
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start works out expandability and refresh
            // visibility itself; after recreation both came from the bundle. The manager's result
            // arrives later as a broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1600505409_ea2d65b73f_track_types, R.array.Podcast_1600505409_ea2d65b73f_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion shows refresh progress until PLAYLIST_EXPANDED or
            // ERROR_EXPANDING hides it.
            if (Podcast_1600505409_ea2d65b73f_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.PlacementType.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its views later.
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // get metadata
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel task if still running
                        if (infoTask != null) {
                            // Cancelling only acts while a task runs: it stops the task, forgets
                            // the item and removes the dialog so it is not restored.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout as in onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.PlacementType.CONTENT);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the item and service references dropped before the
        // activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.share:
                // With a current track in the service, the text is "listening to" plus its
                // now-playing text (left out when empty or the no_track placeholder), then a space
                // and the uri. Without one, the shown list's current item goes through
                // buildShareText. Empty text falls back to the app name.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppHelper.getAppName(this, themeResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                isHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshList can
                // scroll back to it.
                saveListState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                isHandled = true;
                break;
            case R.id.goto_current_track:
                // launch track activity at current position
                boolean playingNow = false;
                int index = -1;
                // Same condition as onPrepareOptionsMenu, checked again because the item may have
                // been shown before the state changed.
                if (playlist != null && audioService != null) {
                    playingNow = playlist.isSameAs(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                }
                if (playingNow && index != -1) {
                    intent = new Intent(this, Podcast_1600505409_ea2d65b73f_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra(TRACK_INDEX_KEY, index);
                    Podcast_1600505409_ea2d65b73f_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                isHandled = true;
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                isHandled = true;
                break;
            case R.id.repeat_mode_off:
                // The repeat items set the mode without a toast and count as handled only when a
                // list exists; otherwise super gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.stop:
                // Counts as handled even without a service.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
                break;
        }

        if (isHandled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so restoreListPosition finds it after
        // recreation or return.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For id 2, while showingTrackInfo is set, each section (artist, album, year, stream
        // statistics, description) has a heading, divider and text shown or hidden together,
        // depending on whether its string is non-empty. The title falls back to
        // track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        infoText.setText(trackInfoTitle);
                    } else {
                        infoText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View infoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View infoLine = trackInfoView.findViewById(R.id.artist_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
                infoHeading = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        // The restored scroll is posted so it runs after the new description has
                        // been laid out; scrolling earlier would have no content height to scroll
                        // into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoHeading != null) {
                        infoHeading.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // get track info
            final AudioItem item = pendingItem;
            // Id 3 starts the fetch for pendingItem; both listener callbacks, success or error,
            // end in showTrackInfo with whatever result they got.
            if (item != null) {
                // A live stream is queried with InfoTask only when its uri isNewBadHtml; otherwise
                // the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    // live stream
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        InfoTaskListener listener = new InfoTaskListener() {
                            @Override
                            public void onDone(AudioItem audioItem, AudioResult audioResult) {
                                showTrackInfo(item, audioResult);
                            }

                            @Override
                            public void onError(AudioItem audioItem, AudioResult audioResult, String message) {
                                showTrackInfo(item, audioResult);
                            }
                        };
                        InfoTask shoutcastTask = new InfoTask(listener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    // regular audio file
                    pendingItem = item;
                    InfoTaskListener listener = new InfoTaskListener() {
                        @Override
                        public void onDone(AudioItem audioItem, AudioResult audioResult) {
                            showTrackInfo(item, audioResult);
                        }

                        @Override
                        public void onError(AudioItem audioItem, AudioResult audioResult, String message) {
                            showTrackInfo(item, audioResult);
                        }
                    };
                    // An asset is opened through its file descriptor, with the playlist folder put
                    // in front when one is set: folder "audio" and uri "ep1.mp3" open
                    // "audio/ep1.mp3". openFd throws IOException for a missing or compressed
                    // asset, and that path shows the dialog without metadata.
                    if (item.isAsset()) {
                        // asset
                        MetadataLoader assetTask = new MetadataLoader(listener);
                        infoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // show track info without metadata
                                        showTrackInfo(item, AudioResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // download or stream
                        MetadataLoader loader = new MetadataLoader(listener);
                        // Downloaded or remote files are read by MetadataLoader straight from the
                        // uri.
                        infoTask = loader;
                        loader.execute(item.uri);
                    }
                }
            } else {
                // With nothing to fetch, the progress dialog is removed; the removal is posted
                // because this runs while that dialog is being prepared.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // dialog is open already so just remove it
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean playingNow = false;
            int index = -1;
            if (playlist != null && audioService != null) {
                playingNow = playlist.isSameAs(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
            }
            item.setVisible(playingNow && index != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                // permission was granted
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 2:
                // permission was granted
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 1:
                // permission was granted
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Podcast_1600505409_ea2d65b73f_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to AudioService
        if (!audioConnected && !audioBinding) {
            // Player type 2 is sent with the START action used for binding.
            audioBinding = true;
            Intent bindIntent = new Intent("com.ixlerel.dev21822.app872507.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // bind to cache
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // start first
            startService(cacheIntent);
            // A started service keeps running after unbindService in onStop, which binding alone
            // would not give; BIND_IMPORTANT raises the service's priority while bound.
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndLoad("Podcast_1600505409_ea2d65b73f_cache.dat");
        }
        // register receivers
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app872507.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved before the activity stops, unless the manager is saving it.
        if (playlistExpandable) {
            // The save is skipped while the manager is already saving or expanding.
            boolean savingOrExpanding = Podcast_1600505409_ea2d65b73f_PlaylistManager.isSavingOrExpanding(this);
            if (!savingOrExpanding) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding still waiting for its connection, or whose service was lost, is released too.
        if (audioConnected || audioBinding) {
            // Unbinding also covers a bind still in progress, so the connection is never left
            // registered after onStop.
            unbindService(audioConnection);
            audioConnected = false;
            audioBinding = false;
        }
        // The adapter is detached before the cache service is unbound, so rows stop reading cache
        // state from it.
        EpisodeAdapter adapter = (EpisodeAdapter) recycler.getAdapter();
        if (adapter != null) {
            adapter.setCacheController(null);
        }
        // The save request goes out before the cache reference is cleared below, so it still gets
        // the bound instance.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so setStatusText and setCurrentTimeText look them up again
        // next time.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color, and the previous toolbar color is kept.
        if (backgroundColor != -1) {
            // The colour is kept for later use; nothing else in this class reads it.
            toolbarColor = backgroundColor;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this hook to set the audio_main layout, which holds the recycler
        // and content ad views found in onCreate.
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet = "com.ixlerel.dev21822.app872507.SetRingtoneService.RINGTONE_SET".equals(action);
            if (!ringtoneSet && "com.ixlerel.dev21822.app872507.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager replies. LOADED adopts the list and saves it again, NOT_LOADED
     * rebuilds it from resources, EXPANDED adopts the rebuilt list and hides progress, and ERROR
     * hides progress when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // serviceOnThisList is worked out before playlist is replaced, so it compares the
                // service's playlist with the list shown until now. It is true when the service
                // has no playlist yet or already plays this one, and only then is the service
                // switched to the newly loaded instance.
                boolean serviceOnThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist arrives through the manager's static slot, not through the
                // intent. It keeps the repeat mode of the list shown until now (the default OFF
                // without one), and shuffle is set from getShuffleMode().
                Playlist pl = Podcast_1600505409_ea2d65b73f_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first so the new list carries the service's index and
                    // state before the rows are drawn from it.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is written back to the JSON file, with the repeat and
                    // shuffle modes just applied.
                    savePlaylist();
                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    hasPlaylistSpinner();
                    hasPlayerControls();
                    hasEpisodeList();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to rebuilding the list from the resource arrays, which
                // also shows refresh progress.
                expandPlaylist();
            } else if ("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, except that nothing is saved here, because
                // expansion was requested with SAVE_AFTER_EXPANDING.
                boolean serviceOnThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Podcast_1600505409_ea2d65b73f_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceOnThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    hasEpisodeList();
                    supportInvalidateOptionsMenu();
                }
                // Progress is hidden even when the slot held no playlist.
                hideRefreshProgress();
            } else if ("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev21822.app872507.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not one of the enum's constants.
                    PlaylistStatus plsStatus = PlaylistStatus.valueOf(status);
                    switch (plsStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache broadcasts: status changes redraw the rows, a deletion of an episode in this
     * list shows a toast, a reload of either cache file starts a new sync and redraw, and errors
     * with a message show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasEpisodeList();
            String action = intent.getAction();
            if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(fromUri);
                    }
                }
            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        // The toast appears only when the deleted uri belongs to the shown list.
                        int i = playlist.indexOf(fromUri);
                        if (i != -1) {
                            Toast.makeText(Podcast_1600505409_ea2d65b73f.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
                if (filename != null) {
                    // Only the two cache files this activity loads trigger a new sync.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast_1600505409_ea2d65b73f_cache.dat")) {
                        startCacheSync();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1600505409_ea2d65b73f.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts only while the service plays this list: state changes redraw the
     * rows, position changes move the seek bar and time label, and errors become the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // not mine
                return;
            }
            if ("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                    return;
                }
                hasPlayerControls();
            } else if ("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            } else if ("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev21822.app872507.broadcast.ERROR".equals(action)) {
                String errMessage = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");
                if (errMessage != null) {
                    setStatusText(errMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        public CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // A local copy, so onStop clearing the field can't reach a pass under way.
            AudioCacheService cacheService = Podcast_1600505409_ea2d65b73f.this.cacheService;
            if (playlist != null && cacheService != null) {
                boolean storageReady = NetworkState.isExternalStorageAvailable();
                boolean networkReady = NetworkState.isAvailable();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is on another list, isCurrent is worked out against the
                    // empty item, so stale playing marks on this list are stopped.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends a pass
                    // between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // For example, a pinned entry whose file was deleted outside the
                                // app is unpinned and counts as a change.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && isCachedFileAvailable(cacheItem.fileName))) {
                                        cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED) {
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued downloads start only while the network is up, and never
                                // for live streams or items that are not downloadable.
                                if (networkReady && status == CacheItem.CacheItemStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheItemStatus.PLAYING || status == CacheItem.CacheItemStatus.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is set from the player even when it has no
                            // cache entry yet.
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    CacheItem.CacheItemStatus status = audioService.isStreaming() ? CacheItem.CacheItemStatus.STREAMING : CacheItem.CacheItemStatus.PLAYING;
                                    cacheService.setStatus(uri, status);
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only pins are reconciled: a DOWNLOADED entry with its
                    // file present is pinned, one without is reset to NONE, and other unpinned
                    // entries are skipped.
                    int count = playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheItemStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFileAvailable(cacheItem.fileName)) {
                                        cacheService.setPinned(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheItemStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Returned autoboxed as Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
