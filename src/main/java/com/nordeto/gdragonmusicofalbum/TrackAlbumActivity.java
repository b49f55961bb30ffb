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

	static void access$5100(TrackAlbumActivity activity) {
		activity.showInfo(activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackYear,
				activity.trackComment, activity.trackPath);
	}

	static void access$5300(TrackAlbumActivity activity) {
		activity.trackTitle = null;
		activity.trackArtist = null;
		activity.trackAlbum = null;
		activity.trackYear = null;
		activity.trackComment = null;
		activity.trackPath = null;
		activity.showInfo();
	}
}
