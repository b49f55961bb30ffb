package com.nordeto.gdragonmusicofalbum;

final class Audio472457ShowInfoRunnable implements Runnable {
	final Audio472457 activity;
	final AudioItem track;

	Audio472457ShowInfoRunnable(Audio472457 activity,
			AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void run() {
		// Same dialog sequence as the metadata callback, but with blank metadata. The list is
		// refreshed before the fields are filled.
		activity.removeDialog(3);
		activity.clearTrackState();
		activity.refreshList();
		activity.trackIcon = track.icon;
		activity.trackTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackCategory = track.category;
		activity.refreshTrackView();
		activity.trackLoaded = true;
		activity.showDialog(2);
	}
}
