/*
 * Holds one track's title, artist, album, year and album-art URL as plain strings.
 */
package com.nordeto.gdragonmusicofalbum;

/**
 * A track's tags.
 */
final class TrackMeta {
	String title;
	String artist;
	String album;
	String year;
	String albumArtUrl;
}
