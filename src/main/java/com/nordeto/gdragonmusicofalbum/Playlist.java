/*
 * Holds a playlist's tracks and settings, plus two workers that produce one. PlaylistLoader reads
 * a saved playlist from a private JSON file, or writes one there. It tracks its progress in a
 * volatile state that another thread may set to CANCELLED. PlaylistExpander is itself a Playlist
 * that appends one AudioItem per file name and returns itself from build. Saving and loading use
 * the same JSON names in toJson and fromJson.
 */
package com.nordeto.gdragonmusicofalbum;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and settings.
 */
class Playlist {

    String id;
    String title;
    /**
     * Kept in order; toJson writes the tracks in this order and fromJson restores them in the same
     * order.
     */
    List<AudioItem> tracks = new ArrayList<>();

    boolean looping;
    String auxiliaryInfo;
    String albumName;
    String albumArtist;
    String locations;
    String basePath;
    String baseUrl;
    String defaultTrackType;
    String version;
    String language;
    String created;
    String author;
    String info;
    String updated;
    /**
     * Stored as JSON numbers; a missing one loads back as 0 through optLong.
     */
    long createdTime;
    long modifiedTime;
    String category;
    String description;
    String type;
    String artwork;

    /**
     * Every other field keeps its default (null, false, 0, empty tracks) until set.
     */
    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files.
     */
    static class PlaylistLoader {

        enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load. */
        volatile LoaderState state = LoaderState.PENDING;
        /** time (in milliseconds) the file was written */
        long timestamp;
        /**
         * Null until load finishes, unless passed to the constructor; save writes whatever is held
         * here.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the given file. A file whose content is no playlist leaves the loader failed.
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if the file can't be read
         */
        void load(Context context, String filename) throws IOException {
            // Only a PENDING loader moves to RUNNING. A cancelled, finished or failed loader still
            // opens the file but reads nothing and returns below.
            if (state == LoaderState.PENDING) {
                state = LoaderState.RUNNING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                int count;
                // The state is checked before each 4096-byte read, so a cancel from another thread
                // takes effect within one buffer.
                while ((state == LoaderState.RUNNING) && ((count = in.read(buffer)) != -1)) {
                    bytes.write(buffer, 0, count);
                }
            }
            // Any state but RUNNING here means a cancel came during the read; the state is left as
            // it is and the bytes are dropped.
            if (state != LoaderState.RUNNING) {
                return; // cancelled
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // timestamp is set before fromJson runs. A file with a timestamp but no tracks
                // array therefore updates timestamp, becomes FAILED, and keeps the earlier
                // playlist.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoaderState.FINISHED;
            } catch (JSONException ex) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * Returns the playlist read by load.
         */
        Playlist createPlaylist(Context context) {
            // context is not used; the result is null if nothing was loaded or given.
            return playlist;
        }

        /**
         * Writes the playlist to the given file, stamped with the current time.
         */
        void save(Context context, String filename) throws IOException {
            // Set without checking the current state, so save replaces a CANCELLED state. If
            // writing throws, the state stays RUNNING.
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The save time becomes the file's timestamp, which load reads back into
                // timestamp.
                out.write(toJson(playlist, System.currentTimeMillis()).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException ex) {
                // Wrapped so callers handle a single exception type.
                throw new IOException(ex);
            }
            state = LoaderState.FINISHED;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        // A null value leaves its name out; optString(name, null) reads it back as null.
        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("path", item.path)
                        .put("category", item.category)
                        .put("icon", item.icon)
                        .put("audioId", item.audioId));
            }
            // On load only timestamp and tracks are required; every other name may be absent.
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("title", playlist.title)
                    .put("tracks", tracks)
                    .put("looping", playlist.looping)
                    .put("auxiliaryInfo", playlist.auxiliaryInfo)
                    .put("albumName", playlist.albumName)
                    .put("albumArtist", playlist.albumArtist)
                    .put("locations", playlist.locations)
                    .put("basePath", playlist.basePath)
                    .put("baseUrl", playlist.baseUrl)
                    .put("defaultTrackType", playlist.defaultTrackType)
                    .put("version", playlist.version)
                    .put("language", playlist.language)
                    .put("created", playlist.created)
                    .put("author", playlist.author)
                    .put("info", playlist.info)
                    .put("updated", playlist.updated)
                    .put("createdTime", playlist.createdTime)
                    .put("modifiedTime", playlist.modifiedTime)
                    .put("category", playlist.category)
                    .put("description", playlist.description)
                    .put("type", playlist.type)
                    .put("artwork", playlist.artwork);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null));
            // getJSONArray and getJSONObject throw when tracks or one of its entries is missing or
            // of the wrong type, and load turns that into FAILED.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = track.optString("title", null);
                item.description = track.optString("description", null);
                item.path = track.optString("path", null);
                item.category = track.optString("category", null);
                item.icon = track.optString("icon", null);
                // A missing audioId reads as 0; ids are taken as written and not recomputed from
                // the track's position.
                item.audioId = track.optInt("audioId");
                playlist.tracks.add(item);
            }
            // A missing looping flag reads as false.
            playlist.looping = json.optBoolean("looping");
            playlist.auxiliaryInfo = json.optString("auxiliaryInfo", null);
            playlist.albumName = json.optString("albumName", null);
            playlist.albumArtist = json.optString("albumArtist", null);
            playlist.locations = json.optString("locations", null);
            playlist.basePath = json.optString("basePath", null);
            playlist.baseUrl = json.optString("baseUrl", null);
            playlist.defaultTrackType = json.optString("defaultTrackType", null);
            playlist.version = json.optString("version", null);
            playlist.language = json.optString("language", null);
            playlist.created = json.optString("created", null);
            playlist.author = json.optString("author", null);
            playlist.info = json.optString("info", null);
            playlist.updated = json.optString("updated", null);
            playlist.createdTime = json.optLong("createdTime");
            playlist.modifiedTime = json.optLong("modifiedTime");
            playlist.category = json.optString("category", null);
            playlist.description = json.optString("description", null);
            playlist.type = json.optString("type", null);
            playlist.artwork = json.optString("artwork", null);
            return playlist;
        }
    }

    /**
     * Expands a template playlist into one track a file. Settings copied into the expander are
     * kept by the playlist that build gives.
     */
    static class PlaylistExpander extends Playlist {

        /**
         * Separate from any loader's state and only reuses its enum; cancel may set it from
         * another thread.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Adds a track for each file, with the title, description and type at the same index
         * (null where an array is shorter). Stops between tracks once cancelled.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // As in load, only PENDING moves to RUNNING, so a cancelled or finished expander adds
            // no tracks and returns itself unchanged.
            if (state == PlaylistLoader.LoaderState.PENDING) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            // Example: with three files and one title, the titles are titles[0], null, null.
            // audioId is the list size before adding, so an empty expander numbers the tracks 0,
            // 1, 2.
            for (int i = 0; (i < files.length) && (state == PlaylistLoader.LoaderState.RUNNING); i++) {
                AudioItem item = new AudioItem();
                item.path = files[i];
                item.title = (i < titles.length) ? titles[i] : null;
                item.description = (i < descriptions.length) ? descriptions[i] : null;
                item.category = (i < types.length) ? types[i] : null;
                item.audioId = tracks.size();
                tracks.add(item);
            }
            // A cancel during the loop leaves CANCELLED, and the tracks already added stay in the
            // list.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /**
         * Returns the expanded playlist.
         */
        Playlist build() {
            // Returns this same object, so later changes to the expander show in the built
            // playlist.
            return this;
        }

        void cancel() {
            // expand sees this at its next loop check.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
