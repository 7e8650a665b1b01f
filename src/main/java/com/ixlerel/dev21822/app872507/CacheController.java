/*
 * Read-only queries a list row makes for each episode; EpisodeAdapter passes the episode's uri to
 * both methods.
 */
package com.ixlerel.dev21822.app872507;

/**
 * What a list needs from the audio cache: the status and the stored playback position of an
 * entry.
 */
public interface CacheController {

	/**
	 * Told of every change of an entry's status.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheItemStatus status);
	}

	int getProgress(String mediaUri);

	CacheItem.CacheItemStatus getStatus(String key);
}
