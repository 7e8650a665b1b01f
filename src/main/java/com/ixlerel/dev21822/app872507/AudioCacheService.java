/*
 * Runs an Android service that keeps one in-memory audio cache map current, downloads audio into
 * it, and saves and loads cache files through helper services. It talks to FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater by starting them with intents and
 * hearing back through local broadcasts, which four inner receivers turn into status changes,
 * foreground bookkeeping and outgoing AudioCache broadcasts. The fields currentFile, loadingFile
 * and savingFile stop duplicate loads and saves, and the change and save timestamps decide whether
 * a save is needed. A static registry of named maps lets a loaded or merged map replace the
 * current one.
 */
package com.ixlerel.dev21822.app872507;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves callers both as a bound CacheController and through start actions, and keeps running in
 * the foreground while any download it started is still counted in activeDownloads.
 */
public class AudioCacheService extends Service implements CacheController {
	/**
	 * Name of the cache file the current map belongs to; an empty name means the map has no file
	 * yet, and selectFile then merges it into the next file instead of saving it.
	 */
	private String currentFile = "";
	/**
	 * Name handed to the saver that has not yet reported back; a saver result is accepted only
	 * when its FILENAME matches, and startSaver will not start a second save for the same name.
	 */
	private String savingFile;
	/**
	 * Name handed to the loader that has not yet reported back; startLoader ignores a request for
	 * this name, and loader CANCELLED, FILE_NOT_FOUND and ERROR results are accepted only for it.
	 */
	private String loadingFile;
	/**
	 * Set on every status change and load. isChangedSinceSave compares it with lastSaveTime, which
	 * is set, when the saver reports SAVED, to the time that save started.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Time the running save started; copied into lastSaveTime on SAVED, so a change made while the
	 * save runs still counts. Example: save starts at 100, a status change at 150, SAVED at 200
	 * gives lastSaveTime 100 < lastChangeTime 150, so the next saveIfChanged saves again.
	 */
	private long saveStartTime;
	/**
	 * When non-empty after a save finishes, cancels or fails, the saver receiver starts loading
	 * this name and clears it.
	 */
	private String pendingFile = "";
	/**
	 * Download keys this service started and still waits for; set to null whenever it becomes
	 * empty, so isPending and trackDownloadRemoved check for null first.
	 */
	private Set<String> pendingDownloads;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Static registry of cache maps by file name, shared by every instance of the service and
	 * created on the first registerCache call; ConcurrentHashMap rejects null values, so a null
	 * map is removed rather than stored.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Number of foreground holds: raised by showForeground for each download attempt and lowered
	 * by releaseDownload, which stops the foreground state when it reaches zero.
	 */
	private int activeDownloads;
	private CacheController.StatusListener listener;
	/**
	 * Turns the result of a delete made inside the cache map into a DELETED broadcast, or an ERROR
	 * broadcast carrying the key and a message with the path.
	 */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {

		@Override
		public final void onDelete(String key, String path, boolean result) {
			if (result) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Attached to every map made current; stamps lastChangeTime so saveIfChanged sees the change,
	 * rebroadcasts the status by its enum name with the key in FILE, and then forwards it to
	 * listener when one is set.
	 */
	private CacheController.StatusListener statusListener = new CacheController.StatusListener() {

		@Override
		public final void onStatusChanged(String key, CacheItem.CacheItemStatus status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ixlerel.dev21822.app872507.extra.STATUS", status.name());
			intent.putExtra("com.ixlerel.dev21822.app872507.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Fields initialise in textual order, so deleteCallback above is already set when this map is
	 * built; statusListener is attached only later, in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call adds one to activeDownloads and reuses one notification id, so repeated calls
	 * update a single foreground notification rather than adding new ones.
	 */
	private void showForeground(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * With a live service instance this saves directly; otherwise it starts the service with
	 * SAVE_CACHE and ONLY_IF_CHANGED and no FILENAME, so onStartCommand falls back to currentFile
	 * and skips the save when nothing changed.
	 */
	static void requestSave(Context context, AudioCacheService service) {
		if (null != service) {
			service.saveIfChanged();
			return;
		}
		Intent startIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
		startIntent.putExtra("com.ixlerel.dev21822.app872507.extra.ONLY_IF_CHANGED", true);
		context.startService(startIntent);
	}

	/**
	 * Handles FileDownloader broadcasts, but only for keys that belong here: the download's
	 * AUDIO_CACHE_FILENAME equals currentFile, or the current map already has an entry for the
	 * key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		public FileDownloaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.AUDIO_CACHE_FILENAME");
			// The downloader echoes back the currentFile value that startDownload put into the
			// request, so a mismatch means the download was started for a map that is no longer
			// current.
			boolean isSameFile = null != filename && filename.equals(currentFile);
			if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (null == key || key.length() <= 0) {
					// Empty key provided, skip setting status.
				} else if (isSameFile || cache.hasEntry(key)) {
					// DOWNLOADING also calls trackDownload, so a download that started before this
					// instance was tracking it becomes pending here; a key already in the set
					// stays a single entry.
					String path = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH");
					cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADING);
					trackDownload(key);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", key);
					downloadingIntent.putExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (null == key || key.length() <= 0) {
					// Empty key provided, skip value update.
				} else {
					if (isSameFile || cache.hasEntry(key)) {
						String path = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH");
						// A finished download is marked saved before its status changes, so a
						// STATUS_CHANGE listener that queries the item already sees it as saved.
						cache.setSaved(key, true);
						cache.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
						// Autoplay fires only when the request asked for it and carried a
						// PendingIntent; a cancelled PendingIntent is ignored, and the DOWNLOADED
						// bookkeeping goes on.
						if (intent.getBooleanExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false)) {
							PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY_INTENT");
							if (null != pendingIntent) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException exception) {
								}
							}
						}
						// Computed before trackDownloadRemoved, because removing the key would
						// make isPending false and the foreground hold would never be released.
						boolean release = isSameFile || isPending(key);
						trackDownloadRemoved(key);
						broadcastDownloaded(key, path);
						if (release) {
							releaseDownload();
						}
					}
					// A download that finished for another cache file is also handed to
					// AudioCacheUpdater, which records it in that file; this runs even when the
					// current map has the key too, and it stops here if the file name, key or path
					// is missing.
					if (!isSameFile) {
						String path = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH");
						if (null == filename
								|| filename.isEmpty()
								|| null == key
								|| key.isEmpty()
								|| null == path
								|| path.isEmpty()) {
							return;
						}
						Intent updateIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (null != intent) {
							// The original extras, autoplay ones included, are copied first and
							// the three named extras are written afterwards, so they override any
							// copied values under the same keys.
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra("com.ixlerel.dev21822.app872507.extra.AUDIO_CACHE_FILENAME", filename);
						updateIntent.putExtra("com.ixlerel.dev21822.app872507.extra.KEY", key);
						updateIntent.putExtra("com.ixlerel.dev21822.app872507.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			} else if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (null == key || key.length() <= 0) {
				} else {
					if (isSameFile || cache.hasEntry(key)) {
						// Missing byte counts default to 0, giving a bar with max 0 and progress
						// 0; the long values are cast to int before they reach setProgress.
						long progressBytes = intent.getLongExtra("com.ixlerel.dev21822.app872507.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.ixlerel.dev21822.app872507.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH");
						String name = "";
						if (null != path) {
							// Takes the part after the last '/' or, failing that, the last '\\' as
							// the shown name; for example "/files/audio/track.mp3" shows
							// "track.mp3", and a path with neither separator is shown whole.
							int pos = path.lastIndexOf('/');
							if (pos < 0) {
								pos = path.lastIndexOf('\\');
							}
							name = pos < 0 ? path : path.substring(pos + 1);
						}
						// Progress reuses the shared builder and the foreground notification id,
						// so it replaces the notification set up by startDownload rather than
						// adding another one.
						Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) totalBytes, (int) progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (null == key || key.length() <= 0) {
					// Error: empty key given!
				} else if (isSameFile || cache.hasEntry(key)) {
					// The foreground hold is released only for downloads counted here; a cancel
					// for an untracked key from another file changes the status without touching
					// activeDownloads.
					cache.setStatus(key, CacheItem.CacheItemStatus.CANCELLED);
					if (isSameFile || isPending(key)) {
						trackDownloadRemoved(key);
						releaseDownload();
					}
				}
			} else if ("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
				if (null == key || key.length() <= 0) {
					// Error: empty key given!
				} else if (isSameFile || cache.hasEntry(key)) {
					// The item is marked ERROR before any error broadcast goes out, so receivers
					// that query the status already see ERROR.
					cache.setStatus(key, CacheItem.CacheItemStatus.ERROR);
					String errorMessage = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// A specific message travels in the ERROR_MESSAGE extra of the ERROR
						// broadcast, with the download's key in FROM_URI; without one,
						// broadcastError sends an empty FILE.
						errorIntent.putExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", key);
						broadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					// As with CANCELLED, the hold is released only when this service is counting
					// the download.
					if (isSameFile || isPending(key)) {
						trackDownloadRemoved(key);
						releaseDownload();
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results; MERGE_AND_DELETE results come from mergeAndLoad, all
	 * others from startLoader.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		public AudioCacheLoaderReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev21822.app872507.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
				if (null == filename || filename.length() <= 0) {
					// Error: empty file provided!
				} else if (intent.getBooleanExtra("com.ixlerel.dev21822.app872507.extra.MERGE_AND_DELETE", false)) {
					// A merge result for the current file, or for a name with no registered map,
					// sets nothing and sends no broadcast.
					boolean mergeDone;
					if (filename.length() <= 0 || filename.equals(currentFile)) {
						mergeDone = false;
					} else {
						// The merge uses the map registered under the loaded file name; without
						// one, mergeDone stays false and no file is deleted or flagged.
						AudioCacheMap otherCache = getCache(filename);
						if (null != otherCache) {
							mergeDone = true;
							if (null != otherCache) {
								otherCache.deleteListener = deleteCallback;
								otherCache.statusListener = statusListener;
								// Calls otherCache.merge(cache) only when the maps differ;
								// otherCache then becomes the current map and is registered under
								// currentFile, not under its own name.
								if (otherCache != cache && null != cache) {
									otherCache.merge(cache);
								}
								cache = otherCache;
								registerCache(currentFile, cache);
							}
							// getFileStreamPath resolves the name inside the app's private files
							// directory; the file is deleted asynchronously and the result is
							// ignored.
							File file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleteTask task = new FileDeleteTask(
										new FileDeleteTask.DeleteCallback() {
											@Override
											public final void onResult(boolean result) {
											}
										}
								);
								task.execute(path);
							}
							// Flags the merged name so a later mergeAndLoad for it returns early,
							// then drops its registry entry so getCache no longer finds it under
							// that name.
							markNotFound(AudioCacheService.this, filename);
							if (filename.length() > 0 && null != cacheMaps) {
								cacheMaps.remove(filename);
							}
						} else {
							mergeDone = false;
						}
					}
					// Stamping lastChangeTime makes isChangedSinceSave true, so the merged
					// contents are written by the next saveIfChanged.
					if (mergeDone) {
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else if (filename.equals(currentFile)) {
					// If no map is registered for the name, selectCache builds a new one and calls
					// startLoader; while loadingFile still holds this name that call returns at
					// once, since loadingFile is cleared only afterwards.
					selectCache(filename, true);
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					loadingFile = "";
				}
			} else if ("com.ixlerel.dev21822.app872507.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
				// Unlike LOADED, cancellations and errors are matched against loadingFile, so
				// results for a load this instance did not start are dropped.
				if (null == filename || !filename.equals(loadingFile)) {
					// Error: empty or wrong file provided!
				} else {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.ixlerel.dev21822.app872507.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
				// A merge source that does not exist is flagged so mergeAndLoad stops asking for
				// it; no broadcast is sent for this case.
				if (intent.getBooleanExtra("com.ixlerel.dev21822.app872507.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
				} else if (null == filename || !filename.equals(loadingFile)) {
					// Error: empty or wrong file provided!
				} else {
					broadcastError();
					loadingFile = "";
				}
			} else if ("com.ixlerel.dev21822.app872507.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
				// Errors while loading a merge source are dropped and loadingFile is left alone,
				// since merge loads never set it.
				if (intent.getBooleanExtra("com.ixlerel.dev21822.app872507.extra.MERGE_AND_DELETE", false)) {
				} else if (null == filename || !filename.equals(loadingFile)) {
					// Error: empty or wrong file provided!
				} else {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the name in savingFile; each of the three outcomes
	 * clears savingFile and starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		public AudioCacheSaverReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev21822.app872507.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
				if (null == filename || !filename.equals(savingFile)) {
					// Error: empty or wrong file provided!
				} else {
					// Only SAVED moves lastSaveTime, so after a cancel or error isChangedSinceSave
					// stays true and the next saveIfChanged tries again.
					lastSaveTime = saveStartTime;
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					// The pending load starts only after the save reports back, so the saver and
					// the loader do not both work at the same time.
					if (null != pendingFile && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.ixlerel.dev21822.app872507.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
				if (null == filename || !filename.equals(savingFile)) {
					// Error: empty or wrong file provided!
				} else {
					broadcastCancelled(filename);
					savingFile = "";
					if (null != pendingFile && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.ixlerel.dev21822.app872507.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
				if (null == filename || !filename.equals(savingFile)) {
					// Error: empty or wrong file provided!
				} else {
					broadcastError();
					savingFile = "";
					if (null != pendingFile && pendingFile.length() > 0) {
						startLoader(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads that finished for another cache file,
	 * matched by KEY.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		public AudioCacheUpdaterReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev21822.app872507.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.KEY");
				if (null == key || key.length() <= 0) {
					// Error: empty key provided!
				} else {
					String path = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.PATH");
					// The autoplay extras reach here because the downloader's extras were copied
					// into the updater request in FileDownloaderReceiver.
					if (intent.getBooleanExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY_INTENT");
						if (null != pendingIntent) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException exception) {
							}
						}
					}
					// DOWNLOADED goes out in both cases; only a download this instance counted
					// also drops its pending key and releases its foreground hold.
					if (isPending(key)) {
						trackDownloadRemoved(key);
						broadcastDownloaded(key, path);
						releaseDownload();
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.ixlerel.dev21822.app872507.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancelled and failed updates broadcast nothing; they only release the hold of a
				// pending download.
				String key = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.KEY");
				if (null == key || key.length() <= 0) {
					// Error: empty key provided!
				} else if (isPending(key)) {
					trackDownloadRemoved(key);
					releaseDownload();
				}
			} else if ("com.ixlerel.dev21822.app872507.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.KEY");
				if (null == key || key.length() <= 0) {
					// Error: empty key provided!
				} else if (isPending(key)) {
					trackDownloadRemoved(key);
					releaseDownload();
				}
			}
		}
	}

	/**
	 * Empty or null names are ignored, and a null map removes the name's entry; the second null
	 * check on cacheMaps can never return, since it was just created.
	 */
	public static void registerCache(String name, AudioCacheMap map) {
		if (null == name || name.length() <= 0) {
			return;
		}
		if (null == cacheMaps) {
			cacheMaps = new ConcurrentHashMap<>();
		}
		if (null == cacheMaps) {
			return;
		}
		if (null != map) {
			cacheMaps.put(name, map);
		} else {
			cacheMaps.remove(name);
		}
	}

	/**
	 * The key stored is "notfound_" plus the file name, in the private preferences file named
	 * "AudioCacheService".
	 */
	private static void markNotFound(Context context, String key) {
		if (null == key || key.length() <= 0) {
			return;
		}
		// The per-file "notfound_" flag is read back by mergeAndLoad, and apply writes it
		// asynchronously.
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (null == prefs) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (null == editor) {
			return;
		}
		editor.putBoolean("notfound_" + key, true);
		editor.apply();
	}

	/**
	 * Starts the saver as a foreground service for a non-empty name and a non-null map.
	 */
	private void startSaver(String name, AudioCacheMap map) {
		if (null == name || name.length() <= 0) {
			return;
		}
		if (null == map) {
			return;
		}
		// A second request for a name that is already saving is dropped, so its saveStartTime is
		// not moved forward.
		if (name.equals(savingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// The map is registered under the name before the saver starts, so getCache(name) returns
		// it while the save runs.
		registerCache(name, map);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.FILENAME", name);
		savingFile = name;
		saveStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Makes the map registered under name current, or, when none is registered, a fresh empty map
	 * whose contents are then requested from the loader.
	 */
	private void selectCache(String name, boolean merge) {
		AudioCacheMap otherCache = getCache(name);
		// The fresh map is registered before the loader starts, so a later LOADED for this name
		// finds it through getCache.
		if (null == otherCache) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			cache.statusListener = statusListener;
			registerCache(name, cache);
			startLoader(name);
		} else {
			otherCache.deleteListener = deleteCallback;
			otherCache.statusListener = statusListener;
			// With merge set, the previous map is passed to otherCache.merge before the switch;
			// with merge clear, the previous map is simply replaced.
			if (merge && null != cache && otherCache != cache) {
				otherCache.merge(cache);
			}
			cache = otherCache;
		}
		currentFile = name;
	}

	/**
	 * Returns null for empty or null names and before any map has been registered.
	 */
	public static AudioCacheMap getCache(String name) {
		if (null == name || name.length() <= 0) {
			return null;
		}
		return null != cacheMaps ? cacheMaps.get(name) : null;
	}

	/**
	 * Saves the current map under currentFile only when a change is newer than the last finished
	 * save; startSaver drops it when currentFile is empty.
	 */
	private void saveIfChanged() {
		if (isChangedSinceSave()) {
			System.currentTimeMillis();
			startSaver(currentFile, cache);
		}
	}

	/**
	 * Tells listeners that a requested download was skipped because the saved file already exists,
	 * with its key in FROM_URI and path in TO_PATH.
	 */
	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A strict comparison: a change stamped in the same millisecond as the start of the last
	 * finished save does not count as unsaved.
	 */
	private boolean isChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Built once and reused for the first foreground notification and every progress update; it
	 * posts to the "audio_cache" channel that onCreate sets up on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (null == notificationBuilder) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Removing a key that is not in the set does nothing, and the set is dropped once it is empty.
	 */
	private void trackDownloadRemoved(String key) {
		if (null != pendingDownloads) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	// Leaves the foreground state and saves once no download is active any more.
	private void releaseDownload() {
		// Example: two downloads in progress give a count of 2; the first release leaves 1 and the
		// notification stays, the second gives 0, which saves if changed and removes the
		// notification; extra releases are clamped back to 0.
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	private void queueSave(String name) {
		startSaver(name, cache);
	}

	/**
	 * The set is created on first use; adding a key twice keeps one entry.
	 */
	private void trackDownload(String key) {
		if (null == pendingDownloads) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Returns -1 when no map is current, after onDestroy; the other getters below likewise fall
	 * back to NONE, empty strings, false or CacheItem.empty().
	 */
	@Override
	public final int getProgress(String mediaUri) {
		return null != cache ? cache.getProgress(mediaUri) : -1;
	}

	public final void setProgress(String mediaUri, int progress) {
		if (null != cache) {
			cache.setProgress(mediaUri, progress);
		}
	}

	public final void setProgressAndState(String mediaUri, int progress, CacheItem.CacheItemStatus state) {
		if (null != cache) {
			cache.setProgressAndState(mediaUri, progress, state);
		}
	}

	public final void setStatus(String mediaUri, CacheItem.CacheItemStatus status) {
		if (null != cache) {
			cache.setStatus(mediaUri, status);
		}
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shorthand for startDownload without overwrite and without an autoplay PendingIntent.
	 */
	public final boolean download(String srcUri, boolean playOnSuccess) {
		return startDownload(srcUri, false, playOnSuccess, null);
	}

	/**
	 * Returns true when the download is queued, already pending or already cached, and false for a
	 * missing key, no current map or no network.
	 */
	public final boolean startDownload(String srcUri, boolean overwrite, boolean playOnSuccess, PendingIntent pendingIntent) {
		// A duplicate request returns before showForeground, so it adds no foreground hold and no
		// second pending entry.
		if (isPending(srcUri)) {
			// already queued for download
			return true;
		}
		// The foreground notification is shown and counted before any check below can return;
		// each early return releases it again.
		Notification foreground = getNotificationBuilder().setContentText("").build();
		showForeground(foreground);
		if (null == cache || null == srcUri || srcUri.length() <= 0) {
			releaseDownload();
			return false;
		}
		// The overwrite flag only decides whether this already-saved check runs; a saved entry
		// whose file is gone falls through to a new download.
		if (!overwrite && cache.isSaved(srcUri)) {
			String path = cache.getFilePath(srcUri);
			File file = new File(path);
			if (file.exists()) {
				cache.setStatus(srcUri, CacheItem.CacheItemStatus.READY);
				broadcastAlreadyInCache(srcUri, path);
				releaseDownload();
				return true;
			}
		}
		// Marks the item QUEUED, creates the cache directory and gives the item its file name
		// before building the request, so getFilePath below returns the path the download will be
		// written to.
		if (NetworkState.isAvailable()) {
			cache.setStatus(srcUri, CacheItem.CacheItemStatus.QUEUED);
			new File(cache.getDirectory()).mkdirs();
			cache.setFileName(srcUri, cache.createFileName(srcUri));
			Intent downloadIntent = new Intent(this, FileDownloader.class);
			downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", srcUri);
			downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH", cache.getFilePath(srcUri));
			downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.ACCEPT_HEADER", "audio/*");
			downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", playOnSuccess);
			// currentFile is sent along so the downloader's broadcasts can be matched back to this
			// map through isSameFile.
			downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.AUDIO_CACHE_FILENAME", currentFile);
			downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.TIMESTAMP", System.currentTimeMillis());
			if (pendingIntent != null) {
				downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY_INTENT", pendingIntent);
			}
			// The downloader is always asked not to overwrite, whatever overwrite was passed here.
			downloadIntent.putExtra("com.ixlerel.dev21822.app872507.extra.OVERWRITE", false);
			ArrayList<String> unacceptableTypes = new ArrayList<>();
			unacceptableTypes.add("text/html");
			downloadIntent.putStringArrayListExtra("com.ixlerel.dev21822.app872507.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
			startService(downloadIntent);
			// Tracked only after the downloader has been started; its foreground hold is released
			// later by a DOWNLOADED, CANCELLED or ERROR broadcast or an updater result.
			trackDownload(srcUri);
			return true;
		}
		releaseDownload();
		return false;
	}

	@Override
	public final CacheItem.CacheItemStatus getStatus(String key) {
		return null != cache ? cache.getStatus(key) : CacheItem.CacheItemStatus.NONE;
	}

	public final String getCacheDirectory() {
		return null != cache ? cache.getDirectory() : "";
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", key);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Pinning is stored as the item's saved flag, the same flag a finished download sets and
	 * deleteCache clears.
	 */
	public final void setPinned(String key, boolean pinned) {
		if (null != cache) {
			cache.setSaved(key, pinned);
		}
	}

	/**
	 * Sends ERROR with an empty FILE and no message, for failures that carry no detail.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts the loader for a non-empty name that is not already loading; the result reaches
	 * AudioCacheLoaderReceiver.
	 */
	final void startLoader(String name) {
		if (null == name || name.length() <= 0) {
			return;
		}
		if (name.equals(loadingFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.FILENAME", name);
		loadingFile = name;
		startService(intent);
		// A load started directly also clears the same name from pendingFile, so finishing a save
		// will not load it a second time.
		if (name.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	/**
	 * Carries the message in ERROR_MESSAGE and the item or file name in FILE.
	 */
	final void broadcastErrorMessage(String fileName, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.FILE", fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader for another cache file flagged MERGE_AND_DELETE; AudioCacheLoaderReceiver
	 * then merges it with the current map and deletes it.
	 */
	public final void mergeAndLoad(String filename) {
		if (filename.length() <= 0) {
			return;
		}
		boolean notFound = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (null != prefs) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
		}
		// Files once reported missing or already merged are skipped for good, since the flag is
		// never cleared here.
		if (notFound) {
			return;
		}
		// Merging the current file into itself is skipped here, as it is again when the result
		// arrives.
		if (filename.equals(currentFile)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.FILENAME", filename);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	/**
	 * Switches the current map to name, saving the old map first when it had a file name.
	 */
	public final void selectFile(String name) {
		if (name.length() <= 0) {
			return;
		}
		if (null != this.cache) {
			if (name.equals(currentFile)) {
				// same file requested
				return;
			}
			// An unnamed current map cannot be saved, so its entries are merged into the newly
			// selected map instead.
			if (null == currentFile || currentFile.length() <= 0) {
				// no need for saving, as empty filename
				selectCache(name, true);
				return;
			}
			// The old map is registered under its name before saving, so it can still be found by
			// getCache after the switch.
			registerCache(currentFile, cache);
			queueSave(currentFile);
		}
		// Also reached when cache is null, after onDestroy, where the new map simply becomes
		// current.
		selectCache(name, false);
	}

	/**
	 * Null keys and an absent set both count as not pending.
	 */
	final boolean isPending(String key) {
		return null != pendingDownloads && null != key && pendingDownloads.contains(key);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are sent a CANCEL; the outcome arrives later as a CANCELLED
	 * broadcast from the downloader.
	 */
	public final void cancelDownload(String srcUri) {
		if (null == this.cache || null == srcUri || srcUri.length() <= 0) {
			return;
		}
		CacheItem.CacheItemStatus status = cache.getStatus(srcUri);
		if (status == CacheItem.CacheItemStatus.QUEUED
				|| status == CacheItem.CacheItemStatus.DOWNLOADING) {
			Intent intent = new Intent("com.ixlerel.dev21822.app872507.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", srcUri);
			intent.putExtra("com.ixlerel.dev21822.app872507.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("com.ixlerel.dev21822.app872507.extra.AUDIO_CACHE_FILENAME", currentFile);
			startService(intent);
		}
	}

	/**
	 * Returns false for a missing key, no current map, no network or an item that is not saved;
	 * otherwise true, even though a file delete may still fail later.
	 */
	public final boolean deleteCache(final String key) {
		if (null == this.cache || null == key || key.length() <= 0) {
			return false;
		}
		if (!NetworkState.isAvailable()) {
			return false;
		}
		if (!cache.isSaved(key)) {
			return false;
		}
		final String path = cache.getFilePath(key);
		// An item saved without a path returns true and keeps its saved flag.
		if (null == path || path.length() <= 0) {
			return true;
		}
		File file = new File(path);
		// An existing file is deleted asynchronously, and the item is updated and DELETED
		// broadcast only when the delete succeeds.
		if (file.exists()) {
			FileDeleteTask task = new FileDeleteTask(
					new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onResult(boolean result) {
							if (result) {
								cache.setSaved(key, false);
								cache.setStatus(key, CacheItem.CacheItemStatus.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}
			);
			task.execute(path);
		} else {
			// A missing file is treated as already deleted: the item is updated at once and no
			// DELETED broadcast is sent.
			cache.setSaved(key, false);
			cache.setStatus(key, CacheItem.CacheItemStatus.READY);
		}
		return true;
	}

	public final CacheItem getItem(String key) {
		return null != cache ? cache.getItem(key) : CacheItem.empty();
	}

	public final boolean hasEntry(String key) {
		return null != cache && cache.hasEntry(key);
	}

	public final boolean isSaved(String key) {
		return null != cache && cache.isSaved(key);
	}

	public final String getFilePath(String key) {
		return null != cache ? cache.getFilePath(key) : "";
	}

	public final String getTempPath(String key) {
		return null != cache ? cache.getTempPath(key) : "";
	}

	final void broadcastLoaded(String name) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.FILENAME", name);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String name) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev21822.app872507.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev21822.app872507.extra.FILENAME", name);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	/**
	 * Sets up the broadcast manager, the network state helper, the notification channel on Android
	 * O and later, the current map and the four receivers, each receiver only when not already
	 * registered.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.setContext(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A map left null or set to AudioCacheMap.EMPTY is replaced by a fresh one before the
		// status listener is attached.
		if (null == cache || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		cache.statusListener = statusListener;
		if (null == downloaderReceiver) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (null == saverReceiver) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Registering the saver and loader receivers also clears savingFile and
				// loadingFile, so no earlier result is expected.
				savingFile = "";
			}
		}
		if (null == loaderReceiver) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		if (null == updaterReceiver) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev21822.app872507.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev21822.app872507.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (null != updaterReceiver) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Unregisters the receivers, then saves if changed and detaches the listeners from the map,
	 * leaving cache null.
	 */
	@Override
	public void onDestroy() {
		if (null != downloaderReceiver) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (null != saverReceiver) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (null != loaderReceiver) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (null != updaterReceiver) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs after the receivers are gone, so the saver is started but this instance will not
		// hear its result.
		saveIfChanged();
		if (null != cache) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START and SET_ITEM do nothing; SAVE_CACHE and LOAD_CACHE fall back to currentFile when no
	 * FILENAME is given, and DOWNLOAD and DELETE read the key from FROM_URI.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.ixlerel.dev21822.app872507.AudioCache.action.START")) {
		} else if (action.equals("com.ixlerel.dev21822.app872507.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
			if ((null == filename || filename.length() <= 0) && null != currentFile && currentFile.length() > 0) {
				filename = currentFile;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev21822.app872507.extra.ONLY_IF_CHANGED", false);
			// ONLY_IF_CHANGED skips the save when nothing has changed; without it the save is
			// requested even with no changes.
			if (onlyIfChanged && !isChangedSinceSave()) {
				// nothing to be done
			} else {
				queueSave(filename);
			}
		} else if (action.equals("com.ixlerel.dev21822.app872507.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
			if ((null == filename || filename.length() <= 0) && null != currentFile && currentFile.length() > 0) {
				filename = currentFile;
			}
			startLoader(filename);
		} else if (action.equals("com.ixlerel.dev21822.app872507.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.ixlerel.dev21822.app872507.AudioCache.action.DOWNLOAD")) {
			String key = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev21822.app872507.extra.OVERWRITE", false);
			boolean playOnSuccess = intent.getBooleanExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev21822.app872507.extra.AUTOPLAY_INTENT");
			startDownload(key, overwrite, playOnSuccess, pendingIntent);
		} else if (action.equals("com.ixlerel.dev21822.app872507.AudioCache.action.DELETE")) {
			String key = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
			deleteCache(key);
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it unless a new
		// start request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks Android to call onRebind, not onBind, when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

}
