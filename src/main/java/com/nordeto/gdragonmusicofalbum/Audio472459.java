/*
 * Album 472459's screen: it delegates each playlist hook to Audio472459_PlaylistManager and sends
 * lookup results to the base class's dispatch with this screen's three handlers.
 */
package com.nordeto.gdragonmusicofalbum;

import android.content.Intent;

/**
 * Album screen 472459.
 */
public class Audio472459 extends TrackAlbumActivity {
	/** The lookup's message for codes -3 and -1. */
	String errorMessage;
	/** Set when dialog 2 is shown. */
	boolean trackInfoShown;

	public Audio472459() {
		// The prefix keys the broadcast filter and cancel action; the saved file is
		// Audio472459.playlist.
		super(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getPrefix(),
				R.array.audio472459_files, R.array.audio472459_titles,
				R.array.audio472459_descriptions, R.array.audio472459_types);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472459_PlaylistManager.buildLoadIntent(this, filename);
	}

	@Override
	boolean isLoading() {
		// True while the manager loads or expands; onDestroy then sends it the cancel action.
		return Audio472459_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoTask.ResultListener createListener(AudioItem item) {
		return new Audio472459ResultListener(this, item);
	}

	void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
		// Fresh handlers are built for each result; all but the error one also hold the item.
		onTrackInfo(trackInfo, new Audio472459InfoCallback(this, item), new Audio472459ShowInfoRunnable(this, item),
				new Audio472459ErrorRunnable(this));
	}
}
