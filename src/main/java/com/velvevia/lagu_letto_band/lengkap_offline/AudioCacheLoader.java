package com.velvevia.lagu_letto_band.lengkap_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache file FILENAME, registers its map with AudioCacheService and broadcasts LOADED;
 * FILE_NOT_FOUND when the file is missing, ERROR when it cannot be read. MERGE_AND_DELETE is
 * handed back in the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        }
        catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.example.lagu_letto_band.lengkap_offline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME", filename);
        broadcast.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.example.lagu_letto_band.lengkap_offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
