/*
 * Runnable for the activity that removes its dialog 3 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.ixlerel.dev21822.app872507;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Podcast_1600894881_f0d2cb5156 outer;

    TrackInfoErrorRunnable(Podcast_1600894881_f0d2cb5156 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
