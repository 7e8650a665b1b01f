/*
 * Shows one episode of a playlist and lets the user play, pause, stream, download, cancel, delete
 * and share it. The activity binds to an audio service that plays the shared playlist, and to a
 * cache service that keeps downloaded files, a status per file and saved playback positions. Three
 * local broadcast receivers are registered in onStart and removed in onStop; they feed playback,
 * cache and download events back into the views. showTrack is the central refresh: it makes an
 * index current and pulls text, cache status, saved progress, menu visibility and service state
 * into the screen. Most helpers tolerate either service being unbound, falling back to cached
 * values or doing nothing.
 */
package com.ixlerel.dev21822.app872507;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev21822.app872507.CacheItem.CacheItemStatus;

import java.util.Date;

/**
 * Displays a single podcast episode along with controls to download, play and manage
 * that episode.
 * 
 * @see Podcast_1600894881_f0d2cb5156
 * @see PodcastPreferences
 *
 */
public class Podcast_1600894881_f0d2cb5156_Episode extends AndromoActivity {

    /**
     * Static switch shared by every instance. When false, onCreateContextMenu adds no download
     * items and onPrepareOptionsMenu hides the download, cancel and delete options.
     */
    private static boolean downloadEnabled = true;

    /**
     * Source id of the podcast, -1 until onCreate looks it up through AppHelper.getSourceId;
     * showTrack passes it to AppHelper.getSourceLabel.
     */
    int podcastId = -1;
    /**
     * Playlist shown here. onServiceConnected may replace it with the service's own instance when
     * both are the same playlist, so the activity and the player then read one shared current
     * index.
     */
    private Playlist playlist;
    /**
     * Index of the shown episode in playlist, -1 while none is shown. Only showTrack assigns it
     * from an index, and it is written to and read from the "Track" key of the saved instance
     * state.
     */
    private int currentTrack = -1;

    /**
     * Static helper shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * cacheBound turns true when the cache connection callback runs, and cacheBindRequested when
     * bindService is issued. onStart binds only when both are false and onStop unbinds when either
     * is true, so a bind is issued once per start and is released even if the connection never
     * arrived.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    /**
     * The same pair for the audio service: audioBindRequested is set by onStart or
     * startAndBindService when a bind is issued, and audioConnected by onServiceConnected once a
     * service object was obtained.
     */
    private boolean audioConnected;
    private boolean audioBindRequested;
    private AudioService audioService;
    /**
     * Background colour from the toolbar swatch, applied to the controls area and the episode
     * header in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for the control icons and texts. It keeps this initial value until applyToolbarColor
     * receives an explicit colour or finds a theme text colour.
     */
    private int iconColor = -536870913;

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is
     * created, so every method that touches them checks for null first.
     */
    private MenuItem gotoCurrentMenuItem;

    private MenuItem downloadMenuItem;

    private MenuItem cancelDownloadMenuItem;

    private MenuItem deleteMenuItem;
    /**
     * When true the share item is forced into the action bar with its icon; when false it is
     * removed from the menu.
     */
    private boolean shareEnabled = true;

    // Broadcast receiver variables
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Receivers live only between onStart and onStop; a null field means the receiver is not
     * registered and onStart will create and register a new one.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Download progress bar, looked up lazily the first time progress is shown or hidden.
     */
    private ProgressBar downloadProgress;
    /**
     * Requested playback route used by the play button and context item 15. onStart overwrites it
     * from PodcastPreferences on every start, so STREAM only applies before the first onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    
    /**
     * View references resolved lazily. Play and pause swap visibility, and the surrounding buttons
     * area gets the click listener that matches the current state.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * Phase of the blinking current-time text while paused; the blink task flips it on each tick.
     */
    private boolean timeBlinkVisible;
    // Seek bar
    private SeekBar seekBar;
    /**
     * Status line view, looked up lazily and dropped in onStop so a later lookup uses the current
     * layout.
     */
    private TextView statusTextView;
    /**
     * Returns the seek bar, finding it on first use; null when the layout has none. onStop clears
     * the field, so the next call after a restart looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the cache service's status for the URI unless the service is unbound or reports
     * NONE; then defaultState is returned. Example: cache says STREAMING and the default is
     * PLAYING, so STREAMING is shown; with no cache service bound the result is PLAYING.
     */
    private CacheItemStatus resolveCacheState(String currentUri, CacheItemStatus defaultState) {

        CacheItemStatus state = CacheItemStatus.NONE;

        if (cacheService != null) {
            state = cacheService.getStatus(currentUri);
        }

        if (state != CacheItemStatus.NONE) {
            return state;
        } else {
            return defaultState;
        }
    }

    /*
     * If set to -1, sets default resource (R.attr.toolbar_theme) text color and initializes
     * iconColor member.
     */
    private void applyToolbarColor(int intendedTextColor) {


        // With -1 the text colour of the theme referenced by the toolbar_theme attribute is used.
        // If that attribute resolves to 0, iconColor keeps whatever value it had before, and the
        // views below are tinted with it.
        if (intendedTextColor == -1) {
            int resId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                intendedTextColor = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, resId));
                iconColor = intendedTextColor;
            }
        } else {
            iconColor = intendedTextColor;
        }

        // Each of the seven views is optional and skipped when missing. SRC_IN tints the icons so
        // their shape stays and only the colour changes.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeTV = (TextView) findViewById(R.id.time_current);
        if (currentTimeTV != null) {
            currentTimeTV.setTextColor(iconColor);
        }

        TextView statusTV = (TextView) findViewById(R.id.status_text);
        if (statusTV != null) {
            statusTV.setTextColor(iconColor);
        }

        TextView totalTimeTV = (TextView) findViewById(R.id.time_total);
        if (totalTimeTV != null) {
            totalTimeTV.setTextColor(iconColor);
        }

        TextView trackTV = (TextView) findViewById(R.id.track_text);
        if (trackTV != null) {
            trackTV.setTextColor(iconColor);
        }

        TextView dateRelativeTV = (TextView) findViewById(R.id.date_text);
        if (dateRelativeTV != null) {
            dateRelativeTV.setTextColor(iconColor);
        }

    }

    /**
     * startService keeps the audio service running on its own after this activity unbinds; the
     * bind is requested only while not connected. When already connected no new onServiceConnected
     * call will come, so the seek bar is refreshed here instead.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (audioConnected == false) {
            audioBindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds a context menu item with a title resource id only if one with the same
     * id doesn't already exist.
     *
     * @param menu the context menu
     * @param id id of the menu item and one used to check for pre-existence
     * @param titleResourceId resource id of the title
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResourceId) {
        // findItem returns null when no item has this id, so repeated calls for one id add a
        // single item; onCreateContextMenu relies on this when two branches could add the same
        // entry.
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.NONE, titleResourceId);
        }
    }

    /**
     * Formats cache status text and sets it in status box.
     * @param status
     */
    private void showCacheStatus(CacheItemStatus status) {
        // STOPPED and READY clear the status line; every other status shows the label from
        // CacheItemStatus.getLabel. A status line that the layout lacks makes the call a no-op.
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status != CacheItemStatus.STOPPED && status != CacheItemStatus.READY) {
                CharSequence statusBarText = status.getLabel(this);
                statusTextView.setText(statusBarText);
            } else {
                statusTextView.setText("");
            }
        }
    }

    /**
     * Picks one of three routes for the shown track: local or asset items are played directly;
     * downloadable non-live items are played from the cache when saved, otherwise streamed or
     * downloaded according to playerType; with no bound cache service a toast is shown. A null
     * playlist or an index the playlist rejects does nothing.
     */
    private void startPlayback(PlayerType playerType) {

        // Track index must be valid for the playlist
        if (playlist != null && playlist.isValidIndex(currentTrack) == true) {

            // Kick start playlist, so next time it'll pick up track right away on start
            if (audioService != null) {
                // The playlist and player type 2 are handed to the service before any PLAY intent,
                // so the service already holds the list when the intent arrives. The receivers and
                // the service connection compare against the same value 2.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem == null) {
                return;
            }

            // Local items are played directly
            if (currentItem.isLocal() || currentItem.isAsset()) {

                // PLAY intent carrying the track index, player type 2 and a start position; it is
                // delivered with startService and the service is bound if needed.
                Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);

                intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);

                // Scrub to last position when switching tracks
                int seekTo = getSeekPosition();
                // The start position is the seek bar progress, 0 without a seek bar. The same
                // value is written to the cache service so the position outlives this activity.
                intent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", seekTo);

                // Also, record progress by our own means to keep it surviving app destruction
                if (cacheService != null) {
                    cacheService.setProgress(currentItem.uri, seekTo);
                }

                // The status is set at once; the service's later STATE_CHANGED broadcasts replace
                // it through AudioServiceReceiver.
                showCacheStatus(CacheItemStatus.PLAYING);

                startAndBindService(intent);

                return;
            }

            // Only downloadable items that are not live streams go through the cache logic below.
            // For any other remote item this method ends after handing the playlist to the
            // service.
            if (!currentItem.type.isLiveStream() && currentItem.isDownloadable()) {

                // Every route below needs the cache service, both to ask whether the file is saved
                // and to record progress.
                if (cacheService != null) {

                    // If saved to cache, doesn't matter what requested playback mode is, we must
                    // always start local cache player.
                    if (cacheService.isSaved(currentItem.uri)) {

                        // A saved file is always played through the player, whatever playerType
                        // asks for; the intent carries the same three extras as for local items.
                        Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null,
                                getApplicationContext(), AudioService.class);

                        intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);

                        // Scrub to last position when switching tracks
                        int seekTo = getSeekPosition();
                        intent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", seekTo);

                        // Also, record progress by our own means to keep it surviving app destruction
                        cacheService.setProgress(currentItem.uri, seekTo);

                        // If the service is already streaming this very URI the status reads
                        // STREAMING, otherwise PLAYING. audioService.getCurrentItem() must be
                        // non-null whenever the service is bound for this check to run.
                        if (audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri) == true
                                && audioService.isStreaming() == true) {
                            showCacheStatus(CacheItemStatus.STREAMING);
                        } else {
                            showCacheStatus(CacheItemStatus.PLAYING);
                        }

                        startAndBindService(intent);

                    } else {
                        // Not saved yet: either stream it or download it first

                        if (playerType == PlayerType.STREAM) {

                            // Start internal player and stream from file
                            Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            // STREAM mode on an unsaved file sends the same PLAY intent; the
                            // player fetches the remote file rather than a cached copy.
                            intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", currentTrack);
                            intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);

                            // Scrub to last position when switching tracks
                            int seekTo = getSeekPosition();
                            intent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", seekTo);

                            // Also, record progress by our own means to keep it surviving app destruction
                            cacheService.setProgress(currentItem.uri, seekTo);

                            // Mirror of the check above: if the service already plays this URI
                            // from local storage the status reads PLAYING, otherwise STREAMING.
                            if (audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri) == true
                                    && audioService.isPlayingLocal() == true) {
                                showCacheStatus(CacheItemStatus.PLAYING);
                            } else {
                                showCacheStatus(CacheItemStatus.STREAMING);
                            }

                            startAndBindService(intent);

                        } else {
                            // Any mode other than STREAM downloads first. canDownload rejects
                            // files that are queued, downloading, downloaded or playing, so a
                            // second request for one file is not sent; in those states the tap
                            // does nothing.
                            if (canDownload(currentItem.uri) == true) {

                                // Check if SD card is accessible
                                String filename = currentItem.uri;
                                // An empty or null URI ends the attempt without a message.
                                if (filename == null || filename.length() <= 0) {
                                    return;
                                }

                                // The download needs external storage; when it is unavailable the
                                // user gets a toast and nothing is queued.
                                boolean isExternalStorageAvailable = NetworkState.isExternalStorageAvailable();
                                if (isExternalStorageAvailable) {

                                    // Also, record progress by our own means to keep it surviving app destruction
                                    int seekTo = getSeekPosition();
                                    // The current position is stored before the download starts,
                                    // so a later play of the saved file resumes from it.
                                    cacheService.setProgress(currentItem.uri, seekTo);

                                    // A false return means the cache service did not start the
                                    // download, which is reported by toast.
                                    boolean result = cacheService.download(filename, true);
                                    if (result == false) {
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                } else {
                                    // SD card is not ready
                                    Toast.makeText(this,
                                            R.string.error_external_storage_not_available,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                                return;
                            }
                        }
                    }

                } else {
                    // Reached only for downloadable non-live items when the cache service is not
                    // bound.
                    Toast.makeText(this,
                            R.string.error_unable_to_access_cache,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

        }
    }

    /**
     * With isPlaying true only the pause button shows and a tap anywhere on the buttons area
     * pauses; with false only play shows and a tap starts playback in playMode.
     */
    private void updatePlayControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only items that are not currently in the queue and were not yet downloaded
     * can be downloaded again, otherwise the app would download them needlessly
     * and mess up the cache state.
     *
     * @param uri specific file to check
     * @return whether the file may be downloaded
     */
    private boolean canDownload(String uri) {

        // An unbound cache service means no download can be offered, so the menus hide their
        // download items.
        if (cacheService == null) {
            return false;
        }

        CacheItemStatus state = cacheService.getStatus(uri);
        // Example: NONE, CANCELLED or ERROR allow a download; QUEUED, DOWNLOADING, DOWNLOADED or
        // PLAYING do not.
        return state != CacheItemStatus.QUEUED
                && state != CacheItemStatus.DOWNLOADING
                && state != CacheItemStatus.DOWNLOADED
                && state != CacheItemStatus.PLAYING;
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity; used for the delayed status reset after a deletion.
     */
    private final Handler handler = new Handler();
    
    /**
     * Loads and displays a track from the playlist and makes it current.
     *
     * @see {@link #currentTrack}
     *
     * @param trackToLoad index of the track to load
     */
    private void showTrack(int trackToLoad) {

        // A null playlist or an index that yields no item leaves everything unchanged, including
        // currentTrack, so callers may pass -1 or an out-of-range index.
        if (playlist == null) {
            return;
        }

        AudioItem currentItem = playlist.getItem(trackToLoad);
        if (currentItem == null) {
            return;
        }

        // make current
        currentTrack = trackToLoad;

        // Obtain desired formatted fields from current item
        String title = currentItem.title;
        String description = currentItem.description;
        String dateRelative = "";
        String date = currentItem.date;

        // Calculate relative date from publication date provided in the object
        // and show it to user
        if (date != null && date.length() > 0) {
            // The publication date is parsed and shown relative to now, at minute granularity with
            // abbreviated units and months. An unparseable date falls back to the raw string; a
            // null or empty date hides the view below.
            Date providedDate = DateParser.parse(date);
            Date nowDate = new java.util.Date();
            if (providedDate != null) {
                CharSequence relativeString = DateUtils.getRelativeTimeSpanString(providedDate.getTime(),
                        nowDate.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateRelative = relativeString.toString();
            } else {
                // In case parser fails, show raw string instead
                dateRelative = date;
            }
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(title);
        }

        // The track counter is 1-based: index 2 in a playlist of 10 passes 3 and 10 to the x_of_y
        // string. The view is hidden when no track or playlist is available.
        tv = (TextView) findViewById(R.id.track_text);
        if (currentTrack != -1 && playlist != null) {
            // Show current track in relation to entire playlist
            String trackString = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());

            if (tv != null) {
                tv.setText(trackString);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (dateRelative == null || dateRelative.length() <= 0) {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        } else {
            if (tv != null) {
                tv.setText(dateRelative);
                tv.setVisibility(View.VISIBLE);
            }
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            // A null description shows the no_description text instead of an empty area.
            tv.setText(description != null ? description : getString(R.string.no_description));
        }

        // audio may not have artist tag
        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        // Heading, separator line and artist text are shown or hidden together depending on
        // whether artistText is non-empty.
        View artistLine = (View) findViewById(R.id.artist_line);
        tv = (TextView) findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(artistText);
                tv.setVisibility(View.VISIBLE);
            }

        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        // After the text, cache state is pulled in: status line first, then the download bar is
        // hidden unless this file is downloading, then the saved position is restored.
        refreshCacheState(currentItem.uri);

        // Reads the status once more to decide about the progress bar; an unbound cache service
        // gives NONE, which hides the bar.
        CacheItemStatus state = getCacheState(currentItem.uri);
        if (state != CacheItemStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        updateProgressForFile(currentItem.uri);

        // Durations of 0 or less leave the total time and the seek bar maximum as they were for
        // the previous track.
        if (currentItem.duration > 0) {
            setTotalTime(TimeFormatter.formatDuration(currentItem.duration));

            // Set maximum SeekBar progress from second count. Must be
            // scaled by 1000 to get milliseconds.
            if (getSeekBar() != null) {
                // The duration is in seconds and the bar works in milliseconds: a 90 second
                // episode gives a maximum of 90000.
                seekBar.setMax(currentItem.duration * 1000);
            }
        }

        // Menus and controls are refreshed after currentTrack changed, since all of them compare
        // against it.
        updateGotoMenu();

        updateMenuItems();
        
        // Reflect the service's current playback state
        refreshFromService();

        getActivityTitleForAnalytics();

        String trackName = "Podcast (" + AppHelper.getSourceLabel(this, podcastId) + ")";
    }

    /**
     * True only when the audio service is bound and its playlist isSameAs ours; it says nothing
     * about which track the service is on.
     */
    private boolean isServicePlayingPlaylist() {

        boolean isServicePlayingThisPlaylist = audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return isServicePlayingThisPlaylist;
    }

    /**
     * Matches DOWNLOADING only; QUEUED counts as not downloading here, unlike
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItemStatus state = cacheService.getStatus(uri);
        return state == CacheItemStatus.DOWNLOADING;
    }

    /**
     * Checks whether the track shown here is the current track of the playlist.
     */
    private boolean isOnCurrentTrack() {
        // Compares the playlist's own current index with the shown one. When playlist is the
        // service's instance, this tells whether the user is looking at the track the player
        // points to.
        return playlist != null
                && playlist.getCurrentIndex() == currentTrack;
    }

    /**
     * Used for the cancel entries, which must also appear while a download is still waiting in the
     * queue.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItemStatus state = cacheService.getStatus(uri);
        return state == CacheItemStatus.QUEUED || state == CacheItemStatus.DOWNLOADING;
    }

    /**
     * Stricter than isServicePlayingPlaylist: the service's track index must equal the shown one
     * as well. It does not check that audio is actually playing or paused.
     */
    private boolean isPlayingCurrentTrack() {

        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrack;
    }

    /**
     * Null or empty names never match; getCurrentUri yields "" when nothing is shown, and that too
     * is rejected by the length check first.
     */
    private boolean isCurrentFile(String fileToCheck) {
        return fileToCheck != null
                && fileToCheck.length() > 0
                && fileToCheck.equals(getCurrentUri());
    }

    /**
     * NONE while the cache service is unbound.
     */
    private CacheItemStatus getCacheState(String uri) {
        CacheItemStatus retValue = CacheItemStatus.NONE;
        if (cacheService != null) {
            retValue = cacheService.getStatus(uri);
        }
        return retValue;
    }

    /**
     * Acts only when the service is on this playlist and this track. The cache status is set to
     * PAUSED first, then the PAUSE action is delivered through startService; the service's
     * broadcast updates the controls afterwards.
     */
    private void pausePlayback() {

        if (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrack) {

            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheItemStatus.PAUSED);
            }

            Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);

            startService(intent);
        }
    }

    /**
     * Obtains current activity scrubber position.
     *
     * @return activity scrubber position, or 0 without a seek bar
     */
    private int getSeekPosition() {
        // 0 when the layout has no seek bar, so playback then starts from the beginning.
        int seekTo = 0;

        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }

        return seekTo;
    }

    /**
     * Attached to the play button and, while stopped, to the buttons area; starts playback in the
     * preferred playMode.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Attached to the pause button and, while playing, to the buttons area.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Shows raw text, bypassing the status labels; used for buffering, download progress, deletion
     * and error messages.
     */
    private void setStatusText(String text) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(text);
        }
    }

    /**
     * "" when there is no playlist or no item for currentTrack. Receivers compare broadcast URIs
     * against this after rejecting null or empty ones, so such broadcasts never match.
     */
    private String getCurrentUri() {

        String retValue = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrack);
            if (item != null) {
                retValue = item.uri;
            }
        }

        return retValue;
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous status text in place.
     */
    private void refreshCacheState(String uri) {
        if (cacheService != null) {
            CacheItemStatus status = cacheService.getStatus(uri);
            showCacheStatus(status);
        }
    }

    /**
     * Looks the progress bar up on first use; a layout without it makes the call a no-op.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Restores only positive positions; a saved 0 or no entry leaves the bar and current time
     * untouched. Example: a saved 30000 sets the bar to 30000 and the current time to
     * TimeFormatter's rendering of it.
     */
    private void updateProgressForFile(String filename) {
        // Restore the saved progress of the episode from the cache
        if (cacheService != null) { // make sure we have one
            int seekPosition = cacheService.getProgress(filename);
            if (seekPosition > 0 && getSeekBar() != null) {
                seekBar.setProgress(seekPosition);
                String progressString = TimeFormatter.formatPosition(seekPosition);
                setCurrentTime(progressString);
            }
        }
    }

    private void updateGotoMenu() {
        // Show the "goto" item only when the service plays this playlist and another
        // track than the shown one is current
        if (gotoCurrentMenuItem != null) {

            // The item is changed and the menu invalidated only when visibility flips, so repeated
            // calls with unchanged state do not rebuild the options menu.
            boolean wasVisible = gotoCurrentMenuItem.isVisible();

            boolean makeVisible = audioService != null
                    && currentTrack != -1
                    && isServicePlayingPlaylist()
                    && !isOnCurrentTrack();

            // If state of visibility changed
            if (wasVisible != makeVisible) {
                gotoCurrentMenuItem.setVisible(makeVisible);
                // Repaint options menu to show/hide items
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Looked up lazily; a missing view makes the call a no-op.
     */
    private void setTotalTime(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }
    
    /**
     * Applies the visibility rules of onPrepareOptionsMenu while the menu is already shown:
     * download when the item is downloadable, unsaved and canDownload allows it; cancel while
     * downloading; delete when saved. All changes are collected and the menu is invalidated once
     * at the end.
     */
    private void updateMenuItems() {

        boolean repaintMenu = false;

        if (cacheService != null && playlist != null) {

            String uri = getCurrentUri();

            AudioItem item = playlist.getItem(currentTrack);

            // If item exists and is from outside
            boolean isExternal = item != null
                    && item.isDownloadable()
                    && !cacheService.isSaved(uri);

            if (downloadMenuItem != null) {
                boolean wasVisible = downloadMenuItem.isVisible();
                boolean isVisible = isExternal && canDownload(uri);
                if (wasVisible != isVisible) {
                    downloadMenuItem.setVisible(isVisible);
                    repaintMenu = true;
                }
            }

            if (cancelDownloadMenuItem != null) {
                boolean wasVisible = cancelDownloadMenuItem.isVisible();
                boolean isVisible = isExternal
                        && isDownloading(uri);
                if (wasVisible != isVisible) {
                    cancelDownloadMenuItem.setVisible(isVisible);
                    repaintMenu = true;
                }
            }

            if (deleteMenuItem != null) {
                boolean wasVisible = deleteMenuItem.isVisible();
                boolean isVisible = cacheService.isSaved(getCurrentUri());
                if (wasVisible != isVisible) {
                    deleteMenuItem.setVisible(isVisible);
                    repaintMenu = true;
                }
            }

        } else {
            // Without a cache service or playlist every download-related item is hidden, and a
            // repaint is requested only if one was visible.
            if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
                repaintMenu = true;
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
                repaintMenu = true;
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
                repaintMenu = true;
                deleteMenuItem.setVisible(false);
            }
        }

        if (repaintMenu == true) {
            // Repaint options menu to show/hide items
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Current-time text; the blink task and stopTimeBlink use the same field once this has looked
     * it up.
     */
    private void setCurrentTime(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }
    
    /**
     * Rebuilds controls and status from the service's state for the shown track and does nothing
     * while unbound. When the service is on another track the episode is drawn as stopped. The
     * same branches appear in AudioServiceReceiver for STATE_CHANGED, so a change to one usually
     * belongs in both.
     */
    private void refreshFromService() {

        if (audioService != null) {

            updatePlayControls(audioService.isPlaying() && isPlayingCurrentTrack());

            // While the service is on another track, this episode shows as stopped.
            AudioService.PlaybackState state = isPlayingCurrentTrack() ? audioService.getPlaybackState()
                    : AudioService.PlaybackState.Stopped;
            // Playing: refresh the live seek bar, stop blinking, and show the cache status unless
            // it is NONE, in which case PLAYING.
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopTimeBlink();

                CacheItemStatus cacheItemMode = resolveCacheState(getCurrentUri(),
                        CacheItemStatus.PLAYING);
                showCacheStatus(cacheItemMode);

            } else if (state == AudioService.PlaybackState.Paused) {
                // Paused: the current time blinks and the status reads PAUSED regardless of the
                // cache.
                startTimeBlink();

                CacheItemStatus cacheItemMode = CacheItemStatus.PAUSED;
                showCacheStatus(cacheItemMode);

            } else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped: bar back to zero, and the cache status is shown; NONE falls back to
                // STOPPED, which showCacheStatus renders as empty text.
                resetSeekBar();
                stopTimeBlink();

                CacheItemStatus cacheItemMode = resolveCacheState(getCurrentUri(),
                        CacheItemStatus.STOPPED);
                showCacheStatus(cacheItemMode);

            } else if (state == AudioService.PlaybackState.Preparing) {

                // Preparing: only remote downloadable items that are not saved get the buffering
                // text; any other item leaves the status line as it was.
                stopTimeBlink();

                // A remote file that isn't saved yet is being buffered
                if (playlist != null) {
                    boolean buffering = false;
                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {
                        if (item.isDownloadable() && (cacheService == null || !cacheService.isSaved(item.uri))) {
                            buffering = true;
                        }
                    }
                    if (buffering) {
                        String text = getString(R.string.buffering);
                        setStatusText(text);
                    }
                }

            }
        }
    }

    /**
     * Looks the seek bar up directly and sets the current time to "0:00" even when the layout has
     * no bar.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        // Scrub to zero
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    /**
     * Takes the position from one of two sources. When the service is prepared and on this track,
     * maximum, position and total come from the service and progressUpdater is scheduled while
     * playing; otherwise the position saved in the cache is shown. It returns early without a seek
     * bar or a bound service, so the call at the end of onStart does nothing until
     * onServiceConnected repeats it.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        // Is playlist playing and requested item is current playlist item?
        boolean isPlaylistPlaying = playlist != null
                && playlist.isSameAs(audioService.getPlaylist())
                && audioService.currentTrackIndex == currentTrack;

        // Take the progress from the service only when it is prepared and plays this track
        boolean servicePrepared = audioService.isPrepared();
        // Only a prepared service can report a meaningful duration and position, so an unprepared
        // one falls to the cache branch.
        if (servicePrepared && isPlaylistPlaying) {
            seekBar.setMax(audioService.getDuration());

            int newPosition = audioService.getCurrentPosition();
            String timeString;
            if (newPosition > 0) {
                // restore position
                seekBar.setProgress(newPosition);

                timeString = TimeFormatter.formatPosition(newPosition);
            } else {
                seekBar.setProgress(0);

                timeString = "0:00";
            }

            setCurrentTime(timeString);

            String durationStr;
            int duration = audioService.getDuration();
            if (duration > 0) {
                durationStr = TimeFormatter.formatPosition(duration);
            } else {
                durationStr = "0:00";
            }
            setTotalTime(durationStr);

            if (audioService.isPlaying()) {
                // Starts the one-second refresh; progressUpdater re-posts itself for as long as
                // the service keeps playing.
                seekBar.postDelayed(progressUpdater, 1000);
            }

        } else {
            // Otherwise restore the progress saved in the cache service, if any

            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(currentTrack);
            }

            // A positive saved position is restored with its formatted time; 0 or no entry puts
            // the bar and the time at zero. Without a cache service or item only the bar is
            // zeroed.
            if (cacheService != null && item != null) {
                int seekPosition = cacheService.getProgress(item.uri);
                String timeString;
                if (seekPosition > 0) {
                    // restore position
                    seekBar.setProgress(seekPosition);

                    timeString = TimeFormatter.formatPosition(seekPosition);
                } else {
                    seekBar.setProgress(0);

                    timeString = "0:00";
                }
                setCurrentTime(timeString);

            } else {
                seekBar.setProgress(0);
            }
        }

        // A new listener is installed on every call and replaces the previous one.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Do nothing
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

                // setProgress calls made by this class also trigger the callback; only user drags
                // go on.
                if (fromUser == false) {
                    return;
                }

                // Adjust seek position only if it's initiated by user
                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && audioService.currentTrackIndex == currentTrack;
                    // The service seeks only when it is on this track. Otherwise the new position
                    // is just displayed and stored, and getSeekPosition hands it to the next PLAY
                    // intent.
                    if (isPlaylistPlaying) {
                        audioService.seekTo(progress);
                    }

                    // Update cache counterpart to be used if service is stopped
                    setCurrentTime(TimeFormatter.formatPosition(progress));
                    if (cacheService != null) {
                        cacheService.setProgress(getCurrentUri(), progress);
                    }
                }
            }
        };
        seekBar.setOnSeekBarChangeListener(listener);

        // Finally the play and pause buttons follow whether the service is playing this very
        // track.
        boolean enablePlayControls = audioService.isPlaying() && isPlaylistPlaying;
        updatePlayControls(enablePlayControls);
    }
    
    /**
     * Runs every 1000 ms. It keeps going while the service plays or is paused, moves the bar only
     * when the service is on this track, and re-posts only while playing, so a pause ends the
     * chain until updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (seekBar != null && audioService != null && (audioService.isPlaying()
                    || audioService.isPaused())) {

                // Update progress only if the service plays this track
                boolean isPlaylistPlaying = playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && audioService.currentTrackIndex == currentTrack;

                if (isPlaylistPlaying) {
                    int position = audioService.getCurrentPosition();
                    String positionStr;
                    if (position > 0) {
                        seekBar.setProgress(position);
                        positionStr = TimeFormatter.formatPosition(position);
                    } else {
                        positionStr = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(positionStr);
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles the audio service's broadcasts for state, position, track changes and errors;
     * registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            CharSequence text;

            String action = intent.getAction();

            if ("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED".equals(action) == true) {
                String stateParam = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.STATE");
                int playerTypeParam = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 0);
                // The broadcast's current item is compared with the playlist's current item to
                // decide whether the state change concerns the shown episode.
                AudioItem currentItem = intent.getParcelableExtra("com.ixlerel.dev21822.app872507.extra.CURRENT_ITEM");

                // If player type matches, the playlist's current track is the shown one
                // and the items match
                boolean isSamePlaylist = playerTypeParam == 2
                        && playlist != null
                        && currentItem != null
                        && playlist.getCurrentIndex() == currentTrack
                        && currentItem.isSameAs(playlist.getCurrentItem());

                // Counts as this screen's playback only with player type 2, the playlist's current
                // index on the shown track and matching items; any other state change draws this
                // episode as stopped.
                if (isSamePlaylist) {
                    // valueOf throws for a null or unknown name, so the STATE extra must carry an
                    // exact constant name of PlaybackState.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateParam);

                    updatePlayControls(state == AudioService.PlaybackState.Playing);

                    if (state == AudioService.PlaybackState.Playing) {

                        updateSeekBar();
                        stopTimeBlink();

                        CacheItemStatus cacheItemMode = resolveCacheState(getCurrentUri(),
                                CacheItemStatus.PLAYING);
                        showCacheStatus(cacheItemMode);

                    } else if (state == AudioService.PlaybackState.Paused) {
                        startTimeBlink();

                        CacheItemStatus cacheItemMode = CacheItemStatus.PAUSED;
                        showCacheStatus(cacheItemMode);

                    } else if (state == AudioService.PlaybackState.Stopped) {

                        resetSeekBar();
                        stopTimeBlink();

                        CacheItemStatus cacheItemMode = resolveCacheState(getCurrentUri(),
                                CacheItemStatus.STOPPED);
                        showCacheStatus(cacheItemMode);

                    } else if (state == AudioService.PlaybackState.Preparing) {

                        stopTimeBlink();

                        // A remote file that isn't saved yet is being buffered
                        if (playlist != null) {
                            boolean buffering = false;
                            AudioItem item = playlist.getItem(currentTrack);
                            if (item != null) {
                                if (item.isDownloadable() &&
                                        (cacheService == null || !cacheService.isSaved(item.uri))) {
                                    buffering = true;
                                }
                            }
                            if (buffering) {
                                text = getString(R.string.buffering);
                                setStatusText(text.toString());
                            }
                        }
                    }

                    // The goto menu is refreshed only when playback starts; other states leave it
                    // as it was.
                    boolean isPlaying = AudioService.PlaybackState.valueOf(stateParam)
                            == AudioService.PlaybackState.Playing;

                    if (isPlaying) {
                        updateGotoMenu();
                    }

                } else {
                    // Playback belongs to another track or playlist: reset bar, show play and stop
                    // blinking.
                    resetSeekBar();
                    updatePlayControls(false);
                    stopTimeBlink();
                }

            } else if ("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED".equals(action) == true) {
                // Position updates for other files are ignored; for this file both the bar and the
                // cache's stored position follow, so the position survives this activity.
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILE");
                // Check whether service file matches current one
                if (isCurrentFile(filename) == true) {
                    int seekPosition = intent.getIntExtra(
                            "com.ixlerel.dev21822.app872507.extra.SEEK_POSITION", 0);

                    // Update playback position along with cache service
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatPosition(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                // Not used on this screen
            } else if ("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED".equals(action) == true) {
                // The -1 default matters here because showTrack rejects an index the playlist has
                // no item for.
                int trackIndex = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", -1);
                // A broadcast for the index already shown, or for another playlist, is ignored.
                // Any other index is passed to showTrack, including the default -1 when the extra
                // is absent. showTrack leaves everything unchanged when the playlist yields no item.
                if (trackIndex != currentTrack && isServicePlayingPlaylist()) {
                    showTrack(trackIndex);
                }
            } else if ("com.ixlerel.dev21822.app872507.broadcast.ERROR".equals(action) == true) {
                // Errors are only shown while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItemStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles the cache service's broadcasts: file loads, download start and end, deletion,
     * cancellation, errors and status changes. Every branch except LOADED acts only when the
     * broadcast URI equals the shown track's URI.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            CharSequence text;

            if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED".equals(action) == true) {
                String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
                // The two names match the files passed to selectFile and mergeAndLoad, so loads of
                // other cache files leave the menu alone.
                if (filename != null) {
                    // Ensure we called this filename, then check whether menu needs repaint
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast_1600894881_f0d2cb5156_cache.dat")) {
                        updateMenuItems();
                    }
                }
                return;
            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADING".equals(action) == true) {
                String downloadUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
                // A download starting for the shown episode changes which menu items apply, so
                // they are recomputed.
                if (downloadUri != null && downloadUri.length() > 0
                        && downloadUri.equals(getCurrentUri()) == true) {
                    // execute only if this episode was downloading
                    updateMenuItems();
                }
                return;
            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED".equals(action) == true
                    || "com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) == true) {
                String downloadUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
                if (downloadUri != null && downloadUri.length() > 0
                        && downloadUri.equals(getCurrentUri()) == true) {

                    // Finished or already cached: hide the bar, recompute the menu and show
                    // DOWNLOADED before recording it in the cache.
                    hideDownloadProgress();
                    updateMenuItems();
                    showCacheStatus(CacheItemStatus.DOWNLOADED);

                    // Store the downloaded state in the cache, together with the
                    // service's playback position if there is one
                    if (cacheService != null && playlist != null) {
                        // -1 marks that the audio service is not on this episode. In that case
                        // only the DOWNLOADED status is stored, without a position.
                        int seekPosition = -1;
                        if (isPlayingCurrentTrack()) {
                            seekPosition = audioService.getCurrentPosition();
                        }

                        if (seekPosition != -1) {
                            cacheService.setProgressAndState(downloadUri, seekPosition,
                                    CacheItemStatus.DOWNLOADED);
                        } else {
                            cacheService.setStatus(downloadUri, CacheItemStatus.DOWNLOADED);
                        }
                    }
                }
                return;

            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED".equals(action) == true) {
                String deletedUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
                if (deletedUri != null && deletedUri.length() > 0
                        && deletedUri.equals(getCurrentUri()) == true) {

                    // The deletion message appears at once together with a toast; the runnable
                    // below replaces it with the real status 4500 ms later.
                    text = context.getString(R.string.status_deleted);
                    setStatusText(text.toString());

                    // Reset current status
                    if (handler != null) {
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {

                                // If desired episode is playing or paused, always restore its actual status
                                if (audioService != null) {
                                    // Restore order: service playing, then service paused, then
                                    // the cache's status for whatever URI is current when the
                                    // runnable runs; the menu is recomputed in every case.
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItemStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItemStatus.PAUSED);
                                    } else if (cacheService != null) {
                                        CacheItemStatus status = cacheService.getStatus(getCurrentUri());
                                        showCacheStatus(status);
                                    }
                                } else if (cacheService != null) {
                                    CacheItemStatus status = cacheService.getStatus(getCurrentUri());
                                    showCacheStatus(status);
                                }

                                updateMenuItems();
                            }
                        };

                        // Also reset status after small amount of time
                        handler.postDelayed(r, 4500);
                    }

                    text = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast_1600894881_f0d2cb5156_Episode.this, text,
                            Toast.LENGTH_LONG).show();
                }

            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED".equals(action) == true) {
                String cancelledUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");

                if (cancelledUri != null && cancelledUri.length() > 0
                        && cancelledUri.equals(getCurrentUri()) == true) {

                    showCacheStatus(CacheItemStatus.CANCELLED);

                    updateMenuItems();
                }

            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR".equals(action) == true) {
                String cancelledUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");

                if (cancelledUri != null && cancelledUri.length() > 0
                        && cancelledUri.equals(getCurrentUri()) == true) {

                    // A non-empty message is wrapped in the error_message string; without one the
                    // generic ERROR label is shown.
                    String errorMessage = intent.getStringExtra(
                            "com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");
                    // display given error message to user
                    if (errorMessage != null && errorMessage.length() > 0) {
                        text = context.getString(R.string.error_message, errorMessage);
                        setStatusText(text.toString());
                    } else {
                        showCacheStatus(CacheItemStatus.ERROR);
                    }

                    updateMenuItems();
                }

            } else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE".equals(action) == true) {

                String fileToCheck = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILE");

                if (fileToCheck != null && fileToCheck.length() > 0
                        && fileToCheck.equals(getCurrentUri()) == true) {

                    String state = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.STATUS");
                    if (state != null) {
                        // valueOf throws for a name that is not a CacheItemStatus constant.
                        CacheItemStatus stateVal = CacheItemStatus.valueOf(state);
                        showCacheStatus(stateVal);
                        updateMenuItems();
                    }
                }
            }
       }
    }

    /**
     * Handles file downloader broadcasts for progress, cancellation and errors of the shown
     * episode's download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            CharSequence text;

            if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.PROGRESS".equals(action) == true) {

                String progressUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
                if (progressUri != null && progressUri.length() > 0
                        && progressUri.equals(getCurrentUri()) == true) {

                    long progressBytes = intent.getLongExtra("com.ixlerel.dev21822.app872507.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev21822.app872507.extra.TOTAL_BYTES", 0);
                    // With a known total, text and bar are both updated; with a total of 0 or less
                    // only the downloaded amount is shown as text and the bar is left as it was.
                    if (totalBytes > 0) {

                        String bytesTotalString = TimeFormatter.formatBytes(context, progressBytes,
                                totalBytes, context
                                        .getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(bytesTotalString);
                        
                        // The bar runs in kilobytes as returned by TimeFormatter.toKilobytes.
                        int progressKB = TimeFormatter.toKilobytes(progressBytes);
                        int totalKB = TimeFormatter.toKilobytes(totalBytes);

                        // Show the progress in KB on the download bar
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalKB);
                            downloadProgress.setProgress(progressKB);
                            // The bar stays visible until progress reaches the total: 512 of 2048
                            // shows it, 2048 of 2048 hides it.
                            downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        // Total size unknown: only show the downloaded amount
                        String bytesString = TimeFormatter.formatBytes(context, progressBytes, context
                                .getString(R.string.downloading_x_bytesize));
                        setStatusText(bytesString);
                    }

                    updateMenuItems();
                }
                return;

            } else if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.CANCELLED".equals(action) == true) {

                String cancelledUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");

                if (cancelledUri != null && cancelledUri.length() > 0
                        && cancelledUri.equals(getCurrentUri()) == true) {

                    showCacheStatus(CacheItemStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }

            } else if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.ERROR".equals(action) == true) {
                String cancelledUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");

                if (cancelledUri != null && cancelledUri.length() > 0
                        && cancelledUri.equals(getCurrentUri()) == true) {

                    String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");
                    // display given error message to user
                    if (errorMessage != null && errorMessage.length() > 0) {
                        text = context.getString(R.string.error_message, errorMessage);
                        setStatusText(text.toString());
                    } else {
                        showCacheStatus(CacheItemStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Connection to the audio service; it reconciles this activity's playlist with the one the
     * service holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder rawBinder) {

            ServiceBinder binder = (ServiceBinder) rawBinder;

            // The service object comes from the binder's reference; when it is null the callback
            // returns and audioConnected stays false.
            audioService = (AudioService) binder.serviceRef.get();
            if (audioService == null) {
                return;
            }

            audioConnected = true;

            // Runs before the playlist reconciliation below, so it works with the playlist as it
            // stood when the connection arrived.
            updateSeekBar();

            if (playlist != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist is replaced by ours. A same playlist is
                // adopted as the service's instance. A different playlist is left alone while it
                // is preparing, playing or paused, and replaced otherwise.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    if (playlist.isSameAs(servicePlaylist)) {

                        // Same playlist as the service's; use the service's instance
                        playlist = servicePlaylist;

                    } else if (servicePlaylist.state == AudioService.PlaybackState.Preparing
                               || servicePlaylist.state == AudioService.PlaybackState.Playing
                               || servicePlaylist.state == AudioService.PlaybackState.Paused) {

                        // Do nothing since service is preparing, playing or paused another playlist
                        
                    } else  {
                        // Hand our playlist to the idle service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                } else {
                    // Hand our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The options menu is rebuilt so the goto item reflects the reconciled playlist.
                supportInvalidateOptionsMenu();

                // If the shown episode is paused in the service, blink its time
                if (audioService != null
                        && playlist.getCurrentIndex() == currentTrack
                        && audioService.state == AudioService.PlaybackState.Paused) {

                    // If the shown track is the service's current one and the service is paused on
                    // that very item, the current time starts blinking as it would after a Paused
                    // broadcast.
                    AudioItem existing = playlist.getCurrentItem();
                    if (existing != null && existing.isSameAs(audioService.getCurrentItem())) {
                        startTimeBlink();
                    }
                    
                }

            } else {

                // Take the service's playlist if it belongs to this screen
                Playlist servicePlaylist = audioService.getPlaylist();
                // Without its own playlist the activity adopts the service's one, but only with
                // player type 2 and when the playlist was recorded for this activity class, by
                // exact name or by suffix, and then shows its current track.
                if (servicePlaylist != null
                        && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {

                    String className = Podcast_1600894881_f0d2cb5156_Episode.this.getClass()
                            .getName();
                    if (className.equals(servicePlaylist.activityClassName)
                            || className.contains(servicePlaylist.activitySuffix)) {
                        // Restore episode data from service
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The flags are cleared but audioBindRequested stays set, so onStart does not bind
            // again and onStop still unbinds.
            audioConnected = false;
            audioService = null;
        }
    };

    /**
     * Connection to the cache service; it selects this podcast's cache files and pulls the shown
     * track's status and progress.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {

            ServiceBinder binder = (ServiceBinder) rawBinder;

            cacheService = (AudioCacheService) binder.serviceRef.get();
            // cacheBound is set even if the reference yields no service, so onStop still unbinds.
            cacheBound = true;

            if (cacheService != null) {

                // Configure cache service to given playlist
                cacheService.selectFile("audio_cache.dat");

                // selectFile comes first, then mergeAndLoad; onStart repeats the same pair when
                // the service is still bound, and the LOADED broadcast for either name triggers a
                // menu refresh.
                cacheService.mergeAndLoad("Podcast_1600894881_f0d2cb5156_cache.dat");

                // Get status of currently selected file from cache
                if (playlist != null) {

                    AudioItem item = playlist.getItem(currentTrack);
                    if (item != null) {

                        // False whenever the audio service is not bound.
                        boolean isSamePlaylist = audioService == null ? false :
                                playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == currentTrack;

                        refreshCacheState(item.uri);

                        // Load progress from the cache only if the service doesn't play this track
                        if (isSamePlaylist == false) {
                            // The saved position is loaded only when the service is not on this
                            // track, so it does not overwrite a live position set by
                            // updateSeekBar.
                            updateProgressForFile(item.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };


    /**
     * Blinks the current time text while playback is paused.
     */
    private BlinkScheduler timeBlinkTimer = new BlinkScheduler(new Runnable() {
        // Each tick flips the current-time view between visible and invisible. Nothing happens
        // until timeCurrentView has been looked up by setCurrentTime.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    
    /**
     * Starts the blink scheduler; called for the Paused state from both the broadcast and the
     * service refresh.
     */
    private void startTimeBlink() {
        if (timeBlinkTimer != null) {
            timeBlinkTimer.start();
        }
    }

    /**
     * Besides stopping the scheduler the view is made visible, so stopping during an invisible
     * phase does not leave the time hidden; without a looked-up view nothing is stopped.
     */
    private void stopTimeBlink() {
        if (timeBlinkTimer != null && timeCurrentView != null) {
            timeBlinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title string reported for analytics.
        return getString(R.string.Podcast_1600894881_f0d2cb5156_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return String array of parent class names that this activity can
     * return to if up navigation is performed
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Class names of activities that up navigation may return to, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the argument "material" as it stands.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // The activity finishes before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        Intent intent;

        // The numeric ids are the ones onCreateContextMenu adds; ids 11 to 19 map to the actions
        // named beside each case.
        switch (item.getItemId()) {
            case 15: // play
                // Play uses the preferred mode, so a tap and this entry behave the same.
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                return true;

            case 14: // stream
                // Forces streaming regardless of the preferred mode.
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 16: // pause
                // Pause only acts when the service is on this very track.
                if (isPlayingCurrentTrack() == true) {
                    pausePlayback();
                }
                return true;

            case 17: // stop
                // Stop is sent whenever the service holds this playlist, even if it plays another
                // track of it.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind

                if (isServicePlayingPlaylist()) {
                    // Rewind seeks the service to 0 and stores 0 for the playlist's current item;
                    // the shown bar is reset only if that item is the shown track.
                    audioService.seekTo(0);

                    // Also update cache service so play/pause feature can fetch from
                    // knowns position
                    if (cacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            cacheService.setProgress(playingItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case 12: // download
                if (cacheService != null) {
                    // With the cache service bound the download is requested directly; otherwise
                    // the service is started with a DOWNLOAD action and AUTOPLAY false.
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false);

                    // Start service to handle it
                    startService(intent);
                }
                return true;

            case 11: // download and play
                // If cache service not ready, resulting pending intent will still help
                // to start download in certain time when it's ready

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null) {
                        // A fresh request code keeps this pending intent distinct from earlier
                        // ones built for other tracks.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent =
                                Podcast_1600894881_f0d2cb5156.createPlayPendingIntent(
                                        this, playlist, currentTrack,
                                        currentItem.title, requestCode);
                        // The pending intent lets the cache service start playback once the
                        // download finishes, whether it is bound now or started with the intent
                        // below.
                        if (cacheService != null) {
                            // Service available -- good
                            cacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            // Service not bound: start it with the download request
                            intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY_INTENT", playIntent);

                            // Start service to handle it
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 13: // cancel download
                if (cacheService != null) {
                    // Cancelling needs the bound service; without it the selection is consumed and
                    // nothing happens.
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case 19: // delete
                if (cacheService != null) {
                    // Deletion goes through the bound service or, when unbound, a DELETE action
                    // that starts it; the DELETED broadcast then updates the screen.
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                // Call super when it's not one of our dynamic controls
                return super.onContextItemSelected(item);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are registered through this manager in onStart and removed in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1600894881_f0d2cb5156_activity_title);

        // The controls layout is inflated into the stub once; NO_ID keeps the id declared by the
        // inflated layout. If inflation yields nothing the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);

            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Listeners handle taps; registering the buttons for a context menu makes a long press
        // open the menu built in onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            // The whole buttons area gets the same context menu as the two buttons.
            registerForContextMenu(buttonsView);
        }

        // Look up the podcast id if not set yet
        if (podcastId == -1) {
            // Looks up the source id through the parent podcast activity's class name.
            podcastId = AppHelper.getSourceId(this, Podcast_1600894881_f0d2cb5156.class.getName());
        }

        // Restoring from a saved state
        if (savedInstanceState != null) {

            // Restore fields important for episode playback and state only
            currentTrack = savedInstanceState.getInt("Track");

            if (playlist != null && currentTrack != -1) {
                showTrack(currentTrack);
            }
        }

        // If no track has been chosen yet, take it from the launch intent
        if (playlist != null && currentTrack == -1) {

            // Uses the launch intent's TRACK_INDEX, -1 when absent, and the playlist manager's
            // current playlist.
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndexFromExtras = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast_1600894881_f0d2cb5156_PlaylistManager.getCurrentPlaylist();

                showTrack(trackIndexFromExtras);
            }
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads a content ad into its container.
        AdManager.loadAd(this, layout, AdSettings.PlacementType.CONTENT);

        // Volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply default colours until the toolbar swatch is ready
        applyToolbarColor(-1);

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without a cache service or playlist only the header title is set.
        if (cacheService != null && playlist != null) {

            AudioItem item = playlist.getItem(currentTrack);

            // If item exists and is from outside
            boolean isExternal = item != null
                    && item.isDownloadable()
                    && !cacheService.isSaved(getCurrentUri());

            // Downloadable unsaved items get the download, cancel and stream entries; local or
            // saved items get only play, pause and stop.
            if (isExternal) {

                // Download entries need the static switch and canDownload; cancel shows for queued
                // or downloading files.
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);

                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Streaming is offered unless the file is streaming, downloading, downloaded,
                // playing or paused.
                boolean canStream;
                String uri = getCurrentUri();
                if (cacheService != null) {
                    CacheItemStatus status = cacheService.getStatus(uri);
                    canStream = status != CacheItemStatus.STREAMING
                            && status != CacheItemStatus.DOWNLOADING
                            && status != CacheItemStatus.DOWNLOADED
                            && status != CacheItemStatus.PLAYING
                            && status != CacheItemStatus.PAUSED;
                } else {
                    canStream = false;
                }

                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // Pause only while the service plays this track; stop while it plays or has paused
                // this track.
                if (isPlayingCurrentTrack() == true
                        && audioService.isPlaying() == true) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() == true && (audioService.isPlaying() == true
                        || audioService.isPaused() == true)) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else { // has local files or none to play with
                if (audioService == null) {
                    if (isPlayingCurrentTrack() == false || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {

                    // Play is offered unless the service is already playing this track.
                    if (isPlayingCurrentTrack() == false || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() == true
                            && audioService.isPlaying() == true) {

                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() == true && (audioService.isPlaying() == true
                            || audioService.isPaused() == true)) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind needs a positive position; the field is read directly, so after onStop clears
            // it no rewind entry appears until the seek bar is looked up again.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18,
                        R.string.audio_context_menu_rewind);
            }

            // Delete is offered for any file saved in the cache, downloadable or not.
            if (cacheService.isSaved(getCurrentUri())) {
                addMenuItem(menu, 19,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // Captures the menu items so later state changes can toggle them without rebuilding the
        // menu.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentMenuItem = menu.findItem(R.id.goto_current_track);

        downloadMenuItem = menu.findItem(R.id.download);
        cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
        deleteMenuItem = menu.findItem(R.id.delete);
        
         // With sharing enabled the item is always shown as an action with the share icon;
         // otherwise it is removed.
         if (shareEnabled) {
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

        // Passes the inflater and menu to the base class overload with true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the content ad load once the base class signals a delayed ad load.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout, AdSettings.PlacementType.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Keep the new intent so later lookups use it instead of the one used at creation

        if (intent != null) {
            // Keeping the new intent makes onStart read its TRACK_INDEX later rather than the
            // original launch extra.
            setIntent(intent);

            // The manager's current playlist replaces ours only when it exists; a missing
            // TRACK_INDEX keeps the shown track.
            Playlist newPlaylist = Podcast_1600894881_f0d2cb5156_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            // Restore current index of passed intent and show it
            int trackIndexFromExtras = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndexFromExtras != -1) {
                showTrack(trackIndexFromExtras);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {
            // Jumps to the playlist's current index; -1 or no playlist ends in a toast instead.
            case R.id.goto_current_track:
                Playlist workingPlaylist;
                workingPlaylist = playlist;

                if (workingPlaylist != null) {
                    int theirTrack = workingPlaylist.getCurrentIndex();
                    if (theirTrack != -1) {
                        showTrack(theirTrack);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        return true;
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return true;
                }

            case R.id.stop:
                // Same behaviour as context item 17.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                // Same behaviour as context item 18.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    // Also update cache service so play/pause feature can fetch from
                    // knowns position
                    if (cacheService != null && playlist != null) {
                        AudioItem playingItem = playlist.getCurrentItem();
                        if (playingItem != null) {
                            cacheService.setProgress(playingItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            /*
             * Deletes the cached file, through the bound service or by starting it.
             */
            case R.id.delete:
                // Same behaviour as context item 19.
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentUri());
                } else {
                    intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.download:
                // Same behaviour as context item 12.
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                // Same behaviour as context item 13.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.share:
                // Without a playlist or item the activity title is shared; otherwise the track
                // title, an optional parenthesised detail and the URI.
                String trackTitle = "";

                String activityTitle = getTitle().toString();
                trackTitle = activityTitle;

                if (playlist != null) {
                    AudioItem track = playlist.getItem(currentTrack);
                    if (track != null) {
                        String title = track.title;

                        String artist = track.artist;
                        String album = track.album;
                        String date = track.date;
                        boolean artistSupplied = artist != null && artist.length() > 0;
                        boolean albumSupplied = album != null && album.length() > 0;
                        boolean dateSupplied = date != null && date.length() > 0;

                        // Detail forms: artist, album and date give "Title (Artist, Album, date)";
                        // only album and date give "Title (Album, date)"; only a date gives "Title
                        // (date)". A date that fails to parse is left out while the parentheses
                        // stay.
                        if (artistSupplied || albumSupplied || dateSupplied) {

                            // Track(
                            title = title + " (";

                            // song_name (artist,
                            if (artistSupplied) {
                                title = title + artist;

                                // song_name (artist, album,
                                if (albumSupplied) {
                                    title = title + ", " + album;
                                }

                                // song_name (artist, album, date,
                                // song_name (artist, date,
                                if (dateSupplied) {
                                    Date providedDate = DateParser.parse(date);
                                    if (providedDate != null) {
                                        title = title + ", "
                                                + DateUtils.formatDateTime(this,
                                                providedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }

                                // song_name (album,
                            } else if (albumSupplied) {
                                title = title + album;
                                if (dateSupplied) {
                                    Date providedDate = DateParser.parse(date);
                                    if (providedDate != null) {
                                        title = title + ", "
                                                + DateUtils.formatDateTime(this,
                                                providedDate.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }

                            // song_name (date
                            if (!artistSupplied && !albumSupplied && dateSupplied) {
                                Date providedDate = DateParser.parse(date);
                                if (providedDate != null) {
                                    title = title
                                            + DateUtils.formatDateTime(this,
                                            providedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            // Header(
                            title = title + ")";
                        }

                        // The title is followed by a space and the track URI, then wrapped by the
                        // listening_to string.
                        trackTitle = title + " ";
                        trackTitle = trackTitle + track.uri;
                    }
                }

                // A plain-text ACTION_SEND intent; startActivity leaves the choice of target app
                // to the system.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String listening_to = getString(R.string.listening_to, trackTitle);
                intent.putExtra(Intent.EXTRA_TEXT, listening_to);
                startActivity(intent);
                return true;

            case R.id.preferences:
                // Opens the podcast preferences; onStart reads the player type again when
                // returning.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The goto item shows only when the service holds this playlist, its current index is set
        // and it differs from the shown track.
        if (gotoCurrentMenuItem != null) {

            if (playlist != null && audioService != null) {

                boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                int currentActivityTrack = playlist.getCurrentIndex();

                boolean makeVisible = isPlayingThisPlaylist
                        && currentActivityTrack != -1
                        && currentActivityTrack != currentTrack;

                gotoCurrentMenuItem.setVisible(makeVisible);

            } else {
                gotoCurrentMenuItem.setVisible(false);
            }
        }

        // Download items follow the same rules as updateMenuItems but also depend on
        // downloadEnabled, and cancel shows for queued as well as downloading files.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);

            // If item exists and is from outside
            boolean isExternal = item != null
                    && item.isDownloadable()
                    && !cacheService.isSaved(uri);

            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(isExternal && canDownload(uri));
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(isExternal && isQueuedOrDownloading(uri));
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(cacheService.isSaved(getCurrentUri()));
            }

        } else {

            // Any missing precondition hides all three download-related items.
            if (downloadMenuItem != null) {
                downloadMenuItem.setVisible(false);
            }
            if (cancelDownloadMenuItem != null) {
                cancelDownloadMenuItem.setVisible(false);
            }
            if (deleteMenuItem != null) {
                deleteMenuItem.setVisible(false);
            }
        }

        // The base class gets the final say over the prepared menu.
        return super.onPrepareOptionsMenu(menu);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save current playlist position into saved instance state bundle
        savedInstanceState.putInt("Track", currentTrack);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A playlist kept from an earlier start is reused; otherwise the manager's current
        // playlist is taken.
        if (playlist == null) {
            playlist = Podcast_1600894881_f0d2cb5156_PlaylistManager.getCurrentPlaylist();
        }

        // A track already chosen is redrawn; otherwise the intent's TRACK_INDEX is shown when
        // present.
        if (playlist != null) {
            if (currentTrack != -1) {
                // Show the track already chosen in this activity
                showTrack(currentTrack);
            } else {
                // Otherwise take the track index from the intent
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndexFromExtras = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndexFromExtras != -1) {
                        showTrack(trackIndexFromExtras);
                    }
                }
            }
        }
        
        // Always query central player type
        playMode = PodcastPreferences.getPlayerType(this);
        
        // Bind services only when they are not bound
        if (audioConnected == false && audioBindRequested == false) {
            // The audio service is bound, which creates it if needed, with a START action and
            // player type 2; it is started for real only when playback begins.
            audioBindRequested = true;

            Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.START", null,
                    getApplicationContext(), AudioService.class);

            intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false && cacheBindRequested == false) {
            // The cache service is started and then bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises the binding's priority.
            cacheBindRequested = true;

            // Create cache service in case it doesn't exist
            Intent intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);

        } else if (cacheBound == true && cacheService != null) {
            // Configure cache service to given playlist
            cacheService.selectFile("audio_cache.dat");

            // Already bound from an earlier start: the cache files are selected and loaded again
            // without a new connection callback.
            cacheService.mergeAndLoad("Podcast_1600894881_f0d2cb5156_cache.dat");
        }

        // Check if receiver wasn't already created and then create one
        if (audioReceiver == null) {
            // Each receiver is created and registered only when its field is null, so repeated
            // starts never register a receiver twice.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev21822.app872507.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // The downloader filter also includes DOWNLOADED, which this receiver has no branch for.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // The cache filter covers every action AudioCacheServiceReceiver handles.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Returns at once while the audio service is still connecting; onServiceConnected calls it
        // again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save cache service state
        AudioCacheService.requestSave(this, cacheService);

        // The save request above runs while cacheService is still set; the field is cleared only
        // further down. Each unbind happens once a bind was requested, so a pending or lost
        // connection is released too.
        if (audioConnected == true || audioBindRequested == true) {
            // Unbinding clears the fields too, so the next onStart binds afresh.
            unbindService(audioConnection);
            audioConnected = false;
            audioBindRequested = false;
            audioService = null;
        }

        // Unbinds the cache service; started with startService, it keeps running after this.
        if (cacheBound == true || cacheBindRequested == true) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregister and remove broadcast receivers; new ones are registered in onStart
        if (audioReceiver != null) {
            // Receivers are unregistered and nulled so onStart registers new ones.
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Drop view references that the receivers may use
        statusTextView = null;
        // The seek bar and status views are looked up again on next use.
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A bgColor of -1 leaves the backgrounds unchanged; the text colour is passed on to
        // applyToolbarColor either way.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }
    
    @Override
    protected void setContentView() {
        // The layout holding the controls stub, texts, seek bar and ad container used above.
        setContentView(R.layout.audio_episode_main);
    }

}
