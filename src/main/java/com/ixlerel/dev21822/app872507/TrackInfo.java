/*
 * Plain holder of text fields filled from a file's tags; each field stays null until set.
 */
package com.ixlerel.dev21822.app872507;

/**
 * Details of a track read from its file's metadata.
 */
public class TrackInfo {
	public String artist;
	public String album;
	public String year;
}
