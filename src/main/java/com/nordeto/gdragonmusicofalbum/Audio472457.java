/*
 * Album 472457's screen: playlist hooks go to Audio472457_PlaylistManager, and the lookup handlers
 * set the track fields, which become dialog 2's text through refreshTrackView.
 */
package com.nordeto.gdragonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472457.
 */
public class Audio472457 extends AlbumActivity {
	/** The lookup's message for codes -3 and -1. */
	String errorMessage;
	/**
	 * Set from the tapped track but not among refreshTrackView's fields, so dialog 2 never shows
	 * it.
	 */
	String trackIcon;
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackCategory;
	/** Set when dialog 2 is shown. */
	boolean trackLoaded;

	public Audio472457() {
		// The prefix keys the broadcast filter and cancel action; the playlist saves as
		// Audio472457.playlist.
		super(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(),
				R.array.audio472457_files, R.array.audio472457_titles,
				R.array.audio472457_descriptions, R.array.audio472457_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isLoading() {
		return Audio472457_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoTask.ResultListener createListener(AudioItem item) {
		return new Audio472457ResultListener(this, item);
	}

	void processTrackInfo(AudioItem track, TrackInfo trackInfo) {
		onTrackInfo(trackInfo, new Audio472457InfoCallback(this, track), new Audio472457ShowInfoRunnable(this, track),
				new Audio472457ErrorRunnable(this));
	}

	void refreshTrackView() {
		// Only non-empty fields appear, one per line: title "T", empty artist, album and year, and
		// category "c" give "T\nc".
		showInfo(trackTitle, trackArtist, trackAlbum, trackYear, trackCategory);
	}

	void clearTrackState() {
		trackIcon = null;
		trackTitle = null;
		trackArtist = null;
		trackAlbum = null;
		trackYear = null;
		trackCategory = null;
		// Empties dialog 2's text and removes the dialog, so a stale one is not reused.
		showInfo();
	}
}
