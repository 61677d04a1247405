/*
 * Records a finished download in a cache file's map. It uses the map registered under
 * AUDIO_CACHE_FILENAME, else the one loaded from that file, else a new empty one when the file is
 * missing. Any other read failure, or a failed save, gives ERROR.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded at PATH in the cache map of AUDIO_CACHE_FILENAME, a file other than
 * the current one, and saves it. Broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Started with startForegroundService, so it must enter the foreground while it works.
        startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        final String filename = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                }
                catch (final FileNotFoundException e) {
                    // A missing file is not an error: the save below creates it.
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setFilePath(key, intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.PATH"));
            cache.setHit(key, true);
            // Status goes last, so a status listener on a registered map sees the path and hit
            // already set.
            cache.setStatus(key, CacheItem.DownloadStatus.DOWNLOADED);
            cache.save(this, filename);
        }
        catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.example.lagu_letto_band.lengkap_offline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries every extra of the request, so receivers get KEY and PATH back.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // Passing true also removes the notification posted above.
        stopForeground(true);
    }
}
