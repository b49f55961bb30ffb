/*
 * Passes a track-info result for one item on to the activity, and keeps only some error messages.
 */
package com.nordeto.gdragonmusicofalbum;

final class Audio472461ResultListener implements TrackInfoTask.ResultListener {
	Audio472461ResultListener(final Audio472461 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Errors with any other code are dropped, leaving lastErrorMessage unchanged.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastErrorMessage = errorMessage;
		}
	}
	final Audio472461 audio;
	final AudioItem item;
}
