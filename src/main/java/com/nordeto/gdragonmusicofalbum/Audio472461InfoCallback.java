/*
 * Takes track metadata for one item and copies it, with the item's title and path, into the
 * activity's track fields, then redisplays the list and the info dialog.
 */
package com.nordeto.gdragonmusicofalbum;

final class Audio472461InfoCallback implements InfoCallback {
	Audio472461InfoCallback(final Audio472461 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackMeta(TrackMeta trackMeta) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		// A null trackMeta still shows the dialog, with blank artist, album and year.
		if (trackMeta != null) {
			audio.trackArtist = trackMeta.artist;
			audio.trackAlbum = trackMeta.album;
			audio.trackYear = trackMeta.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackPath = item.path;
		audio.updateTrackInfo();
		audio.trackInfoShown = true;
		audio.refreshList();
		audio.showDialog(2);
	}
	final Audio472461 audio;
	final AudioItem item;
}
