/*
 * One-method callback through which MetadataLoader hands back what it read.
 */
package com.ixlerel.dev21822.app872507;

/**
 * Receives a track's file metadata, or null when it could not be read.
 */
public interface DialogCallback {
    void onTrackInfo(TrackInfo info);
}
