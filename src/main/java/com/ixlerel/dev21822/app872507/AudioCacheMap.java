/*
 * Keeps per-URI download records in insertion order, so the first key is the oldest and is the one
 * evicted when entry adds past the limit. Every setter goes through entry, which creates the
 * record on demand; the getters never create one. read and write share one binary layout: an int
 * count, then per entry the key, status name, saved flag, file name and progress.
 */
package com.ixlerel.dev21822.app872507;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache of one cache file: an entry per media URI with its status, saved flag, file name
 * and playback position. It is used from several threads, so every access holds the map's lock.
 * Status changes go to statusListener. Beyond size entries the oldest one is removed together with
 * its file, and the removal goes to deleteListener.
 */
public class AudioCacheMap {
	/**
	 * Shared placeholder for a missing map; compared by identity only.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface DeleteListener {
		void onDelete(String key, String path, boolean result);
	}

	/**
	 * Limit on entries; entry always keeps the newest one, so even 0, as in EMPTY, leaves one
	 * entry.
	 */
	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
	volatile DeleteListener deleteListener;
	volatile CacheController.StatusListener statusListener;

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/**
	 * The entry of the key, created if absent; the oldest entries beyond size are removed.
	 */
	private synchronized CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			items.put(key, item);
			Iterator<CacheItem> oldest = items.values().iterator();
			// Example with size 3 holding a, b, c: adding d makes four, so a, first in insertion
			// order, is removed and its file deleted; the loop then stops at three.
			while (items.size() > size && items.size() > 1) {
				CacheItem removed = oldest.next();
				oldest.remove();
				String path = getFilePath(removed.uri, removed);
				File file = new File(path);
				// result is true when there was nothing to delete, either no file name or no file,
				// or when the deletion worked.
				boolean result = path.length() <= 0 || !file.exists() || file.delete();
				if (deleteListener != null) {
					// The listener runs while this map's lock is held.
					deleteListener.onDelete(removed.uri, path, result);
				}
			}
		}
		return item;
	}

	public synchronized boolean hasEntry(String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized void setStatus(String key, CacheItem.CacheItemStatus status) {
		CacheItem item = entry(key);
		// Only an actual change reaches statusListener; setting the same status twice notifies
		// once.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public synchronized CacheItem.CacheItemStatus getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
	}

	public synchronized void setSaved(String key, boolean saved) {
		entry(key).pinned = saved;
	}

	public synchronized boolean isSaved(String key) {
		CacheItem item = items.get(key);
		return item != null && item.pinned;
	}

	public synchronized void setFileName(String key, String name) {
		entry(key).fileName = name;
	}

	public synchronized int getProgress(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.progress : -1;
	}

	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheItemStatus status) {
		// Progress is set before status so a status listener already sees the new progress.
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * The path of the entry's file, or "" when it has no file name yet. An argument that is no key
	 * is taken as a file name in the cache directory.
	 */
	public synchronized String getFilePath(String key) {
		return getFilePath(key, items.get(key));
	}

	private String getFilePath(String key, CacheItem item) {
		String name = item != null ? item.fileName : key;
		return name != null && name.length() > 0 ? new File(getDirectory(), name).getAbsolutePath() : "";
	}

	public String getTempPath(String key) {
		String path = getFilePath(key);
		return path.length() > 0 ? path + ".tmp" : "";
	}

	/**
	 * The app's audio directory on external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
	}

	/**
	 * A name for the key's file: the name in the URL after the hash of the whole URL, so that
	 * equal names of different URLs do not meet.
	 */
	public String createFileName(String key) {
		return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
	}

	/**
	 * Takes in the other map's entries; they replace entries of the same key.
	 */
	public void merge(AudioCacheMap other) {
		// other's entries are copied under its lock, which is let go before this map's lock is
		// taken, so the two locks are never held together.
		List<CacheItem> others;
		synchronized (other) {
			others = new ArrayList<>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : others) {
				// entry makes room first, evicting as for any new key; put then sets other's
				// CacheItem object itself in that place, so both maps hold the same object for
				// that key.
				entry(item.uri);
				items.put(item.uri, item);
			}
		}
	}

	/**
	 * Reads a map written by write.
	 */
	static AudioCacheMap read(File file) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			// Records go through entry, so a file with more records than the default size keeps
			// only the newest and deletes the others' files as it reads.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.entry(in.readUTF());
				item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
			}
		} catch (IllegalArgumentException e) {
			// An unknown status name makes valueOf throw, which is passed on as an IOException.
			throw new IOException(e);
		} finally {
			in.close();
		}
		return map;
	}

	/**
	 * Writes the entries to a temporary file that then replaces the file, so a failed write leaves
	 * the old file.
	 */
	synchronized void write(File file) throws IOException {
		File temp = new File(file.getPath() + ".tmp");
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
		try {
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.status.name());
				out.writeBoolean(item.pinned);
				// A null file name is written as an empty string, which getFilePath reads back as
				// no file.
				out.writeUTF(item.fileName != null ? item.fileName : "");
				out.writeInt(item.progress);
			}
		} finally {
			out.close();
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("Unable to replace " + file);
		}
	}
}
