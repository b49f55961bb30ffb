package com.nordeto.gdragonmusicofalbum;

import android.widget.Toast;

final class Audio472452ErrorRunnable implements Runnable {
  final Audio472452 activity;

  Audio472452ErrorRunnable(Audio472452 activity)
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
