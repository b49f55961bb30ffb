package com.nordeto.gdragonmusicofalbum;

final class Audio471013ShowInfoRunnable implements Runnable {
  final Audio471013 activity;
  final AudioItem item;

  Audio471013ShowInfoRunnable(Audio471013 activity, AudioItem item)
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
