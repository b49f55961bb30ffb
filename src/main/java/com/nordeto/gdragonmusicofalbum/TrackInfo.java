package com.nordeto.gdragonmusicofalbum;

/**
 * What TrackInfoTask found out about a track: its tags.
 */
final class TrackInfo {
	/** The track's tags, or null when none could be read. */
	TrackMeta meta;
}
