package com.nordeto.gdragonmusicofalbum;

/**
 * What TrackInfoTask found out about a track: its location, type and length, and its tags.
 */
final class TrackInfo {
	String location;
	String type;
	long length;
	/** The track's tags, or null when none could be read. */
	TrackMeta meta;
}
