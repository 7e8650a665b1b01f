/*
 * Runs on the IntentService's worker thread, one request at a time: it loads the cache file named
 * in the request and reports the outcome as a local broadcast whose action ends in the result.
 */
package com.ixlerel.dev21822.app872507;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files, registers its map under that name
 * and answers LOADED, FILE_NOT_FOUND or ERROR. The request's extras travel with the answer.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String name = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FILENAME");
		String result = "ERROR";
		// A missing or empty FILENAME, and a file that fails to read, both leave result at ERROR.
		if (name != null && name.length() > 0) {
			File file = getFileStreamPath(name);
			if (!file.exists()) {
				result = "FILE_NOT_FOUND";
			} else {
				try {
					AudioCacheService.registerCache(name, AudioCacheMap.read(file));
					result = "LOADED";
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		Intent broadcastIntent = new Intent("com.ixlerel.dev21822.app872507.AudioCacheLoader.broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying the request's extras lets a receiver tell which file, and which request, the
		// answer is about.
		broadcastIntent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
