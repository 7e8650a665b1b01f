/*
 * Load callback that forwards each result with its item to the owner's static handleAudioResult;
 * an error only touches the owner's lastBadHtml field.
 */
package com.ixlerel.dev21822.app872507;

final class TrackResultCallback implements InfoTask.LoadCallback {
	final Podcast_1600779438_703e04087a owner;
	final AudioItem item;

  TrackResultCallback(Podcast_1600779438_703e04087a owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
  }

  @Override
  public final void onResult(AudioResult result) {
      Podcast_1600779438_703e04087a.handleAudioResult(owner, item, result);
  }
  
  @Override
  public final void onError(String url, int code) {
	  // Keep the URL for error codes -3 and -1
	  if (code == -3 || code == -1) {
		  // Overwrites any earlier URL; with code -2, for example, the field keeps its previous
		  // value.
		  owner.lastBadHtml = url;
	  }
  }
}
