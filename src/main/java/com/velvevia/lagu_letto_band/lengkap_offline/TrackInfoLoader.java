package com.velvevia.lagu_letto_band.lengkap_offline;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Finds the local file of a track on a worker thread: its file in the audio cache, else its own
 * path when it is a local file. Answers the callback on that thread.
 */
final class TrackInfoLoader extends Thread {
    interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        void onErrorMessage(String text, int code);
    }

    private final Context context;
    private final AudioCacheService cache;
    private final AudioItem item;
    private final Callback callback;

    /**
     * @param cache the bound audio cache, or null while it is not bound
     */
    TrackInfoLoader(final Context context, final AudioCacheService cache, final AudioItem item,
            final Callback callback) {
        this.context = context;
        this.cache = cache;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (item.file == null || item.file.length() == 0) {
            callback.onErrorMessage(context.getString(R.string.track_has_no_file), -1);
            callback.onTrackInfo(null);
        }
        else if (cache != null && cache.hasFile(item.file)) {
            final String path = cache.getFilePath(item.file);
            if (new File(path).exists()) {
                callback.onTrackInfo(new TrackInfo(path));
            }
            else {
                callback.onErrorMessage(context.getString(R.string.cached_file_missing, path), -3);
                callback.onTrackInfo(new TrackInfo(null));
            }
        }
        else {
            final Uri uri = Uri.parse(item.file);
            final String scheme = uri.getScheme();
            final boolean local = scheme == null || scheme.equals("file");
            callback.onTrackInfo(new TrackInfo(local ? uri.getPath() : null));
        }
    }
}
