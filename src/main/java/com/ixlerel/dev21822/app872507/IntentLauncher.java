/*
 * Holds a context and an intent so that a launch can be deferred as a plain Runnable; a
 * non-Activity context needs FLAG_ACTIVITY_NEW_TASK on the intent.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. once an interstitial is done.
 */
public class IntentLauncher implements Runnable {
	private final Context context;
	private final Intent intent;

	public IntentLauncher(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	@Override
	public void run() {
		context.startActivity(intent);
	}
}
