/*
 * Runnable that removes dialog 3 from the Audio472455 it holds and shows a long toast saying track
 * info could not be fetched.
 */
package com.nordeto.gdragonmusicofalbum;

import android.widget.Toast;

final class Audio472455ErrorRunnable implements Runnable
{
	private final Audio472455 audio;

	Audio472455ErrorRunnable(Audio472455 audio)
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
