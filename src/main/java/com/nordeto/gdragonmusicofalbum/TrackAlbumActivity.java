/*
 * Holds six track fields and passes them to AlbumActivity's showInfo. clearTrackInfo nulls every
 * field before calling showInfo with no arguments, so updateTrackInfo passes nulls until the
 * fields are filled again.
 */
package com.nordeto.gdragonmusicofalbum;

/**
 * The track fields that the callbacks of screens 472459 and 472461 fill for dialog 2.
 */
abstract class TrackAlbumActivity extends AlbumActivity {
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackPath;

	TrackAlbumActivity(Class<?> manager, String prefix, int files, int titles, int descriptions, int types) {
		super(manager, prefix, files, titles, descriptions, types);
	}

	void updateTrackInfo() {
		showInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
	}

	void clearTrackInfo() {
		trackTitle = null;
		trackArtist = null;
		trackAlbum = null;
		trackYear = null;
		trackComment = null;
		trackPath = null;
		showInfo();
	}
}
