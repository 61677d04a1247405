/*
 * Checks that AudioCacheMap evicts its least recently used item, deletes that item's file and
 * reports it to the listener, and that merge keeps existing entries while adding the other map's
 * new keys.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void pastItsSizeTheLeastRecentlyUsedItemLeavesAndItsFileIsDeleted() throws Exception {
        final List<String> deleted = new ArrayList<String>();
        // Capacity two; the listener records each reported key with its success flag.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        final File first = new File(RuntimeEnvironment.getApplication().getCacheDir(), "first.mp3");
        first.createNewFile();
        map.setFilePath("first", first.getPath());
        map.setFilePath("second", "");
        // Reading first makes second the least recently used. Adding third evicts second, and
        // adding fourth evicts first, whose file on disk is deleted. The expected list holds no
        // report for second, whose path is empty.
        map.getItem("first");
        map.setFilePath("third", "");
        map.setFilePath("fourth", "");

        // The deletion finishes asynchronously, so loopers run until the listener has reported,
        // and the main looper is idled once more.
        new AndroidHost().runUntil(() -> !deleted.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[first true]", deleted.toString());
        assertFalse(first.exists());
        assertFalse(map.contains("second"));
        assertTrue(map.contains("fourth"));
    }

    @Test
    public void mergeKeepsTheItemsItHas() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus("both", CacheItem.DownloadStatus.DOWNLOADED);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("both", CacheItem.DownloadStatus.ERROR);
        other.setStatus("other", CacheItem.DownloadStatus.READY);
        // For "both" the map's own DOWNLOADED wins over the other's ERROR; "other" exists only in
        // the other map and is added.
        map.merge(other);

        assertEquals(CacheItem.DownloadStatus.DOWNLOADED, map.getStatus("both"));
        assertTrue(map.contains("other"));
    }
}
