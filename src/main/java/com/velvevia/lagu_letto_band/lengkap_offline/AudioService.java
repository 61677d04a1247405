package com.velvevia.lagu_letto_band.lengkap_offline;

/**
 * Stand-in for the player service, which is not in the source: the playlist managers call only
 * these two hooks, and it keeps the playlist handed in.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
