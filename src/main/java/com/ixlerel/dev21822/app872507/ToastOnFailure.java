/*
 * Runnable that closes the track info progress dialog and shows a long toast with the
 * unable_to_get_track_info string, using owner as the context.
 */
package com.ixlerel.dev21822.app872507;

import android.widget.Toast;

final class ToastOnFailure implements Runnable {
	final Podcast_1600779438_703e04087a owner;

  ToastOnFailure(Podcast_1600779438_703e04087a owner) {
      this.owner = owner;
  }

  @Override
  public final void run() {
      owner.removeDialog(Podcast_1600779438_703e04087a.TRACK_INFO_PROGRESS_ID);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
