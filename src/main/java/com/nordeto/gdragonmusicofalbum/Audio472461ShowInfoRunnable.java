/*
 * Shows the track dialog for an item with only its title and path filled in and every other field
 * blanked.
 */
package com.nordeto.gdragonmusicofalbum;

final class Audio472461ShowInfoRunnable implements Runnable {
	Audio472461ShowInfoRunnable(final Audio472461 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Here the list refreshes before the fields are set, unlike in the metadata callback.
		audio.refreshList();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackPath = item.path;
		audio.updateTrackInfo();
		audio.trackInfoShown = true;
		audio.showDialog(2);
	}
	final Audio472461 audio;
	final AudioItem item;
}
