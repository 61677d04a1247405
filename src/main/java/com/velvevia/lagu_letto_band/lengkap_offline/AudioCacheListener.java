package com.velvevia.lagu_letto_band.lengkap_offline;

/**
 * The type of AudioCacheService. Nothing calls through it, so it declares nothing.
 */
public interface AudioCacheListener {
}
