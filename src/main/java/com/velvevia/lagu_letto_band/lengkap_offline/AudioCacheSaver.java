package com.velvevia.lagu_letto_band.lengkap_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Started with startForegroundService, so it must enter the foreground while it works.
        startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        final String filename = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME");
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, filename);
                result = "SAVED";
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.example.lagu_letto_band.lengkap_offline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
