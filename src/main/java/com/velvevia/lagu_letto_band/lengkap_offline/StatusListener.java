package com.velvevia.lagu_letto_band.lengkap_offline;

/**
 * Told when the download status of a cache item changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.DownloadStatus status);
}
