package com.velvevia.lagu_letto_band.lengkap_offline;

/**
 * One track in the audio cache: its download status and progress, whether it was hit, and the
 * path of its file ("" while it has none).
 */
public class CacheItem {
    public enum DownloadStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public DownloadStatus status = DownloadStatus.READY;
    public int progress;
    public boolean hit;
    public String filePath = "";

    /**
     * Stands for a key that the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
