package com.velvevia.lagu_letto_band.lengkap_offline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The artist, album and genre tags of an audio file; a missing tag is empty.
 */
final class TrackDetails {
    final String artist;
    final String album;
    final String genre;

    private TrackDetails(final String artist, final String album, final String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }

    /**
     * Reads the tags of the file at path; null when it has none or cannot be read. Slow: call it
     * off the main thread.
     */
    static TrackDetails read(final String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist == null && album == null && genre == null) {
                return null;
            }
            return new TrackDetails(artist, album, genre);
        }
        catch (final RuntimeException e) {
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
    }
}
