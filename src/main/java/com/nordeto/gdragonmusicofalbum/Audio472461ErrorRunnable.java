package com.nordeto.gdragonmusicofalbum;

import android.widget.Toast;

final class Audio472461ErrorRunnable implements Runnable {
	Audio472461ErrorRunnable(final Audio472461 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The progress dialog is removed first so the toast is not hidden behind it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	final Audio472461 audio;
}
