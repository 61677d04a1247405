package com.velvevia.lagu_letto_band.lengkap_offline;

import android.app.Application;

import java.io.File;

/**
 * Where the process starts: hands the application context and the download folder to the parts
 * that are created without one.
 */
public class AudioplayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
        AudioCacheMap.directoryPath = new File(getCacheDir(), "audio").getPath();
    }
}
