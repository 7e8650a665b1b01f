/*
 * Shows track details for one AudioItem: it removes dialog 3, cancels the activity's info task and
 * pending item, fills the track-info fields from the item, resets the info scroll and opens dialog
 * 2.
 */
package com.ixlerel.dev21822.app872507;

final class TrackInfoRunnable implements Runnable {
    final Podcast_1600894881_f0d2cb5156 outer;
    final AudioItem item;

    TrackInfoRunnable(Podcast_1600894881_f0d2cb5156 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Podcast_1600894881_f0d2cb5156.cancelTrackInfoTask(outer);
        Podcast_1600894881_f0d2cb5156.clearPendingItem(outer);
        outer.trackInfoTitle = item.title;
        // Fields the item does not supply are blanked so values from an earlier track are not
        // shown.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast_1600894881_f0d2cb5156.resetInfoScroll(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
