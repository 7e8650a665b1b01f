/*
 * Runnable that opens the owner's track info dialog using only what the AudioItem carries: it
 * closes the progress dialog, calls the owner's cancel and clear helpers, copies the item's title
 * and description, blanks artist, album, year and shoutcast, resets scrolling and sets the showing
 * flag before showing the dialog.
 */
package com.ixlerel.dev21822.app872507;

final class PlaylistRefreshTask implements Runnable {
	final Podcast_1600779438_703e04087a owner;
	final AudioItem item;

  PlaylistRefreshTask(Podcast_1600779438_703e04087a owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
  }

  @Override
  public final void run() {
      owner.removeDialog(Podcast_1600779438_703e04087a.TRACK_INFO_PROGRESS_ID);
      Podcast_1600779438_703e04087a.cancelTrackInfoTask(owner);
      Podcast_1600779438_703e04087a.clearTrackInfoItem(owner);
      owner.trackTitle = item.title;
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
      owner.trackShoutcast = "";
      owner.trackDescription = item.description;
      Podcast_1600779438_703e04087a.resetInfoScroll(owner);
      owner.trackInfoShowing = true;
      owner.showDialog(Podcast_1600779438_703e04087a.TRACK_INFO_DIALOG_ID);
  }
}
