/*
 * Ties album 471013 to Audio471013_PlaylistManager: every playlist hook forwards to that manager's
 * static methods, and each lookup result comes back through showTrackInfo to the base class's
 * dispatch.
 */
package com.nordeto.gdragonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 471013.
 */
public class Audio471013 extends InfoAlbumActivity {
	public Audio471013() {
		// The prefix must be the manager's own, because the base class builds its broadcast filter
		// and cancel action from it; the saved playlist file becomes Audio471013.playlist.
		super(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(),
				R.array.audio471013_files, R.array.audio471013_titles,
				R.array.audio471013_descriptions, R.array.audio471013_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	boolean isLoading() {
		return Audio471013_PlaylistManager.isLoading(this);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoTask.ResultListener createListener(AudioItem item) {
		return new Audio471013ResultListener(this, item);
	}

	void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
		onTrackInfo(trackInfo, new Audio471013InfoCallback(this, item), new Audio471013ShowInfoRunnable(this, item),
				new Audio471013ErrorRunnable(this));
	}
}
