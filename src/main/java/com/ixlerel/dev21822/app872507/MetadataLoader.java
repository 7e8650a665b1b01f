/*
 * Background step of a TrackInfoTask: it points a MediaMetadataRetriever at the given source,
 * copies three tags into a TrackInfo and always releases the retriever. Any failure during set-up
 * or reading goes to fail with -1 and yields null.
 */
package com.ixlerel.dev21822.app872507;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads an audio file's artist, album and year. The source is an AssetFileDescriptor, an http(s)
 * URL or a local path.
 */
public class MetadataLoader extends TrackInfoTask {

    public MetadataLoader(InfoTaskListener listener) {
        super(listener);
    }

    public MetadataLoader(TrackInfoTask.Callback callback) {
        super(callback);
    }

    public MetadataLoader(DialogCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(Object... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (params[0] instanceof AssetFileDescriptor) {
                AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
                // The offset and length let an asset stored inside the package be read in place.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // source is only set for string sources.
                source = (String) params[0];
                if (source.startsWith("http")) {
                    // The header-map overload is the one for network sources, and the prefix test
                    // covers https too.
                    retriever.setDataSource(source, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(source);
                }
            }
            TrackInfo info = new TrackInfo();
            // extractMetadata gives null for any tag the file lacks.
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        } catch (Exception e) {
            fail(-1, e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to free
            }
        }
    }
}
