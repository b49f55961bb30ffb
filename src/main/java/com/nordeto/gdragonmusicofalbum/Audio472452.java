/*
 * Ties album 472452 to Audio472452_PlaylistManager, whose loaded-playlist accessors back the
 * current-playlist hooks; lookup results return through showTrackInfo to the base class's
 * dispatch.
 */
package com.nordeto.gdragonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472452.
 */
public class Audio472452 extends InfoAlbumActivity {
	public Audio472452() {
		// The saved playlist is Audio472452.playlist, named from this class, and the prefix must
		// be the manager's so that broadcasts and the cancel action reach it.
		super(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPrefix(),
				R.array.audio472452_files, R.array.audio472452_titles,
				R.array.audio472452_descriptions, R.array.audio472452_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isLoading() {
		// onDestroy sends the cancel action only when this returns true.
		return Audio472452_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472452_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackInfoTask.ResultListener createListener(AudioItem item) {
		return new Audio472452ResultListener(this, item);
	}

	void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
		onTrackInfo(trackInfo, new Audio472452InfoCallback(this, item), new Audio472452ShowInfoRunnable(this, item),
				new Audio472452ErrorRunnable(this));
	}
}
