/*
 * Passes an InfoTask's outcome for one AudioItem back to the activity: a result goes with the
 * stored item to handleAudioResult, while an error can only record the failing URL in lastBadHtml.
 */
package com.ixlerel.dev21822.app872507;

final class TrackLoadListener implements InfoTask.LoadCallback {
    final Podcast_1600894881_f0d2cb5156 outer;
    final AudioItem item;

    TrackLoadListener(Podcast_1600894881_f0d2cb5156 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult result) {
        Podcast_1600894881_f0d2cb5156.handleAudioResult(outer, item, result);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only codes -3 and -1 keep the URL; other error codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = url;
        }
    }
}
