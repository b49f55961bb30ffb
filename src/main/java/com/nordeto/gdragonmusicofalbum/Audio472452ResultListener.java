/*
 * Passes one item's track-info lookup result back to its activity, showing the info or, for some
 * errors, saving the message.
 */
package com.nordeto.gdragonmusicofalbum;

final class Audio472452ResultListener implements TrackInfoTask.ResultListener {
  final Audio472452 activity;
  final AudioItem item;

  Audio472452ResultListener(Audio472452 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 set statusMessage; any other code is ignored.
    switch (code){
    default:
      return;
    case -3:
    case -1:
      this.activity.statusMessage = message;
    }
  }
}
