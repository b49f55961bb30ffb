/*
 * Runnable that closes dialog 3 on the given Audio472459 and shows a long toast saying track info
 * could not be obtained.
 */
package com.nordeto.gdragonmusicofalbum;

import android.widget.Toast;

final class Audio472459ErrorRunnable implements Runnable
{
    final Audio472459 audio;

    Audio472459ErrorRunnable(Audio472459 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
