/*
 * Saves a registered cache map on the IntentService's worker thread and reports by local
 * broadcast; the answer carries only FILENAME, not all the request's extras.
 */
package com.ixlerel.dev21822.app872507;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files and answers SAVED or
 * ERROR. It is started as a foreground service, so each start enters the foreground.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Entering the foreground before super queues the request keeps the service running while
		// it writes; the notification goes once the queue is empty and the service stops.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCache(name);
		String result = "ERROR";
		// A name with no registered map gives ERROR without touching the file.
		if (map != null) {
			try {
				map.write(getFileStreamPath(name));
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCacheSaver.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FILENAME", name);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
