/*
 * Tests AudioCacheService end to end under Robolectric, against a real HTTP server on the loopback
 * address that each test starts and stops. Requests go through Start.send and Start.run, and
 * results are checked through the service's own methods, the broadcasts kept in Start.broadcasts
 * and Start.last, and the requests counter, which shows whether the network was reached.
 */
package did.chicapps.romeosantos;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String X = "did.chicapps.romeosantos.extra.";
    static final byte[] SONG = "ID3 some audio".getBytes();
    /**
     * Static and never reset, so tests read it before an action and compare against that value
     * instead of against a fixed count.
     */
    static final AtomicInteger requests = new AtomicInteger();
    static HttpServer server;
    static String base;

    /** Serves SONG as audio/mpeg for *.mp3 and as text/html for *.html; 404 for the rest. */
    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            final String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".mp3") || path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
                exchange.sendResponseHeaders(200, SONG.length);
                exchange.getResponseBody().write(SONG);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    static Intent action(String name) {
        // The explicit class name makes the action reach AudioCacheService itself.
        return new Intent(Start.PACKAGE + ".AudioCache.action." + name).setClassName(Start.PACKAGE, Start.PACKAGE + ".AudioCacheService");
    }

    /**
     * Sends a DOWNLOAD request, runs it, and returns the service instance so the test can read its
     * state.
     */
    static AudioCacheService download(String uri, boolean overwrite) throws Exception {
        handle(action("DOWNLOAD").putExtra(X + "FROM_URI", uri).putExtra(X + "OVERWRITE", overwrite));
        return Start.service(AudioCacheService.class);
    }

    static void handle(Intent intent) throws Exception {
        Start.send(intent);
        Start.run();
    }

    /**
     * Keeps the STATUS of each STATUS_CHANGE broadcast whose FILE is the given URI, in the order
     * they were sent.
     */
    private static List<String> statuses(String uri) {
        final List<String> statuses = new ArrayList<>();
        for (Intent i : Start.broadcasts) {
            if (i.getAction().endsWith("STATUS_CHANGE") && uri.equals(i.getStringExtra(X + "FILE"))) statuses.add(i.getStringExtra(X + "STATUS"));
        }
        return statuses;
    }

    @Test
    public void downloadStoresTheFileAndReportsEachStep() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        // Sent without Start.run, so this request and the next are both queued before any work
        // runs.
        Start.send(action("DOWNLOAD").putExtra(X + "FROM_URI", base + "song.mp3")
                .putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
        // A second URI right after it
        final AudioCacheService service = download(base + "other.mp3", false);
        final String path = service.getFilePath(base + "song.mp3");
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), path);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isSaved(base + "song.mp3"));
        // Each step of the first download shows up as a separate status change, in this order.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses(base + "song.mp3").toString());
        // With AUTOPLAY set, the test expects the given PendingIntent to be the first broadcast
        // the application sent.
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        final String otherPath = service.getFilePath(base + "other.mp3");
        assertArrayEquals(SONG, Files.readAllBytes(new File(otherPath).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(base + "other.mp3").status);
        // The path reported when the download starts must be the path the service stores for the
        // URI.
        assertEquals(otherPath, Start.last("AudioCache.broadcast.DOWNLOADING").getStringExtra(X + "TO_PATH"));
        final Intent downloaded = Start.last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(base + "other.mp3", downloaded.getStringExtra(X + "FROM_URI"));
        assertEquals(otherPath, downloaded.getStringExtra(X + "TO_PATH"));
        // Once both downloads are done the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aSavedUriIsOnlyFetchedAgainWithOverwrite() throws Exception {
        final AudioCacheService service = download(base + "song.mp3", false);
        final int fetched = requests.get();
        download(base + "song.mp3", false);
        // A saved URI without OVERWRITE is answered with ALREADY_IN_CACHE and its stored path, and
        // the server count stays the same.
        assertEquals(service.getFilePath(base + "song.mp3"), Start.last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(fetched, requests.get());
        download(base + "song.mp3", true);
        // With OVERWRITE exactly one more request reaches the server.
        assertEquals(fetched + 1, requests.get());
        assertTrue(new File(service.getFilePath(base + "song.mp3")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreReportedAndKeepNothing() throws Exception {
        // "missing" ends in neither .mp3 nor .html, so the server answers 404 and the error
        // message must name that code.
        final AudioCacheService service = download(base + "missing", false);
        Intent error = Start.last("AudioCache.broadcast.ERROR");
        assertEquals(base + "missing", error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(base + "missing").status);

        // The page comes back with 200 but as text/html; the test expects a MIME type error that
        // names the type and no file left at the item's path.
        download(base + "page.html", false);
        error = Start.last("AudioCache.broadcast.ERROR");
        assertEquals(base + "page.html", error.getStringExtra(X + "FILE"));
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(base + "page.html")).exists());

        final int fetched = requests.get();
        Start.broadcasts.clear();
        // An empty URI is expected to send no broadcast at all.
        download("", false);
        assertTrue(Start.broadcasts.isEmpty());

        // The downloader keeps a file that is already there
        final File kept = new File(service.getCacheDirectory(), "kept.mp3");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            out.write(1);
        }
        // Goes straight to FileDownloader without OVERWRITE: the one-byte file must stay as it is,
        // be reported DOWNLOADED and cost no request.
        handle(new Intent().setClassName(Start.PACKAGE, Start.PACKAGE + ".FileDownloader")
                .putExtra(X + "FROM_URI", base + "song.mp3").putExtra(X + "TO_PATH", kept.getPath()));
        assertEquals(kept.getPath(), Start.last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(1, kept.length());
        assertEquals(fetched, requests.get());
    }

    @Test
    public void deleteRemovesTheFileOfADownloadedUri() throws Exception {
        final AudioCacheService service = download(base + "song.mp3", false);
        final String path = service.getFilePath(base + "song.mp3");
        handle(action("DELETE").putExtra(X + "FROM_URI", base + "song.mp3"));
        assertFalse(new File(path).exists());
        assertFalse(service.isSaved(base + "song.mp3"));
        assertEquals(CacheItem.Status.READY, service.getCacheItem(base + "song.mp3").status);
        final Intent deleted = Start.last("AudioCache.broadcast.DELETED");
        assertEquals(base + "song.mp3", deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));

        assertFalse(service.delete(base + "unknown.mp3"));

        // A path that cannot be deleted: a folder that is not empty
        download(base + "other.mp3", false);
        final String folder = service.getFilePath(base + "other.mp3");
        // Replaces the downloaded file with a folder that holds a subfolder, so File.delete on
        // that path returns false.
        assertTrue(new File(folder).delete() && new File(folder, "inside").mkdirs());
        handle(action("DELETE").putExtra(X + "FROM_URI", base + "other.mp3"));
        // The failed delete is reported with the unable_to_delete_file text for that path, and the
        // item stays saved.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_delete_file, folder),
                Start.last("AudioCache.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isSaved(base + "other.mp3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientUsesTheCurrentMap() throws Exception {
        // Binds the way a client would and takes the service from the ServiceBinder that onBind
        // returns.
        final AudioCacheService service = ((ServiceBinder<AudioCacheService>)
                Start.service(AudioCacheService.class).onBind(new Intent())).getService();
        service.setStatus("a", CacheItem.Status.QUEUED);
        service.setProgress("a", 40);
        assertEquals(40, service.getCacheItem("a").progress);
        service.setProgressWithStatus("a", 60, CacheItem.Status.DOWNLOADING);
        assertEquals(60, service.getCacheItem("a").progress);
        service.setCacheFlag("a", true);
        assertTrue(service.isSaved("a"));
        assertTrue(service.isTracked("a"));
        assertFalse(service.isTracked("b"));
        // A key that was never tracked yields the one shared empty item, the same instance each
        // time.
        assertSame(CacheItem.getEmpty(), service.getCacheItem("b"));
        Start.run();
        // setProgress alone sends no status change, so only the setStatus and
        // setProgressWithStatus calls appear.
        assertEquals("[QUEUED, DOWNLOADING]", statuses("a").toString());

        assertTrue(service.download(base + "song.mp3"));
        Start.run();
        final String path = service.getFilePath(base + "song.mp3");
        // getCacheKey finds the URI again from its file path.
        assertEquals(base + "song.mp3", service.getCacheKey(path));
        assertTrue(service.delete(base + "song.mp3"));
        Start.run();
        assertFalse(new File(path).exists());
    }

    @Test
    public void pastItsSizeTheMapDeletesTheLeastRecentlyUsedFile() throws Exception {
        final AudioCacheService service = download(base + "song.mp3", false);
        final String path = service.getFilePath(base + "song.mp3");
        // Access order with a size of 3, for example: song, then first; reading song moves it
        // after first; key1 and key2 make four items and drop first; adding last then drops song.
        service.setStatus("first", CacheItem.Status.READY);
        service.getCacheItem(base + "song.mp3");
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) service.setStatus("key" + i, CacheItem.Status.READY);
        assertTrue(service.isTracked(base + "song.mp3") && !service.isTracked("first"));
        service.setStatus("last", CacheItem.Status.READY);
        // Run so the file deletion and the DELETED broadcast it causes have happened before the
        // checks below.
        Start.run();
        assertFalse(service.isTracked(base + "song.mp3"));
        assertFalse(new File(path).exists());
        assertEquals(path, Start.last("AudioCache.broadcast.DELETED").getStringExtra(X + "TO_PATH"));
    }
}
