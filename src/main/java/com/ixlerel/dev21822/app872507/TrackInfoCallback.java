/*
 * Fills the owner's track fields when a track info lookup finishes, taking title and description
 * from the item and artist, album and year from the result, then resets scrolling, sets the
 * showing flag, calls the clear helper and shows the info dialog after closing the progress
 * dialog.
 */
package com.ixlerel.dev21822.app872507;

final class TrackInfoCallback implements DialogCallback {
	final Podcast_1600779438_703e04087a owner;
	final AudioItem item;

  TrackInfoCallback(Podcast_1600779438_703e04087a owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result) {
      owner.removeDialog(Podcast_1600779438_703e04087a.TRACK_INFO_PROGRESS_ID);
      Podcast_1600779438_703e04087a.cancelTrackInfoTask(owner);
      owner.trackTitle = item.title;
      // A null result still opens the dialog, with the three result fields blanked and the item's
      // title and description shown.
      if (result != null) {
          owner.trackArtist = result.artist;
          owner.trackAlbum = result.album;
          owner.trackYear = result.year;
      } else {
          owner.trackArtist = "";
          owner.trackAlbum = "";
          owner.trackYear = "";
      }

      owner.trackShoutcast = "";
      owner.trackDescription = item.description;
      Podcast_1600779438_703e04087a.resetInfoScroll(owner);
      owner.trackInfoShowing = true;
      Podcast_1600779438_703e04087a.clearTrackInfoItem(owner);
      owner.showDialog(Podcast_1600779438_703e04087a.TRACK_INFO_DIALOG_ID);
  }
}
