/*
 * Receives a track's metadata, resets the activity's track fields and fills them from the metadata
 * and the AudioItem, then refreshes the views and shows dialog 2.
 */
package com.nordeto.gdragonmusicofalbum;

final class Audio472457InfoCallback implements InfoCallback {
	final Audio472457 activity;
	final AudioItem track;

	Audio472457InfoCallback(Audio472457 activity,
			AudioItem track) {
		this.activity = activity;
		this.track = track;
	}

	@Override
	public final void onTrackMeta(final TrackMeta trackMeta) {
		activity.removeDialog(3);
		activity.clearTrackState();
		activity.trackIcon = track.icon;
		// A null trackMeta still shows the dialog, with empty title, artist and album.
		if (trackMeta != null) {
			activity.trackTitle = trackMeta.title;
			activity.trackArtist = trackMeta.artist;
			activity.trackAlbum = trackMeta.album;
		} else {
			activity.trackTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackYear = "";
		activity.trackCategory = track.category;
		activity.refreshTrackView();
		activity.trackLoaded = true;
		// The list is refreshed after trackLoaded is set.
		activity.refreshList();
		activity.showDialog(2);
	}
}
