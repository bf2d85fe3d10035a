/*
 * Tests how the audio cache services save, load, merge and delete cache-map files under
 * Robolectric. Each test drives a service through Start, either with intents or with direct calls
 * on the instance from Start.service. It then checks the local broadcasts recorded in
 * Start.broadcasts and the files in the app's private storage. The helper write builds a map file
 * straight through AudioCacheMap, so each load starts from known content. Start.service clears its
 * services and broadcasts whenever the Robolectric application changes, so no test sees another
 * test's instance or broadcasts.
 */
package did.chicapps.romeosantos;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

import static did.chicapps.romeosantos.AudioCacheServiceTest.X;
import static did.chicapps.romeosantos.AudioCacheServiceTest.action;
import static did.chicapps.romeosantos.AudioCacheServiceTest.handle;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    /**
     * Robolectric's application for this test; its private file directory is where
     * AudioCacheMap.save, AudioCacheMap.load and getFileStreamPath all meet.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent start(String service) {
        // Builds an explicit intent for a service class in the app's package; for example,
        // start("AudioCacheLoader") targets did.chicapps.romeosantos.AudioCacheLoader.
        return new Intent().setClassName(Start.PACKAGE, Start.PACKAGE + "." + service);
    }

    private void write(String fileName, String... savedKeys) throws Exception {
        // Creates a map that holds only the given keys, each flagged as saved, and writes it under
        // fileName, so a LOAD has a known input.
        final AudioCacheMap map = new AudioCacheMap(8, null);
        for (String key : savedKeys) map.setCacheFlag(key, true);
        map.save(app, fileName);
    }

    @Test
    public void saveCacheWritesTheCurrentMap() throws Exception {
        // The same instance that Start hands intents to, so direct calls like setStatus change the
        // state that the intents then act on.
        final AudioCacheService service = Start.service(AudioCacheService.class);
        service.setStatus("a", CacheItem.Status.READY);
        service.setCacheFlag("b", true);
        // A SAVE_CACHE with a filename writes both the tracked key and the saved key, and the
        // SAVED broadcast names the file.
        handle(action("SAVE_CACHE").putExtra(X + "FILENAME", "one"));
        assertEquals("one", Start.last("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        final AudioCacheMap saved = AudioCacheMap.load(app, "one");
        assertTrue(saved.isTracked("a") && saved.isSaved("b"));

        // The file is deleted so that the exists check can show that ONLY_IF_CHANGED wrote
        // nothing, because the map has not changed since the last save.
        assertTrue(app.getFileStreamPath("one").delete());
        handle(action("SAVE_CACHE").putExtra(X + "FILENAME", "one").putExtra(X + "ONLY_IF_CHANGED", true));
        assertFalse(app.getFileStreamPath("one").exists());
        // Clearing the list first means last can only find a SAVED broadcast from the SAVE_CACHE
        // below, which has no FILENAME and is expected to produce none.
        Start.broadcasts.clear();
        handle(action("SAVE_CACHE"));
        assertNull(Start.last("AudioCache.broadcast.SAVED"));
    }

    @Test
    public void loadCacheRegistersTheFilesMapAndMergesTheCurrentOne() throws Exception {
        final AudioCacheService service = Start.service(AudioCacheService.class);
        write("other", "o");
        // A loaded file's map is registered under its file name and can be read back through
        // getCache.
        handle(action("LOAD_CACHE").putExtra(X + "FILENAME", "other"));
        assertTrue(AudioCacheService.getCache("other").isSaved("o"));
        handle(action("LOAD_CACHE").putExtra(X + "FILENAME", "missing"));
        assertNotNull(Start.last("AudioCache.broadcast.ERROR"));

        // A file not yet in memory: its map becomes current with what was set while it loaded
        write("far", "z");
        // The status is set before Start.run, while the load of far is still pending; after the
        // run, the map must hold both the file's z and this w.
        service.switchCache("far", true);
        service.setStatus("w", CacheItem.Status.READY);
        Start.run();
        assertEquals("far", Start.last("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isSaved("z") && service.isTracked("w"));
        // With no FILENAME, the save goes to the current file far, which is why w can be read back
        // from it.
        handle(action("SAVE_CACHE"));
        assertTrue(AudioCacheMap.load(app, "far").isTracked("w"));

        // LOAD_CACHE of the current file merges the current map into the file's
        service.setStatus("v", CacheItem.Status.READY);
        // The file is overwritten with only y, so the assertions show that the in-memory v was
        // merged into the file's map, and that the registered map stays current.
        write("far", "y");
        handle(action("LOAD_CACHE"));
        assertTrue(service.isSaved("y") && service.isTracked("v"));
        assertSame(AudioCacheService.getCache("far"), service.currentCache);

        // A file already in memory becomes current with the old current map's items
        service.switchCache("other", true);
        assertTrue(service.isSaved("o") && service.isSaved("y"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsSavedInThatFile() throws Exception {
        new AudioCacheServiceTest().serve();
        // The finally block calls stop even when an assertion fails.
        try {
            final String uri = AudioCacheServiceTest.base + "song.mp3", later = AudioCacheServiceTest.base + "later.mp3";
            final AudioCacheService service = Start.service(AudioCacheService.class);
            service.switchCache("first", false);
            AudioCacheServiceTest.download(uri, false);
            assertTrue(AudioCacheMap.load(app, "first").isSaved(uri));

            // The download starts while first is current, and the switch to second happens before
            // Start.run lets it finish. The result must still land in first, not in the new
            // current map.
            service.download(later);
            service.switchCache("second", false);
            Start.run();
            assertFalse(service.isTracked(later));
            assertTrue(AudioCacheMap.load(app, "first").isSaved(later));
            assertEquals(later, Start.last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "FROM_URI"));
        } finally {
            new AudioCacheServiceTest().stop();
        }
    }

    @Test
    public void mergeAndDeleteFoldsASecondFileIntoTheCurrentMap() throws Exception {
        final AudioCacheService service = Start.service(AudioCacheService.class);
        service.setStatus("c", CacheItem.Status.READY);
        write("second", "s");
        // MERGE_AND_DELETE merges second into the current map, removes the file, and records
        // notfound_second in the AudioCacheService preferences.
        handle(start("AudioCacheLoader").putExtra(X + "FILENAME", "second").putExtra(X + "MERGE_AND_DELETE", true));
        assertTrue(service.isSaved("s") && service.isTracked("c"));
        assertFalse(app.getFileStreamPath("second").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_second", false));
        assertEquals("second", Start.last("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
    }

    @Test
    public void aLoadOfTheFileBeingSavedWaitsForTheSave() throws Exception {
        final AudioCacheService service = Start.service(AudioCacheService.class);
        // Registering a map in memory lets switchCache make w current without reading a file.
        AudioCacheService.putCache("w", new AudioCacheMap(8, null));
        service.switchCache("w", true);
        service.setStatus("q", CacheItem.Status.READY);
        // send only hands the intent on, without running the looper, so the save is still pending
        // when LOAD_CACHE arrives.
        Start.send(action("SAVE_CACHE"));
        handle(action("LOAD_CACHE"));
        assertNull(Start.last("AudioCache.broadcast.ERROR"));
        // Comparing indexes in the broadcast list shows that the SAVED broadcast came before the
        // LOADED one.
        assertTrue(Start.broadcasts.indexOf(Start.last("AudioCache.broadcast.SAVED"))
                < Start.broadcasts.indexOf(Start.last("AudioCache.broadcast.LOADED")));
        assertTrue(service.isTracked("q"));
    }

    @Test
    public void theFileServicesReportTheirFailures() throws Exception {
        // A save of a file name that no map is registered under reports ERROR, naming the file.
        handle(start("AudioCacheSaver").putExtra(X + "FILENAME", "unregistered"));
        assertEquals("unregistered", Start.last("AudioCacheSaver.broadcast.ERROR").getStringExtra(X + "FILENAME"));
        // Bytes that are not a map make the loader fail; the error must reach both the loader's
        // broadcast and AudioCache's own.
        try (OutputStream out = app.openFileOutput("bad", 0)) {
            out.write("no map".getBytes());
        }
        handle(action("LOAD_CACHE").putExtra(X + "FILENAME", "bad"));
        assertEquals("bad", Start.last("AudioCacheLoader.broadcast.ERROR").getStringExtra(X + "FILENAME"));
        assertNotNull(Start.last("AudioCache.broadcast.ERROR"));
        // SET_DOWNLOADED against the unreadable file reports the failure with the KEY it was
        // given.
        handle(start("AudioCacheUpdater").setAction(Start.PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(X + "AUDIO_CACHE_FILENAME", "bad").putExtra(X + "KEY", "k").putExtra(X + "PATH", "/k.mp3"));
        assertEquals("k", Start.last("AudioCacheUpdater.broadcast.ERROR").getStringExtra(X + "KEY"));
    }
}
