package com.nordeto.gdragonmusicofalbum;

import android.widget.Toast;

final class Audio472461ErrorRunnable implements Runnable {
	Audio472461ErrorRunnable(final Audio472461 audio472461) {
		this.audio = audio472461;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG. The progress dialog is removed first so the toast is
		// not hidden behind it.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
	final Audio472461 audio;
}
