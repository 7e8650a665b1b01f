/*
 * Holds the track list and a cursor into it; previous and advance move the cursor under the repeat
 * mode, while shuffleMode is only stored here. Items are added only by the nested builders:
 * PlaylistExpander makes a playlist from resource arrays or RSS feeds, and PlaylistLoader rebuilds
 * one from its JSON file. Both builders expose volatile started, running and cancel flags, so one
 * thread can run the work while another polls or cancels it.
 */
package com.ixlerel.dev21822.app872507;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio items with a current index. Screens, the playlist managers and
 * AudioService share one instance; the managers save it as JSON in the app's files.
 */
public class Playlist {

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum TriggerMode {
		MANUAL
	}

	/** MANUAL is a user's next; AUTOMATIC is the end of a track. */
	public enum AdvanceMode {
		MANUAL,
		AUTOMATIC
	}

	public String id;
	public String title;
	public String author;
	public String album;
	public String imageUrl;
	public String genre;
	public String description;
	public String link;
	/** Assets are opened under this folder; null or empty opens the uri as it is. */
	public String folder;
	/** The episode screen this playlist was built for. */
	public String activityClassName;
	/** Part of the id before '/', which the owning screens' class names contain. */
	public String activitySuffix;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * PlaylistLoader does not save this, so a reloaded playlist always starts Stopped.
	 */
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	/**
	 * -1 means no current track; setCurrentIndex does not check bounds, so an out-of-range index
	 * just makes getCurrentItem null.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	public int size() {
		return items.size();
	}

	/** Null for an index with no item, such as -1. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** -1 when there is no current track. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins; items without a uri are skipped, and a null argument never
			// matches.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) return i;
		}
		return -1;
	}

	/** Steps back; before the first item ALL_TRACKS wraps to the last, the other modes stay at the first. */
	public void previous() {
		int index = currentIndex - 1;
		// With three items and current 0, OFF and ONE_TRACK stay at 0 while ALL_TRACKS goes to 2;
		// on an empty list the index ends at -1.
		if (index < 0) index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/**
	 * Steps forward. At a track's end ONE_TRACK stays on it. Past the last item ALL_TRACKS wraps
	 * to the first; otherwise a manual step stays on the last and an automatic one ends with -1.
	 */
	public void advance(AdvanceMode mode) {
		// Only an automatic step with a valid current track repeats it; a manual next under
		// ONE_TRACK moves on as usual.
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return;
		int index = currentIndex + 1;
		if (index >= items.size()) {
			// With three items and current 2, ALL_TRACKS gives 0, a manual step gives 2 and an
			// automatic one gives -1.
			index = repeatMode == RepeatMode.ALL_TRACKS ? 0 : mode == AdvanceMode.MANUAL ? items.size() - 1 : -1;
		}
		currentIndex = isValidIndex(index) ? index : -1;
	}

	/** The same playlist, told by its id; true for a reloaded or re-expanded copy. */
	public boolean isSameAs(Playlist other) {
		// A null id is never the same as anything, itself included; isEqual checks identity first.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist holding the same tracks in the same order. */
	public boolean isEqual(Playlist other) {
		if (other == this) return true;
		if (!isSameAs(other) || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			// Items are compared pairwise with AudioItem.isSameAs, so a reordering makes the
			// playlists unequal.
			if (!items.get(i).isSameAs(other.items.get(i))) return false;
		}
		return true;
	}

	/** Playlists need no shared set-up before they are compared; kept for the screens' call. */
	public static void prepare() {
	}

	/** True when any entry of the types array names a podcast feed. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesResId);
		String[] files = res.getStringArray(filesResId);
		// Only the overlapping length of the two arrays is checked; files bounds the loop but is
		// otherwise unread.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PODCAST) return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from a podcast's four resource arrays. On a screen it makes the playlist
	 * at once (addTracks) or a template holding only the settings; in a manager's worker thread
	 * expand() fetches each feed entry's RSS and lists its episodes. cancel() may come from
	 * another thread.
	 */
	public static class PlaylistExpander {
		public String id;
		public String title;
		public String author;
		public String album;
		public String imageUrl;
		public String genre;
		public String description;
		public String link;
		public TriggerMode triggerMode = TriggerMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		/**
		 * The context is not used, and every field keeps its default until set.
		 */
		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds every entry as one item as it stands. */
		public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesResId);
			String[] titles = res.getStringArray(titlesResId);
			String[] descriptions = res.getStringArray(descriptionsResId);
			String[] types = res.getStringArray(typesResId);
			for (int i = 0; i < files.length; i++) {
				// Shorter titles, descriptions or types arrays give null for the missing entries
				// through at().
				items.add(new AudioItem(AudioItem.TrackType.fromName(at(types, i)), files[i], at(titles, i), at(descriptions, i)));
			}
			return this;
		}

		/**
		 * Adds the entries in order; a podcast entry gives the episodes of its feed. A feed that
		 * can't be fetched or read makes build() return null.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Set before any work, so isPending turns false at once for a polling thread.
			started = true;
			running = true;
			try {
				// A cancel stops between entries and keeps the items already added; failed stays
				// false, so build then returns a partial playlist.
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.fromName(at(trackTypes, i));
					if (type == AudioItem.TrackType.PODCAST) {
						addFeed(files[i]);
					} else {
						items.add(new AudioItem(type, files[i], at(titles, i), at(descriptions, i)));
					}
				}
			} catch (IOException | XmlPullParserException e) {
				// A cancel closes the connection, which also lands here.
				if (!cancelled) {
					e.printStackTrace();
					failed = true;
				}
			} finally {
				running = false;
			}
			return this;
		}

		/** Reads an RSS 2.0 feed; each item with an audio enclosure becomes an episode. */
		private void addFeed(String address) throws IOException, XmlPullParserException {
			HttpURLConnection c = HttpHelper.openConnection(address, "application/rss+xml, application/xml, text/xml", null, 30 * 1000, 60 * 1000);
			if (c == null) throw new IOException("Not an http address: " + address);
			// Published before the cancelled check: a cancel that came too early to see this
			// connection is caught on the next line, and a later cancel can disconnect it.
			connection = c;
			if (cancelled) return;
			try {
				InputStream in = c.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				// With namespaces on, getName gives local names, so itunes:duration and
				// itunes:author match "duration" and "author".
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// A null encoding lets the parser take it from the XML declaration.
				parser.setInput(in, null);
				AudioItem item = null;
				StringBuilder text = new StringBuilder();
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						// Text is reset at each start tag, so at an end tag it holds only the text
						// since the last start tag.
						text.setLength(0);
						if ("item".equals(name)) {
							item = new AudioItem(AudioItem.TrackType.FILE, null, null, null);
							// An episode inherits the expander's author unless the item has its
							// own author element.
							item.author = author;
						} else if (item != null && "enclosure".equals(name)) {
							String type = attribute(parser, "type");
							if (type != null && type.startsWith("audio/")) item.uri = attribute(parser, "url");
						}
					} else if (event == XmlPullParser.TEXT) {
						text.append(parser.getText());
					} else if (event == XmlPullParser.END_TAG && item != null) {
						String value = text.toString().trim();
						if ("item".equals(name)) {
							// An item without an audio enclosure is dropped, and elements outside
							// any item, such as the channel's title, are ignored.
							if (item.uri != null) items.add(item);
							item = null;
						} else if ("title".equals(name)) {
							item.title = value;
						} else if ("description".equals(name)) {
							item.description = value;
						} else if ("pubDate".equals(name)) {
							item.date = value;
						} else if ("duration".equals(name)) {
							item.duration = seconds(value);
						} else if ("author".equals(name)) {
							item.author = value;
						}
					}
				}
			} finally {
				// Clearing the field after disconnecting keeps a later cancel from touching a
				// finished connection.
				c.disconnect();
				connection = null;
			}
		}

		private static String attribute(XmlPullParser parser, String name) {
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (name.equals(parser.getAttributeName(i))) return parser.getAttributeValue(i);
			}
			return null;
		}

		/** "1:02:03", "02:03" or "123"; 0 when unreadable. */
		private static int seconds(String value) {
			int total = 0;
			try {
				// "1:02:03" goes 1, then 1*60+2 = 62, then 62*60+3 = 3723; an empty or non-numeric
				// part gives 0.
				for (String part : value.split(":")) total = total * 60 + Integer.parseInt(part.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
			return total;
		}

		private static String at(String[] array, int i) {
			return array != null && i < array.length ? array[i] : null;
		}

		/** Null after a failed expand. */
		public Playlist build() {
			if (failed) return null;
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.author = author;
			playlist.album = album;
			playlist.imageUrl = imageUrl;
			playlist.genre = genre;
			playlist.description = description;
			playlist.link = link;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.activityClassName = activityClassName;
			// An id of "abc/def" gives "abc", and an id without '/' is kept whole.
			playlist.activitySuffix = id == null ? null : id.split("/")[0];
			// The playlist gets its own list, with folder null, current index -1 and state
			// Stopped.
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isPending() {
			// True until expand is called; addTracks alone never starts it.
			return !started;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
			// Read once into a local, since addFeed may clear the field between the check and the
			// call.
			HttpURLConnection c = connection;
			if (c != null) c.disconnect();
		}
	}

	/**
	 * Saves a playlist and its save time as JSON in the app's files, and reads them back. state
	 * may be set to CANCELLED from another thread.
	 */
	public static class PlaylistLoader {
		public enum CancelState {
			NONE,
			CANCELLED
		}

		/**
		 * Polled between buffer reads in load; the other methods do not check it.
		 */
		public volatile CancelState state = CancelState.NONE;
		/** When the loaded file was saved, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;
		private volatile boolean started;
		private volatile boolean running;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			// save needs this constructor, because the no-argument one leaves the playlist null
			// and is only for loading.
			this.playlist = playlist;
		}

		/** A missing file throws FileNotFoundException. */
		public void load(Context context, String filename) throws IOException {
			started = true;
			running = true;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// A cancel stops the reading; the return below then leaves json null, so hasError
				// reports it.
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) bytes.write(buffer, 0, n);
				if (isCancelled()) return;
				JSONObject file = new JSONObject(bytes.toString("UTF-8"));
				timestamp = file.getLong("timestamp");
				json = file.getJSONObject("playlist");
			} catch (JSONException e) {
				// Malformed JSON, or a missing timestamp or playlist key, reaches the caller as an
				// IOException.
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		/** Builds the playlist that load() read. */
		public Playlist createPlaylist(Context context) throws IOException {
			// Call this only after a load for which hasError is false; the context is unused.
			// Unknown enum names or a missing required key (repeatMode, shuffleMode, currentIndex,
			// type, duration) become an IOException.
			try {
				Playlist p = new Playlist();
				p.id = string(json, "id");
				p.title = string(json, "title");
				p.author = string(json, "author");
				p.album = string(json, "album");
				p.imageUrl = string(json, "imageUrl");
				p.genre = string(json, "genre");
				p.description = string(json, "description");
				p.link = string(json, "link");
				p.folder = string(json, "folder");
				p.activityClassName = string(json, "activityClassName");
				p.activitySuffix = string(json, "activitySuffix");
				// The names round-trip with save, which writes Enum.name().
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				// The saved index is restored without a bounds check.
				p.currentIndex = json.getInt("currentIndex");
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(o.getString("type")), string(o, "uri"), string(o, "title"), string(o, "description"));
					item.date = string(o, "date");
					item.duration = o.getInt("duration");
					item.artist = string(o, "artist");
					item.album = string(o, "album");
					item.author = string(o, "author");
					p.items.add(item);
				}
				return p;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException(e);
			}
		}

		/** Writes the playlist with the current time as its save time. */
		public void save(Context context, String filename) throws IOException {
			started = true;
			running = true;
			// MODE_PRIVATE replaces any earlier file of the same name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// org.json drops a key whose value is put as null, and string() reads a missing
				// key back as null, so null fields survive the round trip.
				JSONObject p = new JSONObject()
						.put("id", playlist.id)
						.put("title", playlist.title)
						.put("author", playlist.author)
						.put("album", playlist.album)
						.put("imageUrl", playlist.imageUrl)
						.put("genre", playlist.genre)
						.put("description", playlist.description)
						.put("link", playlist.link)
						.put("folder", playlist.folder)
						.put("activityClassName", playlist.activityClassName)
						.put("activitySuffix", playlist.activitySuffix)
						.put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					array.put(new JSONObject()
							.put("type", item.type.name())
							.put("uri", item.uri)
							.put("title", item.title)
							.put("description", item.description)
							.put("date", item.date)
							.put("duration", item.duration)
							.put("artist", item.artist)
							.put("album", item.album)
							.put("author", item.author));
				}
				p.put("items", array);
				JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", p);
				// The JSON text is written as UTF-8, which load decodes the same way.
				out.write(file.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		private static String string(JSONObject o, String name) {
			// isNull is true for a missing key as well as for a JSON null, so both read back as
			// null.
			return o.isNull(name) ? null : o.optString(name);
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return state == CancelState.CANCELLED;
		}

		/** True when load() read no playlist. */
		public boolean hasError() {
			// Also true before any load, after a cancel, or when load threw.
			return json == null;
		}
	}
}
