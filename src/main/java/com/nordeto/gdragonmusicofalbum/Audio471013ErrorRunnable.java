package com.nordeto.gdragonmusicofalbum;

import android.widget.Toast;

final class Audio471013ErrorRunnable implements Runnable {
  final Audio471013 activity;

  Audio471013ErrorRunnable(Audio471013 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3 first; a duration of 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
