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

import java.util.Date;

/**
 * Shows one episode of the current playlist. It binds to AudioService and AudioCacheService and
 * listens for local broadcasts from onStart until onStop. trackIndex is -1 while no episode is
 * shown.
 */
public class Podcast_1600505409_ea2d65b73f_Episode extends AndromoActivity {

	/** source id of this activity */
	int sourceId = -1;

	// UI elements
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private LocalBroadcastManager localBroadcastManager;

	// holds current playlist
	private Playlist playlist;

	// holds current track index
	private int trackIndex = -1;

	// menu items
	private MenuItem goToCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// controls
	private boolean shareEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;

	// holds custom toolbar color
	private int toolbarColor;

	// audio service connection
	private AudioService audioService;
	private boolean audioConnected;
	private boolean audioBinding;

	// audio cache service connection
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private boolean cacheBinding;

	// music service receiver
	private AudioServiceReceiver audioReceiver;

	// file downloader receiver
	private FileDownloaderReceiver downloadReceiver;

	// audio cache service receiver
	private AudioCacheServiceReceiver cacheReceiver;

	// parent settings
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// holds the player used (stream or cache)
	private PlayerType playerType = PlayerType.STREAM;

	// download enabled
	private static boolean downloadEnabled = true;

	/** handler used for delayed status updates */
	private final Handler handler = new Handler();

	// holds the current color
	private int activeColor = -536870913;

	// button listeners
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	// toggles the visibility of the current time
	private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
		// Each run flips the current time view between visible and invisible.
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Tracks which visibility the next blink run applies.
	 */
	private boolean blinkVisible;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1600505409_ea2d65b73f_activity_title);

		// inflate episode controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {

			stub.setLayoutResource(R.layout.episode_controls);
			// With NO_ID the inflated root keeps the id from its own layout, so lookups by the ids
			// inside episode_controls keep working.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// register context menu for play button
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		// register context menu for pause button
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		// buttons container
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		// register context menu for (playback controls frame)
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// get source id of this activity
		if (sourceId == -1) {
			// Looked up once and kept for the life of the instance.
			sourceId = AppHelper.getSourceId(this, "com.ixlerel.dev21822.app872507.Podcast_1600505409_ea2d65b73f");
		}

		// check if activity is resurrected by system
		if (savedInstanceState != null) {

			// Restores the index saved under "Track" in onSaveInstanceState. The key must stay the
			// same in both places.
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1) {
				// restore playlist index
				showEpisode(trackIndex);
			}
		}

		// check if we need to build playlist
		if (playlist != null && trackIndex == -1) {

			Intent intent = getIntent();

			if (intent != null) {

				// get current track index from intent
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

				// restore playlist from previous session
				playlist = Podcast_1600505409_ea2d65b73f_PlaylistManager.getCurrentPlaylist();

				// show current episode
				showEpisode(trackIndex);
			}
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.PlacementType.CONTENT);

		// tell Android to use the media volume, no matter which screen is set!
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		applyColor(-1);
	}

	private void applyColor(int color) {

		// -1 means use the theme's toolbar color. If the theme has no such attribute, the previous
		// active color stays.
		if (color == -1) {
			// get standard toolbar color
			int themeAttr = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);

			if (themeAttr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.wrapContext(this, themeAttr));
				activeColor = color;
			}
		}
		else {
			activeColor = color;
		}

		// play button
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// pause button
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// current time
		final TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(activeColor);
		}

		// status
		final TextView status = (TextView) findViewById(R.id.status_text);
		if (status != null) {
			status.setTextColor(activeColor);
		}

		// total time
		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}

		// counter
		final TextView track = (TextView) findViewById(R.id.track_text);
		if (track != null) {
			track.setTextColor(activeColor);
		}

		// date
		final TextView date = (TextView) findViewById(R.id.date_text);
		if (date != null) {
			date.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {

		// -1 means no background swatch. The text color is still applied, and -1 falls back to the
		// theme color.
		if (bgColor != -1) {

			// get custom toolbar color
			toolbarColor = bgColor;

			// apply color to background of episode controls
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			// apply color to background of episode header
			final LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		// Tints the controls and header texts with the swatch text color.
		applyColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Parent navigation goes through the shared static checker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onStart() {

		super.onStart();

		if (playlist == null) {
			// restore playlist
			playlist = Podcast_1600505409_ea2d65b73f_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {

			if (trackIndex != -1) {
				// get index from a previous session
				showEpisode(trackIndex);
			} else {
				// get the track index from intent
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showEpisode(index);
					}
				}
			}
		}

		// update the player (stream or cache)
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to audio service if not connected yet
		if (!audioConnected && !audioBinding) {

			// Set before bindService so a second onStart before onServiceConnected does not bind
			// twice. The flag is cleared in onStop.
			audioBinding = true; // mark as binding

			Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.START", null, getApplicationContext(), AudioService.class);
			// Player type 2 must match the checks on broadcasts and on a resumed service playlist.
			// Those checks ignore other values.
			intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// bind to audio cache service if not connected yet
		if (!cacheBound && !cacheBinding) {

			cacheBinding = true; // mark as binding

			Intent intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// start service (gives it "services" lifespan)
			startService(intent);
			// bind to service (send flags)
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
			// Same file selection and merge as in onServiceConnected, so a restart with the
			// service still bound loads the same cache files.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndLoad("Podcast_1600505409_ea2d65b73f_cache.dat");
		}

		// register BroadcastReceiver here instead of the manifest
		if (audioReceiver == null) {

			IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev21822.app872507.broadcast.ERROR"); // for playback errors
			filter.addCategory(Intent.CATEGORY_DEFAULT); // category should be CATEGORY_DEFAULT for getting broadcasts

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Register BroadcastReceiver here instead of the manifest
		if (downloadReceiver == null) {

			IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT); // category should be CATEGORY_DEFAULT for getting broadcasts

			downloadReceiver = new FileDownloaderReceiver();

			if (downloadReceiver != null) {
				localBroadcastManager.registerReceiver(downloadReceiver, filter);
			}
		}

		// Register BroadcastReceiver here instead of the manifest
		if (cacheReceiver == null) {

			IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT); // category should be CATEGORY_DEFAULT for getting broadcasts

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		// make sure the UI updates
		updateSeekBar();
	}

	@Override
	public void onStop() {

		super.onStop();

		// save audio cache
		AudioCacheService.requestSave(this, cacheService);

		// unbind from audio service, also while the bind is pending or the service was lost
		if (audioConnected || audioBinding) {
			// remove the service connection
			unbindService(audioConnection);
			// reset variables
			audioConnected = false;
			audioBinding = false;
			audioService = null;
		}

		// unbind from audio cache service, also while the bind is pending or the service was lost
		if (cacheBound || cacheBinding) {
			// remove the service connection
			unbindService(cacheConnection);
			// reset variables
			cacheBound = false;
			cacheBinding = false;
			cacheService = null;
		}

		// unregister BroadcastReceiver
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		// unregister BroadcastReceiver
		if (downloadReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		// unregister BroadcastReceiver
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These views are dropped so they are looked up again after a restart. With seekBar null,
		// progressUpdater stops at its next run.
		statusView = null;
		seekBar = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// cache menu items
		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				// redundant, but this is allowed
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// important: call AndromoActivity version
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		if (goToCurrentTrackItem != null) {
			// enable goto current track option if different from current track
			// service bound
			if (playlist != null && audioService != null) {
				final boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
				// current track index is not -1 and does not equal local track index
				int currentIndex = playlist.getCurrentIndex();
				// Shown only when the service plays this playlist and its current index is set and
				// differs from the shown episode.
				goToCurrentTrackItem.setVisible(isPlaylistActive && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && cacheService != null && playlist != null) {

			final String uri = getCurrentUrl();
			// get current audio item for URI
			AudioItem item = playlist.getItem(trackIndex);

			// is this file downloadable?
			final boolean downloadable = item != null && item.isDownloadable() && !cacheService.isSaved(uri);

			if (downloadItem != null) {
				// enable "Download" menu item if not already saved to cache
				downloadItem.setVisible(downloadable && isCacheable(uri));
			}
			if (cancelDownloadItem != null) {
				// enable "Cancel Download" item only if download is queued or in progress
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(uri));
			}
			if (deleteItem != null) {
				// enable "Delete" item only if saved to cache
				deleteItem.setVisible(cacheService.isSaved(getCurrentUrl()));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

			case R.id.goto_current_track: {

				// goto current track being played
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showEpisode(index);
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				// consume event
				return true;
			}
			case R.id.share: {

				String message = "";
				String shareText = getTitle().toString();
				// append track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// build a pretty description
						String title = audioItem.title;
						String author = audioItem.author;
						String artist = audioItem.artist;
						String date = audioItem.date;

						boolean hasAuthor = (author != null && author.length() > 0);
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);

						if (hasAuthor || hasArtist || hasDate) {
							// put episode info in message
							String info = title + " (";
							if (hasAuthor) {
								info += author;
								if (hasArtist) {
									info += ", " + artist;
								}
								if (hasDate) {
									// parse date
									Date pubDate = DateParser.parse(date);
									if (pubDate != null) {
										info += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasArtist) {
								info += artist;
								if (hasDate) {
									// parse date
									Date pubDate = DateParser.parse(date);
									if (pubDate != null) {
										info += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							} else if (hasDate) {
								// parse date
								Date pubDate = DateParser.parse(date);
								if (pubDate != null) {
									info += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							title = info + ")";
						}
						// put podcast file URL in message
						message = title + " " + audioItem.uri;
					}
					shareText = message;
				}
				// use send intent
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text is wrapped in the listening_to string.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);

				// consume event
				return true;
			}
			case R.id.download: {

				// delegate
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				}
				else {
					// start download service
					Intent intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false);
					// Download only, with autoplay off.
					startService(intent);
				}

				// consume event
				return true;
			}
			case R.id.cancel_download: {

				// delegate
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				// consume event
				return true;
			}
			case R.id.delete: {

				// delete cached file
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentUrl());
				}
				else {
					// send service request
					Intent intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				// consume event
				return true;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				// consume event
				return true;
			}
			case R.id.stop: {

				// stop playback
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				// consume event
				return true;
			}
			case R.id.rewind: {

				// rewind
				if (isPlaylistActive()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null) {
						if (isPlayingCurrent()) {
							// reset the seek bar
							seekBar.setProgress(0);
							// set current time on UI
							setCurrentTime("0:00");
						}
					}
				}

				// consume event
				return true;
			}
		}

		// always call super version!
		return super.onOptionsItemSelected(item);
	}

	private void startPlayback(PlayerType playerType) {

		// Nothing happens without a playlist or with an index outside it.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			// apply local playlist to the service
			if (audioService != null) {
				// apply local playlist
				audioService.setPlaylist(playlist);
				// set play mode to playlist
				audioService.playerType = 2;
				// turn on autoadvance
				audioService.setActive(true);
			}

			// get current audio item for URI
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {

				// Local or already downloaded files play directly, with no cache lookup. The seek
				// bar value becomes the start position and is stored for the URL.
				if (item.isLocal() || item.isAsset()) {
					// send service request
					Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
					// get seek progress
					int progress = getSeekProgress();
					// set seek position
					intent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", progress);
					// store progress
					if (cacheService != null) {
						cacheService.setProgress(item.uri, progress);
					}
					// set status
					showStatus(CacheItem.CacheItemStatus.PLAYING);
					// make sure the service is started
					startAudioService(intent);
				}
				else if (!item.type.isLiveStream() && item.isDownloadable()) {
					if (cacheService != null) {

						boolean isSaved = cacheService.isSaved(item.uri);
						// A file saved in the cache plays from there. The status reads STREAMING
						// only if the service is already streaming this same file.
						if (isSaved) {
							// send service request
							Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
							// get seek progress
							int progress = getSeekProgress();
							// set seek position
							intent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", progress);
							// store progress
							cacheService.setProgress(item.uri, progress);
							CacheItem.CacheItemStatus status;
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
								status = CacheItem.CacheItemStatus.STREAMING;
							}
							else {
								status = CacheItem.CacheItemStatus.PLAYING;
							}
							showStatus(status);
							// make sure the service is started
							startAudioService(intent);
						}
						else {

							// Stream mode plays from the network. Any other player type downloads
							// the file with autoplay instead.
							if (playerType == PlayerType.STREAM) {

								// send service request
								Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 2);
								// get seek progress
								int progress = getSeekProgress();
								// set seek position
								intent.putExtra("com.ixlerel.dev21822.app872507.extra.SEEK_TO", progress);
								// store progress
								cacheService.setProgress(item.uri, progress);
								CacheItem.CacheItemStatus status;
								if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) {
									status = CacheItem.CacheItemStatus.PLAYING;
								}
								else {
									status = CacheItem.CacheItemStatus.STREAMING;
								}
								showStatus(status);
								// make sure the service is started
								startAudioService(intent);
							}
							else {
								// store on device
								if (isCacheable(item.uri)) {

									String uri = item.uri;
									if (uri != null && uri.length() > 0) {

										if (NetworkState.isExternalStorageAvailable()) {

											// store progress
											cacheService.setProgress(item.uri, getSeekProgress());
											// forward to cache service
											boolean isBusy = !cacheService.download(uri, true);
											if (isBusy) {
												Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isDownloadable() && !cacheService.isSaved(getCurrentUrl())) {

				// show download option if downloadable file has no cache entry yet
				if (downloadEnabled && isCacheable(getCurrentUrl())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				// show cancel download option if downloadable file is being downloaded
				if (isQueuedOrDownloading(getCurrentUrl())) {
					// show "Cancel download" option
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				// show stream option if the file is not already in use
				String uri = getCurrentUrl();
				CacheItem.CacheItemStatus status;
				// status is assigned inside the condition, so it is only read when cacheService is
				// set. Streaming is offered only while the file is not streaming, downloading,
				// downloaded, playing or paused.
				boolean show = cacheService != null
						&& (status = cacheService.getStatus(uri)) != CacheItem.CacheItemStatus.STREAMING
						&& status != CacheItem.CacheItemStatus.DOWNLOADING
						&& status != CacheItem.CacheItemStatus.DOWNLOADED
						&& status != CacheItem.CacheItemStatus.PLAYING
						&& status != CacheItem.CacheItemStatus.PAUSED;
				if (show) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				// show pause option
				if (isPlayingCurrent() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				// show stop option
				if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService == null) {
					// show play option
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						// show "Play" option
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					// show play option
					if (!isPlayingCurrent() || !audioService.isPlaying()) {
						// show "Play" option
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					// show pause option
					if (isPlayingCurrent() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					// show stop option
					if (isPlayingCurrent() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// show rewind option if we can
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}
			// show delete option
			if (cacheService.isSaved(getCurrentUrl())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Adds an item only if its id is not present yet, so repeated calls never duplicate an entry.
	 * Ids 11 to 19 are handled in onContextItemSelected.
	 */
	private static void addMenuItem(ContextMenu menu, int commandId, int stringId) {
		// check if this option already exists
		MenuItem item = menu.findItem(commandId);
		if (item == null) {
			menu.add(Menu.NONE, commandId, Menu.NONE, stringId);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int commandId = item.getItemId();

		switch (commandId) {
			case 11: {
				// download & play this episode
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int requestCode = RequestCodes.next();
						PendingIntent playIntent = Podcast_1600505409_ea2d65b73f.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
						if (cacheService != null) {
							cacheService.startDownload(getCurrentUrl(), false, true, playIntent);
						}
						else {
							// start download service
							Intent intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUrl());
							intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", true);
							// The pending intent plays this episode once the download completes.
							intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						// Leaving the switch with break instead of return reaches the analytics
						// call after it.
						break;
					}
				}

				return true;
			}
			case 12: {
				// download this episode
				if (cacheService != null) {
					cacheService.download(getCurrentUrl(), false);
				}
				else {
					// start download service
					Intent intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUrl());
					intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case 13: {
				// cancel download of episode
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentUrl());
				}
				return true;
			}
			case 14: {
				// stream to memory
				startPlayback(PlayerType.STREAM);
				// Forces stream mode regardless of the preference.
				break;
			}
			case 15: {
				// play with the preferred player
				startPlayback(playerType);
				break;
			}
			case 16: {
				// pause playback
				if (isPlayingCurrent()) {
					// Pausing only applies to the episode the service is on.
					pausePlayback();
				}
				return true;
			}
			case 17: {
				// stop playback
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case 18: {
				// rewind
				if (isPlaylistActive()) {
					// Rewinding also resets the stored cache progress of the playing item to 0.
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							cacheService.setProgress(audioItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						// The seek bar resets only when it shows the playing track.
						if (isPlayingCurrent()) {
							// reset the seek bar
							seekBar.setProgress(0);
							// set current time on UI
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			}
			case 19: {
				// delete cached file
				if (cacheService != null) {
					// forward to service
					cacheService.deleteCache(getCurrentUrl());
				}
				else {
					// send service request
					Intent intent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", getCurrentUrl());
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// Reached only for commands that break out of the switch: 11 with an item, 14 and 15.
		getActivityTitleForAnalytics();

		return true;
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1600505409_ea2d65b73f_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.PlacementType.CONTENT);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// backup current track
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {

		// finish is called before the default back handling.
		finish();
		super.onBackPressed();
	}

	@Override
	public void onNewIntent(Intent intent) {

		if (intent != null) {
			// set intent that originally started this activity
			setIntent(intent);
			// check if playlist needs to be replaced
			Playlist managerPlaylist = Podcast_1600505409_ea2d65b73f_PlaylistManager.getCurrentPlaylist();
			// The current playlist is kept when the manager has none.
			if (managerPlaylist != null) {
				playlist = managerPlaylist;
			}
			// get index from intent
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showEpisode(index);
			}
		}
	}

	/**
	 * Sets the total time text.
	 *
	 * @param time The total time.
	 */
	private void setTotalTime(String time) {
		// get time view
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the current time text.
	 *
	 * @param time The current time.
	 */
	private void setCurrentTime(String time) {
		// get time view
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setStatusMessage(String message) {
		// get status view
		if (statusView == null) {
			// Looked up lazily because onStop clears this field.
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	private void restoreProgress(String url) {
		// restore seek bar progress if any
		if (cacheService != null) {
			int progress = cacheService.getProgress(url);
			// A stored progress of zero or less leaves the seek bar unchanged.
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					// set current time on UI
					String time = TimeFormatter.formatPosition(progress);
					// show progress
					setCurrentTime(time);
				}
			}
		}
	}

	private boolean isCacheable(String uri) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheItemStatus status = cacheService.getStatus(uri);
		// Anything other than queued, downloading, downloaded or playing counts as cacheable,
		// including no cache entry at all.
		return !(status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING || status == CacheItem.CacheItemStatus.DOWNLOADED || status == CacheItem.CacheItemStatus.PLAYING);
	}

	private boolean isQueuedOrDownloading(String url) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheItemStatus status = cacheService.getStatus(url);
		// The cancel option is shown for a queued download as well as a running one.
		return status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING;
	}
	private boolean isDownloading(String url) {
		if (cacheService == null) {
			return false;
		}
		CacheItem.CacheItemStatus status = cacheService.getStatus(url);
		return status == CacheItem.CacheItemStatus.DOWNLOADING;
	}

	private CacheItem.CacheItemStatus getStatus(String url) {
		if (cacheService != null) {
			return cacheService.getStatus(url);
		}
		// Without a cache service every file reports NONE.
		return CacheItem.CacheItemStatus.NONE;
	}

	private boolean isCurrentFile(String url) {
		// A null or empty URL never counts as the shown file.
		if (url != null && url.length() > 0) {
			return url.equals(getCurrentUrl());
		}
		return false;
	}

	private void showEpisode(int index) {

		if (playlist != null) {

			// get current audio item for URI
			AudioItem item = playlist.getItem(index);
			if (item != null) {

				// show track info
				trackIndex = index;
				// get track info
				String title = item.title;
				String description = item.description;

				String date = "";
				String artist = "";

				// make date pretty
				if (item.date != null && item.date.length() > 0) {

					// parse date
					Date pubDate = DateParser.parse(item.date);
					Date today = new Date();
					if (pubDate != null) {
						// A relative span such as "3 days ago" with minute resolution. An
						// unparseable date is shown as the raw string.
						date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						// pubDate is null
						date = item.date;
					}
				}

				TextView title_text = (TextView) findViewById(R.id.title_text);
				if (title_text != null) {
					title_text.setText(title);
				}

				// get track index text view of episode header
				TextView track_text = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// build text like "10 of 200"
					String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (track_text != null) {
						track_text.setText(text);
						track_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (track_text != null) {
						track_text.setVisibility(View.GONE);
					}
				}

				// get date text view of episode header
				TextView date_text = (TextView) findViewById(R.id.date_text);
				// The date line is hidden when there is no date text.
				if (date != null && date.length() > 0) {
					if (date_text != null) {
						date_text.setText(date);
						date_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (date_text != null) {
						date_text.setVisibility(View.GONE);
					}
				}

				TextView description_text = (TextView) findViewById(R.id.description_text);
				if (description_text != null) {
					if (description == null) {
						description = getString(R.string.no_description);
					}
					description_text.setText(description);
				}

				// artist views
				TextView artist_text_heading = (TextView) findViewById(R.id.artist_heading);
				View artist_line = findViewById(R.id.artist_line);
				TextView artist_text = (TextView) findViewById(R.id.artist_text);

				boolean hasArtist = artist.length() > 0;
				if (hasArtist) {
					if (artist_text_heading != null) {
						artist_text_heading.setVisibility(View.VISIBLE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.VISIBLE);
					}
					if (artist_text != null) {
						artist_text.setText(artist);
						artist_text.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artist_text_heading != null) {
						artist_text_heading.setVisibility(View.GONE);
					}
					if (artist_line != null) {
						artist_line.setVisibility(View.GONE);
					}
					if (artist_text != null) {
						artist_text.setVisibility(View.GONE);
					}
				}

				// show status
				updateStatus(item.uri);

				// hide download progress
				if (getStatus(item.uri) != CacheItem.CacheItemStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// restore seek bar progress if any
				restoreProgress(item.uri);

				// show total time
				if (item.duration > 0) {
					final String time = TimeFormatter.formatDuration(item.duration);
					setTotalTime(time);
					// set maximum value for current time
					if (getSeekBar() != null) {
						// The seek bar range is duration × 1000, the same units as the positions
						// the service reports. For example, a duration of 90 gives a max of 90000.
						seekBar.setMax(item.duration * 1000);
					}
				}

				// hide/show goto menu if current track
				updateGotoItem();
				// hide/show download options
				updateMenuVisibility();
				// restore playback state when track changes
				syncPlaybackState();

				// The analytics values are built after the episode is shown.
				final String analyticsScreen = getActivityTitleForAnalytics();

				final String analyticsLabel = "Podcast" + " (" + AppHelper.getSourceLabel(this, sourceId) + ")";
			}
		}
	}

	private void updateGotoItem() {

		// show/hide goto current track menu item
		if (goToCurrentTrackItem != null) {
			// enable goto current track option if different from current one
			boolean oldVisible = goToCurrentTrackItem.isVisible();
			boolean newVisible;
			// The item is hidden unless the service plays this playlist and an episode is shown.
			if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
				newVisible = !isCurrentTrack();
			}
			else {
				newVisible = false;
			}
			// The menu is invalidated only when visibility actually changes, which avoids
			// redundant toolbar redraws.
			if (oldVisible != newVisible) {
				// show/hide menu
				goToCurrentTrackItem.setVisible(newVisible);
				// force toolbar redraw
				supportInvalidateOptionsMenu();
			}
		}
	}

	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isPlayingCurrent() {
		// True when the service has this playlist at the shown index, whether it is playing,
		// paused or stopped.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}

	private void updateMenuVisibility() {

		// Collects any visibility change so the menu is invalidated at most once.
		boolean changed = false;

		if (cacheService != null && playlist != null) {

			final String uri = getCurrentUrl();
			// get current audio item for URI
			AudioItem item = playlist.getItem(trackIndex);

			// is this file downloadable?
			final boolean downloadable = item != null && item.isDownloadable() && !cacheService.isSaved(uri);

			if (downloadItem != null) {
				// should we show download?
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = downloadable && isCacheable(uri);
				if (oldVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				// show "Cancel download" if currently downloading
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = downloadable && isDownloading(uri);
				if (oldVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}

			if (deleteItem != null) {
				// should we show delete?
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = cacheService.isSaved(getCurrentUrl());
				if (oldVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		}
		else {

			// hide download options

			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}

		if (changed) {
			// force toolbar redraw
			supportInvalidateOptionsMenu();
		}
	}

	private void updateStatus(String uri) {
		// show download status
		if (cacheService != null) {
			CacheItem.CacheItemStatus status = cacheService.getStatus(uri);
			showStatus(status);
		}
	}

	/**
	 * Updates the controls and status from the current state of the audio service.
	 */
	private void syncPlaybackState() {

		// Same handling as onPlaybackStateChanged, but the state is read from the service instead
		// of a broadcast. While the service is on another track, this episode shows as stopped.
		if (audioService != null) {

			// show/hide pause button, show/hide play button
			updateControls(audioService.isPlaying() && isPlayingCurrent());

			AudioService.PlaybackState state = isPlayingCurrent() ? audioService.getPlaybackState() : AudioService.PlaybackState.Stopped;

			if (state == AudioService.PlaybackState.Playing) {

				updateSeekBar();
				startBlink();
				// update status
				String uri = getCurrentUrl();
				CacheItem.CacheItemStatus status = resolveStatus(uri, CacheItem.CacheItemStatus.PLAYING);
				showStatus(status);
			}
			else if (state == AudioService.PlaybackState.Paused) {

				stopBlink();
				// update status
				CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.PAUSED;
				showStatus(status);
			}
			else if (state == AudioService.PlaybackState.Preparing) {

				startBlink();

				// show buffer message only for remote content or not-yet stored files
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Buffering is shown only for downloadable files not yet saved in the
						// cache.
						if (item.isDownloadable() && (cacheService == null || !cacheService.isSaved(item.uri))) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
			else if (state == AudioService.PlaybackState.Stopped) {

				// reset UI
				resetProgress();
				startBlink();
				// update status
				String uri = getCurrentUrl();
				CacheItem.CacheItemStatus status = resolveStatus(uri, CacheItem.CacheItemStatus.STOPPED);
				showStatus(status);
			}
		}
	}

	private void updateSeekBar() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);

		// register listener
		if (seekBar != null && audioService != null) {

			boolean isThisTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

			// Live duration and position are used only when the service is prepared on this track.
			// Otherwise the position stored in the cache is shown.
			if (audioService.isPrepared() && isThisTrack) {

				// delegate
				seekBar.setMax(audioService.getDuration());

				// set current progress
				int progress = audioService.getCurrentPosition();

				if (progress > 0) {
					seekBar.setProgress(progress);
					// set current time on UI
					String time = TimeFormatter.formatPosition(progress);
					setCurrentTime(time);
				}
				else {
					seekBar.setProgress(0);
					// set current time on UI
					setCurrentTime("0:00");
				}

				// set total time on UI
				int max = audioService.getDuration();
				// A duration of zero or less shows "0:00".
				String time = max > 0 ? TimeFormatter.formatPosition(max) : "0:00";
				setTotalTime(time);

				// start seek bar update runnable
				if (audioService.isPlaying()) {
					// Starts the periodic position updates only while playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {

				// get audio item
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;

				// use cache to restore position
				if (cacheService != null && item != null) {

					int progress = cacheService.getProgress(item.uri);

					if (progress > 0) {
						seekBar.setProgress(progress);
						// set current time on UI
						String time = TimeFormatter.formatPosition(progress);
						setCurrentTime(time);
					}
					else {
						seekBar.setProgress(0);
						// set current time on UI
						setCurrentTime("0:00");
					}
				}
				else {
					// set seek bar to start
					seekBar.setProgress(0);
				}
			}

			// Replaces any earlier listener each time updateSeekBar runs.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// empty
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// empty
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

					// setProgress calls from the service updates reach this listener with fromUser
					// false, so only a drag by the user seeks or stores a position. This avoids a
					// loop of seek requests.
					if (fromUser) {

						if (audioService != null) {

							boolean isThisTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

							// only seek for matching track
							if (isThisTrack) {
								// A drag on an episode the service is not playing seeks nothing.
								// The position is still stored for the shown URL below, and
								// startPlayback later starts playback from that seek bar value.
								audioService.seekTo(progress);
							}

							// set current time on UI
							String time = TimeFormatter.formatPosition(progress);
							setCurrentTime(time);

							// store progress
							if (cacheService != null) {
								cacheService.setProgress(getCurrentUrl(), progress);
							}
						}
					}
				}
			});

			// check if this is the same track
			boolean enabled;
			// The pause button shows only while the service is playing this exact track.
			if (audioService.isPlaying() && isThisTrack) {
				enabled = true;
			}
			else {
				enabled = false;
			}
			updateControls(enabled);
		}
	}

	private void stopBlink() {
		if (blinkScheduler != null) {
			blinkScheduler.start();
		}
	}

	private void startBlink() {
		if (blinkScheduler != null) {
			// Blinking stops only once the current time view exists. The view is then made
			// visible.
			if (currentTimeView != null) {
				blinkScheduler.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Re-posts itself every 1000 ms only while the service is playing, so a pause or stop ends the
	 * loop after one last position update. Clearing seekBar in onStop also ends it, since the
	 * first check fails.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			// check if the seek bar is active or cancel thread
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

				boolean isThisTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

				if (isThisTrack) {
					// set seek position
					int progress = audioService.getCurrentPosition();
					if (progress > 0) {
						seekBar.setProgress(progress);
						// set current time on UI
						String time = TimeFormatter.formatPosition(progress);
						setCurrentTime(time);
					}
					else {
						seekBar.setProgress(0);
						// set current time on UI
						setCurrentTime("0:00");
					}
				}

				// check if still playing after setting position
				if (audioService.isPlaying()) {
					// Stops rescheduling once the service no longer plays.
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	private String getCurrentUrl() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		// Returns an empty string when no episode is shown.
		return "";
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setMax(max); // set maximum
			downloadProgress.setProgress(progress); // set progress
			// At or past max, for example 500 of 500, the bar is hidden.
			if (progress < max) {
				downloadProgress.setVisibility(View.VISIBLE); // show
			}
			else {
				downloadProgress.setVisibility(View.GONE); // hide
			}
		}
	}

	private void showStatus(CacheItem.CacheItemStatus status) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			// Stopped and ready show no status text.
			if (status == CacheItem.CacheItemStatus.STOPPED || status == CacheItem.CacheItemStatus.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Updates controls, blinking and status for a state from a service broadcast.
	 */
	private void onPlaybackStateChanged(AudioService.PlaybackState state) {

		// show/hide pause button, show/hide play button
		updateControls(state == AudioService.PlaybackState.Playing);

		if (state == AudioService.PlaybackState.Playing) {

			// update seek bar
			updateSeekBar();
			startBlink();
			// update status
			String uri = getCurrentUrl();
			CacheItem.CacheItemStatus status = resolveStatus(uri, CacheItem.CacheItemStatus.PLAYING);
			showStatus(status);
		}
		else if (state == AudioService.PlaybackState.Paused) {

			stopBlink();
			// update status
			CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.PAUSED;
			showStatus(status);
		}
		else if (state == AudioService.PlaybackState.Preparing) {

			startBlink();

			// show buffer message only for remote content or not-yet stored files
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.isDownloadable() && (cacheService == null || !cacheService.isSaved(item.uri))) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
		else if (state == AudioService.PlaybackState.Stopped) {

			// reset UI
			resetProgress();
			startBlink();
			// update status
			String uri = getCurrentUrl();
			CacheItem.CacheItemStatus status = resolveStatus(uri, CacheItem.CacheItemStatus.STOPPED);
			showStatus(status);
		}
	}

	private void updateCacheProgress(String url, CacheItem.CacheItemStatus status) {
		if (url != null && cacheService != null && playlist != null) {
			// playback position, only while the service is on this episode
			int progress = isPlayingCurrent() ? audioService.getCurrentPosition() : -1;
			// if progress is found
			if (progress != -1) {
				// set new progress on cache service
				cacheService.setProgressAndState(url, progress, status);
			}
			else {
				// only set state
				cacheService.setStatus(url, status);
			}
		}
	}

	private void updateControls(boolean isPlaying) {

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		// toggle listeners
		if (buttonsView != null) {
			// A click on the whole button frame toggles between pause and play, matching the
			// visible button.
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}
		// show/hide pause button, show/hide play button
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	// ============================================================================================
	// CONNECT TO AUDIO SERVICE
	// ============================================================================================

	/** callback interface for AudioService */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// store reference to service (since same process, no IPC)
			ServiceBinder localBinder = (ServiceBinder) binder;
			audioService = (AudioService) localBinder.serviceRef.get();

			// A binder whose service reference is gone leaves audioConnected false.
			if (audioService == null) {
				return;
			}

			audioConnected = true;

			// init UI after connection
			updateSeekBar();

			if (playlist != null) {
				// get playlist from service
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service playlist takes ours. An equal playlist is adopted from the
				// service so both share index and state. A different one is replaced only when it
				// is not preparing, playing or paused.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
					} else {
						// replace the service playlist only if it is not actively playing
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				// hide/show menu item
				supportInvalidateOptionsMenu();
				// restore button state
				if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
					// When the shown paused track is the service's current item, the blinking is
					// stopped.
					if (audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							if (item.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}
				return;
			}

			// restore playlist from service
			Playlist servicePlaylist = audioService.getPlaylist();
			// Without a local playlist, the service's playlist is shown only if it has player type
			// 2 and was started from this activity class, matched by full name or suffix.
			if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
				// check if we should show this resumed playlist
				String className = Podcast_1600505409_ea2d65b73f_Episode.this.getClass().getName();
				if (className.equals(servicePlaylist.activityClassName) || className.contains(servicePlaylist.activitySuffix)) {
					playlist = servicePlaylist;
					// show playlist from current position
					showEpisode(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// reset flags
			audioConnected = false;
			audioService = null;
		}
	};

	private void startAudioService(Intent intent) {
		// start audio service (makes sure the service lives after disconnect)
		startService(intent);

		// If already connected, only the seek bar is refreshed. Otherwise the same intent is also
		// used to bind.
		if (!audioConnected) {
			audioBinding = true; // mark service as binding
			// connect to audio service
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// init UI after connection
			updateSeekBar();
		}
	}

	/**
	 * Returns the cached status of the file, or the given default if the file has no cache entry.
	 */
	private CacheItem.CacheItemStatus resolveStatus(String uri, CacheItem.CacheItemStatus defaultValue) {
		// NONE means no cache entry, so the caller's default is returned.
		CacheItem.CacheItemStatus cacheStatus = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheItemStatus.NONE;
		// file not yet in cache
		if (cacheStatus == CacheItem.CacheItemStatus.NONE) {
			cacheStatus = defaultValue;
		}
		return cacheStatus;
	}

	final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// send play request
			startPlayback(playerType);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			// pause the current track
			pausePlayback();
		}
	}

	/** callback interface for AudioCacheService */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// store reference to service (since same process, no IPC)
			ServiceBinder localBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) localBinder.serviceRef.get();

			// Marked bound even when the reference is null, so onStart does not bind again until
			// onStop.
			cacheBound = true;

			if (cacheService != null) {

				cacheService.selectFile("audio_cache.dat");
				cacheService.mergeAndLoad("Podcast_1600505409_ea2d65b73f_cache.dat");

				if (playlist != null) {

					// show status
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatus(item.uri);

						// check if seek bar is already set
						boolean isThisTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

						// When the service is on this exact track, updateSeekBar already shows the
						// live position. The stored cache progress would overwrite it.
						if (!isThisTrack) {
							restoreProgress(item.uri);
						}
					}
					// hide/show download options
					updateMenuVisibility();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// reset flags
			cacheBound = false;
			cacheService = null;
		}
	};

	// ============================================================================================
	// BROADCAST RECEIVERS
	// ============================================================================================

	// The BroadcastReceiver that tracks state changes on basic player events (play, pause, next, etc.).
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// The state name must be a PlaybackState constant name.
			if ("com.ixlerel.dev21822.app872507.broadcast.STATE_CHANGED".equals(action)) {

				// check if new state equals any of the specified states
				String stateName = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.PLAYER_TYPE", 0);
				AudioItem intentItem = (AudioItem) intent.getParcelableExtra("com.ixlerel.dev21822.app872507.extra.CURRENT_ITEM");

				// A state broadcast only drives this screen when it has player type 2, the
				// playlist's current index is the shown episode, and the broadcast item matches
				// that entry. Any other broadcast resets the controls to the stopped look.
				if (playerType == 2 && playlist != null && intentItem != null && playlist.getCurrentIndex() == trackIndex && intentItem.isSameAs(playlist.getCurrentItem())) {

					// update controls and blink if paused
					onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateName));

					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
						// hide/show goto menu item
						updateGotoItem();
					}
				}
				else {
					// another track is affected, reset the controls
					resetProgress();
					// Shows the play button because this episode is not the one the service
					// changed.
					updateControls(false);
					startBlink();
				}
			}
			else if ("com.ixlerel.dev21822.app872507.broadcast.POSITION_CHANGED".equals(action)) {

				// check if this is the current file
				String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILE");
				// Position updates for other files are ignored.
				if (isCurrentFile(uri)) {

					int seekPosition = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {

						seekBar.setProgress(seekPosition);

						// set current time on UI
						String time = TimeFormatter.formatPosition(seekPosition);
						setCurrentTime(time);
					}

					// store progress
					if (cacheService != null) {
						cacheService.setProgress(uri, seekPosition);
					}
				}
			}
			else if ("com.ixlerel.dev21822.app872507.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update
			}
			else if ("com.ixlerel.dev21822.app872507.broadcast.TRACK_CHANGED".equals(action)) {

				int index = intent.getIntExtra("com.ixlerel.dev21822.app872507.extra.TRACK_INDEX", -1);

				// The episode is redrawn only when the service moved to a different index of this
				// playlist.
				if (index != trackIndex && isPlaylistActive()) {
					// update UI with new track info
					showEpisode(index);
				}
			}
			else if ("com.ixlerel.dev21822.app872507.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// show status
					CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.ERROR;
					// Errors are shown only while the audio service is connected.
					showStatus(status);
				}
			}
		}
	}

	/**
	 * Pauses playback if the shown track is the one being played.
	 */
	private void pausePlayback() {

		boolean isThisTrack = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;

		if (isThisTrack) {

			// update status
			if (cacheService != null) {
				String uri = getCurrentUrl();
				// The cache entry is marked paused before the pause request is sent to the
				// service.
				cacheService.setStatus(uri, CacheItem.CacheItemStatus.PAUSED);
			}

			// send service request
			Intent intent = new Intent("com.ixlerel.dev21822.app872507.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}


	/**
	 * Resets the seek bar to the start of the file.
	 */
	private void resetProgress() {

		// get seek bar if not set yet
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			// Rewinds the bar to 0 and the time text to "0:00".
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			// Found lazily and cached until onStop clears it.
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Returns 0 when the layout has no seek bar.
	 */
	private int getSeekProgress() {
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		else {
			return 0;
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.PROGRESS".equals(action)) {

				String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
					// get progress details
					long progress = intent.getLongExtra("com.ixlerel.dev21822.app872507.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.ixlerel.dev21822.app872507.extra.TOTAL_BYTES", 0);
					// An unknown total of 0 shows downloaded bytes only, without a progress bar.
					if (max > 0) {
						// show status based on byte size
						String progressText = TimeFormatter.formatBytes(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize));
						setStatusMessage(progressText);
						// show download progress
						setDownloadProgress(TimeFormatter.toKilobytes(progress), TimeFormatter.toKilobytes(max));
					}
					else {
						// show status based on downloaded bytes only
						String progressText = TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize));
						setStatusMessage(progressText);
					}
					// Refreshes the download menu items as progress arrives.
					updateMenuVisibility();
				}
			}
			else if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.CANCELLED".equals(action)) {

				String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.CANCELLED;
					showStatus(status);
					hideDownloadProgress();
					// Cancel hides the progress bar and restores the download options.
					updateMenuVisibility();
				}
			}
			else if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.ERROR".equals(action)) {

				String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					// custom error first
					String error = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");
					// A non-empty message from the sender takes precedence over the generic error
					// status.
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else {
						// set status
						CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.ERROR;
						showStatus(status);
					}
					hideDownloadProgress();
					// An error also hides the bar and refreshes the menu.
					updateMenuVisibility();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {

				String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					hideDownloadProgress();
					updateMenuVisibility();
					showStatus(CacheItem.CacheItemStatus.DOWNLOADED);
					// Stores the service's current position together with the downloaded state, or
					// only the state when no position is available.
					updateCacheProgress(uri, CacheItem.CacheItemStatus.DOWNLOADED);
				}
			}
			else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED".equals(action)) {

				String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					setStatusMessage(context.getString(R.string.status_deleted));
					// show current status for a while, then query cache
					if (handler != null) {
						// After 4500 ms the deleted message gives way to the playback state, or to
						// the cache status when nothing plays.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										showStatus(CacheItem.CacheItemStatus.PLAYING);
									}
									else if (audioService.isPaused()) {
										showStatus(CacheItem.CacheItemStatus.PAUSED);
									}
									else {
										if (cacheService != null) {
											CacheItem.CacheItemStatus status = cacheService.getStatus(getCurrentUrl());
											showStatus(status);
										}
									}
								}
								else {
									if (cacheService != null) {
										CacheItem.CacheItemStatus status = cacheService.getStatus(getCurrentUrl());
										showStatus(status);
									}
								}
								updateMenuVisibility();
							}
						}, 4500);
					}

					Toast.makeText(Podcast_1600505409_ea2d65b73f_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED".equals(action)) {

				String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.CANCELLED;
					showStatus(status);
					// The cache service's cancel shows the cancelled status and refreshes the
					// menu.
					updateMenuVisibility();
				}
			}
			else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR".equals(action)) {

				String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					// custom error first
					String error = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else {
						// set status
						CacheItem.CacheItemStatus status = CacheItem.CacheItemStatus.ERROR;
						showStatus(status);
					}

					updateMenuVisibility();
				}
			}
			else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {

					// new cache status
					String status = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.STATUS");
					if (status != null) {
						// The extra must hold a CacheItemStatus constant name.
						CacheItem.CacheItemStatus cacheStatus = CacheItem.CacheItemStatus.valueOf(status);
						showStatus(cacheStatus);
						updateMenuVisibility();
					}
				}

			}
			else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
				if (filename != null) {
					// Reacts only to the two cache files selected in onStart and
					// onServiceConnected.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1600505409_ea2d65b73f_cache.dat")) {
						// update menu
						updateMenuVisibility();
					}
				}
			}
			else if ("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADING".equals(action)) {

				String uri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
					// update menu
					updateMenuVisibility();
				}
			}
		}
	}
}
