package com.velvevia.lagu_letto_band.lengkap_offline;

/**
 * Answered on the main thread with the tags read from a track's file.
 */
interface DetailsCallback {
    void onDetailsLoaded(TrackDetails details);
}
