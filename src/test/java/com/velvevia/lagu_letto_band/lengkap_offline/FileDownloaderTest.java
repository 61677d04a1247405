/*
 * Runs FileDownloader as a started service against TrackServer and checks the broadcasts it sends
 * and the files it leaves in the app's cache directory. Requests are plain intents whose actions
 * and extras are spelled out from a fixed prefix, so they must match the strings the service
 * reads. Each test clears or reads the listened broadcasts, with last picking the most recent
 * intent of an action. The cancel tests start the slow download and wait for its first progress
 * while the server holds back the last 2 MiB. They then send the cancels, release the server and
 * let the download end.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import static com.velvevia.lagu_letto_band.lengkap_offline.AndroidHost.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String PREFIX = "com.example.lagu_letto_band.lengkap_offline.";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    private final AndroidHost host = new AndroidHost();
    private final TrackServer server = new TrackServer();
    /**
     * Registered when the test object is built, before any service starts, so no broadcast is
     * missed.
     */
    private final List<Intent> broadcasts = host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
        BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
    private final File folder = RuntimeEnvironment.getApplication().getCacheDir();

    /**
     * Declares the checked exception that the TrackServer field initializer can throw.
     */
    public FileDownloaderTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * The download request: the source URL, the destination folder, the Accept header the server
     * records, and text/html as a refused type.
     */
    private Intent download(final String path) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
            .putExtra(PREFIX + "extra.FROM_URI", server.url(path))
            .putExtra(PREFIX + "extra.TO_PATH", folder.getPath())
            .putExtra(PREFIX + "extra.ACCEPT_HEADER", "audio/*")
            .putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<String>(Arrays.asList("text/html")));
    }

    /**
     * Cancel request naming a URI and the timestamp of the download it targets.
     */
    private Intent cancel(final String uri, final long timestamp) {
        return new Intent(PREFIX + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class)
            .putExtra(PREFIX + "extra.FROM_URI", uri).putExtra(PREFIX + "extra.TIMESTAMP", timestamp);
    }

    @Test
    public void downloadsIntoAFolderUnderTheGuessedName() throws Exception {
        RuntimeEnvironment.getApplication().startService(download("/track.mp3"));
        host.run();

        final File file = new File(folder, "track.mp3");
        assertNotNull(last(broadcasts, BROADCAST + "DOWNLOADING"));
        // The request names a folder, but the DOWNLOADED broadcast carries the full path of the
        // file, named after the URL's last segment.
        assertEquals(file.getPath(), last(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(TrackServer.TRACK, Files.readAllBytes(file.toPath()));
        // Shows the ACCEPT_HEADER extra is sent as the request's Accept header.
        assertEquals("audio/*", server.acceptHeader);
    }

    @Test
    public void badParametersAnErrorStatusAndHtmlGiveError() throws Exception {
        final Intent noUri = download("/track.mp3");
        noUri.removeExtra(PREFIX + "extra.FROM_URI");
        // Three failures: no source URI, a 404 response, and a text/html response, which the
        // refused MIME type list rejects.
        for (final Intent intent : new Intent[] {noUri, download("/missing.mp3"), download("/page.html")}) {
            // Cleared per intent so last sees only the broadcasts of this run.
            broadcasts.clear();
            RuntimeEnvironment.getApplication().startService(intent);
            host.run();
            assertNotNull(last(broadcasts, BROADCAST + "ERROR"));
            assertNull(last(broadcasts, BROADCAST + "DOWNLOADED"));
        }
        // The refused HTML body is not kept on disk.
        assertFalse(new File(folder, "page.html").exists());
    }

    @Test
    public void withoutOverwriteAnExistingFileIsKept() throws Exception {
        final File file = new File(folder, "track.mp3");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // With OVERWRITE false, the three bytes written above must survive.
        RuntimeEnvironment.getApplication().startService(download("/track.mp3").putExtra(PREFIX + "extra.OVERWRITE", false));
        host.run();

        assertNotNull(last(broadcasts, BROADCAST + "DOWNLOADED"));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(file.toPath()));
        // Zero requests: the download is reported as done without contacting the server.
        assertEquals(0, server.requests);
    }

    /**
     * Starts the slow download with the given timestamp and waits for its first progress.
     */
    private Service startSlowDownload(final long timestamp) throws Exception {
        // host.start hands back the service so the caller can later finish it; waiting for
        // PROGRESS ensures bytes are flowing before any cancel is sent.
        final Service downloader = host.start(download("/slow.mp3").putExtra(PREFIX + "extra.TIMESTAMP", timestamp));
        host.runUntil(() -> last(broadcasts, BROADCAST + "PROGRESS") != null);
        return downloader;
    }

    /**
     * Sends the given cancel requests while the slow download runs, then lets it end.
     */
    private void cancelSlowDownload(final Intent... cancels) throws Exception {
        // The running download has timestamp 1000, the value the cancels are compared with.
        final Service downloader = startSlowDownload(1000);
        for (final Intent cancel : cancels) {
            host.start(cancel);
        }
        // Releasing the server lets the remaining bytes flow, so a download that was not cancelled
        // can complete.
        server.release();
        host.finish(downloader);
        host.run();
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // Same URI and the same timestamp 1000, so this cancel applies.
        cancelSlowDownload(cancel(server.url("/slow.mp3"), 1000));

        assertNotNull(last(broadcasts, BROADCAST + "CANCELLED"));
        assertNull(last(broadcasts, BROADCAST + "DOWNLOADED"));
        assertFalse(new File(folder, "slow.mp3").exists());
    }

    @Test
    public void aCancelWithoutExtrasStopsWhateverRuns() throws Exception {
        // A cancel with neither FROM_URI nor TIMESTAMP.
        cancelSlowDownload(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(), FileDownloader.class));

        assertNotNull(last(broadcasts, BROADCAST + "CANCELLED"));
        assertNull(last(broadcasts, BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void aCancelForAnotherUriOrAnOlderDownloadIsIgnored() throws Exception {
        // One cancel names another URI with the right timestamp, the other the right URI with
        // timestamp 900, older than 1000; neither applies.
        cancelSlowDownload(cancel(server.url("/track.mp3"), 1000), cancel(server.url("/slow.mp3"), 900));

        assertNull(last(broadcasts, BROADCAST + "CANCELLED"));
        // 5 << 20 is 5,242,880 bytes, the whole slow body, so the download ran to its end.
        assertTrue(new File(folder, "slow.mp3").length() == 5 << 20);
    }
}
