/*
 * Fetches a uri with HttpURLConnection and rejects error statuses and unwanted content types
 * before any byte is written. It then copies the body into file in 8 KiB reads, reporting progress
 * to the listener. Once opened, the connection is disconnected on every exit, and an incomplete
 * file is deleted.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a uri into a file over HTTP.
 */
final class DownloadHelper {
    interface ProgressListener {
        /**
         * Read once before the first read and again after each report.
         */
        int getProgressInterval();

        /**
         * @return {@code true} to stop the download
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    /**
     * An error status or a content type in unacceptableMimeTypes throws an IOException. A
     * download stopped by the listener, or broken off, leaves no partial file behind.
     */
    static void download(final String uri, final File file, final String acceptHeader,
            final Collection<String> unacceptableMimeTypes, final ProgressListener listener)
            throws IOException {
        // The cast needs an http or https uri.
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            final int code = connection.getResponseCode();
            // Codes below 400, redirects included, pass; a 404 throws "HTTP 404 for" the uri.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            final String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType + " for " + uri);
            }
            // This is -1 when the server sends no length.
            listener.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                long progress = 0;
                long nextReport = listener.getProgressInterval();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // With an interval of 65536, the first report comes on the read that reaches
                    // 65536 bytes, and the next once 65536 more have arrived past that count.
                    if (progress >= nextReport) {
                        if (listener.onProgress(progress)) {
                            // This leaves complete false, so the file is deleted; the streams are
                            // closed before the finally block runs.
                            return;
                        }
                        nextReport = progress + listener.getProgressInterval();
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
