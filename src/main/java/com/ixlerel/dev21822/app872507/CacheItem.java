/*
 * Mutable record of one cache entry whose fields its owner sets directly; the status enum pairs
 * each state with a string resource for display.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the media URI. fileName is the name of the downloaded file
 * inside the cache directory, and pinned marks an entry whose file was saved. progress is the
 * playback position in ms, or -1 when none is stored.
 */
public class CacheItem {

	/**
	 * A label of 0 makes NONE, READY and STOPPED silent, and EpisodeAdapter then shows the stored
	 * position instead.
	 */
	public enum CacheItemStatus {
		NONE(0),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		READY(0),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(0);

		private final int label;

		CacheItemStatus(int label) {
			this.label = label;
		}

		/**
		 * The text shown for the status; empty for the ones that show none.
		 */
		public CharSequence getLabel(Context context) {
			return label != 0 ? context.getText(label) : "";
		}
	}

	public String uri;
	public String fileName;
	public CacheItemStatus status = CacheItemStatus.NONE;
	public boolean pinned;
	/**
	 * -1 rather than 0, so a stored position of zero stays distinct from no position at all.
	 */
	public int progress = -1;

	CacheItem(String uri) {
		this.uri = uri;
	}

	public static CacheItem empty() {
		return new CacheItem("");
	}
}
