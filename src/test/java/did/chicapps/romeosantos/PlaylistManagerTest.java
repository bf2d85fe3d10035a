/*
 * Tests the playlist manager service and the Playlist storage and expander that it relies on.
 * Commands go out as explicit intents through Start.send and Start.run. The local handle returns
 * the last broadcast, whose action and STATUS, FILENAME and PLAYLIST_ID extras are then checked.
 * The shared playlist is set and read with the statically imported setSharedPlaylist and
 * getSharedPlaylist, and the saved status with readStatus and the isLoadingOrExpanding-style
 * checks. The last two tests call PlaylistStorage and PlaylistExpander directly, with no service.
 */
package did.chicapps.romeosantos;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113_PlaylistManager.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys use this shorter prefix, which lacks the class segment that the action and
     * broadcast names carry.
     */
    private static final String E = "did.chicapps.romeosantos.PlaylistManager.extra.";
    private static final String BROADCAST = "did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent command(String action) {
        // Joins the action name onto the manager's action prefix and targets the manager class
        // explicitly.
        return new Intent("did.chicapps.romeosantos.Audioplayer_1591038997_6c38738113.PlaylistManager.action." + action)
                .setClassName(Start.PACKAGE, Start.PACKAGE + ".Audioplayer_1591038997_6c38738113_PlaylistManager");
    }

    private static Intent expand() {
        // EXPAND gets four resource array ids: the base playlist's files, titles, descriptions and
        // track types.
        return command("EXPAND").putExtra(E + "FILES_RES_ID", R.array.base_playlist_files)
                .putExtra(E + "TITLES_RES_ID", R.array.base_playlist_titles)
                .putExtra(E + "DESCRIPTIONS_RES_ID", R.array.base_playlist_descriptions)
                .putExtra(E + "TRACK_TYPES_RES_ID", R.array.base_playlist_track_types);
    }

    /** The last broadcast after the service handled the intent. */
    private static Intent handle(Intent intent) throws Exception {
        // Expects at least one broadcast; with none, size() - 1 is -1 and get throws.
        Start.send(intent);
        Start.run();
        return Start.broadcasts.get(Start.broadcasts.size() - 1);
    }

    private Playlist playlist(String... files) {
        // The index, position and shuffle are given set values so the tests can check that load,
        // save and expand carry them over; repeat is left false.
        final Playlist playlist = new Playlist(new Playlist.PlaylistStorage(), app);
        for (String file : files) playlist.tracks.add(new Playlist.Track(file, "title", "description", "audio"));
        playlist.currentIndex = 1;
        playlist.position = 42;
        playlist.shuffle = true;
        return playlist;
    }

    private static List<String> files(Playlist playlist) {
        final List<String> files = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) files.add(track.file);
        return files;
    }

    @Test
    public void aSavedPlaylistLoadsWhileItIsFresh() throws Exception {
        final Playlist saved = playlist("a.mp3", "b.mp3");
        // The playlist is set only for SAVE and then cleared, so the shared playlist seen
        // afterwards can only come from the load.
        setSharedPlaylist(saved);
        assertEquals(BROADCAST + "PLAYLIST_SAVED", handle(command("SAVE").putExtra(E + "FILENAME", "list")).getAction());
        setSharedPlaylist(null);

        final Intent loaded = handle(createLoadIntent(app, "list"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("list", loaded.getStringExtra(E + "FILENAME"));
        assertEquals(saved.id, loaded.getStringExtra(E + "PLAYLIST_ID"));
        final Playlist shared = getSharedPlaylist();
        assertEquals("[a.mp3, b.mp3]", files(shared).toString());
        assertTrue(shared.currentIndex == 1 && shared.position == 42 && shared.shuffle && !shared.repeat);
        // A load also hands the same instance to AudioService.playlist.
        assertSame(shared, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, readStatus(app));

        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE, so the load reports STALE
        // instead of loading.
        Thread.sleep(5);
        Intent notLoaded = handle(command("LOAD").putExtra(E + "FILENAME", "list").putExtra(E + "MAX_AGE_MILLISECS", 1L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(E + "STATUS"));
        assertFalse(isLoadingOrExpanding(app));
        notLoaded = handle(command("LOAD").putExtra(E + "FILENAME", "none"));
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(E + "STATUS"));
        // An empty JSON object is not a playlist, so the load reports ERROR_LOADING and the
        // loading flag is cleared afterwards.
        try (OutputStream out = app.openFileOutput("list", 0)) {
            out.write("{}".getBytes());
        }
        assertEquals("ERROR_LOADING", handle(command("LOAD").putExtra(E + "FILENAME", "list")).getStringExtra(E + "STATUS"));
        assertFalse(isLoadingOrExpanding(app));
        // An empty filename gives a plain ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        assertEquals(BROADCAST + "ERROR", handle(command("LOAD").putExtra(E + "FILENAME", "")).getAction());
    }

    @Test
    public void withoutASharedPlaylistSaveAndExpandFail() throws Exception {
        setSharedPlaylist(null);
        // With no shared playlist, SAVE and EXPAND each fail with their own status, and neither
        // leaves the saving or expanding flag set.
        Intent error = handle(command("SAVE").putExtra(E + "FILENAME", "list"));
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_SAVING", error.getStringExtra(E + "STATUS"));
        error = handle(expand());
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(E + "STATUS"));
        assertFalse(isSavingOrExpanding(app));
    }

    @Test
    public void expandAddsTheBaseTracksOnceAndSaves() throws Exception {
        // The second file is one of the base tracks; the result shows it is not added again, while
        // track1 is appended after the playlist's own tracks.
        final Playlist original = playlist("own.mp3", "https://example.com/audio/track2.mp3");
        setSharedPlaylist(original);
        // With SAVE_AFTER_EXPANDING, the last broadcast carries the save's FILENAME and the one
        // before it carries the expanded playlist's id.
        assertEquals("list", handle(expand().putExtra(E + "SAVE_AFTER_EXPANDING", true).putExtra(E + "FILENAME", "list"))
                .getStringExtra(E + "FILENAME"));
        assertEquals(original.id, Start.broadcasts.get(Start.broadcasts.size() - 2)
                .getStringExtra(E + "PLAYLIST_ID"));
        final Playlist expanded = getSharedPlaylist();
        assertEquals("[own.mp3, https://example.com/audio/track2.mp3, https://example.com/audio/track1.mp3]", files(expanded).toString());
        assertEquals("Track 1", expanded.tracks.get(2).title);
        assertTrue(expanded.id.equals(original.id) && expanded.currentIndex == 1 && expanded.position == 42 && expanded.shuffle);
        // Reading the file back with fresh storage shows that the save wrote all 3 tracks.
        final Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, "list");
        assertEquals(3, new Playlist(storage, app).tracks.size());
        assertFalse(isExpanding(app));
    }

    @Test
    public void cancelStopsTheOperations() throws Exception {
        setSharedPlaylist(playlist("a.mp3"));
        // CANCEL is sent without a run, before the commands it should stop; the status left stored
        // is the one from the last cancelled operation, the expand.
        Start.send(command("CANCEL"));
        assertEquals("CANCELLED_LOADING", handle(command("LOAD").putExtra(E + "FILENAME", "list")).getStringExtra(E + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", handle(expand()).getStringExtra(E + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    }

    @Test
    public void theStorageReadsBackWhatItWroteAndRefusesTheRest() throws Exception {
        final Playlist playlist = playlist("a.mp3");
        final Playlist.PlaylistStorage saver = new Playlist.PlaylistStorage(playlist);
        saver.save(app, "list");
        final Playlist.PlaylistStorage loader = new Playlist.PlaylistStorage();
        loader.load(app, "list");
        // The timestamp written by save is read back unchanged by load.
        assertEquals(saver.timestamp, loader.timestamp);
        final Playlist.Track track = new Playlist(loader, app).tracks.get(0);
        assertEquals("a.mp3 title description audio", track.file + " " + track.title + " " + track.description + " " + track.type);

        // A JSON array sets the state to INVALID without throwing, while a missing file throws
        // FileNotFoundException.
        try (OutputStream out = app.openFileOutput("list", 0)) {
            out.write("[\"not a playlist\"]".getBytes());
        }
        loader.load(app, "list");
        assertEquals(Playlist.PlaylistStorage.StorageState.INVALID, loader.state);
        try {
            loader.load(app, "none");
            fail();
        } catch (FileNotFoundException expected) {
            // no such file
        }
        final Playlist.PlaylistStorage cancelled = new Playlist.PlaylistStorage();
        // With the state preset to CANCELLED, load leaves no tracks, and the Playlist built from
        // it gets an id other than the saved one.
        cancelled.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        saver.save(app, "list");
        cancelled.load(app, "list");
        final Playlist empty = new Playlist(cancelled, app);
        assertTrue(empty.tracks.isEmpty() && !empty.id.equals(playlist.id));
    }

    @Test
    public void theExpanderAddsEachFileOnceAndStopsWhenCancelled() {
        // b.mp3 appears twice and a.mp3 is already in the playlist, so only one b.mp3 is added;
        // the same array fills all four of expand's arguments.
        final String[] more = {"b.mp3", "a.mp3", "b.mp3"};
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", playlist("a.mp3").tracks);
        final Playlist expanded = expander.expand(more, more, more, more).build();
        assertEquals("[a.mp3, b.mp3]", files(expanded).toString());
        assertEquals("id", expanded.id);
        final Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", playlist("a.mp3").tracks);
        // Cancelling before expand leaves the playlist at its single original track.
        cancelled.cancel();
        assertEquals(1, cancelled.expand(more, more, more, more).build().tracks.size());
        assertTrue(cancelled.isCancelled());
    }
}
