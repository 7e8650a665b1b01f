/*
 * Downloads a URI to a local file on the IntentService worker thread, reporting each stage through
 * LocalBroadcastManager broadcasts that copy the request intent's extras. onHandleIntent reads the
 * request extras and passes them to downloadFile, which resolves the target file, holds a Wi-Fi
 * lock and streams the data through HttpHelper with a DownloadListener. Cancel intents are handled
 * in onStartCommand on the main thread, before queueing. There they set the volatile flags that
 * the running transfer and onHandleIntent check. The volatile fromUri and timestamp fields let a
 * cancel request be matched against the download in progress.
 */
package com.ixlerel.dev21822.app872507;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * Written by onStartCommand or onDestroy on the main thread and read by onHandleIntent on the
	 * worker thread once downloadFile returns, where it chooses a CANCELLED broadcast over
	 * DOWNLOADED.
	 */
	private volatile boolean cancelRequested;
	/**
	 * URI and timestamp of the current request, stored before downloading so onStartCommand can
	 * match a cancel intent against them; a timestamp of 0 means the request carried none.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every send method can use it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for each download, so setting its cancelled flag reaches only the transfer in
	 * progress.
	 */
	DownloadListener progressListener;

	/**
	 * Turns HttpHelper transfer callbacks into PROGRESS broadcasts tagged with the request URI and
	 * extras, and passes the cancel flag back to the transfer.
	 */
	final class DownloadListener implements HttpHelper.TransferListener {

		private String fromUri;
		private Intent requestIntent;
		volatile boolean cancelled;
		private long totalBytes;

		DownloadListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final int bufferSize() {
			// Five percent of the total size, but never under 2 MiB. For example, 100,000,000
			// bytes gives 5,000,000, while 10,000,000 bytes gives 500,000, which is raised to
			// 2,097,152.
			return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long transferedBytes) {
			// Once cancelled, progress broadcasts stop, and the returned true is handed to
			// HttpHelper.
			if (!cancelled) {
				sendProgress(fromUri, transferedBytes, totalBytes, requestIntent);
			}
			return cancelled;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null when fromUri or toPath is null or an IOException was
	 * reported as ERROR; an IllegalArgumentException from an unguessable file name is not caught
	 * and propagates.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
		if (fromUri != null && toPath != null) {
			File toFile = new File(toPath);
			// A directory target gets a file name guessed from the URI appended.
			if (toFile.isDirectory()) {
				String fileName = URLUtil.guessFileName(fromUri, null, null);
				if (fileName == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, fileName);
			}
			if (!overwrite) {
				// An existing file is returned at once, with no DOWNLOADING broadcast and no
				// connection, and the caller then reports it as DOWNLOADED.
				if (toFile.exists()) {
					return toFile;
				}
			}
			WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
			try {
				if (wifiLock != null) {
					// A non-reference-counted lock is freed by the single release in finally; if
					// acquire throws UnsupportedOperationException, the error is logged and the
					// download goes ahead without the lock.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				// DOWNLOADING is sent before connecting and carries the resolved absolute target
				// path, not the raw toPath.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (requestIntent != null) {
					broadcastIntent.putExtras(requestIntent.getExtras());
				}
				broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH", toFile.getAbsolutePath());
				broadcastManager.sendBroadcast(broadcastIntent);
				this.progressListener = new DownloadListener(fromUri, new Intent(requestIntent));
				if (fromUri == null) {
					throw new IllegalArgumentException("spec cannot be null");
				}
				HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
				// A null connection skips the transfer but still returns toFile as if downloaded.
				if (connection != null) {
					// The content type is checked only when a list is given. A rejected type
					// throws FileNotFoundException, an IOException, so the catch below sends ERROR
					// with "Unacceptable content-type." and the method returns null.
					if (unacceptableMimeTypes == null || !HttpHelper.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
						HttpHelper.download(connection, toFile, progressListener);
					} else {
						connection.disconnect();
						//noinspection ThrowableInstanceNeverThrown
						throw new FileNotFoundException("Unacceptable content-type.");
					}
				}
				return toFile;
			} catch (IOException e) {
				e.printStackTrace();
				sendError(fromUri, e.getMessage(), requestIntent);
			} finally {
				// Runs on every exit, including an IllegalArgumentException, so the lock is never
				// left held by this method.
				if (wifiLock != null && wifiLock.isHeld()) {
					wifiLock.release();
				}
			}
		}
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Also flags the listener, so a transfer still running gets true from onProgress.
		cancelRequested = true;
		if (progressListener != null) {
			this.progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents were handled in onStartCommand and carry no download.
		if ("com.ixlerel.dev21822.app872507.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Stored in the shared fields before downloading, so a cancel arriving in the meantime can
		// be compared with them.
		fromUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.ixlerel.dev21822.app872507.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev21822.app872507.extra.UNACCEPTABLE_MIME_TYPES");
		// Without the extra, an existing file is overwritten.
		boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev21822.app872507.extra.OVERWRITE", true);

		if (fromUri != null && toPath != null) {
			File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Cancellation wins even if a file was returned; a null toFile here means ERROR was
			// already broadcast, so nothing more is sent.
			if (cancelRequested) {
				sendCancelled(fromUri, intent);
			} else {
				if (toFile != null) {
					sendDownloaded(fromUri, toFile.getAbsolutePath(), intent);
				}
			}
		} else {
			// Missing URI or path is reported as an error without touching the network.
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a download
		// already running; the cancel intent is still queued and later ignored by onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.ixlerel.dev21822.app872507.FileDownloader.action.CANCEL")) {
					String fromUri = intent.getStringExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI");
					long timestamp = intent.getLongExtra("com.ixlerel.dev21822.app872507.extra.TIMESTAMP", 0);
					// a cancel request older than the current download is ignored
					boolean timeStampOk;
					// A missing timestamp on either side accepts the cancel. For example, with a
					// current timestamp of 1000, a cancel stamped 900 is ignored, while one
					// stamped 1000 or 0 is accepted.
					if (timestamp == 0 || this.timestamp == 0) {
						timeStampOk = true;
					} else {
						timeStampOk = (timestamp >= this.timestamp);
					}
					// A null URI cancels whatever is running; an empty URI never matches.
					if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timeStampOk)) {
						cancelRequested = true;
						if (progressListener != null) {
							this.progressListener.cancelled = true;
						}
						// Reports the current download's URI, with the cancel intent's extras as
						// the base.
						sendCancelled(this.fromUri, intent);
						stopSelf();
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Every send method builds the same shape: action, default category, the base intent's extras,
	 * and then its own extras, which replace any base values under the same keys.
	 */
	private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent baseIntent) {
		Intent progressIntent = new Intent();
		progressIntent.setAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.PROGRESS");
		progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null) {
			progressIntent.putExtras(baseIntent.getExtras());
		}
		progressIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", fromUri);
		progressIntent.putExtra("com.ixlerel.dev21822.app872507.extra.PROGRESS_BYTES", progressBytes);
		progressIntent.putExtra("com.ixlerel.dev21822.app872507.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(progressIntent);
	}

	private void sendDownloaded(String fromUri, String toPath, Intent baseIntent) {
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null) {
			downloadedIntent.putExtras(baseIntent.getExtras());
		}
		downloadedIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.ixlerel.dev21822.app872507.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}

	private void sendError(String fromUri, String errorMessage, Intent baseIntent) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null) {
			errorIntent.putExtras(baseIntent.getExtras());
		}
		errorIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", fromUri);
		errorIntent.putExtra("com.ixlerel.dev21822.app872507.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void sendCancelled(String fromUri, Intent baseIntent) 
	{
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.ixlerel.dev21822.app872507.FileDownloader.broadcast.CANCELLED");
		cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (baseIntent != null) {
			cancelledIntent.putExtras(baseIntent.getExtras());
		}
		cancelledIntent.putExtra("com.ixlerel.dev21822.app872507.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(cancelledIntent);
	}
}
