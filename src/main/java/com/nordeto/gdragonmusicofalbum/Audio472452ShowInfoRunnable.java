package com.nordeto.gdragonmusicofalbum;

final class Audio472452ShowInfoRunnable implements Runnable {
  final Audio472452 activity;
  final AudioItem item;

  Audio472452ShowInfoRunnable(Audio472452 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same outcome as the track-info callback given null info, except that access$5500 runs here
    // before the fields are set.
    this.activity.removeDialog(3);
    Audio472452.access$5300(this.activity);
    Audio472452.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    Audio472452.access$5100(this.activity);
    this.activity.infoDialogRequested = true;
    this.activity.showDialog(2);
  }
}
