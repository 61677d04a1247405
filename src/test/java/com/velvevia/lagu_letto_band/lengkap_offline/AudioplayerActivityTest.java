/*
 * Drives AudioplayerActivity under Robolectric through a shared AndroidHost and a local
 * TrackServer. The test uses the host to make the cache service bindable and to run queued work,
 * and the server supplies tracks to download. Helpers either start the activity on the default
 * playlist, or first save a playlist file of given URIs so that start() loads it. Row helpers then
 * click or long-click track views and read the text of the dialog that follows. The current
 * playlist is set through a static call, so it is cleared before each test, and the server is
 * closed after each one.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost();
    private final TrackServer server = new TrackServer();

    /**
     * Explicit only to declare the checked exception that the TrackServer field initializer can
     * throw; Java requires every constructor to declare it.
     */
    public AudioplayerActivityTest() throws Exception {
    }

    @Before
    public void setUp() {
        // The current playlist is set through a static method and so outlives a test; clearing it
        // makes each test load or expand its own.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Stops the HTTP server, releasing any stalled response first, so its port and thread do
        // not outlive the test.
        server.close();
    }

    /**
     * The cache service is made bindable before setup because the tests read activity.cacheService
     * once start returns; host.run then lets the work queued during setup proceed before any
     * assertion.
     */
    private AudioplayerActivity start() throws Exception {
        host.bindable(AudioCacheService.class);
        final AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.run();
        return activity;
    }

    /**
     * Starts the activity with a saved playlist of the given files, titled by their names.
     */
    private AudioplayerActivity startWith(final String... files) throws Exception {
        final Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander("test", "Test");
        // The single description goes with the first file only; in the tag test the remote second
        // track's info shows no description.
        playlist.expand(files, files, new String[] {"A description"}, null);
        // Saving under PLAYLIST_FILENAME makes start load this playlist rather than expand the
        // default one, which is what the first test shows a start without a file does.
        new Playlist.PlaylistFile(playlist).save(application, AudioplayerActivity.PLAYLIST_FILENAME);
        return start();
    }

    private static TextView track(final Activity activity, final int position) {
        // getChildAt counts laid-out child views, so the index matches the track position only
        // while the list shows its rows from the top.
        return (TextView) ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(position);
    }

    private String trackInfo(final AudioplayerActivity activity, final int position) throws Exception {
        track(activity, position).performLongClick();
        // ProgressDialog is a subclass of AlertDialog, so the wait skips any progress dialog and
        // stops at the info dialog.
        host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
            && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theFirstStartExpandsAndSavesThePlaylistAndTheNextLoadsIt() throws Exception {
        final AudioplayerActivity first = start();
        assertEquals("Track One", track(first, 0).getText().toString());
        assertEquals("Track Three", track(first, 2).getText().toString());
        assertTrue(application.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
        assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.getStatus(application));

        // Clearing the in-memory playlist makes the second activity read the file the first one
        // saved, which reports FRESH instead of SAVED.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        final AudioplayerActivity next = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        host.run();
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.getStatus(application));
        assertEquals("Track Two", track(next, 1).getText().toString());
    }

    @Test
    public void aTapDownloadsTheTrackIntoTheCache() throws Exception {
        final String uri = server.url("/track.mp3");
        final AudioplayerActivity activity = startWith(uri);
        track(activity, 0).performClick();
        // The tap starts the download; the wait ends once the cache marks this URI as DOWNLOADED.
        host.runUntil(() -> activity.cacheService.getItem(uri).status == CacheItem.DownloadStatus.DOWNLOADED);

        // The cached file is named after the last segment of the URI.
        assertTrue(new File(activity.cacheService.getCacheDirectory(), "track.mp3").exists());
    }

    @Test
    public void trackInfoShowsTheTagsOfALocalFileOrTheTrackAloneOrAFailure() throws Exception {
        final String uri = server.url("/track.mp3");
        // Three tracks: one that gets downloaded, one that stays remote, and one whose file is the
        // empty string.
        final AudioplayerActivity activity = startWith(uri, server.url("/remote.mp3"), "");
        track(activity, 0).performClick();
        host.runUntil(() -> activity.cacheService.getItem(uri).status == CacheItem.DownloadStatus.DOWNLOADED);
        final String path = activity.cacheService.getFilePath(uri);
        // The shadow retriever answers these tags for this path only, so only the downloaded track
        // has tags.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");

        assertEquals("Title: " + uri + "\nArtist: An Artist\nAlbum: An Album\nGenre: Pop\n\nA description",
            trackInfo(activity, 0));
        // The loader reference is dropped once the info is shown.
        assertNull(activity.trackInfoLoader);

        // With the cached file gone the tags come back empty, and the cached_file_missing text,
        // filled with the path, follows the description.
        new File(path).delete();
        assertEquals("Title: " + uri + "\nArtist: \nAlbum: \nGenre: \n\nA description\n\n"
            + application.getString(R.string.cached_file_missing, path), trackInfo(activity, 0));

        // The remote track was never downloaded, so only its title is shown, with empty tags and
        // no description.
        assertEquals("Title: " + server.url("/remote.mp3") + "\nArtist: \nAlbum: \nGenre:",
            trackInfo(activity, 1));

        // The third track gives no dialog, only a toast.
        track(activity, 2).performLongClick();
        host.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(application.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void inPortraitTheGridTakesTheSpanWhoseColumnsAreClosestToTheScreensColumns() throws Exception {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int screenWidth = DisplayUtils.getScreenWidth(activity);
        final RecyclerView grid = new DetachingRecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // The grid is laid out twice as wide as the screen with a base of 2; in portrait it is
        // expected to take 4 spans, and in landscape, at the same width, 2.
        activity.setContentView(grid, new FrameLayout.LayoutParams(2 * screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling the main looper runs the pending layout pass before the span count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // The qualifier only affects activities built after this call, hence a new activity below.
        RuntimeEnvironment.setQualifiers("+land");
        final Activity landscape = Robolectric.buildActivity(Activity.class).setup().get();
        final RecyclerView wide = new DetachingRecyclerView(landscape);
        wide.setLayoutManager(new ColumnGridLayoutManager(landscape, 2));
        landscape.setContentView(wide, new FrameLayout.LayoutParams(2 * screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());
    }

    @Test
    public void theTrackListDropsItsAdapterWhenDetached() throws Exception {
        final AudioplayerActivity activity = start();
        final RecyclerView tracks = activity.findViewById(R.id.track_list);
        assertNotNull(tracks.getAdapter());
        ((ViewGroup) tracks.getParent()).removeView(tracks);
        assertNull(tracks.getAdapter());
    }
}
