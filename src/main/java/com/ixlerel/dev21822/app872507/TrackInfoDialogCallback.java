/*
 * Takes the result of a track-info lookup for one episode and moves the activity from the progress
 * dialog to the info dialog. It fills the activity's trackInfo fields from the episode and the
 * result, resets scrolling, marks the info as showing, clears the pending item and shows dialog 2.
 */
package com.ixlerel.dev21822.app872507;

final class TrackInfoDialogCallback implements DialogCallback {
    final Podcast_1600894881_f0d2cb5156 outer;
    final AudioItem item;

    TrackInfoDialogCallback(Podcast_1600894881_f0d2cb5156 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and its task cancelled before dialog 2 is shown, so the two dialogs
        // never overlap.
        outer.removeDialog(3);
        Podcast_1600894881_f0d2cb5156.cancelTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        // A null result, which a failed lookup delivers, blanks artist, album and year instead of
        // leaving values from an earlier episode.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll position is reset after every field is set and before the dialog is shown.
        Podcast_1600894881_f0d2cb5156.resetInfoScroll(outer);
        outer.showingTrackInfo = true;
        Podcast_1600894881_f0d2cb5156.clearPendingItem(outer);
        outer.showDialog(2);
    }
}
