/*
 * Background step of a TrackInfoTask that fetches a stream server's status page and parses its
 * comma-separated line into an AudioResult. The stream address is kept in source before anything
 * can fail. Any failure is handed to fail, and the task then yields null.
 */
package com.ixlerel.dev21822.app872507;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads a live stream's status from its server's SHOUTcast status page, /7.html on the stream's
 * host and port. The page holds one line: current listeners, stream status, peak listeners,
 * maximum listeners, unique listeners, bitrate and the song title, which may hold commas. Errors
 * are -1 when the page cannot be fetched and -3 when it is not such a line.
 */
public class InfoTask extends TrackInfoTask {

    public interface LoadCallback extends TrackInfoTask.Callback {
        void onError(String url, int code);
    }

    public InfoTask(TrackInfoTask.Callback callback) {
        super(callback);
    }

    public InfoTask(InfoTaskListener listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(Object... params) {
        source = (String) params[0];
        try {
            // The absolute path replaces the stream's own path but keeps its scheme, host and
            // port.
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(source), "/7.html").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // The server sends the audio stream itself, not the page, to agents that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                // The \A delimiter makes the whole body a single token; an empty body throws
                // NoSuchElementException, which is reported as -3.
                String line = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                // Tags are stripped first, then the limit of 7 keeps commas inside the title:
                // "5,1,9,100,4,128,A, B" gives a title of "A, B".
                String[] fields = line.replaceAll("<[^>]*>", "").trim().split(",", 7);
                AudioResult result = new AudioResult();
                result.currentListeners = Integer.parseInt(fields[0].trim());
                result.streamStatus = Integer.parseInt(fields[1].trim());
                result.peakListeners = Integer.parseInt(fields[2].trim());
                result.maxListeners = Integer.parseInt(fields[3].trim());
                result.uniqueListeners = Integer.parseInt(fields[4].trim());
                result.bitrate = Integer.parseInt(fields[5].trim());
                result.songTitle = fields[6].trim();
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            fail(-1, e);
        } catch (RuntimeException e) {
            // Fewer than seven fields or a non-numeric count end up here as well.
            fail(-3, e);
        }
        return null;
    }
}
