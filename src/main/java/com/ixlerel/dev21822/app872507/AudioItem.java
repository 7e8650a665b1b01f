/*
 * Describes a track and how the player reaches it: isAsset, isLocal and isDownloadable are read
 * from the type and the uri's form, and two items count as the same track when their uris are
 * equal. Items travel in intents as Parcelables, as in the player's state broadcasts.
 */
package com.ixlerel.dev21822.app872507;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an audio file address, an asset, a live stream or a podcast episode.
 * Its uri is also the key of the download cache.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of an entry, as named in a podcast's _track_types array. A PODCAST entry's file is
	 * the address of an RSS feed, which expanding turns into its episodes.
	 */
	public enum TrackType {
		FILE,
		ASSET,
		LIVE_STREAM,
		PODCAST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		/** An unknown or missing name gives FILE. */
		static TrackType fromName(String name) {
			if (name != null) {
				for (TrackType t : values()) {
					// The name is trimmed and compared without case, so " podcast " gives PODCAST
					// and "video" gives FILE.
					if (t.name().equalsIgnoreCase(name.trim())) return t;
				}
			}
			return FILE;
		}
	}

	/**
	 * Its uri is null, and isSameAs needs a non-null uri, so it never matches anything, not even
	 * itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(TrackType.FILE, null, null, null);

	public String title;
	public String description;
	public String uri;
	/** Publication date as the feed gives it. */
	public String date;
	/** In seconds; 0 when unknown. */
	public int duration;
	public String artist;
	public String album;
	public String author;
	public TrackType type;

	public AudioItem(TrackType type, String uri, String title, String description) {
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/** Matches no real item. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Remote items (http or https) can be streamed or downloaded into the cache. */
	public boolean isDownloadable() {
		return uri != null && (uri.toLowerCase(Locale.US).startsWith("http://") || uri.toLowerCase(Locale.US).startsWith("https://"));
	}

	public boolean isLocal() {
		return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
	}

	/** Assets are opened by uri under the playlist's folder. */
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** The same track, told by its uri. */
	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(date);
		out.writeInt(duration);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(author);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the four strings are read in the
			// order writeToParcel wrote them; the reads below must keep that order too.
			AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.date = in.readString();
			item.duration = in.readInt();
			item.artist = in.readString();
			item.album = in.readString();
			item.author = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
