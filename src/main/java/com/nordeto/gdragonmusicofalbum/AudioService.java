package com.nordeto.gdragonmusicofalbum;

/**
 * Told by the playlist managers of each playlist they load or expand.
 */
final class AudioService {

    /** the playlist last told of */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
