/*
 * Takes a lookup's tag metadata for one tapped track, resets and refills the screen's info fields,
 * refreshes the track list and shows dialog 2.
 */
package com.nordeto.gdragonmusicofalbum;

final class Audio472452InfoCallback implements InfoCallback {
  final Audio472452 activity;
  final AudioItem item;

  Audio472452InfoCallback(Audio472452 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackMeta(TrackMeta info)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.clearInfo();
    // Title and description always come from the item, not from the meta.
    this.activity.infoTitle = this.item.title;
    if (info != null) {
      this.activity.infoArtist = info.artist;
      this.activity.infoAlbum = info.album;
      this.activity.infoYear = info.year;
    } else {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    // No meta value feeds the comment, so it is always blank.
    this.activity.infoComment = "";
    this.activity.infoDescription = this.item.description;
    this.activity.updateInfo();
    this.activity.infoDialogRequested = true;
    this.activity.refreshList();
    this.activity.showDialog(2);
  }
}
