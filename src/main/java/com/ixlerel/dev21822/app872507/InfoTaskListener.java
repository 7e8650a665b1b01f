/*
 * Two callbacks for a finished or a failed lookup; onError also carries a message text.
 */
package com.ixlerel.dev21822.app872507;

/**
 * Receives a track-info result. The item argument is not filled in; listeners keep their own.
 */
public interface InfoTaskListener {
    void onDone(AudioItem item, AudioResult result);

    void onError(AudioItem item, AudioResult result, String message);
}
