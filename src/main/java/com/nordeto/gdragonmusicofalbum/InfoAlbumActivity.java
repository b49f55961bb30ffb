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

	void updateInfo() {
		showInfo(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
	}

	void clearInfo() {
		infoTitle = null;
		infoArtist = null;
		infoAlbum = null;
		infoYear = null;
		infoComment = null;
		infoDescription = null;
		showInfo();
	}
}
