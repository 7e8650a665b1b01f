/*
 * Fields are public and set directly by whoever fills a result; an unfilled one, like EMPTY, has a
 * null title and every count 0.
 */
package com.ixlerel.dev21822.app872507;

/**
 * Result of a live stream's status lookup or of a track's metadata lookup. empty() is one shared
 * instance, which callers compare by reference.
 */
public class AudioResult {
	private static final AudioResult EMPTY = new AudioResult();

	public String songTitle;
	/** Not 0 while the stream is online. */
	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	public static AudioResult empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}
}
