package com.nordeto.gdragonmusicofalbum;

/**
 * A track of a playlist.
 */
public class AudioItem {
    public String title;
    public String description;
    /** location of the track's file */
    public String path;
    /** track type */
    public String category;
    public String icon;
    /** 0-based place in the playlist */
    public int audioId;
}
