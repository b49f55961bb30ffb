/*
 * Relays one tapped track's lookup: results go to processTrackInfo, which picks the handler.
 */
package com.nordeto.gdragonmusicofalbum;

final class Audio472457ResultListener implements TrackInfoTask.ResultListener {
	final Audio472457 activity;
	final AudioItem track;

	Audio472457ResultListener(Audio472457 activity,
			AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// A null result is passed on as is and ends in the error toast.
		activity.processTrackInfo(track, trackInfo);
	}
	
	@Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 keep the message as errorMessage. Other codes are ignored.
		switch(code) {
		case -3:
		case -1:
			activity.errorMessage = message;
			break;
		}
	}
}
