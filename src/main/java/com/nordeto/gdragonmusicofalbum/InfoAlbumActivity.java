package com.nordeto.gdragonmusicofalbum;

/**
 * The info fields that the callbacks of screens 471013 and 472452 fill for dialog 2.
 */
abstract class InfoAlbumActivity extends AlbumActivity {
	/** The lookup's message for codes -3 and -1. */
	String statusMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoDescription;
	/** Set when dialog 2 is shown. */
	boolean infoDialogRequested;

	InfoAlbumActivity(Class<?> manager, String prefix, int files, int titles, int descriptions, int types) {
		super(manager, prefix, files, titles, descriptions, types);
	}

	static void access$5100(InfoAlbumActivity activity) {
		activity.showInfo(activity.infoTitle, activity.infoArtist, activity.infoAlbum, activity.infoYear,
				activity.infoComment, activity.infoDescription);
	}

	static void access$5300(InfoAlbumActivity activity) {
		activity.infoTitle = null;
		activity.infoArtist = null;
		activity.infoAlbum = null;
		activity.infoYear = null;
		activity.infoComment = null;
		activity.infoDescription = null;
		activity.showInfo();
	}
}
