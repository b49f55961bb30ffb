package com.nordeto.gdragonmusicofalbum;

final class Audio472457ResultListener implements TrackInfoTask.ResultListener {
	final Audio472457 activity;
	final AudioItem val$track;

	Audio472457ResultListener(Audio472457 audio472457,
			AudioItem track) {
		this.activity = audio472457;
		val$track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo playlistTrackInfo) {
		activity.processTrackInfo(val$track, playlistTrackInfo);
	}
	
	@Override
	public final void onError(final String info, final int exceptionCode) {
		// Only codes -3 and -1 keep info as derivedTrackDownloadUrl. Other codes are ignored.
		switch(exceptionCode) {
		case -3:
		case -1:
			activity.derivedTrackDownloadUrl = info;
			break;
		}
	}
}
