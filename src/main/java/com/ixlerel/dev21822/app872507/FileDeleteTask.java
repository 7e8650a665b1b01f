/*
 * One-shot AsyncTask wrapping File.delete that reports the boolean back through an optional
 * callback.
 */
package com.ixlerel.dev21822.app872507;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file off the main thread and hands the result to the callback on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onResult(boolean result);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is used; the result is false when the file is missing or cannot be
		// removed.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
