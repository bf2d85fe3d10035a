/*
 * Tests AudioCacheMap under Robolectric: merge keeps this map's own items, createFilePath skips
 * names that exist on disk or that another item holds, and a saved map loads back with the same
 * items. savedFile creates an empty file in the cache folder and marks the key as saved at that
 * path.
 */
package did.chicapps.romeosantos;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static void savedFile(AudioCacheMap map, String key, String name) throws IOException {
        final File file = new File(map.getDirectory(), name);
        // The non-short-circuit | runs both calls; mkdirs is false when the folder already exists
        // and createNewFile is false when the file exists, so this passes when either of them
        // created something.
        assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
        map.setPath(key, file.getPath());
        map.setCacheFlag(key, true);
    }

    @Test
    public void mergeAddsOnlyTheItemsThisMapLacks() {
        // Room for four items, so none of these keys is dropped.
        final AudioCacheMap map = new AudioCacheMap(4, null);
        final AudioCacheMap other = new AudioCacheMap(4, null);
        map.setPath("a", "/mine.mp3");
        other.setPath("a", "/theirs.mp3");
        other.setCacheFlag("b", true);
        map.merge(other);
        assertEquals("/mine.mp3", map.getFilePath("a"));
        // "b" was only in the other map and is added, while "a" keeps this map's path.
        assertTrue(map.isSaved("b"));
    }

    @Test
    public void createFilePathNamesNoExistingFileNorAnotherItemsFile() throws Exception {
        final AudioCacheMap map = new AudioCacheMap(4, null);
        savedFile(map, "old", "song.mp3");
        // getLastPathSegment leaves out the query, giving "song.mp3"; that file exists, so the
        // loop's first try, i = 1, yields song_1.mp3.
        final String path = map.createFilePath("http://host/music/song.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "song_1.mp3").getPath(), path);
        // song_1.mp3 still has no file, but "new" now holds it, so getCacheKey finds it and the
        // loop moves on to song_2.mp3.
        map.setPath("new", path);
        assertEquals(new File(map.getDirectory(), "song_2.mp3").getPath(), map.createFilePath("http://other/song.mp3"));
    }

    @Test
    public void aSavedMapReadsBackWithTheSameItems() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final AudioCacheMap map = new AudioCacheMap(4, null);
        // "a" has progress and a status but no file, while "b" below is saved with a path, so the
        // round trip covers both kinds of item.
        map.setProgress("a", 7, CacheItem.Status.DOWNLOADING);
        savedFile(map, "b", "b.mp3");
        map.save(app, "cache");
        // load builds a map of the default cache size, not four, which does not matter with two
        // items.
        final AudioCacheMap read = AudioCacheMap.load(app, "cache");
        for (String key : new String[] {"a", "b"}) {
            final CacheItem expected = map.getItem(key), item = read.getItem(key);
            assertEquals(expected.path, item.path);
            assertEquals(expected.saved, item.saved);
            assertEquals(expected.status, item.status);
            assertEquals(expected.progress, item.progress);
        }
    }
}
