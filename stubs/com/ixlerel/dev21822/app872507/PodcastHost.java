package com.ixlerel.dev21822.app872507;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the podcasts' feed servers, which can't be had here. It runs in the tests' and the
 * start's JVM (not in the app) on 127.0.0.1 and serves, at any .xml address, an RSS 2.0 feed of
 * the audio files in the folder it is given (title from the file name, enclosure address, length
 * and type, date from the file's time, duration for WAV files), and the files themselves. Every
 * answer is computed from the folder. start() points the JVM's http.proxyHost/http.proxyPort at
 * it, so the app's feed addresses (http://feeds.example.com/...) reach it.
 */
public final class PodcastHost {
	private static HttpServer server;
	private static File folder;

	private PodcastHost() {
	}

	/** Serves the folder and makes it the JVM's http proxy; returns the port. */
	public static synchronized int start(File dir) throws IOException {
		stop();
		folder = dir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", PodcastHost::handle);
		server.start();
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host");
		String name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8");
		File file = new File(folder, name);
		try (OutputStream out = exchange.getResponseBody()) {
			if (path.endsWith(".xml")) {
				byte[] feed = feed("http://" + host + path.substring(0, path.lastIndexOf('/') + 1)).getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
				exchange.sendResponseHeaders(200, feed.length);
				out.write(feed);
			} else if (type(name) != null && file.isFile()) {
				exchange.getResponseHeaders().set("Content-Type", type(name));
				exchange.sendResponseHeaders(200, file.length());
				try (InputStream in = new FileInputStream(file)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		}
	}

	/** The folder's audio files by name, each an item whose enclosure lies under base. */
	private static String feed(String base) throws IOException {
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>\n<title>")
				.append(escape(folder.getName())).append("</title>\n<link>").append(escape(base)).append("</link>\n");
		File[] files = folder.listFiles();
		if (files == null) files = new File[0];
		Arrays.sort(files);
		for (File f : files) {
			String name = f.getName();
			if (!f.isFile() || type(name) == null) continue;
			String title = name.substring(0, name.lastIndexOf('.'));
			String url = base + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
			xml.append("<item><title>").append(escape(title)).append("</title>")
					.append("<enclosure url=\"").append(escape(url)).append("\" length=\"").append(f.length())
					.append("\" type=\"").append(type(name)).append("\"/>")
					.append("<pubDate>").append(rfc822.format(new Date(f.lastModified()))).append("</pubDate>");
			int seconds = wavSeconds(f);
			if (seconds >= 0) xml.append("<itunes:duration>").append(seconds).append("</itunes:duration>");
			xml.append("</item>\n");
		}
		return xml.append("</channel></rss>\n").toString();
	}

	private static String type(String name) {
		String n = name.toLowerCase(Locale.US);
		if (n.endsWith(".mp3")) return "audio/mpeg";
		if (n.endsWith(".m4a")) return "audio/mp4";
		if (n.endsWith(".ogg")) return "audio/ogg";
		if (n.endsWith(".wav")) return "audio/wav";
		return null;
	}

	/** Whole seconds of a WAV file's data chunk at its byte rate; -1 for other files. */
	private static int wavSeconds(File f) throws IOException {
		if (!f.getName().toLowerCase(Locale.US).endsWith(".wav")) return -1;
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			byte[] header = new byte[12];
			in.readFully(header);
			if (!new String(header, 0, 4, "US-ASCII").equals("RIFF")) return -1;
			long byteRate = 0;
			while (in.getFilePointer() + 8 <= in.length()) {
				byte[] chunk = new byte[8];
				in.readFully(chunk);
				long size = le(chunk, 4);
				String id = new String(chunk, 0, 4, "US-ASCII");
				if (id.equals("fmt ")) {
					byte[] fmt = new byte[16];
					in.readFully(fmt);
					byteRate = le(fmt, 8);
					in.seek(in.getFilePointer() + size - 16);
				} else if (id.equals("data")) {
					return byteRate > 0 ? (int) (size / byteRate) : -1;
				} else {
					in.seek(in.getFilePointer() + size);
				}
			}
			return -1;
		}
	}

	private static long le(byte[] b, int off) {
		return (b[off] & 0xffL) | (b[off + 1] & 0xffL) << 8 | (b[off + 2] & 0xffL) << 16 | (b[off + 3] & 0xffL) << 24;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
