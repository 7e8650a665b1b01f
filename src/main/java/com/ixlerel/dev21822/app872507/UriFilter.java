/*
 * Small Uri rewrites applied before a link goes to another app: dropping the fragment, and
 * lower-casing the scheme.
 */
package com.ixlerel.dev21822.app872507;

import android.net.Uri;

/**
 * Prepares a link for the app that takes it.
 */
public final class UriFilter {

	private UriFilter() {
	}

	/** The link without its fragment, which no dialer, mail, map or store app reads. */
	public static Uri filter(Uri uri, int flags) {
		return uri.buildUpon().fragment(null).build();
	}

	/** The link with its scheme in lower case, as intent filters match it. */
	public static Uri normalize(Uri uri) {
		return uri.normalizeScheme();
	}
}
