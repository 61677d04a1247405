/*
 * Shows the current playlist in a grid and reacts to the playlist manager's broadcasts: on
 * NOT_LOADED it expands the playlist from resources, and on LOADED or EXPANDED it redraws from
 * AudioplayerPlaylistManager.getCurrentPlaylist(). A bound AudioCacheService is given
 * CACHE_FILENAME on connect and handles downloads on tap. A long press starts a TrackInfoLoader
 * behind progress dialog 3. Its result arrives on the loader's thread and is posted to the main
 * thread, where it fills the trackInfo fields and shows dialog 2, or a toast on failure.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the playlist's tracks in a grid. A tap downloads a track into the audio
 * cache, a long press shows its track info, and the options menu opens the store page.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String CACHE_FILENAME = "audio_cache.json";

    /**
     * State for dialog 2: the pieces composeTrackInfoText joins, filled by the result runnables
     * before each showDialog(2).
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    String trackInfoError;
    String trackInfoText;
    boolean trackInfoReady;
    /**
     * Non-null while a request runs; both success paths set it back to null.
     */
    TrackInfoLoader trackInfoLoader;
    /**
     * Null until the service connects and again after it disconnects; taps check it.
     */
    AudioCacheService cacheService;

    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            }
            else {
                // LOADED and EXPANDED both land here.
                showPlaylist(AudioplayerPlaylistManager.getCurrentPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Binding is asynchronous, so the cache file can only be selected here, once the
            // service is there.
            cacheService.selectFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        final RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        trackList.setAdapter(adapter);

        final IntentFilter filter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the load's broadcast is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations from onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * The first time there is no playlist file: expand the raw playlist from the string arrays
     * and save it.
     */
    private void expandPlaylist() {
        // A playlist built from the id and title strings becomes current before the expand action
        // starts with the four array resources, the file name and the save flag.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(
            getString(R.string.playlist_id), getString(R.string.playlist_title)).build());
        startService(new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, this, AudioplayerPlaylistManager.class)
            .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
            .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
            .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
            .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
            .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
            .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    private void showPlaylist(final Playlist playlist) {
        tracks.clear();
        // A null playlist leaves the grid empty.
        if (playlist != null) {
            tracks.addAll(playlist.items);
        }
        adapter.notifyDataSetChanged();
    }

    private void showTrackInfo(final AudioItem item) {
        // The error and the ready flag are reset before the progress dialog shows, so an earlier
        // request's error does not reach this one's text.
        trackInfoError = null;
        trackInfoReady = false;
        showDialog(3);
        // Each request gets a new loader and callback, bound to the tapped item.
        trackInfoLoader = new TrackInfoLoader(this, cacheService, item, new TrackInfoCallback(item));
        trackInfoLoader.start();
    }

    /**
     * Called on the loader's thread. A null trackInfo means the track has no file; a file's tags
     * are read here, off the main thread.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackInfo trackInfo) {
        // Three outcomes: null gives a toast; a file gives tags read here and then shown; no file
        // shows the title and description only.
        if (trackInfo == null) {
            runOnUiThread(new TrackInfoFailure());
        }
        else if (trackInfo.file != null) {
            // The tags are read on this thread; only the finished details cross to the main
            // thread.
            final TrackDetails details = TrackDetails.read(trackInfo.file);
            runOnUiThread(() -> new TrackDetailsCallback(item).onDetailsLoaded(details));
        }
        else {
            runOnUiThread(new TrackInfoWithoutDetails(item));
        }
    }

    /**
     * Composes the text of dialog 2, the error last when there is one.
     */
    private void composeTrackInfoText() {
        // The arguments go to R.string.track_info in this order: title, artist, album, genre,
        // description, comment; trim drops blank edges left by empty fields.
        String text = getString(R.string.track_info, trackInfoTitle,
            trackInfoArtist, trackInfoAlbum, trackInfoGenre,
            trackInfoDescription, trackInfoComment).trim();
        if (trackInfoError != null) {
            // A blank line separates the error from the rest.
            text += "\n\n" + trackInfoError;
        }
        trackInfoText = text;
    }

    /**
     * The track info request has ended.
     */
    private void endTrackInfoRequest() {
        trackInfoLoader = null;
    }

    /**
     * Drops dialog 2, so that showDialog(2) builds it with the new text.
     */
    private void removeTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == 2) {
            // The message is fixed when the dialog is built, which is why dialog 2 is removed
            // before each show.
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_title)
                .setMessage(trackInfoText).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            // An indeterminate spinner with no text, shown while the loader runs.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Only one item is added, so onOptionsItemSelected does not check which one was chosen.
        menu.add(R.string.store_link);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        new Googleplay_1595205518_0c6036828b().runIntent(this);
        return true;
    }

    private final class TrackInfoCallback implements TrackInfoLoader.Callback {
        final AudioItem item;

        TrackInfoCallback(final AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Passes the item along, since the loader answers with trackInfo alone.
            onTrackInfoLoaded(item, trackInfo);
        }

        @Override
        public final void onErrorMessage(final String text, final int code) {
            // Only codes -3 and -1 keep the message. Any other code is ignored.
            if (code == -3 || code == -1) {
                // Kept for composeTrackInfoText; the failure path shows a toast and never reads
                // it.
                trackInfoError = text;
            }
        }
    }

    private final class TrackDetailsCallback implements DetailsCallback {
        final AudioItem item;

        TrackDetailsCallback(final AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onDetailsLoaded(final TrackDetails details) {
            // Dialog 3 is removed before dialog 2 is shown. Null details leave artist, album and
            // genre empty.
            removeDialog(3);
            endTrackInfoRequest();
            // The title and description come from the item, not the tags, and the comment is
            // always empty.
            trackInfoTitle = item.title;
            if (details != null) {
                trackInfoArtist = details.artist;
                trackInfoAlbum = details.album;
                trackInfoGenre = details.genre;
            } else {
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoGenre = "";
            }
            trackInfoComment = "";
            trackInfoDescription = item.description;
            composeTrackInfoText();
            // Marked ready before dialog 2 is shown.
            trackInfoReady = true;
            removeTrackInfoDialog();
            showDialog(2);
        }
    }

    private final class TrackInfoWithoutDetails implements Runnable {
        final AudioItem item;

        TrackInfoWithoutDetails(final AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            // Same result as a load without details: only the title and description are filled.
            removeDialog(3);
            endTrackInfoRequest();
            // Removing dialog 2 before the fields are set works, because the dialog is only
            // rebuilt at showDialog(2) below.
            removeTrackInfoDialog();
            trackInfoTitle = item.title;
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoGenre = "";
            trackInfoComment = "";
            trackInfoDescription = item.description;
            composeTrackInfoText();
            // Set before dialog 2 is shown, as in the details path.
            trackInfoReady = true;
            showDialog(2);
        }
    }

    private final class TrackInfoFailure implements Runnable {
        @Override
        public final void run() {
            // Only the progress dialog goes; the trackInfo fields and dialog 2 stay as they were.
            removeDialog(3);
            Toast.makeText(AudioplayerActivity.this, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final TextView view = new TextView(parent.getContext());
            // Padding is in pixels.
            view.setPadding(24, 24, 24, 24);
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final AudioItem item = tracks.get(position);
            final TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            // Listeners are set on every bind because views are recycled, so each one captures the
            // item now at this position.
            view.setOnClickListener(v -> {
                if (cacheService != null) {
                    // A tap before the service connects does nothing.
                    cacheService.download(item.file);
                }
            });
            view.setOnLongClickListener(v -> {
                showTrackInfo(item);
                // Returning true consumes the long press, so no click follows.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
