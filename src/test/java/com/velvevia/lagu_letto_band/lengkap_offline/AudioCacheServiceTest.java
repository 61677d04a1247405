/*
 * Drives AudioCacheService through AndroidHost, which delivers started intents and runs
 * IntentService work, against a local TrackServer. Results are checked through the service's
 * public methods and the local broadcasts it sends. Field initializers run in order: the host
 * resets LocalBroadcastManager before listen registers the receiver and before the service is
 * created, so each test's broadcasts land in one list. Tests start downloads, deletes, saves and
 * loads, wait with runUntil for a broadcast or a file change, then assert on cache items, files
 * and the server's request count.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import static com.velvevia.lagu_letto_band.lengkap_offline.AndroidHost.last;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, broadcast and extra name in these tests is built from this prefix.
     */
    private static final String PREFIX = "com.example.lagu_letto_band.lengkap_offline.";
    private static final String BROADCAST = PREFIX + "AudioCache.broadcast.";

    private final Application application = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final TrackServer server = new TrackServer();
    /**
     * Registered before the service field is created, so no broadcast from the service's creation
     * onwards is missed.
     */
    private final List<Intent> broadcasts = host.listen(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
        BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
    private final AudioCacheService cache = host.service(AudioCacheService.class);

    /**
     * Declared because a field initializer calls AndroidHost's constructor, which throws a checked
     * exception, and Java then requires every constructor to declare it.
     */
    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * An explicit intent to AudioCacheService with no data; AndroidHost.start needs its component
     * to find the service class.
     */
    private Intent action(final String action) {
        return new Intent(PREFIX + "AudioCache.action." + action, null, application, AudioCacheService.class);
    }

    private void downloadTrack() throws Exception {
        // The request must be accepted. The wait ends at the first DOWNLOADED broadcast in the
        // list, so a caller that downloads again clears the list first.
        assertTrue(cache.requestDownload(server.url("/track.mp3"), false, false, null));
        host.runUntil(() -> last(broadcasts, BROADCAST + "DOWNLOADED") != null);
    }

    @Test
    public void requestDownloadPutsTheTrackInTheCacheFolder() throws Exception {
        cache.selectFile("j7.cache");
        downloadTrack();

        final String uri = server.url("/track.mp3");
        // The test expects track.mp3 directly in the cache directory and the item DOWNLOADED with
        // hit set.
        final File file = new File(cache.getCacheDirectory(), "track.mp3");
        assertTrue(file.exists());
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, cache.getItem(uri).status);
        assertTrue(cache.getItem(uri).hit);
        assertEquals(file.getPath(), cache.getFilePath(uri));
        assertEquals(uri, last(broadcasts, BROADCAST + "DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));
    }

    @Test
    public void aCachedFileIsNotDownloadedAgainAndNothingStartsWithoutANetwork() throws Exception {
        downloadTrack();
        // Remembers the request count, so the repeated DOWNLOAD action can be shown never to reach
        // the server.
        final int requests = server.requests;
        host.start(action("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", server.url("/track.mp3")));
        host.run();
        assertNotNull(last(broadcasts, BROADCAST + "ALREADY_IN_CACHE"));
        assertEquals(requests, server.requests);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With no active network, download refuses the request, starts no service and leaves the
        // foreground stopped.
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(server.url("/missing.mp3")));
        assertNull(shadowOf(application).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void overwriteDownloadsACachedFileAgain() throws Exception {
        downloadTrack();
        final String uri = server.url("/track.mp3");
        // Replaces the cached copy with three other bytes; the download with overwrite set must
        // bring back the server's bytes.
        Files.write(new File(cache.getFilePath(uri)).toPath(), new byte[] {1, 2, 3});
        // Cleared so the wait below stops at the new DOWNLOADED broadcast, not the first
        // download's.
        broadcasts.clear();
        assertTrue(cache.requestDownload(uri, true, false, null));
        host.runUntil(() -> last(broadcasts, BROADCAST + "DOWNLOADED") != null);
        assertArrayEquals(TrackServer.TRACK, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
    }

    @Test
    public void cancelDownloadCancelsTheRunningDownload() throws Exception {
        final String uri = server.url("/slow.mp3");
        cache.download(uri);
        // The download's started intent is delivered by hand to keep the service instance doing
        // the work, so finish can wait for it later.
        final android.app.Service downloader = host.start(shadowOf(application).getNextStartedService());
        // Waits until the transfer is under way and the URI still counts as pending, so the cancel
        // hits a running download.
        host.runUntil(() -> cache.getItem(uri).status == CacheItem.DownloadStatus.DOWNLOADING && cache.isPending(uri));
        cache.cancelDownload(uri);
        // The cancel request arrives as another started intent and is handed on directly.
        host.start(shadowOf(application).getNextStartedService());
        // The server is released only after the cancel has been delivered; then the downloader's
        // work is awaited and any remaining intents are run.
        server.release();
        host.finish(downloader);
        host.run();

        assertEquals(CacheItem.DownloadStatus.CANCELLED, cache.getItem(uri).status);
        assertFalse(cache.isPending(uri));
    }

    @Test
    public void deleteRemovesTheFileOrReportsAnError() throws Exception {
        downloadTrack();
        final String uri = server.url("/track.mp3");
        final String path = cache.getFilePath(uri);
        host.start(action("DELETE").putExtra(PREFIX + "extra.FROM_URI", uri));
        host.runUntil(() -> last(broadcasts, BROADCAST + "DELETED") != null);
        assertFalse(new File(path).exists());
        // Deleting resets the item to READY with hit cleared rather than removing it.
        assertEquals(CacheItem.DownloadStatus.READY, cache.getItem(uri).status);
        assertFalse(cache.getItem(uri).hit);

        // A folder with a file in it cannot be deleted.
        final File folder = new File(application.getCacheDir(), "full");
        new File(folder, "inside").mkdirs();
        cache.setItemStatus("folder", CacheItem.DownloadStatus.DOWNLOADED);
        cache.getItem("folder").filePath = folder.getPath();
        // deleteItem accepts the request; the failure shows only as an ERROR broadcast whose
        // message names the folder.
        assertTrue(cache.deleteItem("folder"));
        host.runUntil(() -> last(broadcasts, BROADCAST + "ERROR") != null);
        assertEquals(application.getString(R.string.unable_to_delete_file, folder.getPath()),
            last(broadcasts, BROADCAST + "ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

        // A delete that ends after the service is destroyed still completes.
        final File late = new File(application.getCacheDir(), "late.mp3");
        assertTrue(late.createNewFile());
        cache.setItemStatus("late", CacheItem.DownloadStatus.DOWNLOADED);
        cache.getItem("late").filePath = late.getPath();
        assertTrue(cache.deleteItem("late"));
        // The service is destroyed before the deletion has run; the loop then waits for the file
        // to disappear and delivers anything left.
        cache.onDestroy();
        host.runUntil(() -> !late.exists());
        host.run();
    }

    @Test
    public void saveCacheAndLoadCacheKeepTheItems() throws Exception {
        cache.selectFile("j10.cache");
        host.run();
        // The file does not exist yet: FILE_NOT_FOUND is an error.
        assertNotNull(last(broadcasts, BROADCAST + "ERROR"));

        cache.setItemStatus("key", CacheItem.DownloadStatus.DOWNLOADED);
        // Saved while the item is DOWNLOADED; the SAVED broadcast names the selected file.
        host.start(action("SAVE_CACHE"));
        host.run();
        assertEquals("j10.cache", last(broadcasts, BROADCAST + "SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        // Changed after the save, so the LOAD_CACHE below must bring DOWNLOADED back from the
        // file.
        cache.setItemStatus("key", CacheItem.DownloadStatus.ERROR);
        host.start(action("LOAD_CACHE"));
        host.run();
        assertNotNull(last(broadcasts, BROADCAST + "LOADED"));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, cache.getItem("key").status);
    }

    @Test
    public void selectFileSavesTheOldFileAndRequestLoadMergesAnotherAndDeletesIt() throws Exception {
        cache.selectFile("old.cache");
        cache.setItemStatus("old", CacheItem.DownloadStatus.DOWNLOADED);
        // Selecting another file writes the first one, holding "old", and the new selection does
        // not contain "old", as the asserts below check.
        cache.selectFile("new.cache");
        cache.setItemStatus("new", CacheItem.DownloadStatus.DOWNLOADED);
        host.run();
        assertTrue(application.getFileStreamPath("old.cache").exists());
        assertFalse(cache.isCached("old"));
        // The old file's save leaves the new file's change unsaved.
        host.start(action("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        host.run();
        assertTrue(application.getFileStreamPath("new.cache").exists());

        AudioCacheService.registerCache("old.cache", null);
        // Loading old.cache merges its "old" item into the current map and deletes old.cache,
        // which the wait watches for.
        cache.requestLoad("old.cache");
        host.runUntil(() -> !application.getFileStreamPath("old.cache").exists());
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, cache.getItem("old").status);
    }

    @Test
    public void requestLoadSkipsAFileOnceItIsFoundMissing() throws Exception {
        // Once the first attempt has found the file missing, a second request starts no service.
        cache.requestLoad("missing.cache");
        host.run();
        cache.requestLoad("missing.cache");
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        // The download starts while first.cache is selected and ends after second.cache is
        // selected; its result goes into first.cache on disk, not into the current map.
        cache.selectFile("first.cache");
        host.run();
        final String uri = server.url("/track.mp3");
        cache.download(uri);
        cache.selectFile("second.cache");
        host.runUntil(() -> last(broadcasts, BROADCAST + "DOWNLOADED") != null);

        assertFalse(cache.isCached(uri));
        assertEquals(CacheItem.DownloadStatus.DOWNLOADED,
            AudioCacheMap.load(application, "first.cache").getItem(uri).status);
    }

    @Test
    public void aFailedDownloadForAnotherCacheFileReleasesItsSlot() throws Exception {
        // A download of a missing track that fails after the switch to another file leaves nothing
        // pending and the service out of the foreground.
        cache.selectFile("first.cache");
        host.run();
        final String uri = server.url("/missing.mp3");
        cache.download(uri);
        cache.selectFile("second.cache");
        host.run();
        assertFalse(cache.isPending(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void itemSettersAndQueries() throws Exception {
        // Progress starts at 10 and is overwritten by 20, setItemFlag sets hit, and the last
        // status, QUEUED, is the one the STATUS_CHANGE broadcast carries by name.
        cache.updateItem("key", 10, CacheItem.DownloadStatus.DOWNLOADING);
        cache.setProgress("key", 20);
        cache.setItemFlag("key", true);
        cache.setItemStatus("key", CacheItem.DownloadStatus.QUEUED);
        host.run();

        final CacheItem item = cache.getItem("key");
        assertEquals(20, item.progress);
        assertTrue(item.hit);
        assertEquals(CacheItem.DownloadStatus.QUEUED, item.status);
        assertEquals("QUEUED", last(broadcasts, BROADCAST + "STATUS_CHANGE").getStringExtra(PREFIX + "extra.STATUS"));
        // A key counts as cached as soon as the map has an item, but hasFile stays false while
        // that item has no file; the cache directory is the audio folder under the app's cache
        // dir.
        assertTrue(cache.isCached("key"));
        assertFalse(cache.hasFile("key"));
        assertFalse(cache.isCached("other"));
        assertEquals(new File(application.getCacheDir(), "audio").getPath(), cache.getCacheDirectory());
    }
}
