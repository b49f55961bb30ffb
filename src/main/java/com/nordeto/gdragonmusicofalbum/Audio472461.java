/*
 * Album 472461's screen: playlist hooks forward to Audio472461_PlaylistManager, and this album's
 * lookup classes write lastErrorMessage and trackInfoShown.
 */
package com.nordeto.gdragonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472461.
 */
public class Audio472461 extends TrackAlbumActivity {
	/** The lookup's message for codes -3 and -1. */
	String lastErrorMessage;
	/** Set when dialog 2 is shown. */
	boolean trackInfoShown;

	public Audio472461() {
		// The action prefix must be the manager's, since onCreate's filter and the cancel intent
		// use it; the playlist saves as Audio472461.playlist.
		super(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(),
				R.array.audio472461_files, R.array.audio472461_titles,
				R.array.audio472461_descriptions, R.array.audio472461_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isLoading() {
		// onDestroy sends the cancel action only when this is true.
		return Audio472461_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoTask.ResultListener createListener(AudioItem item) {
		return new Audio472461ResultListener(this, item);
	}

	void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
		// onTrackInfo picks one of these by the result: null, no meta, or meta.
		onTrackInfo(trackInfo, new Audio472461InfoCallback(this, item), new Audio472461ShowInfoRunnable(this, item),
				new Audio472461ErrorRunnable(this));
	}
}
