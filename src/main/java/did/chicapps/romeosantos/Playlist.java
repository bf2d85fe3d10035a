package did.chicapps.romeosantos;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A playlist: its tracks and where playback stands in them.
 */
public class Playlist {

    /**
     * One track: its file URI, title, description and track type.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public List<Track> tracks;
    public int currentIndex;
    public long position;
    public boolean shuffle;
    public boolean repeat;

    private Playlist(String id, List<Track> tracks, int currentIndex, long position, boolean shuffle, boolean repeat) {
        this.id = id;
        this.tracks = tracks;
        this.currentIndex = currentIndex;
        this.position = position;
        this.shuffle = shuffle;
        this.repeat = repeat;
    }

    /**
     * Shares the other playlist's tracks list; nothing is copied.
     */
    private Playlist(Playlist playlist) {
        this(playlist.id, playlist.tracks, playlist.currentIndex, playlist.position, playlist.shuffle, playlist.repeat);
    }

    /**
     * The playlist that the storage loaded, or an empty one with a new id if it loaded nothing.
     */
    public Playlist(PlaylistStorage storage, Context context) {
        // A nested class, so the storage's private playlist can be read directly. Each empty
        // playlist gets a fresh random id.
        this(storage.playlist != null ? storage.playlist
                : new Playlist(UUID.randomUUID().toString(), new ArrayList<Track>(), 0, 0L, false, false));
    }

    private JSONObject toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        return new JSONObject().put("id", id).put("tracks", array).put("currentIndex", currentIndex)
                .put("position", position).put("shuffle", shuffle).put("repeat", repeat);
    }

    /**
     * file, id, currentIndex, position, shuffle and repeat are required. A missing title,
     * description or type reads as "".
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        final JSONArray array = json.getJSONArray("tracks");
        final List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject track = array.getJSONObject(i);
            tracks.add(new Track(track.getString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
        return new Playlist(json.getString("id"), tracks, json.getInt("currentIndex"),
                json.getLong("position"), json.getBoolean("shuffle"), json.getBoolean("repeat"));
    }

    /**
     * Saves a playlist, with the time it was saved, to the app's private file of the given name as
     * JSON, and loads it back. Setting the state to CANCELLED from another thread stops a load at
     * its next step.
     */
    public static class PlaylistStorage {

        public enum StorageState { PENDING, RUNNING, DONE, INVALID, CANCELLED }

        /**
         * Volatile, so a CANCELLED set from another thread is seen by the loading thread.
         */
        public volatile StorageState state = StorageState.PENDING;
        /**
         * When the playlist was saved, in wall-clock milliseconds.
         */
        public long timestamp;
        private Playlist playlist;

        /**
         * A storage to load a playlist with.
         */
        public PlaylistStorage() {
        }

        /**
         * A storage to save the given playlist with.
         */
        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StorageState.CANCELLED;
        }

        public void save(Context context, String filename) throws IOException {
            state = StorageState.RUNNING;
            // Taken once, so the field and the saved JSON hold the same value.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = StorageState.DONE;
        }

        /**
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it cannot be read. Content that is not a playlist sets INVALID.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts leaves the state, the file and the playlist
            // untouched.
            if (isCancelled()) return;
            state = StorageState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // Cancellation is checked before each read of up to 8192 bytes, so no further read
                // is made once it is set.
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
            }
            // A cancelled load keeps its earlier playlist and leaves the state at CANCELLED.
            if (isCancelled()) return;
            try {
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                timestamp = json.getLong("timestamp");
                state = StorageState.DONE;
            } catch (JSONException e) {
                // Bad content is not thrown. Callers tell it apart by the INVALID state.
                state = StorageState.INVALID;
            }
        }
    }

    /**
     * Adds tracks to a playlist's own, and builds the expanded playlist with the original's id and
     * the playback state set on it. {@link #cancel()} from another thread stops it at its next
     * track.
     */
    public static class PlaylistExpander {

        public enum ExpansionState { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * Volatile, so cancel() on another thread is seen inside the loop.
         */
        public volatile ExpansionState state = ExpansionState.PENDING;
        public int currentIndex;
        public long position;
        public boolean shuffle;
        public boolean repeat;
        private final String id;
        private final List<Track> tracks;

        public PlaylistExpander(String id, List<Track> tracks) {
            this.id = id;
            // A copy, so expanding never changes the source playlist's list.
            this.tracks = new ArrayList<>(tracks);
        }

        public void cancel() {
            state = ExpansionState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpansionState.CANCELLED;
        }

        /**
         * Adds, in order, each track of the parallel arrays whose file the playlist does not
         * hold yet.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            state = ExpansionState.RUNNING;
            // Duplicates within the arrays are skipped too. With tracks [a] and files [b, a, b],
            // the result is [a, b].
            final Set<String> held = new HashSet<>();
            for (Track track : tracks) held.add(track.file);
            // titles, descriptions and trackTypes must be at least as long as files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                if (held.add(files[i])) tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancelled expansion keeps the tracks it already added and stays CANCELLED.
            if (!isCancelled()) state = ExpansionState.DONE;
            return this;
        }

        public Playlist build() {
            // The built playlist shares this expander's list, so a later expand also changes its
            // tracks.
            return new Playlist(id, tracks, currentIndex, position, shuffle, repeat);
        }
    }
}
