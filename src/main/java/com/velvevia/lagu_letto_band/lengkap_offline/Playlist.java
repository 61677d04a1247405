/*
 * Holds a playlist's metadata and tracks, plus two helpers. PlaylistFile writes a playlist to an
 * app-private file as one JSON object that holds a save timestamp and the playlist, and reads it
 * back. Its state becomes LOADING or SAVING when a call starts and DONE when it ends, unless
 * another thread has set CANCELLED in the meantime. PlaylistExpander is itself a Playlist that
 * fills its own items from parallel arrays. A synchronized state lets a cancel from another thread
 * stop the loop and keeps a finished or cancelled expander from running again.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public String playlistId;
    public String title;
    public String baseId;
    public String baseDir;
    public String baseName;
    /**
     * Reads as 0 when the loaded file lacks it, since fromJson uses optInt.
     */
    public int version;
    public String defaultAudioFile;
    public String artist;
    public String album;
    public String artwork;
    /**
     * Never replaced, only appended to, in order, by fromJson or by PlaylistExpander.expand.
     */
    public final List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * Loads a playlist from, or saves it to, a private file of the app, stamped with the time it
     * was saved.
     */
    public static class PlaylistFile {
        public enum StoreState {
            IDLE, LOADING, SAVING, DONE, CANCELLED
        }

        /**
         * Public and volatile so another thread can set CANCELLED, which finish() then leaves
         * alone; a later load or save still overwrites it with LOADING or SAVING.
         */
        public volatile StoreState state = StoreState.IDLE;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null after the no-argument constructor until a load parses one. A parse failure inside
         * fromJson keeps the previous value; a file lacking only the timestamp still replaces it.
         */
        private Playlist playlist;
        /**
         * Set only by a JSONException in load and never cleared, so a later successful load on the
         * same object still reports invalid.
         */
        private boolean invalid;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is missing. Content that is no playlist
         * makes isInvalid() true.
         */
        public void load(final Context context, final String filename) throws IOException {
            state = StoreState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                // Text that is not JSON, a missing "playlist" or "timestamp" key, or a playlist
                // without an "items" array all throw JSONException. The playlist is assigned
                // before the timestamp is read.
                final JSONObject json = new JSONObject(AudioCacheMap.readText(in));
                playlist = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
            }
            catch (final JSONException e) {
                invalid = true;
            }
            finally {
                // Runs on every exit, including an IOException from openFileInput, which still
                // reaches the caller once the state is settled.
                finish();
            }
        }

        /**
         * The context is unused; returns the playlist from the constructor or the last parse,
         * possibly null.
         */
        public Playlist read(final Context context) {
            return playlist;
        }

        public void save(final Context context, final String filename) throws IOException {
            state = StoreState.SAVING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Stamped before anything is written, so the field holds the new time even when
                // the write then fails.
                timestamp = System.currentTimeMillis();
                final JSONObject json = new JSONObject().put("timestamp", timestamp)
                    .put("playlist", toJson(playlist));
                out.write(json.toString().getBytes("UTF-8"));
            }
            catch (final JSONException e) {
                // Callers see one failure type: JSON errors arrive as IOException.
                throw new IOException(e);
            }
            finally {
                finish();
            }
        }

        private void finish() {
            // A cancel that arrived during the operation stays visible to isCancelled().
            if (state != StoreState.CANCELLED) {
                state = StoreState.DONE;
            }
        }

        public boolean isInvalid() {
            return invalid;
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        private static JSONObject toJson(final Playlist playlist) throws JSONException {
            final JSONArray items = new JSONArray();
            for (final AudioItem item : playlist.items) {
                items.put(new JSONObject().put("file", item.file).put("title", item.title)
                    .put("description", item.description).put("type", item.type));
            }
            // JSONObject.put with a null value removes the key, so null fields are left out of the
            // file, and fromJson's optString(key, null) turns them back into null. Tracks are
            // written in list order.
            return new JSONObject().put("playlistId", playlist.playlistId)
                .put("title", playlist.title).put("baseId", playlist.baseId)
                .put("baseDir", playlist.baseDir).put("baseName", playlist.baseName)
                .put("version", playlist.version).put("defaultAudioFile", playlist.defaultAudioFile)
                .put("artist", playlist.artist).put("album", playlist.album)
                .put("artwork", playlist.artwork).put("items", items);
        }

        private static Playlist fromJson(final JSONObject json) throws JSONException {
            final Playlist playlist = new Playlist();
            playlist.playlistId = json.optString("playlistId", null);
            playlist.title = json.optString("title", null);
            playlist.baseId = json.optString("baseId", null);
            playlist.baseDir = json.optString("baseDir", null);
            playlist.baseName = json.optString("baseName", null);
            playlist.version = json.optInt("version");
            playlist.defaultAudioFile = json.optString("defaultAudioFile", null);
            playlist.artist = json.optString("artist", null);
            playlist.album = json.optString("album", null);
            playlist.artwork = json.optString("artwork", null);
            // Only the items array is required. getJSONArray throws when it is absent, and
            // getJSONObject throws for an element that is not an object, which makes the whole
            // load invalid.
            final JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                playlist.items.add(new AudioItem(item.optString("file", null),
                    item.optString("title", null), item.optString("description", null),
                    item.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Builds a playlist, its metadata set through the inherited fields, with one track for each
     * file of the arrays handed to expand().
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * PENDING until the first expand, RUNNING while it adds items, then DONE; cancel() sets
         * CANCELLED from any state.
         */
        private enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * Read and written only under this object's lock.
         */
        private State state = State.PENDING;

        public PlaylistExpander(final String playlistId, final String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /**
         * A title, description or type that is missing for a file is empty. Stops early once
         * cancel() is called.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles,
                final String[] descriptions, final String[] trackTypes) {
            // An expand after DONE or CANCELLED returns at once with the items already added; when
            // it goes on, files must not be null.
            if (!begin()) {
                return this;
            }
            // isCancelled() takes the lock on each pass, so a cancel from another thread stops the
            // loop before the next item. Example: three files with two titles give a third track
            // whose title is empty.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            // Only RUNNING moves to DONE, so a cancel that arrives after the loop keeps the state
            // CANCELLED.
            synchronized (this) {
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            }
            return this;
        }

        /**
         * Moves PENDING to RUNNING and reports whether the expander is now running, so DONE and
         * CANCELLED refuse a new expand.
         */
        private synchronized boolean begin() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            return state == State.RUNNING;
        }

        /**
         * A null array, or one shorter than files, yields an empty string for index i.
         */
        private static String at(final String[] values, final int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * Returns this same object, not a copy, so its items reflect any later change.
         */
        public Playlist build() {
            return this;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public synchronized boolean isPending() {
            return state == State.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == State.RUNNING;
        }

        public synchronized boolean isDone() {
            return state == State.DONE;
        }

        public synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
