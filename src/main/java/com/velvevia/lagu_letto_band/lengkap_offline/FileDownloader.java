/*
 * Downloads one file per request on the IntentService worker thread and reports each stage to
 * in-app receivers through LocalBroadcastManager. onHandleIntent reads the request extras and
 * calls downloadFile. downloadFile resolves the target file, holds a Wi-Fi lock, broadcasts
 * DOWNLOADING and hands the transfer to DownloadHelper with a ProgressReporter that sends PROGRESS
 * broadcasts. Afterwards onHandleIntent sends DOWNLOADED or CANCELLED, while failures send ERROR.
 * onStartCommand runs on the main thread, so the current URI, timestamp and cancel flags are the
 * state it shares with the worker when it matches a CANCEL request against the running download.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set in onCreate. Every broadcast method and ProgressReporter use it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download in downloadFile. onDestroy and matching cancel requests set its
     * flag, and that flag is what onProgress hands back to DownloadHelper.
     */
    ProgressReporter progressListener;
    /**
     * Volatile because the worker thread reads it while onDestroy and onStartCommand write it on
     * the main thread.
     */
    private volatile boolean cancelled;
    /**
     * Identifies the running download so onStartCommand can match a cancel request against it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or the existing file untouched when overwrite is false.
     * Returns null on null input, or after an IOException once ERROR has been broadcast. An
     * unguessable file name throws instead.
     */
    private File downloadFile(final String uri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        if (uri == null || toPath == null) {
            return null;
        }
        File targetFile = new File(toPath);
        // A directory target gets a name guessed from the URI, so a URI ending in /song.mp3 saves
        // as song.mp3 inside that directory.
        if (targetFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            targetFile = new File(targetFile, fileName);
        }
        // Skipping here means no network request and no DOWNLOADING broadcast; the caller still
        // treats the file as downloaded.
        if (!overwrite && targetFile.exists()) {
            return targetFile;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // With counting off, the single release in finally frees the lock whatever
                // happened before.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the error is logged and the download goes ahead without
                    // the lock.
                    wifiLock.acquire();
                } catch (final UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            final String absolutePath = targetFile.getAbsolutePath();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI", uri);
            // The resolved absolute path tells receivers the real file name when the request gave
            // only a directory.
            broadcast.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH", absolutePath);
            localBroadcastManager.sendBroadcast(broadcast);
            progressListener = new ProgressReporter(uri, new Intent(intent));
            // Blocks until the transfer ends. Progress callbacks go through the reporter, whose
            // flag can stop it.
            DownloadHelper.download(uri, targetFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return targetFile;
        } catch (final IOException e) {
            e.printStackTrace();
            sendError(uri, e.getMessage(), intent);
        } finally {
            // The isHeld check skips release when acquire failed or no lock was taken.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void sendCancelled(final String uri, final Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // A request without extras adds none.
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI", uri);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(final String uri, final String errorMessage, final Intent intent) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // A request without extras adds none.
            broadcast.putExtras(intent);
        }
        broadcast.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI", uri);
        broadcast.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so the manager exists before any
        // broadcast.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags any running transfer so DownloadHelper gets true back from its next progress
        // callback.
        this.cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A cancel request was handled in onStartCommand and names no download.
        if ("com.example.lagu_letto_band.lengkap_offline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields because onStartCommand reads them on the main thread to match cancel
        // requests.
        fromUri = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI");
        // 0 means the request carried no timestamp, which makes any cancel for the same URI apply.
        timestamp = intent.getLongExtra("com.example.lagu_letto_band.lengkap_offline.extra.TIMESTAMP", 0L);
        final String toPath = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.lagu_letto_band.lengkap_offline.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing file is downloaded again.
        final boolean overwrite = intent.getBooleanExtra("com.example.lagu_letto_band.lengkap_offline.extra.OVERWRITE", true);
        // The ERROR broadcast may carry a null URI here.
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled transfer reports CANCELLED even when a file
        // came back.
        if (cancelled) {
            sendCancelled(fromUri, intent);
        } else if (file != null) {
            final String absolutePath = file.getAbsolutePath();
            final Intent broadcast = new Intent();
            broadcast.setAction("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.TO_PATH", absolutePath);
            localBroadcastManager.sendBroadcast(broadcast);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.example.lagu_letto_band.lengkap_offline.FileDownloader.action.CANCEL")) {
                final String cancelUri = intent.getStringExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI");
                final long cancelTimestamp = intent.getLongExtra("com.example.lagu_letto_band.lengkap_offline.extra.TIMESTAMP", 0L);
                // A cancel request older than the current download does not apply to it
                final boolean notStale = cancelTimestamp == 0L || timestamp == 0L || cancelTimestamp >= timestamp;
                // A missing URI cancels whatever is running, an empty one cancels nothing, and any
                // other URI must equal the current one and not be stale.
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && notStale)) {
                    this.cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    sendCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // CANCEL intents are still queued as well, which is why onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns DownloadHelper callbacks for one download into PROGRESS broadcasts and carries that
     * download's cancel flag.
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener
    {
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until DownloadHelper calls setTotalBytes.
         */
        private long totalBytes;

        ProgressReporter(final String fromUri, final Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        // Progress step: 5% of the total size, but at least 2 MiB
        @Override
        public final int getProgressInterval() {
            // 100,000,000 total bytes gives 5,000,000. 10,000,000 gives 500,000, so the 2,097,152
            // floor applies, as it also does while the total is still 0.
            return Math.max((int) (0.05 * this.totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no further broadcasts are sent, and the true return value reaches
            // DownloadHelper.
            if (!this.cancelled) {
                final Intent intent = new Intent();
                intent.setAction("com.example.lagu_letto_band.lengkap_offline.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.example.lagu_letto_band.lengkap_offline.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(intent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
