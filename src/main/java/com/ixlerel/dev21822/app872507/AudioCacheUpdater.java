/*
 * Marks one track as downloaded in a named cache file, on the IntentService's worker thread. A map
 * already registered under that name is changed in place and written, so it carries its other
 * unsaved changes along; otherwise the map read from the file, or a new one, is written and not
 * registered.
 */
package com.ixlerel.dev21822.app872507;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the entry KEY of the
 * file AUDIO_CACHE_FILENAME becomes saved and DOWNLOADED with the file at PATH, and the file is
 * written. The map is taken from the registry, else read from the file. It answers SAVED or ERROR
 * with the request's extras. It is started as a foreground service, so each start enters the
 * foreground.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.KEY");
		String path = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.PATH");
		String result = "ERROR";
		try {
			File file = getFileStreamPath(name);
			AudioCacheMap map = AudioCacheService.getCache(name);
			if (map == null) {
				// A missing file starts an empty map, so the first download creates the file.
				map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			// Saved flag and file name are set before the status so a status listener already sees
			// both when DOWNLOADED arrives.
			map.setSaved(key, true);
			// Only the name is kept, and getFilePath resolves it in the cache directory, so the
			// file at PATH has to lie there.
			map.setFileName(key, new File(path).getName());
			map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			map.write(file);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcastIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCacheUpdater.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
