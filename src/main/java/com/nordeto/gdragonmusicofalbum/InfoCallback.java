package com.nordeto.gdragonmusicofalbum;

/**
 * Takes the tags of a track whose info was found.
 */
interface InfoCallback {
	void onTrackMeta(TrackMeta trackMeta);
}
