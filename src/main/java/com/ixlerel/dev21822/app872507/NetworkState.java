/*
 * Stateless queries apart from one static application context, which must be set before
 * isAvailable can report a network.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Static checks of the network and of external storage. The network checks use the application
 * context handed over by setContext; without one the device counts as offline.
 */
public final class NetworkState {
	private static Context context;

	private NetworkState() {
	}

	static void setContext(Context c) {
		// The application context lives as long as the process, so the static field holds no
		// screen.
		context = c.getApplicationContext();
	}

	/**
	 * True while a network connection is up.
	 */
	public static boolean isAvailable() {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no default network.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True while external storage is mounted for reading and writing.
	 */
	public static boolean isExternalStorageAvailable() {
		// A read-only mount counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
