/*
 * Exercises the playlist manager services through intents: expanding a playlist from resource
 * arrays and saving it, loading a saved file under an age limit, and the error and cancel paths.
 * Each request goes through send, which clears the listened broadcasts, starts the service, runs
 * the host and returns the status getStatus then reports. The current playlist is set through a
 * static call and read back by the assertions, which also check that AudioService.playlist holds
 * an equal object. The last test repeats expand and load against the second manager class, whose
 * action, extra and broadcast names carry their own prefix.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import static com.velvevia.lagu_letto_band.lengkap_offline.AndroidHost.last;
import static com.velvevia.lagu_letto_band.lengkap_offline.AudioplayerPlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    /**
     * Listening starts when the test object is built, before any service runs.
     */
    private final List<Intent> broadcasts = host.listen(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
        BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);

    public PlaylistManagerTest() throws Exception {
    }

    @Before
    public void setUp() {
        // The current playlist is static, so each test starts without one.
        setCurrentPlaylist(null);
    }

    /**
     * A playlist with id "raw", title "Raw" and no files; the expand requests fill it from
     * resources.
     */
    private static Playlist rawPlaylist() {
        return new Playlist.PlaylistExpander("raw", "Raw").build();
    }

    /**
     * Expand request: the four resource arrays to build tracks from, the file to save into, and
     * saving turned on.
     */
    private Intent expand(final String filename) {
        return new Intent(ACTION_EXPAND, null, application, AudioplayerPlaylistManager.class)
            .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
            .putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * Load request with a maximum file age in milliseconds.
     */
    private Intent load(final String filename, final long maxAge) {
        return new Intent(ACTION_LOAD, null, application, AudioplayerPlaylistManager.class)
            .putExtra(EXTRA_FILENAME, filename).putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    /**
     * Returns the status after the host has run the service, so it reflects the end state of this
     * request.
     */
    private PlaylistStatus send(final Intent intent) throws Exception {
        broadcasts.clear();
        application.startService(intent);
        host.run();
        return getStatus(application);
    }

    /**
     * Joins the title and description of every item as "title|description;" so two playlists
     * compare by their text.
     */
    private static String titles(final Playlist playlist) {
        final StringBuilder titles = new StringBuilder();
        for (final AudioItem item : playlist.items) {
            titles.append(item.title).append('|').append(item.description).append(';');
        }
        return titles.toString();
    }

    @Test
    public void expandBuildsOneTrackPerFileAndSavesIt() throws Exception {
        setCurrentPlaylist(rawPlaylist());
        // Expanding with saving on ends in SAVED rather than an expanded state.
        assertEquals(PlaylistStatus.SAVED, send(expand("expanded.json")));

        // The expanded playlist keeps the id of the raw one.
        assertEquals("raw", last(broadcasts, BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        final Playlist expanded = getCurrentPlaylist();
        // The manager hands the expanded playlist to AudioService too.
        assertEquals(expanded, AudioService.playlist);
        assertEquals("Track One|The first track;Track Two|The second track;Track Three|The third track;", titles(expanded));
        // Files come from the playlist_files array, in order.
        assertEquals("http://audio.example.com/tracks/track02.mp3", expanded.items.get(1).file);
        assertEquals("expanded.json", last(broadcasts, BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertFalse(isSavingOrExpanding(application));

        setCurrentPlaylist(null);
        // loadIntent builds the same load request the app uses; a just-saved file reports FRESH.
        assertEquals(PlaylistStatus.FRESH, send(loadIntent(application, "expanded.json")));
        assertEquals("raw", last(broadcasts, BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(titles(expanded), titles(getCurrentPlaylist()));
        assertEquals(getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadGivesFreshFilesAndReportsStaleMissingAndUnreadableOnes() throws Exception {
        final Playlist playlist = rawPlaylist();
        new Playlist.PlaylistFile(playlist).save(application, "saved.json");
        // 60000 ms is far longer than the file has existed, so it is fresh.
        assertEquals(PlaylistStatus.FRESH, send(load("saved.json", 60000)));
        assertEquals("raw", last(broadcasts, BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));

        // After 20 ms the file is older than the 10 ms limit below, so the same file now reports
        // STALE.
        Thread.sleep(20);
        assertEquals(PlaylistStatus.STALE, send(load("saved.json", 10)));
        assertEquals("STALE", last(broadcasts, BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        assertEquals(PlaylistStatus.NOT_FOUND, send(load("missing.json", 0)));
        assertEquals("NOT_FOUND", last(broadcasts, BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));

        try (OutputStream out = application.openFileOutput("unreadable.json", 0)) {
            out.write("no playlist".getBytes());
        }
        setCurrentPlaylist(null);
        // Garbage content fails to parse; with max age 0 this reports ERROR_LOADING rather than
        // STALE and leaves no current playlist.
        assertEquals(PlaylistStatus.ERROR_LOADING, send(load("unreadable.json", 0)));
        assertFalse(isLoadingOrExpanding(application));
        assertEquals("ERROR_LOADING", last(broadcasts, BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandOrSaveWithoutAPlaylistAndExpandAfterCancelAreErrors() throws Exception {
        // setUp left no current playlist, so there is nothing to expand.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, send(expand("none.json")));
        assertEquals("ERROR_EXPANDING", last(broadcasts, BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));

        // Saving with no playlist fails and writes no file.
        assertEquals(PlaylistStatus.ERROR_SAVING, send(new Intent(ACTION_SAVE, null, application, AudioplayerPlaylistManager.class)
            .putExtra(EXTRA_FILENAME, "none.json")));
        assertFalse(application.getFileStreamPath("none.json").exists());

        // The cancel reaches the service before the expand that was queued behind it runs.
        setCurrentPlaylist(rawPlaylist());
        broadcasts.clear();
        // Calling onStartCommand directly, with start ids 1 and 2, fixes the order of the two
        // requests; host.finish and host.run then let the service complete that work.
        final Service manager = host.service(AudioplayerPlaylistManager.class);
        manager.onStartCommand(new Intent(ACTION_CANCEL, null, application, AudioplayerPlaylistManager.class), 0, 1);
        manager.onStartCommand(expand("cancelled.json"), 0, 2);
        host.finish(manager);
        host.run();
        // Exactly one broadcast, the cancel status for playlist "raw"; the expand neither
        // broadcast EXPANDED nor saved.
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals("raw", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(1, broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(application));
        assertFalse(isExpanding(application));
    }

    @Test
    public void theOtherManagerDoesTheSameJobsUnderItsOwnNames() throws Exception {
        final String prefix = "com.example.lagu_letto_band.lengkap_offline.";
        // Names for the second manager are built from its own prefix, not from the constants used
        // above.
        final String action = prefix + "Audioplayer_1595205518_37aee54d12.PlaylistManager.";
        final List<Intent> received = host.listen(action + "broadcast.PLAYLIST_EXPANDED", action + "broadcast.PLAYLIST_LOADED");
        Audioplayer_1595205518_37aee54d12_PlaylistManager.setCurrentPlaylist(rawPlaylist());
        application.startService(new Intent(action + "action.EXPAND", null, application, Audioplayer_1595205518_37aee54d12_PlaylistManager.class)
            .putExtra(prefix + "PlaylistManager.extra.FILES_RES_ID", R.array.playlist_files)
            .putExtra(prefix + "PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_titles)
            .putExtra(prefix + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
            .putExtra(prefix + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types)
            .putExtra(prefix + "PlaylistManager.extra.FILENAME", "other.json")
            .putExtra(prefix + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        host.run();
        assertEquals("raw", last(received, action + "broadcast.PLAYLIST_EXPANDED").getStringExtra(prefix + "PlaylistManager.extra.PLAYLIST_ID"));
        final Playlist expanded = Audioplayer_1595205518_37aee54d12_PlaylistManager.getCurrentPlaylist();
        assertEquals(expanded, AudioService.playlist);

        Audioplayer_1595205518_37aee54d12_PlaylistManager.setCurrentPlaylist(null);
        // resolveService is non-null only if the intent from newLoadIntent matches a service
        // declared in the manifest.
        assertNotNull(application.getPackageManager().resolveService(Audioplayer_1595205518_37aee54d12_PlaylistManager.newLoadIntent(application, "other.json"), 0));
        application.startService(Audioplayer_1595205518_37aee54d12_PlaylistManager.newLoadIntent(application, "other.json"));
        host.run();
        assertEquals("raw", last(received, action + "broadcast.PLAYLIST_LOADED").getStringExtra(prefix + "PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals(titles(expanded), titles(Audioplayer_1595205518_37aee54d12_PlaylistManager.getCurrentPlaylist()));
        // One track for each of the three entries in the resource arrays.
        assertEquals(3, expanded.items.size());

        try (OutputStream out = application.openFileOutput("unreadable.json", 0)) {
            out.write("no playlist".getBytes());
        }
        application.startService(Audioplayer_1595205518_37aee54d12_PlaylistManager.newLoadIntent(application, "unreadable.json"));
        host.run();
        // This manager reports its status through readStatus.
        assertEquals(PlaylistStatus.ERROR_LOADING, Audioplayer_1595205518_37aee54d12_PlaylistManager.readStatus(application));
    }
}
