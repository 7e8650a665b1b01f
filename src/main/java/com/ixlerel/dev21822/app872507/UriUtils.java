/*
 * Static checks and rewrites of a Uri for the Website screen: internal-scheme test, dialable
 * cleanup, WebView routing, and display text with a length cap.
 */
package com.ixlerel.dev21822.app872507;

import android.net.Uri;

/**
 * What the Website screen needs to know of a link.
 */
public final class UriUtils {
	private static final int MAX_DISPLAY_LENGTH = 40;

	private UriUtils() {
	}

	/** Links to the app's own screens use the andromo scheme. */
	public static boolean isInternalLink(Uri uri) {
		return "andromo".equals(uri.getScheme());
	}

	/** Keeps only what a dialer dials: digits, +, *, #, and the pause and wait marks. */
	public static Uri cleanUri(Uri uri) {
		// Rebuilds the link as an opaque uri with the same scheme and no fragment. For tel:+1
		// (555) 010-2 the part becomes +15550102.
		return Uri.fromParts(uri.getScheme(), uri.getSchemeSpecificPart().replaceAll("[^0-9+*#,;pPwW]", ""), null);
	}

	/** Pages only the WebView can show: assets and local files, about:, data: and javascript:. */
	public static boolean shouldLoadInWebView(Uri uri) {
		String scheme = uri.getScheme();
		return "file".equals(scheme) || "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
	}

	/** The address as a person reads it: the number or address of an opaque link, else the whole URL. */
	public static String getDisplayText(Uri uri) {
		return uri.isOpaque() ? uri.getSchemeSpecificPart() : uri.toString();
	}

	public static String shorten(String text) {
		// Text longer than 40 chars keeps 39 of them plus one ellipsis character, so the result is
		// exactly 40; shorter text passes through unchanged.
		return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
	}
}
