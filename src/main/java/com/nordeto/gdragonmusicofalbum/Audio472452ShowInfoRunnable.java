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
    // Same outcome as the track-info callback given null info, except that the list is refreshed
    // here before the fields are set.
    this.activity.removeDialog(3);
    this.activity.clearInfo();
    this.activity.refreshList();
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    this.activity.updateInfo();
    this.activity.infoDialogRequested = true;
    this.activity.showDialog(2);
  }
}
