/*
 * Shows one podcast episode from the shared current playlist and drives its playback and offline
 * caching. onStart binds a playback service and a cache service and registers three local
 * broadcast receivers. onStop releases all of them. Every helper reads the same state: the two
 * service references, the playlist and the shown track index. Buttons, the options menu and the
 * long-press context menu either call the bound services or send them start intents. The services
 * report back by broadcast, which updates the controls, seek bar, status text and menu items;
 * showTrack is the one path that changes the shown episode and re-syncs the screen with cache and
 * service state.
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

import com.ixlerel.dev21822.app872507.AudioService.PlaybackState;
import com.ixlerel.dev21822.app872507.CacheItem.CacheItemStatus;

import java.util.Date;

public class Podcast_1600779438_703e04087a_Episode extends AndromoActivity
{
  /**
   * Static, so it is shared by every instance. While it is true, the options menu can show the
   * download, cancel and delete items, and the context menu can offer its two download entries.
   */
  private static boolean offlineEnabled = true;
  
  /**
   * Source index, looked up once in onCreate from the podcast list activity's class name; -1 means
   * it has not been looked up yet.
   */
  int podcastIndex = -1;
  
  /**
   * Static checker shared by all instances; isParentReachable asks it about the "material" parent.
   */
  private static ParentChecker materialChecker = new ParentChecker();
  
  /**
   * Index of the episode shown in the playlist, -1 until showTrack accepts an index. It is saved
   * under "Track" and compared with the service's track index to decide whether the service is on
   * this episode.
   */
  private int currentTrackIndex = -1;
  
  /**
   * Last swatch color received; it stays 0 when onToolbarSwatchReady has only ever received -1.
   */
  private int toolbarColor;
  
  /**
   * While true, the share item is pinned to the toolbar with its icon; when false, the item is
   * removed from the menu.
   */
  private boolean showShareAction = true;
  
  /**
   * Player type used by the play button and the context menu's Play entry. onStart overwrites it
   * on every start with the value stored in PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  /**
   * Delegates to the shared static checker with the "material" key.
   */
  @Override
  protected boolean isParentReachable()
  {
    return materialChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast_1600779438_703e04087a_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }
  
  /**
   * Tints the controls bar and the header with the swatch color unless it is -1. The text color is
   * passed on in every case, so the icons and labels match the bar. An opaque white text color
   * equals -1 as an int, so it also takes the theme-color path in applyAccentColor.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int textColor)
  {
    if (color != -1)
    {
      toolbarColor = color;
      
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) 
      {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
      
      LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
      if (headerLayout != null)
      {
        headerLayout.setBackgroundColor(toolbarColor);
      }
    }
    
    applyAccentColor(textColor);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Must be set before onStart registers the receivers with it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Podcast_1600779438_703e04087a_activity_title);
    
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null)
    {
      // The stub takes the controls layout before it is inflated. The views found by id below only
      // exist after this inflation.
      controlsStub.setLayoutResource(R.layout.episode_controls);
      // With View.NO_ID the inflated root keeps the id from its own layout instead of taking
      // a new one.
      controlsStub.setInflatedId(View.NO_ID);
      View inflated = controlsStub.inflate();
      if (inflated == null)
      {
        controlsStub.setVisibility(View.GONE);
      }
    }
    
    // wire up controls
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      // A long press on either button, or on the buttons area below, opens the menu built in
      // onCreateContextMenu.
      registerForContextMenu(playButton);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    
    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null)
    {
      registerForContextMenu(buttonsView);
    }
    
    // Looked up only once per instance, because the field starts at -1 and is set here.
    if (podcastIndex == -1)
    {
      podcastIndex = AppHelper.getSourceId(this, "com.ixlerel.dev21822.app872507.Podcast_1600779438_703e04087a");
    }

    if (savedInstanceState != null)
    {
      // restore current track
      currentTrackIndex = savedInstanceState.getInt("Track");
      if (playlist != null && currentTrackIndex != -1)
      {
        showTrack(currentTrackIndex);
      }
    }
    if (playlist != null && currentTrackIndex == -1)
    {
      Intent startIntent = getIntent();
      if (startIntent != null)
      {
        int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast_1600779438_703e04087a_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIndex);
      }  
    }
    
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Places the content ad in this layout; onDelayedAdLoad repeats the same call later.
    AdManager.loadAd(this, contentAdLayout, AdSettings.PlacementType.CONTENT);
    
    // media controls (volume keys) should control app volume, not ringtone/alarm
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    // apply default accent color
    applyAccentColor(-1);
  }
  
  /**
   * Repeats the content ad request when the base class reports a delayed ad load, into the same
   * layout that onCreate used.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.PlacementType.CONTENT);
  }
  
  /**
   * Cached button views, looked up lazily here and in setPlayingControls; a missing view leaves
   * the field null and its wiring is skipped.
   */
  private ImageButton pauseButton;
  
  private ImageButton playButton;
  
  /**
   * Container whose click listener setPlayingControls swaps between play and pause.
   */
  private View buttonsView;
  
  /**
   * Tint for the play and pause icons and the five text labels. It keeps this initial value when
   * applyAccentColor finds no toolbar theme attribute.
   */
  private int accentColor = 0xDFFFFFFF;
  
  /**
   * -1 selects the text color of the toolbar theme, and any other value is used as given. SRC_IN
   * keeps only each icon's shape and paints all of its visible pixels with the accent color. Views
   * that do not exist yet are skipped, so a call made before the controls are inflated only
   * updates the views that exist.
   */
  private void applyAccentColor(int color)
  {
    if (color == -1)
    {
      // get theme text color
      int attrId = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
      // A theme id of 0 means the attribute is missing, and accentColor then keeps its previous
      // value.
      if (attrId != 0)
      {
        Context context = ThemeUtils.wrapContext(this, attrId);
        accentColor = ThemeUtils.getTextColor(context);
      }
    }
    else
    {
      accentColor = color;
    }
    
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null) 
    {
      play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null) 
    {
      pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) currentTime.setTextColor(accentColor);
    
    TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null) statusText.setTextColor(accentColor);
    
    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) totalTime.setTextColor(accentColor);
    
    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (trackText != null) trackText.setTextColor(accentColor);
    
    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (dateText != null) dateText.setTextColor(accentColor);
  }
  
  /**
   * Finds the seek bar once and caches it; onStop clears the cache so the next call searches the
   * current layout again. Several callers use the seekBar field right after a non-null result,
   * which depends on this caching.
   */
  private SeekBar getSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    return seekBar;
  }
  
  /**
   * This setter and the two after it cache their label on first use and do nothing when the view
   * is absent from the layout.
   */
  private void setCurrentTime(String timeFormatted)
  {
    if (currentTimeText == null)
    {
      currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeText != null)
    {
      currentTimeText.setText(timeFormatted);
    }
  }
  
  private void setTotalTime(String timeFormatted)
  {
    if (totalTimeText == null)
    {
      totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeText != null)
    {
      totalTimeText.setText(timeFormatted);
    }
  }
  
  private void setStatusMessage(String message)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null)
    {
      statusText.setText(message);
    }
  }
  
  /**
   * Uri of the shown episode. The result is empty when there is no playlist, or when the index,
   * including -1, yields no item. Broadcast receivers compare incoming uris against this value.
   */
  private String getCurrentUri()
  {
    if (playlist != null)
    {
      AudioItem item = playlist.getItem(currentTrackIndex);
      if (item != null)
      {
        return item.uri;
      }
    }
    return "";
  }
  
  /**
   * True when the bound service holds the same playlist as this screen, whatever track it is on
   * and whether or not it is actually playing.
   */
  private boolean isPlaylistPlaying()
  {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }
  
  /**
   * Also requires the service's track index to equal the shown index. It still says nothing about
   * paused or stopped, so callers add isPlaying() or isPaused() checks.
   */
  private boolean isCurrentPlaying()
  {
    return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && 
        audioService.currentTrackIndex == currentTrackIndex);
  }
  
  /**
   * Uses only the playlist's own current index, with no service involved; it hides the
   * go-to-current-track item when the shown episode already is the current one.
   */
  private boolean isCurrentTrack()
  {
    return (playlist != null && playlist.getCurrentIndex() == currentTrackIndex); 
  }
  
  /**
   * Null and empty uris never match, so broadcasts without a file extra are ignored.
   */
  private boolean isCurrentFile(String uri)
  {
    return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
  }
  
  /**
   * The cache status wins unless it is NONE, or the cache service is unbound, in which case the
   * given default is used. For example, a DOWNLOADED episode that starts playing keeps showing
   * DOWNLOADED rather than PLAYING.
   */
  private CacheItemStatus resolveCacheState(String uri, CacheItemStatus defaultStatus) 
  {
    CacheItemStatus status = (audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItemStatus.NONE);
    if (status != CacheItemStatus.NONE) 
    {
      return status;
    }
    return defaultStatus;
  }
  
  /**
   * Raw status without a default; NONE when the cache service is not bound.
   */
  private CacheItemStatus getCacheState(String uri)
  {
    return (audioCacheService != null ? audioCacheService.getStatus(uri) : CacheItemStatus.NONE);
  }
  
  /**
   * Decides the cancel entry in the options menu and the context menu.
   */
  private boolean isQueuedOrDownloading(String uri)
  {
    if (audioCacheService == null) return false;
    CacheItemStatus status = audioCacheService.getStatus(uri);
    return (status == CacheItemStatus.QUEUED || status == CacheItemStatus.DOWNLOADING);
  }
  
  /**
   * Narrower than isQueuedOrDownloading, since a QUEUED item returns false; updateMenuItems uses
   * this check.
   */
  private boolean isDownloading(String uri)
  {
    if (audioCacheService == null) return false;
    CacheItemStatus status = audioCacheService.getStatus(uri);
    return (status == CacheItemStatus.DOWNLOADING);
  }
  
  /**
   * A download is allowed unless the item is queued, downloading, downloaded or playing; for
   * example NONE, STOPPED or CANCELLED allow a new one. Without a bound cache service it returns
   * false, which hides every download entry.
   */
  private boolean canDownload(String uri)
  {
    if (audioCacheService == null) return false;
    CacheItemStatus status = audioCacheService.getStatus(uri);
    return (status != CacheItemStatus.QUEUED && status != CacheItemStatus.DOWNLOADING && 
        status != CacheItemStatus.DOWNLOADED && status != CacheItemStatus.PLAYING);
  }
  
  /**
   * Where the user left the bar, or 0 without a seek bar; playTrack sends it as the start offset.
   */
  private int getSeekProgress() 
  {
    return (getSeekBar() != null ? seekBar.getProgress() : 0);
  }
  
  /**
   * The service is started as well as bound, so it outlives the binding that onStop releases. It
   * is bound only once. When it is already bound the bar is refreshed at once; otherwise
   * onServiceConnected refreshes it.
   */
  private void startPlaybackService(Intent serviceIntent)
  {
    startService(serviceIntent);
    if (!serviceBound)
    {
      serviceBindRequested = true;
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      setupSeekBar();
    }
  }
  
  /**
   * Decides, in order: local or asset items play directly; live streams and remote items that
   * cannot be downloaded do nothing; without a cache service a toast is shown; an item saved in
   * the cache plays from it; the STREAM type streams; anything else queues a download. Every play
   * path sends the bar position as SEEK_TO and first stores it as cached progress, so playback
   * starts where the bar points.
   */
  private void playTrack(PlayerType type)
  {
    if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) return;
    
    // When the service is bound, it gets this playlist and is marked active before the PLAY intent
    // below is sent.
    if (audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
    }
    
    AudioItem item = playlist.getItem(currentTrackIndex);
    if (item == null) return;
    
    if (item.isLocal() || item.isAsset())
    {
      // local items play directly
      Intent serviceIntent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null, 
          getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", currentTrackIndex);
      serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekProgress();
      serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", seekPosition);
      if (audioCacheService != null)
      {
        audioCacheService.setProgress(item.uri, seekPosition);
      }
      // Shows the status at once instead of waiting for the service's STATE_CHANGED broadcast.
      updateStatusState(CacheItemStatus.PLAYING);
      startPlaybackService(serviceIntent);
      return;
    }
    
    if (item.type.isLiveStream() || !item.isDownloadable()) return;
    
    if (audioCacheService == null)
    {
      Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
      return;
    }
    
    if (audioCacheService.isSaved(item.uri))
    {
      Intent serviceIntent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null, 
          getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", currentTrackIndex);
      serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekProgress();
      serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", seekPosition);
      audioCacheService.setProgress(item.uri, seekPosition);
      // If the service is already on this file and streaming it, STREAMING stays shown; otherwise
      // PLAYING.
      updateStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && 
          audioService.isStreaming() ? CacheItemStatus.STREAMING : CacheItemStatus.PLAYING);
      startPlaybackService(serviceIntent);
      return;
    }
    
    if (type == PlayerType.STREAM)
    {
      Intent serviceIntent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null, 
          getApplicationContext(), AudioService.class);
      serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", currentTrackIndex);
      serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
      int seekPosition = getSeekProgress();
      serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", seekPosition);
      audioCacheService.setProgress(item.uri, seekPosition);
      // The reverse of the saved case: PLAYING only when the service is already on this file and
      // playing it locally, otherwise STREAMING.
      updateStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && 
          audioService.isPlayingLocal() ? CacheItemStatus.PLAYING : CacheItemStatus.STREAMING);
      startPlaybackService(serviceIntent);
      return;
    }
    
    // Reached only for a downloadable remote item that is not saved, when the type is not STREAM.
    // It needs a non-empty uri and external storage, and it passes true to download() where the
    // plain Download menu item passes false.
    if (canDownload(item.uri))
    {
      // download first, then play
      String uri = item.uri;
      if (uri != null && uri.length() > 0)
      {
        if (NetworkState.isExternalStorageAvailable())
        {
          audioCacheService.setProgress(item.uri, getSeekProgress());
          if (!audioCacheService.download(uri, true))
          {
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  
  /**
   * STOPPED and READY clear the status line; every other status shows its label.
   */
  private void updateStatusState(CacheItemStatus status)
  {
    if (statusText == null)
    {
      statusText = (TextView) findViewById(R.id.status_text);
    }
    if (statusText != null)
    {
      if (status == CacheItemStatus.STOPPED || status == CacheItemStatus.READY)
      {
        statusText.setText("");
      } 
      else
      {
        statusText.setText(status.getLabel(this));
      }  
    }
  }
  
  /**
   * Does nothing without the cache service, so the status line keeps whatever it showed before.
   */
  private void updateCacheStatus(String uri)
  {
    if (audioCacheService != null)
    {
      CacheItemStatus status = audioCacheService.getStatus(uri);
      updateStatusState(status);
    }
  }
  
  /**
   * Mirrors the service's current state. Paused keeps the position and blinks the time. Stopped
   * resets to 0:00. Preparing shows buffering only for a downloadable item that is not saved in
   * the cache. While the service is on another track, this episode shows as stopped.
   */
  private void syncWithService()
  {
    if (audioService == null) 
    {
      return;
    }
    // The pause button shows only when the service is playing and is on this episode.
    setPlayingControls(audioService.isPlaying() && isCurrentPlaying());
    PlaybackState state = isCurrentPlaying() ? audioService.getPlaybackState() : PlaybackState.Stopped;
    if (state == PlaybackState.Playing)
    {
      setupSeekBar();
      CacheItemStatus status = resolveCacheState(getCurrentUri(), CacheItemStatus.PLAYING);
      stopStatusBlink();
      updateStatusState(status);
    }
    else if (state == PlaybackState.Paused)
    {
      startStatusBlink();
      updateStatusState(CacheItemStatus.PAUSED);
    }
    else if (state == PlaybackState.Stopped)
    {
      resetSeekBar();
      CacheItemStatus status = resolveCacheState(getCurrentUri(), CacheItemStatus.STOPPED);
      stopStatusBlink();
      updateStatusState(status);
    }
    else if (state == PlaybackState.Preparing)
    {
      stopStatusBlink();
      if (playlist != null)
      {
        AudioItem currentItem = playlist.getItem(currentTrackIndex);
        if (currentItem != null && 
            currentItem.isDownloadable() && (audioCacheService == null || !audioCacheService.isSaved(currentItem.uri)))
        {
          setStatusMessage(getString(R.string.buffering));
        }
      }
    }
  }
  
  /**
   * Swaps the play and pause buttons and points the whole buttons area at the matching listener,
   * so a tap anywhere on it does what the visible button would do.
   */
  private void setPlayingControls(boolean isPlaying)
  {
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (buttonsView == null)
    {
      buttonsView = findViewById(R.id.buttons);
    }
    if (buttonsView != null)
    {
      buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
    }
    if (playButton != null)
    {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton != null)
    {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }
  
  private void hideDownloadProgress()
  {
    if (downloadProgress == null)
    {
      downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
    }
    if (downloadProgress != null)
    {
      downloadProgress.setVisibility(View.GONE);
    }
  }
  
  /**
   * Used when this episode is not the one the service is on, or has stopped; it zeroes both the
   * bar and the time label.
   */
  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  /**
   * Only a stored position above 0 moves the bar; 0 or a missing entry leaves the bar where it
   * was.
   */
  private void restoreSeekProgress(String uri)
  {
    if (audioCacheService != null)
    {
      int seekPosition = audioCacheService.getProgress(uri);
      if (seekPosition > 0 && getSeekBar() != null)
      {
        seekBar.setProgress(seekPosition);
        setCurrentTime(TimeFormatter.formatPosition(seekPosition));
      }
    }
  }
  
  /**
   * The bar shows the live service position when the service is prepared and on this episode, and
   * the cached progress of the shown item otherwise. Unlike getSeekBar, it searches the layout
   * again on every call, and it reinstalls the change listener every time.
   */
  private void setupSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null || audioService == null) return;
    
    boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == currentTrackIndex);
    
    if (audioService.isPrepared() && isSameTrack)
    {
      // The max is set before the progress, because a SeekBar clamps progress to its current max.
      seekBar.setMax(audioService.getDuration());

      int position = audioService.getCurrentPosition();
      if (position > 0) 
      {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.formatPosition(position));
      }
      else
      {
        seekBar.setProgress(0);
        setCurrentTime("0:00");
      }
      
      int duration = audioService.getDuration();
      setTotalTime(duration > 0 ? TimeFormatter.formatPosition(duration) : "0:00");
      
      // Starts the refresh, once per second, only while playing; progressUpdater then schedules
      // itself again.
      if (audioService.isPlaying())
      {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
    else
    {
      AudioItem currentItem = (playlist != null ? playlist.getItem(currentTrackIndex) : null);
      if (audioCacheService != null && currentItem != null)
      {
        int seekPosition = audioCacheService.getProgress(currentItem.uri);
        if (seekPosition > 0)
        {
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.formatPosition(seekPosition));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }  
      }
      else
      {
        // Without a cache service or an item, the bar is zeroed but the time label is left as it
        // was.
        seekBar.setProgress(0);
      }
    }

    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
      {
        // Only drags by the user count. The service seeks only when it is on this episode, but the
        // cached progress is stored in every case, so a later play starts from the dragged spot
        // through getSeekProgress.
        if (fromUser && audioService != null) 
        {
          boolean isSameTrack = (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && 
              audioService.currentTrackIndex == currentTrackIndex);
          if (isSameTrack)
          {
            audioService.seekTo(progress);
          }
          setCurrentTime(TimeFormatter.formatPosition(progress));
          if (audioCacheService != null)
          {
            audioCacheService.setProgress(getCurrentUri(), progress);
          }
        }
      }
    });

    // Uses the isSameTrack value computed before the listener was created.
    setPlayingControls(audioService.isPlaying() && isSameTrack);
  }
  
  /**
   * Posts the delayed status restore after a cache deletion.
   */
  private final Handler handler = new Handler();
  
  /**
   * Queued on the seek bar every 1000 ms. Each run reads the service position while it is playing
   * or paused and moves the bar only for this episode. It schedules itself again only while
   * playing, so after a pause or stop the loop ends after one more run.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
      {
        boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        boolean isSameTrack = (isSamePlaylist && audioService.currentTrackIndex == currentTrackIndex);
        if (isSameTrack)
        {
          int position = audioService.getCurrentPosition(); 
          if (position > 0)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatPosition(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }  
        }
        
        if (audioService.isPlaying())
        {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };
  
  private void startStatusBlink()
  {
    // Does nothing when the blinker is null.
    if (statusBlinker != null)
    {
      statusBlinker.start();
    }  
  }
  
  /**
   * Stopping also forces the time label visible, so it is not left hidden mid-blink. Nothing
   * happens until setCurrentTime has looked up currentTimeText.
   */
  private void stopStatusBlink()
  {
    if (statusBlinker != null && currentTimeText != null)
    {
      statusBlinker.stop();
      currentTimeText.setVisibility(View.VISIBLE);
    }
  }
  
  // playback state
  private Playlist playlist;
  
  /**
   * serviceBound is true only between connection and disconnect or onStop. serviceBindRequested is
   * set as soon as bindService is called, so onStart and startPlaybackService do not bind twice
   * while a connection is pending.
   */
  private boolean serviceBound;
  private boolean serviceBindRequested;
  /**
   * Blink phase, flipped by the statusBlinker runnable.
   */
  private boolean blinkVisible;
  private boolean cacheBindRequested;
  /**
   * Same pattern as serviceBound and serviceBindRequested, for the cache service.
   */
  private boolean cacheServiceBound;
  
  // broadcasts
  private LocalBroadcastManager broadcastManager;
  /**
   * Created and registered in onStart, unregistered and set to null in onStop; null means not
   * registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private FileDownloaderReceiver fileDownloaderReceiver;
  private AudioCacheServiceReceiver audioCacheReceiver;
  
  // services
  private AudioService audioService;
  /**
   * Both references come from ServiceBinder.serviceRef and are set to null on disconnect and in
   * onStop, so every use checks them first.
   */
  private AudioCacheService audioCacheService;
  
  // menu items
  private MenuItem downloadItem;
  /**
   * Captured in onCreateOptionsMenu, so they are null before the menu exists and every toggle
   * checks them.
   */
  private MenuItem cancelDownloadItem;
  private MenuItem deleteItem;
  private MenuItem gotoTrackItem;
  
  /**
   * Plays the shown episode with the player type read from preferences.
   */
  final class PlayClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      playTrack(playerType);
      getActivityTitleForAnalytics();
    }
  }
  
  /**
   * Pauses through pausePlayback, which acts only when the service is on this episode.
   */
  final class PauseClickListener implements View.OnClickListener
  {
    @Override
    public void onClick(View v)
    {
      pausePlayback();
    }
  }
  
  /**
   * Pauses only when the service is on this episode. The cache entry is marked PAUSED first; then
   * the PAUSE intent goes through startService, and the screen updates when the service broadcasts
   * its new state.
   */
  private void pausePlayback()
  {
    if (audioService == null || playlist == null) return;
    boolean isSameTrack = (playlist.isSameAs(audioService.getPlaylist()) && 
        audioService.currentTrackIndex == currentTrackIndex);
    if (isSameTrack)
    {
      if (audioCacheService != null)
      {
        audioCacheService.setStatus(getCurrentUri(), CacheItemStatus.PAUSED);
      }
      Intent serviceIntent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PAUSE", null, 
          getApplicationContext(), AudioService.class);
      startService(serviceIntent);
    }
  }
  
  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();
  
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // The binder carries a reference to the service. If that reference is null, the screen stays
      // unbound.
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioService = (AudioService) serviceBinder.serviceRef.get();
      if (audioService == null) return;
      
      serviceBound = true;
      
      setupSeekBar();
      
      // An empty service takes this playlist. A matching playlist is replaced here by the
      // service's own instance, so both share one current index and state. A different playlist
      // replaces the service's only while that one is not preparing, playing or paused, which
      // leaves an active session elsewhere running.
      if (playlist != null)
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        else if (playlist.isSameAs(servicePlaylist))
        {
          playlist = servicePlaylist;  
        }
        else if (servicePlaylist.state != PlaybackState.Preparing && 
            servicePlaylist.state != PlaybackState.Playing && 
            servicePlaylist.state != PlaybackState.Paused)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        
        // Rebuilds the options menu so the go-to-current-track item reflects the service just
        // connected.
        supportInvalidateOptionsMenu();
        
        if (audioService != null)
        {
          // Resumes the blink when the service is paused on the episode shown here, for example
          // after returning to this screen.
          boolean isSameTrack = (playlist.getCurrentIndex() == currentTrackIndex);
          if (isSameTrack)
          {
            boolean isPaused = (audioService.state == PlaybackState.Paused);
            if (isPaused)
            {
              AudioItem currentItem = playlist.getCurrentItem();
              if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
              {
                startStatusBlink();
              }
            }
          }
        }
      }
      else
      {
        // With no playlist of its own, the screen adopts the service's playlist when the service
        // reports player type 2, the value this screen sends. The playlist must also belong to
        // this activity, by full class name or by suffix; the screen then shows the service's
        // current track.
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() > 0)
        {
          int playerType = audioService.getPlayerType();
          if (playerType == 2)
          {
            String myClassName = Podcast_1600779438_703e04087a_Episode.this.getClass().getName();
            boolean sameAsList = (myClassName.equals(servicePlaylist.activityClassName) || 
                myClassName.contains(servicePlaylist.activitySuffix));
            if (sameAsList)
            {
              playlist = servicePlaylist;
              showTrack(playlist.getCurrentIndex());
            }
          }
        }
      }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // serviceBindRequested stays true, so onStart does not bind again until onStop has unbound.
      serviceBound = false;
      audioService = null;
    }
  };
  
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
      // cacheServiceBound is set even when the reference turns out null, so onStop still unbinds.
      ServiceBinder serviceBinder = (ServiceBinder) binder;
      audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
      cacheServiceBound = true;
      if (audioCacheService != null)
      {
        // The shared cache file is selected before this podcast's own file is merged into it.
        // onStart repeats both calls when already bound, and the LOADED receiver accepts either
        // file name.
        audioCacheService.selectFile("audio_cache.dat");
        String sourceFilename = "Podcast_1600779438_703e04087a_cache.dat";
        audioCacheService.mergeAndLoad(sourceFilename);
        if (playlist != null)
        {
          AudioItem currentItem = playlist.getItem(currentTrackIndex);
          if (currentItem != null)
          {
            updateCacheStatus(currentItem.uri);
            boolean isSameTrack = (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && 
                audioService.currentTrackIndex == currentTrackIndex);
            // Cached progress is restored only when the service is not on this episode; otherwise
            // setupSeekBar already shows the live position.
            if (!isSameTrack)
            {
              restoreSeekProgress(currentItem.uri);
            }
          }
          // Menu items depend on the cache state, which only became readable now.
          updateMenuItems();
        }
      }
    }
    
    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheServiceBound = false;
      audioCacheService = null;
    }
  };
  
  /**
   * The playlist and shown track are set first, so the service connections find them. Then come
   * the player type preference, the two bindings and the receivers, and last a seek bar refresh.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    
    // get playlist
    if (playlist == null)
    {
      playlist = Podcast_1600779438_703e04087a_PlaylistManager.getCurrentPlaylist();
    }
    if (playlist != null)
    {
      if (currentTrackIndex != -1)
      {
        showTrack(currentTrackIndex);
      }
      else
      {
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
          // Only a real index from the start intent is shown; without one, nothing is shown until
          // a service connection or a new intent supplies a track.
          int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1)
          {
            showTrack(trackIndex);
          }
        }
      }
    }
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // bind service
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent serviceIntent = new Intent("com.ixlerel.dev21822.app872507.audio.action.START", null, getApplicationContext(), 
          AudioService.class);
      // The same PLAYER_TYPE value that playTrack sends and that onServiceConnected compares with
      // getPlayerType().
      serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
      bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // bind cache service
    if (!cacheServiceBound && !cacheBindRequested)
    {
      cacheBindRequested = true;
      Intent serviceIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.START", null, getApplicationContext(), 
          AudioCacheService.class);
      // The cache service is started before it is bound, so it outlives the binding.
      // BIND_IMPORTANT marks the binding as important to this client.
      startService(serviceIntent);
      int flags = Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT;
      bindService(serviceIntent, cacheServiceConnection, flags);
    }
    else if (cacheServiceBound && audioCacheService != null)
    {
      audioCacheService.selectFile("audio_cache.dat");
      String sourceFilename = "Podcast_1600779438_703e04087a_cache.dat";
      audioCacheService.mergeAndLoad(sourceFilename);
    }
    
    // register broadcast receivers
    if (audioServiceReceiver == null)
    {
      // Registered with LocalBroadcastManager, so only broadcasts sent inside this app arrive.
      // Each receiver is created only when its field is null, so a repeated onStart does not
      // register it twice.
      IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.ixlerel.dev21822.app872507.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (fileDownloaderReceiver == null)
    {
      IntentFilter downloadFilter = new IntentFilter("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.DOWNLOADED");
      downloadFilter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.PROGRESS");
      downloadFilter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.CANCELLED");
      downloadFilter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new FileDownloaderReceiver();
      if (fileDownloaderReceiver != null)
      {
        broadcastManager.registerReceiver(fileDownloaderReceiver, downloadFilter);
      }
    }
    if (audioCacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR");
      cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADING");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null)
      {
        broadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
      }
    }
    
    // Returns at once unless the audio service is already bound; otherwise onServiceConnected
    // calls it.
    setupSeekBar();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    
    // Asks for the cache to be saved before the reference is dropped below; the reference passed
    // may be null.
    AudioCacheService.requestSave(this, audioCacheService);
    
    // A pending or lost connection is released too.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBindRequested = false;
      audioService = null;
    }
    
    if (cacheServiceBound || cacheBindRequested)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheBindRequested = false;
      audioCacheService = null;
    }
    
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (fileDownloaderReceiver != null)
    {
      broadcastManager.unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }  
    if (audioCacheReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }  
    
    // Clears these two cached views so they are looked up again after a restart; the other cached
    // views keep their references.
    statusText = null;
    seekBar = null;
  }
  
  @Override
  public void onDestroy() 
  {
    super.onDestroy();
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    
    // References to the four toggled items are kept, so onPrepareOptionsMenu, updateMenuItems and
    // updateGotoItemVisibility can change their visibility later.
    gotoTrackItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    
    if (showShareAction)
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
    
    return super.onCreateOptionsMenu(inflater, menu, true);
  }
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The go-to item shows only when the service holds this playlist, the playlist's current index
    // is set, and that index differs from the shown one.
    if (gotoTrackItem != null)
    {
      if (playlist != null && audioService != null)
      {
        boolean isSamePlaylist = (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        int currentIndex = playlist.getCurrentIndex();
        
        boolean visible = (isSamePlaylist && currentIndex != -1 && 
            currentIndex != currentTrackIndex);
        gotoTrackItem.setVisible(visible);
      }
      else
      {
        gotoTrackItem.setVisible(false);
      }
    }
    
    if (offlineEnabled) 
    {
      // Download shows for a downloadable, unsaved item that canDownload allows; cancel shows
      // while the item is queued or downloading; delete shows whenever the shown uri is saved.
      if (audioCacheService != null && playlist != null)
      {
        String currentUri = getCurrentUri();
        AudioItem currentItem = playlist.getItem(currentTrackIndex);
        boolean isDownloadable = (currentItem != null && currentItem.isDownloadable() && 
            !audioCacheService.isSaved(currentUri));
        if (downloadItem != null) downloadItem.setVisible(isDownloadable && canDownload(currentUri));
        if (cancelDownloadItem != null) cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(currentUri));
        if (deleteItem != null) deleteItem.setVisible(audioCacheService.isSaved(getCurrentUri()));
      }
      else
      {
        if (downloadItem != null) downloadItem.setVisible(false);
        if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
        if (deleteItem != null) deleteItem.setVisible(false);
      } 
    }
    else
    {
      if (downloadItem != null) downloadItem.setVisible(false);
      if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
      if (deleteItem != null) deleteItem.setVisible(false);
    }

    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    Intent intent = null;
    
    // Items that open an activity set intent and break; every other handled item returns true at
    // once.
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        if (playlist != null)
        {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1)
          {
            showTrack(currentIndex);
          }
          else
          {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show(); 
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
        }
        return true;
      case R.id.stop:
        // Stop is sent whenever the service holds this playlist, whichever track it is on.
        if (isPlaylistPlaying())
        {
          Intent serviceIntent = new Intent("com.ixlerel.dev21822.app872507.audio.action.STOP", null, 
              getApplicationContext(), AudioService.class);
          startService(serviceIntent);
        }
        return true;
      case R.id.rewind:
        // Rewinds the service's track, which may differ from the shown one. The cached progress of
        // the playlist's current item is zeroed, and the bar is zeroed only if the shown episode
        // is that track.
        if (isPlaylistPlaying())
        {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
            {
              audioCacheService.setProgress(currentItem.uri, 0);
            }
          }
          if (getSeekBar() != null && isCurrentPlaying()) 
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        return true;
      case R.id.download:
        // A bound cache service downloads directly; otherwise the same request goes out as a
        // DOWNLOAD intent with AUTOPLAY false, which also starts the service.
        if (audioCacheService != null)
        {
          audioCacheService.download(getCurrentUri(), false);
        }
        else
        {
          Intent serviceIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null, 
              getApplicationContext(), AudioCacheService.class);
          serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUri());
          serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false);
          startService(serviceIntent);
        }
        return true;
      case R.id.cancel_download:
        if (audioCacheService != null)
        {
          // Without a bound cache service, cancel does nothing.
          audioCacheService.cancelDownload(getCurrentUri());
        }
        return true;  
      case R.id.delete:
        if (audioCacheService != null)
        {
          // Same fallback as download: a DELETE intent when the service is not bound.
          audioCacheService.deleteCache(getCurrentUri());
        }
        else
        {
          Intent serviceIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DELETE", null, 
              getApplicationContext(), AudioCacheService.class);
          serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUri());
          startService(serviceIntent);
        }
        return true;     
      case R.id.preferences:
        intent = new Intent(this, PodcastPreferences.class);
        break;
      
      case R.id.share:
        // The text defaults to the activity title. With a playlist it becomes the track info
        // instead, which is empty when no item is shown.
        String shareText = getTitle().toString();
        if (playlist != null) 
        {
          String trackInfo = "";
          AudioItem currentItem = playlist.getItem(currentTrackIndex);
          if (currentItem != null) 
          {
            String title = currentItem.title;
            String artist = currentItem.author;
            String album = currentItem.artist;
            String date = currentItem.date;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasDate = (date != null && date.length() > 0);
            if (hasArtist || hasAlbum || hasDate) 
            {
              StringBuilder artistInfo = new StringBuilder();
              artistInfo.append(title);
              artistInfo.append(" (");
              if (hasArtist)
              {
                artistInfo.append(artist);
                if (hasAlbum)
                {
                  artistInfo.append(", ");
                  artistInfo.append(album);
                }
                if (hasDate)
                {
                  Date d = DateParser.parse(date);
                  if (d != null)
                  {
                    artistInfo.append(", ");
                    String formatted = DateUtils.formatDateTime(Podcast_1600779438_703e04087a_Episode.this, 
                        d.getTime(), 
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    artistInfo.append(formatted);
                  }
                }
              }
              else if (hasAlbum)
              {
                artistInfo.append(album);
                if (hasDate)
                {
                  Date d = DateParser.parse(date);
                  if (d != null)
                  {
                    artistInfo.append(", ");
                    String formatted = DateUtils.formatDateTime(Podcast_1600779438_703e04087a_Episode.this, 
                        d.getTime(), 
                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    artistInfo.append(formatted);
                  }
                }
              }
              else if (hasDate)
              {
                Date d = DateParser.parse(date);
                if (d != null)
                {
                  String formatted = DateUtils.formatDateTime(Podcast_1600779438_703e04087a_Episode.this, 
                      d.getTime(), 
                      DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                  artistInfo.append(formatted);
                }
              }
              artistInfo.append(")");
              title = artistInfo.toString();
            }
            trackInfo = title + " " + currentItem.uri;
          }
          shareText = trackInfo;
        }
        
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The final text fills the argument of R.string.listening_to.
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
        intent = shareIntent;
        break;
    }
    
    if (intent != null)
    {
      startActivity(intent);
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
  
  /**
   * Adds an item only when its id is not already in the menu, so repeated calls make no
   * duplicates.
   */
  private static void addMenuItem(ContextMenu menu, int id, int titleResId)
  {
    MenuItem item = menu.findItem(id);
    if (item == null) 
    {
      menu.add(Menu.NONE, id, Menu.NONE, titleResId);
    }
  }
  
  /**
   * Actions for the shown episode are listed only when both the cache service and a playlist
   * exist; otherwise only the header appears. Ids 11 to 19 are matched in onContextItemSelected.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, view, menuInfo);
    if (menu == null) return;
    
    menu.setHeaderTitle(R.string.audio_context_menu_title);
    
    if (audioCacheService != null && playlist != null)
    {
      AudioItem currentItem = playlist.getItem(currentTrackIndex);
      // Downloadable and not yet saved: download entries when allowed, cancel, stream, and pause
      // and stop for the episode playing here. This branch has no plain Play entry.
      if (currentItem != null && currentItem.isDownloadable() && !audioCacheService.isSaved(getCurrentUri()))
      {
        if (offlineEnabled && canDownload(getCurrentUri()))
        {
          addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
          addMenuItem(menu, 12, R.string.audio_context_menu_download);
        }
        if (isQueuedOrDownloading(getCurrentUri()))
        {
          addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);  
        }
        
        boolean canStream = false;
        String uri = getCurrentUri();
        if (audioCacheService != null)
        {
          CacheItemStatus status = audioCacheService.getStatus(uri);
          // Streaming is offered unless the status already is STREAMING, DOWNLOADING, DOWNLOADED,
          // PLAYING or PAUSED; NONE or QUEUED, for example, still allow it.
          canStream = (status != CacheItemStatus.STREAMING && status != CacheItemStatus.DOWNLOADING && 
              status != CacheItemStatus.DOWNLOADED && status != CacheItemStatus.PLAYING && 
              status != CacheItemStatus.PAUSED);
        }
        if (canStream)
        {
          addMenuItem(menu, 14, R.string.audio_context_menu_stream);
        }
        
        if (isCurrentPlaying() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
        if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
        {
          addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
      }
      else
      {
        // Saved or not downloadable: Play when this episode is not playing, plus Pause and Stop.
        // Without the audio service, isCurrentPlaying() is false, so Play is added before
        // audioService is touched.
        if (audioService == null)
        {
          if (!isCurrentPlaying() || !audioService.isPlaying()) 
          {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
        }
        else
        {
          if (!isCurrentPlaying() || !audioService.isPlaying()) 
          {
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          }
          if (isCurrentPlaying() && audioService.isPlaying()) addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          if (isCurrentPlaying() && (audioService.isPlaying() || audioService.isPaused()))
          {
            addMenuItem(menu, 17, R.string.audio_context_menu_stop);
          }
        }
      }
      
      // Rewind appears once the bar is past 0, whether or not anything is playing.
      if (seekBar != null && seekBar.getProgress() > 0) addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
      
      // Delete is offered whenever the shown uri is saved, whichever branch ran above.
      if (audioCacheService.isSaved(getCurrentUri()))
      {
        addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // Cases either call a bound service or fill serviceIntent, which is started once after the
    // switch; every handled id returns true.
    Intent serviceIntent = null;
    
    switch (item.getItemId())
    {
      case 11: 
        if (playlist == null) return true;
        AudioItem currentItem = playlist.getItem(currentTrackIndex);
        if (currentItem == null) return true;
        
        // The pending intent is built for this playlist, index and title with a request id from
        // RequestCodes.next(). It goes to the cache service, or into the DOWNLOAD intent, as the
        // autoplay intent.
        int requestId = RequestCodes.next();
        PendingIntent pendingIntent = Podcast_1600779438_703e04087a.buildPendingIntent(
            Podcast_1600779438_703e04087a_Episode.this, 
            playlist, currentTrackIndex, currentItem.title, requestId);
        if (audioCacheService != null)
        {
          audioCacheService.startDownload(getCurrentUri(), false, true, pendingIntent);
        }
        else
        {
          serviceIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null, 
              getApplicationContext(), AudioCacheService.class);
          serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUri());
          serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", true);
          serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        break;
        
      case 12:
        if (audioCacheService != null)
        {
          // Plain download without autoplay, matching the options menu's Download item.
          audioCacheService.download(getCurrentUri(), false);
        }
        else
        {
          serviceIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null, 
              getApplicationContext(), AudioCacheService.class);
          serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUri());
          serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false);
        }
        break;
      case 13:
        if (audioCacheService != null)
        {
          // Without a bound cache service, cancel does nothing.
          audioCacheService.cancelDownload(getCurrentUri());
        }
        break;
      case 14:
        // Ignores the preference and forces STREAM.
        playTrack(PlayerType.STREAM);
        break;
      case 15:
        // Uses the player type read from preferences, like the play button.
        playTrack(playerType);
        break;
      case 19:
        if (audioCacheService != null)
        {
          audioCacheService.deleteCache(getCurrentUri());
        }
        else
        {
          serviceIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DELETE", null, 
              getApplicationContext(), AudioCacheService.class);
          serviceIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUri());
        }
        break;
      case 16:
        if (isCurrentPlaying())
        {
          pausePlayback();
        }
        break;
      case 17:
        if (isPlaylistPlaying())
        {
          // Stop is sent through the intent started after the switch, and only when the service
          // holds this playlist.
          serviceIntent = new Intent("com.ixlerel.dev21822.app872507.audio.action.STOP", null, getApplicationContext(), 
              AudioService.class);
        }
        break;
      case 18: 
        // Same behavior as the options menu's rewind.
        if (isPlaylistPlaying())
        {
          audioService.seekTo(0);
          if (audioCacheService != null && playlist != null)
          {
            AudioItem playingItem = playlist.getCurrentItem();
            if (playingItem != null)
            {
              audioCacheService.setProgress(playingItem.uri, 0);
            }
          }
          if (getSeekBar() != null)
          {
            if (isCurrentPlaying()) 
            {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    
    if (serviceIntent != null)
    {
      startService(serviceIntent);
    }

    getActivityTitleForAnalytics();
    
    return true;
  }
  
  @Override
  public void onSaveInstanceState(Bundle instanceState)
  {
    super.onSaveInstanceState(instanceState);
    // onCreate reads this value back from the bundle.
    instanceState.putInt("Track", currentTrackIndex);
  }
  
  @Override
  public void onNewIntent(Intent intent)
  {
    // A new intent reuses this instance; the playlist is replaced only when the manager has one,
    // and the episode changes only when TRACK_INDEX is present.
    if (intent == null) return;
    
    setIntent(intent); // replace default intent obtained by onCreate
    
    Playlist p = Podcast_1600779438_703e04087a_PlaylistManager.getCurrentPlaylist();
    if (p != null)
    {
      playlist = p;
    }
    
    int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
    if (newTrackIndex != -1)
    {
      showTrack(newTrackIndex);
    }
  }
  
  /**
   * The only path that changes the shown episode. An index with no item returns before anything
   * changes, so the previous episode stays. It then refreshes the labels, cache status, seek
   * progress and menus, and finally the service state.
   */
  private void showTrack(int position)
  {
    if (playlist == null) return;
    
    AudioItem item = playlist.getItem(position);
    if (item == null) return;
    
    currentTrackIndex = position;
    
    String title = item.title;
    String subtitle = item.description;
    String date = "";
    // A parseable date is shown relative to now, at minute resolution and abbreviated; an
    // unparseable one is shown as stored; a missing one hides the label.
    if (item.date != null && item.date.length() > 0)
    {
      Date d = DateParser.parse(item.date);
      Date now = new Date();
      if (d != null)
      {
        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, 
            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      }
      else
      {
        date = item.date;
      }
    }
    
    TextView titleText = (TextView) findViewById(R.id.title_text);
    if (titleText != null)
    {
      titleText.setText(title);
    }
    TextView trackText = (TextView) findViewById(R.id.track_text);
    if (currentTrackIndex != -1 && playlist != null)
    {
      // Shown 1-based: index 2 in a 10-item playlist formats R.string.x_of_y with 3 and 10.
      String trackTextValue = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
      if (trackText != null)
      {
        trackText.setText(trackTextValue);
        trackText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (trackText != null)
      {
        trackText.setVisibility(View.GONE);
      }
    }
    
    TextView dateText = (TextView) findViewById(R.id.date_text);
    if (date != null && date.length() > 0)
    {
      if (dateText != null)
      {
        dateText.setText(date);
        dateText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (dateText != null)
      {
        dateText.setVisibility(View.GONE);
      }
    }
    
    TextView descriptionText = (TextView) findViewById(R.id.description_text);
    if (descriptionText != null)
    {
      // A null description shows R.string.no_description instead.
      descriptionText.setText(subtitle != null ? subtitle : getString(R.string.no_description));
    }
    
    TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView) findViewById(R.id.artist_text);
    String artist = "";
    if (artist.length() > 0)
    {
      if (artistHeading != null)
      {
        artistHeading.setVisibility(View.VISIBLE);
      }
      if (artistLine != null)
      {
        artistLine.setVisibility(View.VISIBLE);
      }
      if (artistText != null)
      {
        artistText.setText(artist);
        artistText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (artistHeading != null)
      {
        artistHeading.setVisibility(View.GONE);
      }
      if (artistLine != null)
      {
        artistLine.setVisibility(View.GONE);
      }
      if (artistText != null)
      {
        artistText.setVisibility(View.GONE);
      }
    }
    
    // Sets the status line from the cache before the download bar is hidden, unless this uri is
    // downloading, so another episode's progress does not linger.
    updateCacheStatus(item.uri);
    
    CacheItemStatus cacheStatus = getCacheState(item.uri);
    if (cacheStatus != CacheItemStatus.DOWNLOADING)
    {
      hideDownloadProgress();
    }
    
    restoreSeekProgress(item.uri);
    
    // With a known duration, the total label is set and the bar's max becomes duration times 1000;
    // a duration of 90 gives a max of 90000.
    if (item.duration > 0)
    {
      String timeFormatted = TimeFormatter.formatDuration(item.duration);
      setTotalTime(timeFormatted);
      if (getSeekBar() != null)
      {
        seekBar.setMax(item.duration * 1000);
      }
    }
    
    updateGotoItemVisibility();
    updateMenuItems();
    // Runs last, so live service state overrides the progress and status just restored from the
    // cache.
    syncWithService();
    
    getActivityTitleForAnalytics();
    new StringBuilder("Podcast (").append(AppHelper.getSourceLabel(this, podcastIndex)).append(")");
  }
  
  /**
   * Compares before setting, so the menu is invalidated only on a real change. The item shows when
   * the service holds this playlist and the playlist's current track differs from the shown one.
   */
  private void updateGotoItemVisibility()
  {
    if (gotoTrackItem != null)
    {
      boolean visible = gotoTrackItem.isVisible();
      boolean newVisible = (audioService != null && currentTrackIndex != -1 && 
          isPlaylistPlaying() && !isCurrentTrack());
      if (visible != newVisible)
      {
        gotoTrackItem.setVisible(newVisible);
        supportInvalidateOptionsMenu();
      }
    }
  }
  
  /**
   * Same compare-then-set pattern for the download, cancel and delete items, with at most one menu
   * invalidation. Here cancel is visible only while the status is DOWNLOADING.
   */
  private void updateMenuItems()
  {
    boolean invalidateMenu = false;
    
    if (audioCacheService != null && playlist != null)
    {
      String currentUri = getCurrentUri();
      AudioItem currentItem = playlist.getItem(currentTrackIndex);
      boolean isDownloadable = (currentItem != null && currentItem.isDownloadable() && 
          !audioCacheService.isSaved(currentUri));
      if (downloadItem != null)
      {
        boolean visible = downloadItem.isVisible();
        boolean newVisible = (isDownloadable && canDownload(currentUri));
        if (visible != newVisible)
        {
          downloadItem.setVisible(newVisible);
          invalidateMenu = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        boolean visible = cancelDownloadItem.isVisible();
        boolean newVisible = (isDownloadable && isDownloading(currentUri));
        if (visible != newVisible)
        {
          cancelDownloadItem.setVisible(newVisible);
          invalidateMenu = true;
        }
      }
      if (deleteItem != null)
      {
        boolean visible = deleteItem.isVisible();
        boolean newVisible = audioCacheService.isSaved(getCurrentUri());
        if (visible != newVisible)
        {
          deleteItem.setVisible(newVisible);
          invalidateMenu = true;
        }
      }
    }
    else
    {
      if (downloadItem != null && downloadItem.isVisible()) 
      {
        downloadItem.setVisible(false); 
        invalidateMenu = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) 
      {
        cancelDownloadItem.setVisible(false);
        invalidateMenu = true;
      } 
      if (deleteItem != null && deleteItem.isVisible()) 
      {
        deleteItem.setVisible(false);
        invalidateMenu = true;
      }
    }
    
    if (invalidateMenu)
    {
      this.supportInvalidateOptionsMenu();
    }
  }

  private ProgressBar downloadProgress;
  private TextView currentTimeText;
  private SeekBar seekBar;
  private TextView totalTimeText;
  private TextView statusText;
  
  // blinks current time when paused
  private BlinkScheduler statusBlinker = new BlinkScheduler(new Runnable() 
  {
    @Override
    public void run() 
    {
      // Each run flips the time label between visible and invisible and then flips the phase flag.
      if (currentTimeText != null)
      {
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  // AudioService broadcasts listener: play/pause states, playback progress
  public class AudioServiceReceiver extends BroadcastReceiver 
  {
    /**
     * Handles playback broadcasts: state changes for the shown episode, position updates, track
     * changes and errors.
     */
    @Override
    public void onReceive(Context context, Intent intent) 
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED".equals(action)) 
      {
        String stateString  = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.STATE");
        int playerType = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 0);
        AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.ixlerel.dev21822.app872507.extra.CURRENT_ITEM");
        boolean isPodcastPlayer = (playerType == 2);
        boolean isSamePlaylist = (isPodcastPlayer && playlist != null);
        // A broadcast applies to this screen only when it is from player type 2, a playlist is
        // loaded, the playlist's current index is the shown index, and the broadcast item matches
        // the playlist's current item. Anything else resets the bar, shows Play and stops the
        // blink.
        boolean isShownTrack = (isSamePlaylist && currentItem != null && 
            (playlist.getCurrentIndex() == currentTrackIndex) && currentItem.isSameAs(playlist.getCurrentItem()));
        if (!isShownTrack)
        {
          resetSeekBar();
          setPlayingControls(false);
          stopStatusBlink();
        }
        else
        {
          // PlaybackState.valueOf needs the STATE extra to name an enum constant; a null or
          // unknown name throws.
          PlaybackState state = PlaybackState.valueOf(stateString);
          setPlayingControls(state == PlaybackState.Playing);
          CacheItemStatus status = null;
          if (state == PlaybackState.Playing)
          {
            setupSeekBar();
            stopStatusBlink();
            status = resolveCacheState(getCurrentUri(), CacheItemStatus.PLAYING);
          }
          else if (state == PlaybackState.Paused)
          {
            startStatusBlink();
            status = CacheItemStatus.PAUSED;
          }
          else if (state == PlaybackState.Stopped)
          {
            resetSeekBar();
            stopStatusBlink();
            status = resolveCacheState(getCurrentUri(), CacheItemStatus.STOPPED);
          }
          else if (state == PlaybackState.Preparing)
          {
            stopStatusBlink();
            if (playlist != null)
            {
              AudioItem item = playlist.getItem(currentTrackIndex);
              if (item != null && 
                  item.isDownloadable() && (audioCacheService == null || !audioCacheService.isSaved(item.uri)))
              {
                setStatusMessage(getString(R.string.buffering));
              }
            }
          }
          if (status != null)
          {
            updateStatusState(status);
            // Playing may mean the service moved to this episode, so the go-to item is re-checked.
            if (state == PlaybackState.Playing)
            {
              updateGotoItemVisibility();
            }
          }
        }
      }
      else if ("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED".equals(action)) 
      {
        String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILE");  
        // Only positions for the shown file move the bar. The position is also stored as cached
        // progress, so it is kept after leaving the screen.
        if (isCurrentFile(uri))
        {
          int seekPosition = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.SEEK_POSITION", 0);
          if (getSeekBar() != null)
          {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.formatPosition(seekPosition));
          }
          if (audioCacheService != null)
          {
            audioCacheService.setProgress(uri, seekPosition);
          }
        }  
      }
      else if ("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
      {
      }
      else if ("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED".equals(action)) 
      {
        int newIndex = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", -1);
        // A broadcast for the track already shown, or for another playlist, causes no redraw.
        if (newIndex != currentTrackIndex && isPlaylistPlaying())
        {
          showTrack(newIndex);
        }
      }
      else if ("com.ixlerel.dev21822.app872507.broadcast.ERROR".equals(action)) 
      {
        // An error shows only while the audio service is bound, whichever episode caused it.
        if (audioService != null)
        {
          updateStatusState(CacheItemStatus.ERROR);
        }
      }
    }
  }
  
  // FileDownloader broadcasts listener: download progress, cancellation and errors
  public class FileDownloaderReceiver extends BroadcastReceiver
  {
    /**
     * Handles download broadcasts, each only for the shown uri: progress text and bar,
     * cancellation and errors.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUri()))
        {
          long bytesDownloaded = intent.getLongExtra("com.ixlerel.dev21822.app872507.extra.PROGRESS_BYTES", 0);
          long totalBytes = intent.getLongExtra("com.ixlerel.dev21822.app872507.extra.TOTAL_BYTES", 0);
          
          // With an unknown total (0 or missing), only the downloaded byte count is shown. Both
          // values go through toKilobytes before reaching the progress bar, and the bar hides once
          // progress reaches max.
          if (totalBytes > 0)
          {
            String progressText = TimeFormatter.formatBytes(context, bytesDownloaded, totalBytes,  
                context.getString(R.string.downloading_x_of_y_bytesize));
            setStatusMessage(progressText);
  
            int progress = TimeFormatter.toKilobytes(bytesDownloaded);
            int max = TimeFormatter.toKilobytes(totalBytes);
            if (downloadProgress == null)
            {
              downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
            }
            if (downloadProgress != null)
            {
              downloadProgress.setMax(max);
              downloadProgress.setProgress(progress);
              downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
            }
          }
          else
          {
            String progressText = TimeFormatter.formatBytes(context, bytesDownloaded, 
                context.getString(R.string.downloading_x_bytesize));
            setStatusMessage(progressText);
          }
          
          // Refreshes the menus so the cancel item matches the running download.
          updateMenuItems();
        }
      }
      else if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUri()))
        {
          // Hides the bar and re-checks the menus, so download shows again after a cancel.
          updateStatusState(CacheItemStatus.CANCELLED);
          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUri()))
        {
          String message = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0)
          {
            // A non-empty message is wrapped in R.string.error_message; otherwise the generic
            // ERROR label is shown.
            message = context.getString(R.string.error_message, message);
            setStatusMessage(message);
          }
          else
          {
            updateStatusState(CacheItemStatus.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }
  
  // AudioCacheService broadcasts listener
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    /**
     * Handles cache service broadcasts; all except LOADED act only when their uri is the shown
     * one.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED".equals(action))
      {
        // Only the two files selected and merged in cacheServiceConnection trigger a menu refresh.
        String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
        if (filename != null && (filename.equals("audio_cache.dat") || 
            filename.equals("Podcast_1600779438_703e04087a_cache.dat")))
        {
          updateMenuItems();
        }  
      }
      else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
        {
          // Refreshes the menus so download hides and cancel can show.
          updateMenuItems();
        }
      }
      else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED".equals(action) || 
          "com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUri()))
        {
          // The item now counts as saved, so download and cancel hide and delete shows.
          hideDownloadProgress();
          updateMenuItems();
          CacheItemStatus status = CacheItemStatus.DOWNLOADED;
          updateStatusState(status);
          if (audioCacheService != null && playlist != null)
          {
            // With the audio service on this episode its position is stored together with
            // DOWNLOADED. Otherwise only the status is stored.
            int seekPosition = -1;
            if (isCurrentPlaying())
            {
              seekPosition = audioService.getCurrentPosition();
            }
            if (seekPosition != -1)
            {
              audioCacheService.setProgressAndState(fileUrl, seekPosition, status);
            }
            else
            {
              audioCacheService.setStatus(fileUrl, status);
            }
          }
        }
      }
      else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR".equals(action))
      {
        String fileUrl = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
        if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentUri()))
        {
          // Same message handling as the downloader error, but the download bar is left as it was.
          String message = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");
          if (message != null && message.length() > 0)
          {
            message = context.getString(R.string.error_message, message);
            setStatusMessage(message);
          }
          else
          {
            updateStatusState(CacheItemStatus.ERROR);
          }
          updateMenuItems();
        }
      }
      else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED".equals(action))
      {
        String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
        {
          // Shows a deleted message, then after 4500 ms restores the normal status: PLAYING or
          // PAUSED from the service, otherwise the cache status. The menu refresh at that point
          // hides the delete item.
          setStatusMessage(context.getString(R.string.status_deleted));
          if (handler != null)
          {
            handler.postDelayed(new Runnable() 
            {
              @Override
              public void run() 
              {
                if (audioService != null)
                {
                  if (audioService.isPlaying())
                  {
                    updateStatusState(CacheItemStatus.PLAYING);
                  }
                  else if (audioService.isPaused())
                  {
                    updateStatusState(CacheItemStatus.PAUSED);
                  }
                  else if (audioCacheService != null)
                  {
                    updateStatusState(audioCacheService.getStatus(getCurrentUri()));
                  }
                }
                else if (audioCacheService != null)
                {
                  updateStatusState(audioCacheService.getStatus(getCurrentUri()));
                }
                updateMenuItems();
              }
            }, 4500);
          }
          Toast toast = Toast.makeText(Podcast_1600779438_703e04087a_Episode.this, 
              context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
        {
          // Same result as the downloader's CANCELLED, without touching the download bar.
          updateStatusState(CacheItemStatus.CANCELLED);
          updateMenuItems();
        }  
      }
      else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILE");
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()))
        {
          String statusName = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.STATUS");
          if (statusName != null)
          {
            // valueOf needs a CacheItemStatus name; a null name is skipped above, but an unknown
            // one throws.
            CacheItemStatus status = CacheItemStatus.valueOf(statusName);
            updateStatusState(status);
            updateMenuItems();
          }
        }  
      }
    }
  }
}
