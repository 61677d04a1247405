/*
 * Keeps the front audio cache map for whichever cache file is current and drives the download,
 * save and load services around it. Requests go through requestDownload and the other public
 * methods, or through onStartCommand actions, and they start FileDownloader, AudioCacheSaver,
 * AudioCacheLoader or AudioCacheUpdater with intents. Four inner receivers take those services'
 * local broadcasts back, update item status, and rebroadcast AudioCache events to the app. A
 * counter of active downloads keeps the service in the foreground until the last one ends; at that
 * point any unsaved change is saved. A static registry maps cache filenames to maps, so a map
 * outlives the service instance that built it.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service
        implements AudioCacheListener {
    /**
     * Capacity passed to every AudioCacheMap this class builds and returned by
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Handles AudioCacheUpdater results for downloads that finished under a cache file other than
     * the current one. Each branch reads the KEY extra and ignores a null or empty key.
     */
    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String key;
            final String action = intent.getAction();

            // SAVED carries the downloaded key and its PATH. It always rebroadcasts DOWNLOADED,
            // but it releases a foreground slot only when the key is still in pendingDownloads.
            if ("com.example.lagu_letto_band.lengkap_offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String filepath = intent.getStringExtra(
                        "com.example.lagu_letto_band.lengkap_offline.extra.PATH");
                    // The autoplay PendingIntent is sent before any bookkeeping; a PendingIntent
                    // that has been cancelled meanwhile is dropped quietly, so playback simply
                    // does not start.
                    if (intent.getBooleanExtra(
                        "com.example.lagu_letto_band.lengkap_offline.extra.AUTOPLAY", false)) {
                        final PendingIntent intentAutoplay = intent.
                            getParcelableExtra(
                                "com.example.lagu_letto_band.lengkap_offline.extra.AUTOPLAY_INTENT");
                        if (intentAutoplay != null) {
                            try {
                                intentAutoplay.send();
                            }
                            catch (PendingIntent.CanceledException canceled) {}
                        }
                    }

                    // A pending download also releases its foreground slot
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filepath);
                        // The slot release is the same in every handler: decrement, clamp at zero,
                        // save pending changes, leave the foreground. With two downloads active
                        // the first result brings the count to 1 and the service stays in the
                        // foreground; the second brings it to 0.
                        if (--activeDownloads <= 0) {
                            // Save if changed
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {
                        // Not a pending download, only broadcast
                        broadcastDownloaded(key, filepath);
                    }
                }
                return;
            }

            // CANCELLED and ERROR from the updater broadcast nothing to the app; they only drop
            // the key from pendingDownloads and release its slot.
            if ("com.example.lagu_letto_band.lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only pending requests
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            // Save if changed
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.example.lagu_letto_band.lengkap_offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Only pending requests
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        if (--activeDownloads <= 0) {
                            // Save if changed
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Tracks FileDownloader progress for each download. The broadcasts carry AUDIO_CACHE_FILENAME,
     * which requestDownload and cancelDownload set to the cache file that was current when the
     * request was made. That lets results for an older cache file be routed elsewhere.
     */
    public class FileDownloaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String from;
            String to;
            String target;
            String filename;
            final String action = intent.getAction();

            // Check if the broadcast comes from the current cache file
            target = intent.
                getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.AUDIO_CACHE_FILENAME");
            // same is true only when the broadcast names the cache file that is current now.
            // Handlers also accept a key already in the current map, so a download started under
            // another file still updates an entry this map holds.
            final boolean same = (target != null)
                    && target.equals(currentFilename);

            // DOWNLOADING marks the item and adds the key to pendingDownloads without touching
            // activeDownloads, because requestDownload has already taken the slot for it.
            if ("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                from = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (same || cacheMap.contains(from)) {
                        to = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH");
                        // Update item status
                        cacheMap.setStatus(from,
                            CacheItem.DownloadStatus.DOWNLOADING);
                        // Add pending request
                        addPendingDownload(from);
                        broadcastDownloading(from, to);
                    }
                }
            }

            // DOWNLOADED marks the item as a hit and DOWNLOADED, fires autoplay if it was asked
            // for, rebroadcasts to the app, and releases the slot. When the result belongs to
            // another cache file, it also hands that file's map an update through
            // AudioCacheUpdater.
            if ("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                from = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (same || cacheMap.contains(from)) {
                        to = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH");
                        // Update item status
                        cacheMap.setHit(from, true);
                        cacheMap.setStatus(from,
                            CacheItem.DownloadStatus.DOWNLOADED);

                        if (intent.getBooleanExtra(
                            "com.example.lagu_letto_band.lengkap_offline.extra.AUTOPLAY", false)) {
                            final PendingIntent intentAutoplay = intent.
                                getParcelableExtra(
                                    "com.example.lagu_letto_band.lengkap_offline.extra.AUTOPLAY_INTENT");
                            if (intentAutoplay != null) {
                                try {
                                    intentAutoplay.send();
                                }
                                catch (PendingIntent.CanceledException canceled) {}
                            }
                        }

                        // Pending is read before the key is removed from the set; reading it
                        // afterwards would always give false for a key that was pending. A
                        // broadcast for the current file counts as pending even with no entry in
                        // the set.
                        boolean pending = same || isPending(from);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(from, to);

                        // Only pending downloads release a foreground slot
                        if (pending) {
                            if (--activeDownloads <= 0) {
                                // Save if changed
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    if (!same) {
                        /*
                         * The file is not managed by current AudioCacheMap
                         * instance, so send a request to a dedicated service
                         * to update another AudioCacheMap instance.
                         */
                        filename = intent.getStringExtra(
                            "com.example.lagu_letto_band.lengkap_offline.extra.AUDIO_CACHE_FILENAME");
                        to = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH");
                        // The updater needs all three values (target cache file, key and stored
                        // path); if any is missing, no request is sent and the other map is not
                        // updated.
                        if (filename != null && !filename.isEmpty()
                                && from != null && !from.isEmpty()
                                && to != null && !to.isEmpty()) {
                            final Intent updaterIntent = new Intent(
                                "com.example.lagu_letto_band.lengkap_offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, AudioCacheService.this.
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras are copied first, including
                                // AUTOPLAY and AUTOPLAY_INTENT, so the updater can echo them back.
                                // The explicit FILENAME, KEY and PATH puts come after, so they
                                // override any copied extra with the same name.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra(
                                "com.example.lagu_letto_band.lengkap_offline.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.KEY",
                                from);
                            updaterIntent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.PATH",
                                to);
                            // The updater is started as a foreground service. Its later SAVED,
                            // CANCELLED or ERROR broadcast comes back to AudioCacheUpdaterReceiver
                            // under the same KEY.
                            ContextCompat.startForegroundService(
                                AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            // PROGRESS only refreshes the shared notification; it does not change item status or
            // the pending set.
            if ("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                from = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (same || cacheMap.contains(from)) {
                        // Byte counts arrive as longs and are narrowed to int for
                        // NotificationCompat.setProgress. A count above Integer.MAX_VALUE does not
                        // survive the cast unchanged.
                        final int progress = (int)intent.getLongExtra(
                            "com.example.lagu_letto_band.lengkap_offline.extra.PROGRESS_BYTES", 0);
                        final int len = (int)intent.getLongExtra(
                            "com.example.lagu_letto_band.lengkap_offline.extra.TOTAL_BYTES", 0);

                        final String filePath = intent.
                            getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH");
                        String filenameOnly = "";
                        if (filePath != null) {
                            // Shows only the last path segment: "/data/cache/song.mp3" becomes
                            // "song.mp3". A backslash is searched only when there is no slash, so
                            // "dir\song.mp3" becomes "song.mp3", and a path with neither separator
                            // is shown whole.
                            int pos = filePath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filePath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filenameOnly = filePath.substring(pos + 1);
                            }
                            else {
                                filenameOnly = filePath;
                            }
                        }

                        // The builder is shared. Setting content text and progress here changes
                        // what later builds from getNotificationBuilder show until requestDownload
                        // resets the text to "".
                        final Notification notification =
                            getNotificationBuilder().
                                setContentText(filenameOnly).
                                setProgress(len, progress, false).
                                build();
                        // The id is the one passed to startForeground, so this updates the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(
                                        R.id.audio_download_notification,
                                        notification);
                    }
                }
                return;
            }

            if ("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                from = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // A cancelled download only gets CANCELLED status in a map that holds it. The
                    // slot is released even when the key belongs to a cache file no longer
                    // current, as long as it is still pending.
                    if (same || cacheMap.contains(from)) {
                        cacheMap.setStatus(from,
                                CacheItem.DownloadStatus.CANCELLED);
                    }
                    // Only for pending downloads, also those of a cache file no longer current
                    if (same || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            // Save if changed
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.ERROR".equals(action)) {
                from = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    // When the downloader supplies an ERROR_MESSAGE, the app gets that text keyed
                    // by the download; otherwise it gets the generic error with an empty FILE.
                    if (same || cacheMap.contains(from)) {
                        cacheMap.setStatus(from,
                                CacheItem.DownloadStatus.ERROR);
                        final String errorMessage = intent.getStringExtra(
                            "com.example.lagu_letto_band.lengkap_offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // As in broadcastErrorMessage, the text travels in ERROR_MESSAGE and
                            // the key in FILE.
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.lagu_letto_band.lengkap_offline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILE", from);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                    }

                    // Only for pending downloads, also those of a cache file no longer current
                    if (same || isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            // Save if changed
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results of the single save that savingFilename tracks. A broadcast for any other
     * filename is ignored, so an old save finishing late cannot clear the marker of a newer one.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String filename;
            final String action = intent.getAction();

            if ("com.example.lagu_letto_band.lengkap_offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.
                        getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The save time is taken when the save completes, not when it starts. A change
                    // stamped before this moment counts as saved, but only for the file that is
                    // current: a save of the file left behind says nothing of the new one's changes.
                    if (filename.equals(currentFilename)) {
                        lastSaveMillis = System.currentTimeMillis();
                    }
                    broadcastSaved(filename);

                    // Clearing savingFilename lets startSaving accept the same file again. If a
                    // filename is waiting in pendingFilename, its load starts now that the save is
                    // over.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            // A cancelled or failed save leaves lastSaveMillis unchanged, so hasUnsavedChanges
            // still reports the changes and the next saveIfChanged tries again.
            if ("com.example.lagu_letto_band.lengkap_offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.
                        getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }

            if ("com.example.lagu_letto_band.lengkap_offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.
                        getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE separates loads from requestLoad, which
     * fold another file into the current map, from ordinary loads started by startLoader, which
     * are tracked in loadingFilename.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String filename;
            final String action = intent.getAction();

            if ("com.example.lagu_letto_band.lengkap_offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.
                    getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge path: the map registered for the loaded file takes the entries of the
                    // current map and becomes the current map. It is then registered under the
                    // current filename, not the loaded one. If no map is registered for the loaded
                    // file, nothing merges and no LOADED is sent.
                    if (intent.
                            getBooleanExtra("com.example.lagu_letto_band.lengkap_offline.extra.MERGE_AND_DELETE",
                                false)) {
                        boolean merged = false;
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteCallback;
                                cache.statusListener = cacheStatusListener;
                                // The identity check keeps a map from merging into itself when
                                // both names map to the same instance.
                                if (cache != cacheMap && cacheMap != null) {
                                    cache.merge(cacheMap);
                                }
                                cacheMap = cache;
                                // For cleanup
                                registerCache(currentFilename, cacheMap);

                                // After its contents are absorbed, the loaded file is deleted in
                                // the background. It is marked not-found and dropped from the
                                // registry, so requestLoad will not ask for it again.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete the merged cache file, ignoring the result
                                    FileDeleteTask delete = new FileDeleteTask(
                                            new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(final boolean success) {
                                        }
                                    });
                                    delete.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if (cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }

                        // Only a real merge counts as a change. The stamp makes hasUnsavedChanges
                        // true, so the merged map is saved at the next save point.
                        if (merged) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        return;
                    }

                    // Check if it is still in current use
                    if (filename.equals(currentFilename)) {
                        // Now set new instance
                        setCurrentFile(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        // Ordinary path: setCurrentFile(filename, true) has already switched to
                        // the registered map for this file and merged the old current map into it.
                        // The stamp marks the result as unsaved.
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // loadingFilename is cleared only after setCurrentFile. If no map is
                        // registered, the startLoader call inside setCurrentFile finds the same
                        // name still loading and is dropped, so a load cannot loop on itself.
                        loadingFilename = "";
                    }
                }
                return;
            }

            if ("com.example.lagu_letto_band.lengkap_offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.
                    getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME");
                // Only the load tracked in loadingFilename is reported. If startLoader has
                // replaced it with another file, a cancel for the first file is ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }

            if ("com.example.lagu_letto_band.lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.
                    getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME");
                // A missing file on a merge request is only recorded in preferences, with no
                // broadcast, so requestLoad skips that name from then on.
                if (intent.
                            getBooleanExtra("com.example.lagu_letto_band.lengkap_offline.extra.MERGE_AND_DELETE",
                                false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }

            if ("com.example.lagu_letto_band.lengkap_offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.
                    getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME");
                // Errors on merge loads are ignored, because requestLoad never sets
                // loadingFilename. Errors on ordinary loads are reported only for the tracked
                // file.
                if (!intent.
                            getBooleanExtra("com.example.lagu_letto_band.lengkap_offline.extra.MERGE_AND_DELETE",
                                false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Set in onCreate; the PROGRESS handler posts through it and, on Android O and later, it
     * creates the notification channel.
     */
    private NotificationManager notificationManager;

    /**
     * Built lazily by getNotificationBuilder and reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Listener for internal status changes
    private StatusListener statusListener;

    // Listener for deletions inside the AudioCacheMap instance
    private AudioCacheMap.DeleteListener deleteCallback =
            new AudioCacheMap.DeleteListener() {
        // Given to every map this service makes current. It turns each finished deletion into a
        // DELETED broadcast, or into an error carrying the formatted message with the path that
        // failed.
        @Override
        public void onDeleted(final String from, final String filePath, final boolean success) {
            if (success) {
                broadcastDeleted(from, filePath);
            }
            else {
                broadcastErrorMessage(from,
                    getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    private StatusListener cacheStatusListener =
            new StatusListener() {
        @Override
        public void onStatusChanged(final String from, final CacheItem.DownloadStatus status) {
            // Every status change of the front map stamps lastChangeMillis. That stamp is what
            // saveIfChanged compares against lastSaveMillis.
            lastChangeMillis = System.currentTimeMillis();

            // Broadcast change
            final Intent intent = new Intent();
            intent.setAction("com.example.lagu_letto_band.lengkap_offline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.STATUS", status.name());
            intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILE", from);
            // The app receives the status as its enum name, for example "DOWNLOADING", together
            // with the item key in FILE.
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(from, status);
            }
        }
    };

    // Registry of AudioCacheMap instances by filename
    private static Map<String, AudioCacheMap> cacheRegistry;

    // receives FileDownloader broadcasts
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;

    // receives AudioCacheSaver broadcasts
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;

    // receives AudioCacheLoader broadcasts
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;

    // receives AudioCacheUpdater broadcasts
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    // broadcasts changes
    LocalBroadcastManager localBroadcastManager;

    // filename of the current cache
    private String currentFilename = "";

    /**
     * null until onCreate sets it to ""; String.equals with a null argument returns false, so the
     * comparisons still work before that.
     */
    private String savingFilename; // the one currently saving data
    private String loadingFilename; // the one currently loading data
    private String pendingFilename = ""; // the one loading data pending
    // after current completes

    // The cache map of the current file
    private AudioCacheMap cacheMap;

    /**
     * Both are System.currentTimeMillis stamps. A change at 1000 after a save at 900 counts as
     * unsaved; a later save stamped at 1200 clears it.
     */
    private long lastChangeMillis; // last change time for the front cache map
    private long lastSaveMillis; // last save time for the front cache map

    // how many concurrent downloads in progress
    private int activeDownloads;
    // collection of download identifiers with known pending requests
    private Set<String> pendingDownloads;

    /**
     * Field initializers run after super() and before the rest of this body, so deleteCallback
     * already exists when the first map is built.
     */
    public AudioCacheService() {
        super();

        cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call takes one slot. Every path that calls this pairs it with exactly one later
     * decrement, either in requestDownload itself or in a receiver once the download ends.
     */
    private void startForegroundNotification(final Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The registry is static and shared by every instance. ConcurrentHashMap accepts neither null
     * keys nor null values, which is why an empty name is ignored and a null cache removes the
     * entry.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                }
                else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when the name is not
     * registered.
     */
    public static AudioCacheMap getCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * Static, so it takes a Context. It writes to the same preference file and the same
     * "notfound_" key prefix that requestLoad reads; apply() commits in the background.
     */
    private static void markNotFound(final Context context,
            final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences pref = context.
                getSharedPreferences(AudioCacheService.class.getSimpleName(),
                        Context.MODE_PRIVATE);
            if (pref != null) {
                final SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only one save is tracked at a time. Asking for a different file while one is running
     * overwrites savingFilename, so the saver receiver then reports only the newer save.
     */
    private void startSaving(final String filename, final AudioCacheMap cache) {
        /*
         * If either cache or its filename is missing there is no point, and if
         * we are already saving this cache we drop.
         */
        if (filename != null && filename.length() > 0
                && cache != null
                && !filename.equals(savingFilename)) {
            // Now start saving
            final Intent intent = new Intent(this, AudioCacheSaver.class);

            // We must make it available in cacheRegistry
            registerCache(filename, cache);

            intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME", filename);

            // The marker is set before the service starts, so a result broadcast can never arrive
            // before it.
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * With cleanupOld the current map's entries are carried over: merged into a map already
     * registered for the file, or, with none registered, kept as the file's map.
     */
    private void setCurrentFile(final String filename, final boolean cleanupOld) {
        // Is it an already loaded file?
        AudioCacheMap map = getCache(filename);
        // With no registered map: a fresh map is created, or the current one is kept when
        // cleanupOld is set. It is registered under the new name and a load is started to fill it.
        if (map == null) {
            // Create a clean map, unless the current one is kept
            if (!cleanupOld || cacheMap == null) {
                cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
            }
            cacheMap.statusListener = cacheStatusListener;

            registerCache(filename, cacheMap);

            startLoader(filename);
        }
        else {
            // Inject callbacks and references
            map.deleteListener = deleteCallback;
            map.statusListener = cacheStatusListener;

            // Entries are merged only when cleanup is requested and the two maps are different
            // instances. Without cleanup, the old map's contents stay only under its own registry
            // entry.
            if (cleanupOld && cacheMap != null && map != cacheMap) {
                // Merge the old map
                map.merge(cacheMap);
            }

            // Set new cache
            cacheMap = map;
        }

        // The name is updated last, after the map switch. Later downloads are therefore tagged
        // with this file, and the saving and loading code compares against it.
        currentFilename = filename;
    }

    /**
     * Saves the current map under the given name, whether or not it has changed.
     */
    private void saveCache(final String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The shared end point of every foreground release and of onDestroy. It saves the current map
     * under the current name only when a status change or a merge came after the last save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Package-private, so other code in the package can also announce a finished download with the
     * same FROM_URI and TO_PATH extras.
     */
    final void broadcastDownloaded(final String from, final String to) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagu_letto_band.lengkap_offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI", from);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent in place of DOWNLOADED when requestDownload finds the file already stored, so listeners
     * can tell a cache hit from a new download.
     */
    private void broadcastAlreadyInCache(final String from, final String to) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagu_letto_band.lengkap_offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI", from);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String from, final String to) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagu_letto_band.lengkap_offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI", from);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagu_letto_band.lengkap_offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagu_letto_band.lengkap_offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagu_letto_band.lengkap_offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error has an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage,
     * which carries both.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagu_letto_band.lengkap_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String key, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagu_letto_band.lengkap_offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String from, final String to) {
        final Intent intent = new Intent();
        intent.setAction("com.example.lagu_letto_band.lengkap_offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI", from);
        intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A strict comparison: a change stamped in the same millisecond as the save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * The channel id "audio_cache" must match the channel onCreate creates on Android O and later.
     * The builder is ongoing and alerts only once, so progress updates do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adds the specified pending download to pending downloads.
     *
     * @param from the unique identifier of the download, never {@code null}
     */
    private void addPendingDownload(final String from) {
        // The set is created on demand, and every removal site sets it back to null once empty, so
        // null and empty both mean that nothing is pending.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(from);
    }

    /**
     * Starts the loader "thread".
     *
     * @param filename the filename specified by the request, never {@code null}
     */
    final void startLoader(final String filename) {
        /*
         * If the filename is missing there is no point, and if
         * we are already loading this cache we drop.
         */
        if (filename != null && filename.length() > 0
            && !filename.equals(loadingFilename)) {
            // Now start loading
            final Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME", filename);

            // The marker is set before the service starts. A later call for another file replaces
            // it, and the first file's results are then ignored.
            loadingFilename = filename;
            // Beware: requests are not queued
            startService(intent);

            // A filename queued in pendingFilename stops waiting once its load actually starts.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /*
     * This getter methods return default values when the service is unavailable
     * instead to throw IllegalStateException.
     */

    /**
     * Gets the {@link CacheItem} associated with the specified key.
     *
     * @param key the unique identifier of the item
     * @return the {@link CacheItem} if available, otherwise an empty one
     */
    public final CacheItem getItem(final String key) {
        // Each getter here checks cacheMap, because onDestroy sets it to null while bound clients
        // may still call in.
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Sets the progress and the status of the specified item.
     *
     * @param key      the unique identifier of the item
     * @param progress the new loading progress
     * @param status   the status to set
     */
    public final void updateItem(final String key, final int progress,
            final CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Sets the hit status of the specified item.
     *
     * @param key   the unique identifier of the item
     * @param isHit {@code true} if hit
     */
    public final void setItemFlag(final String key, final boolean isHit) {
        if (cacheMap != null) {
            cacheMap.setHit(key, isHit);
        }
    }

    /**
     * Sets the progress for the specified item.
     *
     * @param key the unique identifier of the item
     * @param progress the new loading progress
     */
    public final void setProgress(final String key, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Sets the status of the specified item.
     *
     * @param key    the unique identifier
     * @param status the new status
     */
    public final void setItemStatus(final String key,
            final CacheItem.DownloadStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Returns whether the specified item is cached.
     *
     * @param key the unique file identifier
     * @return {@code true} if cached
     */
    public final boolean isCached(final String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    /**
     * Returns whether the specified item is available as file locally.
     *
     * @param key the unique file identifier
     * @return {@code true} if the file is available
     */
    public final boolean hasFile(final String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }

    /**
     * Gets the file path of the specified item.
     *
     * @param key the unique identifier of the item
     * @return the file path if available, or an empty string
     */
    public final String getFilePath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Gets the store path of the specified item.
     *
     * @param key the unique identifier of the item
     * @return the store path, or an empty string
     */
    public final String getStorePath(final String key) {
        if (cacheMap != null) {
            return cacheMap.getStorePath(key);
        }
        return "";
    }

    /**
     * Activates the specified item.
     *
     * @param filename the key to activate
     */
    public final void selectFile(final String filename) {
        // filename must not be null, because length() is called on it directly. Choosing the
        // current file again does nothing.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                // Without a current file, the current map is merged
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(filename, true);
                    return;
                }

                // This enables savings, limited to one file at a time
                registerCache(currentFilename, cacheMap);

                // Save the current cache
                saveCache(currentFilename);
            }

            // Reached after the outgoing map is saved, or directly when there is no map. Without
            // cleanup the new file starts from its registered map or from a fresh one that gets
            // loaded.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Requests loading the specified file.
     * <p/>If it is current file or not found, will not start any action.
     *
     * @param filename the file to load
     */
    public final void requestLoad(final String filename) {
        // filename must not be null. The load is skipped for the current file and for any file
        // marked not found by an earlier merge.
        if (filename.length() > 0) {
            boolean notFound = false;

            final SharedPreferences pref = getSharedPreferences(
                AudioCacheService.class.getSimpleName(),
                MODE_PRIVATE);
            if (pref != null) {
                notFound = pref.getBoolean("notfound_".concat(
                        filename), false);
            }

            // The request carries MERGE_AND_DELETE and does not set loadingFilename, so only the
            // merge branches of the loader receiver act on its result.
            if (!notFound && !filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME", filename);
                intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Checks if the specified download is queued or running.
     *
     * @param from the unique identifier of the download
     * @return {@code true} if the download is pending
     */
    final boolean isPending(final String from) {
        // Null-safe for both the set and the key, so any handler can call it.
        return (pendingDownloads != null) && from != null
                && pendingDownloads.contains(from);
    }

    /**
     * Downloads the specified URI into the cache.
     *
     * @param from the source URI of the file
     * @return {@code false} if it could not start the download
     */
    public final boolean download(final String from) {
        // A plain download: no overwrite, no autoplay, no callback intent.
        return requestDownload(from, false, false, null);
    }

    /**
     * Queues a download of the specified URI.
     *
     * @param from      the file source
     * @param overwrite specify {@code true} to request overwriting any
     *                  existing file
     * @param autoplay  {@code true} to automatically play the track once
     *                  downloaded
     * @param intent    the pending intent to send once downloaded, if autoplay
     * @return {@code false} if cannot start the download
     */
    public final boolean requestDownload(final String from,
            final boolean overwrite, final boolean autoplay,
            final PendingIntent intent) {
        // A key already pending returns true without taking a second foreground slot. Calling this
        // twice for one key therefore keeps activeDownloads at 1.
        if (isPending(from)) {
            return true; // already scheduled
        }

        // Every call that gets past the pending check raises activeDownloads by one and enters the
        // foreground; a call that starts no download releases that slot at its end.
        startForegroundNotification(
            getNotificationBuilder().setContentText("").build());

        boolean success = false;
        // A null or empty key, or a missing map, returns false.
        if (cacheMap != null && from != null && from.length() > 0) {
            // A stored file is reused only when the map records a path and that file still exists.
            // A recorded path with no file behind it falls through to a fresh download.
            if (!overwrite && cacheMap.hasFile(from)) {
                String to = cacheMap.getFilePath(from);
                if (new File(to).exists()) {
                    // Mark as ready
                    cacheMap.setStatus(from,
                            CacheItem.DownloadStatus.READY);
                    // Not intended as download
                    broadcastAlreadyInCache(from, to);
                    success = true;
                }
            }
            if (!success) {
                // When NetworkChecker reports no connection, nothing is queued and the call
                // returns false after releasing its slot.
                if (NetworkChecker.isConnected()) {
                    cacheMap.setStatus(from,
                            CacheItem.DownloadStatus.QUEUED);

                    // Make sure it exists
                    new File(cacheMap.getDirectoryPath()).mkdirs();

                    // Start processing the download
                    String to = cacheMap.buildFilePath(from);

                    // The built path is recorded in the map before the downloader starts, so
                    // getFilePath already answers for the key while the download runs.
                    cacheMap.setFilePath(from, to);
                    final Intent downloadIntent =
                        new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra(
                        "com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI", from);
                    // Send complete path
                    downloadIntent.putExtra(
                        "com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH",
                        cacheMap.getFilePath(from));
                    downloadIntent.putExtra(
                        "com.example.lagu_letto_band.lengkap_offline.extra.ACCEPT_HEADER",
                        "audio/*");
                    downloadIntent.putExtra(
                        "com.example.lagu_letto_band.lengkap_offline.extra.AUTOPLAY",
                        autoplay);
                    // The current cache file is stamped on the request. If the user switches files
                    // before it finishes, the receiver sees a different name and forwards the
                    // result to AudioCacheUpdater.
                    downloadIntent.putExtra(
                            "com.example.lagu_letto_band.lengkap_offline.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                    downloadIntent.putExtra(
                        "com.example.lagu_letto_band.lengkap_offline.extra.TIMESTAMP",
                        System.currentTimeMillis());
                    if (intent != null) {
                        downloadIntent.putExtra(
                            "com.example.lagu_letto_band.lengkap_offline.extra.AUTOPLAY_INTENT", intent);
                    }
                    // Overwrite existing content only when asked to
                    downloadIntent.putExtra(
                        "com.example.lagu_letto_band.lengkap_offline.extra.OVERWRITE",
                        overwrite);

                    // Ignore if served HTML
                    final ArrayList<String> unacceptableMimeTypes =
                        new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloadIntent.
                        putStringArrayListExtra(
                            "com.example.lagu_letto_band.lengkap_offline.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableMimeTypes);

                    // The key becomes pending only after the service is started. The check below
                    // then sees it and keeps the slot until a downloader result releases it.
                    startService(downloadIntent);
                    addPendingDownload(from);

                    success = true;
                }
            }
        }
        // Only a started download is pending; its downloader's broadcast releases its slot.
        if (!isPending(from)) {
            // Trace for a file already on disk: activeDownloads goes from 0 to 1, READY is set and
            // ALREADY_IN_CACHE sent, the key is not pending, so the count goes back to 0, changes
            // are saved and the foreground ends.
            if (--activeDownloads <= 0) {
                // Save if changed
                activeDownloads = 0;
                saveIfChanged();

                stopForeground(true);
            }
        }
        return success;
    }

    /**
     * Cancels the specified download key.
     * <p/>Only queued or running downloads are cancelled.
     *
     * @param from the item to cancel
     */
    public final void cancelDownload(final String from) {
        // Only a QUEUED or DOWNLOADING item gets a cancel request. The slot is not released here
        // but by the downloader's CANCELLED broadcast.
        if (cacheMap != null) {
            if (from != null && from.length() > 0) {
                final CacheItem.DownloadStatus status =
                    cacheMap.getStatus(from);
                if (status == CacheItem.DownloadStatus.QUEUED
                        || status == CacheItem.DownloadStatus.DOWNLOADING) {
                    final Intent intent = new Intent(
                            "com.example.lagu_letto_band.lengkap_offline.FileDownloader.action.CANCEL",
                            null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI", from);
                    intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Deletes the specified file from cache.
     * <p/>No action is taken if not cached.
     *
     * @param from the unique identifier of the item to delete
     * @return {@code true} if the item is cached and its deletion started
     */
    public final boolean deleteItem(final String from) {
        if (cacheMap != null) {
            if (from != null && from.length() > 0) {
                // Returns false when NetworkChecker reports no connection. Once the map holds a
                // file for the key it returns true, whether the delete runs later, is skipped
                // because the file is already gone, or is skipped because no path is stored.
                if (NetworkChecker.isConnected()) {
                    if (cacheMap.hasFile(from)) {
                        final String path = cacheMap.getFilePath(from);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The callback updates the map the delete began in, which stays
                                // after onDestroy clears cacheMap.
                                final AudioCacheMap map = cacheMap;
                                FileDeleteTask delete = new FileDeleteTask(
                                        new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onComplete(final boolean success) {
                                        if (success) {
                                            map.setHit(from, false);
                                            map.setStatus(from,
                                                    CacheItem.DownloadStatus.
                                                            READY);
                                            broadcastDeleted(from, path);
                                        }
                                        else {
                                            // Error!
                                            broadcastErrorMessage(from,
                                                    getString(R.string.
                                                        unable_to_delete_file,
                                                            path));
                                        }
                                    }
                                });
                                // Async
                                delete.execute(path);
                            }
                            else {
                                // Early update
                                cacheMap.setHit(from, false);
                                cacheMap.setStatus(from,
                                    CacheItem.DownloadStatus.READY);
                            }
                        }
                        // For an existing file, the map update and the DELETED broadcast happen in
                        // the callback after the background delete ends, not before this returns.
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectoryPath();
        }
        return "";
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder around this instance, and clients call the public
        // methods on it directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Low importance, no badge, no lights, no
        // vibration and secret lock-screen visibility keep the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(
                    Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The constructor normally provides the map. This guard also covers a null map or the
        // shared EMPTY one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Use a new map or replace the empty one
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
        }

        // Set status listener
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only if it is not already set, and onDestroy sets it back to
        // null, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        intentFilter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.example.lagu_letto_band.lengkap_offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.lagu_letto_band.lengkap_offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagu_letto_band.lengkap_offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver,
                        intentFilter);
                // Setting the in-flight markers to "" once receivers are listening means no
                // earlier save or load result can match them.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.example.lagu_letto_band.lengkap_offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.lagu_letto_band.lengkap_offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.lagu_letto_band.lengkap_offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagu_letto_band.lengkap_offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver,
                        intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter intentFilter =
                new IntentFilter("com.example.lagu_letto_band.lengkap_offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.lagu_letto_band.lengkap_offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.lagu_letto_band.lengkap_offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                        intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast can reach a half-torn-down service
        // during the steps below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save if changed
        saveIfChanged();

        // The final save runs while cacheMap is still set. The listeners are detached afterwards,
        // so a map kept in the static registry no longer calls back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {

        // Every start intent must carry one of the AudioCache actions; an unknown action does
        // nothing and reaches the return below.
        final String action = intent.getAction();

        if (action.equals("com.example.lagu_letto_band.lengkap_offline.AudioCache.action.START")) {
            // Nothing to do
        }
        else if (action.equals("com.example.lagu_letto_band.lengkap_offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                // Use default
                filename = currentFilename;
            }

            // ONLY_IF_CHANGED turns a forced save into a save only when something changed. Without
            // a FILENAME extra, the current filename is used.
            if (!intent.getBooleanExtra("com.example.lagu_letto_band.lengkap_offline.extra.ONLY_IF_CHANGED", false)
                    || hasUnsavedChanges()) {
                // Do save
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.lagu_letto_band.lengkap_offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                // Use default
                filename = currentFilename;
            }

            startLoader(filename);
        }
        else if (action.equals("com.example.lagu_letto_band.lengkap_offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        }
        else if (action.equals("com.example.lagu_letto_band.lengkap_offline.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra(
                "com.example.lagu_letto_band.lengkap_offline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra(
                "com.example.lagu_letto_band.lengkap_offline.extra.AUTOPLAY", false);
            final PendingIntent pendingIntent = intent.getParcelableExtra(
                "com.example.lagu_letto_band.lengkap_offline.extra.AUTOPLAY_INTENT");
            requestDownload(from, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.example.lagu_letto_band.lengkap_offline.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI");
            deleteItem(from);
        }

        // Not sticky: if the system kills the service, it is not restarted on its own, and
        // downloads still in flight report to whichever instance is running when they finish.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the framework to call onRebind, not onBind, when clients bind again to
     * this still-running instance.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Allow rebinding
        return true;
    }
}
