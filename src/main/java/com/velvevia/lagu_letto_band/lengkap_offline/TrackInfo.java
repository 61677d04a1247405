package com.velvevia.lagu_letto_band.lengkap_offline;

/**
 * What TrackInfoLoader found for a track: the path of its local file, or null when it has none.
 */
final class TrackInfo {
    final String file;

    TrackInfo(final String file) {
        this.file = file;
    }
}
