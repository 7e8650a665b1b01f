package com.ixlerel.dev21822.app872507;

import android.widget.Toast;

final class ToastOnFailure implements Runnable {
	final Podcast_1600779438_703e04087a owner;

  ToastOnFailure(Podcast_1600779438_703e04087a owner) {
      this.owner = owner;
  }

  @Override
  public final void run() {
      owner.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
