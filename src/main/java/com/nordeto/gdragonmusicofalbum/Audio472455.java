/*
 * Album 472455's screen: playlist hooks go to Audio472455_PlaylistManager, and the lookup handlers
 * fill the detail fields below, which become dialog 2's text through updateAudioDetails.
 */
package com.nordeto.gdragonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472455.
 */
public class Audio472455 extends AlbumActivity {
	/** The lookup's message for codes -3 and -1. */
	String errorMessage;
	/**
	 * Taken from the tapped item but never passed to showInfo, so dialog 2 does not show it.
	 */
	int audioId;
	String album;
	String artist;
	String albumArtUrl;
	String duration;
	String audioUrl;
	/** Set when dialog 2 is shown. */
	boolean detailsShown;

	public Audio472455() {
		super(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getPrefix(),
				R.array.audio472455_files, R.array.audio472455_titles,
				R.array.audio472455_descriptions, R.array.audio472455_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isLoading() {
		return Audio472455_PlaylistManager.isLoading(this);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472455_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoTask.ResultListener createListener(AudioItem item) {
		return new Audio472455ResultListener(this, item);
	}

	void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
		onTrackInfo(trackInfo, new Audio472455InfoCallback(this, item), new Audio472455ShowInfoRunnable(this, item),
				new Audio472455ErrorRunnable(this));
	}

	void updateAudioDetails() {
		// Null or empty values are skipped and the rest are joined by newlines: artist "A", three
		// empty fields and audioUrl "a.mp3" give "A\na.mp3".
		showInfo(artist, album, albumArtUrl, duration, audioUrl);
	}

	void clearAudioDetails() {
		audioId = 0;
		album = null;
		artist = null;
		albumArtUrl = null;
		duration = null;
		audioUrl = null;
		// With no fields the text becomes empty and dialog 2 is removed, so it is rebuilt on its
		// next show.
		showInfo();
	}
}
