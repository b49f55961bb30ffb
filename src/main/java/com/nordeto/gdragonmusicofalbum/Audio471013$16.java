package com.nordeto.gdragonmusicofalbum;

final class Audio471013$16 implements ItemResolver.ResultListener {
  final Audio471013 activity;
  final AudioItem item;

  Audio471013$16(Audio471013 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(ItemResult result)
  {
    Audio471013.access$3300(this.activity, this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message on the activity; every other code is ignored.
    switch (code){
    default:
      return;
    case -3:
    case -1:
      this.activity.statusMessage = message;
    }
  }
}
