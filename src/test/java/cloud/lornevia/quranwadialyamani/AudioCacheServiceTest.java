/*
 * Exercises AudioCacheService against a local HTTP server that answers every path with 20000 bytes
 * of known content, sent as 10000 bytes and then the rest. A path containing "missing" gets a 404,
 * and a path ending in .html gets an HTML content type. Each test starts from a cache selected as
 * audio_cache.dat and watches the service through the broadcasts that Host collects. It covers
 * queuing, download, cancel, failure, delete, save and load, merging, a cache switch during a
 * download, eviction, and the naming and merge rules of AudioCacheMap. Calling start() again
 * stands in for a new process: it builds a new host, service and broadcast list.
 */
package cloud.lornevia.quranwadialyamani;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix joined to every action and extra name below, such as X + "extra.FROM_URI".
     */
    private static final String X = "cloud.lornevia.quranwadialyamani.";

    /**
     * Filled in setUp with byte i = (byte) i, so a read-back file can be compared byte for byte;
     * for example, index 300 holds (byte) 300, which is 44.
     */
    private final byte[] audio = new byte[20000];
    /**
     * Counts every request the server handles; the repeat download in downloadsIntoTheCacheOnce
     * relies on it staying at 1.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /** The episode2 answer waits on this after its first bytes. */
    private final CountDownLatch release = new CountDownLatch(1);
    private List<Intent> broadcasts;
    private HttpServer server;
    private String base;
    private Host host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which is read back on the base line below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Any path containing "missing" is answered with 404 and no body, because a length of
            // -1 tells HttpServer to send none.
            int code = path.contains("missing") ? 404 : 200;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // For a 200 the full 20000-byte length is declared up front, even though the body is
            // written in two parts.
            exchange.sendResponseHeaders(code, code == 200 ? audio.length : -1);
            if (code == 200) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(audio, 0, 10000);
                    out.flush();
                    // Only episode2 stalls here after its first 10000 bytes. This keeps its
                    // download in DOWNLOADING until the release latch is counted down, which gives
                    // the cancel and cache-switch tests a window to act in.
                    if (path.contains("episode2")) {
                        release.await();
                    }
                    out.write(audio, 10000, audio.length - 10000);
                } catch (InterruptedException | java.io.IOException e) {
                    // The client went away.
                }
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/podcast/";

        // Every test begins with the service's cache selected as audio_cache.dat, and with the
        // host idled so that the selection has finished.
        start();
        cache.selectCache("audio_cache.dat");
        host.idle();
    }

    /** A new process: a new host, its cache service, and a receiver of the broadcasts. */
    private void start() {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        broadcasts = host.listen(X + "AudioCache.broadcast.DOWNLOADED", X + "AudioCache.broadcast.ALREADY_IN_CACHE",
                X + "AudioCache.broadcast.ERROR", X + "AudioCache.broadcast.DELETED", X + "AudioCache.broadcast.SAVED",
                X + "AudioCache.broadcast.LOADED", X + "FileDownloader.broadcast.PROGRESS");
    }

    @After
    public void tearDown() {
        // Counts the latch down in case a test left an episode2 answer waiting, so the server
        // thread is not blocked when the server stops.
        release.countDown();
        server.stop(0);
    }

    /**
     * Searches from the newest broadcast backwards and matches the action by suffix, so a short
     * name such as "DELETED" finds the latest matching broadcast; it returns null when none has
     * arrived.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().endsWith(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * The service counts as in the foreground until Robolectric records a stopForeground, so an
     * assertFalse of this means that the service left the foreground.
     */
    private boolean foreground() {
        return !shadowOf(cache).isForegroundStopped();
    }

    @Test
    public void downloadsIntoTheCacheOnce() throws Exception {
        String uri = base + "episode1.mp3";
        // download returns true and marks the uri QUEUED at once, before the host runs the fetch,
        // and the download notification is already posted.
        assertTrue(cache.download(uri, false));
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(uri));
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        host.idle();

        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isDownloaded(uri));
        String path = cache.getFilePath(uri);
        assertTrue(path.endsWith("episode1.mp3"));
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        // The last progress broadcast carries the full 20000 bytes, which is the whole body.
        assertEquals(audio.length, last("PROGRESS").getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(X + "extra.FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(X + "extra.TO_PATH"));
        assertFalse(foreground());

        // Cached already: answered from the cache, nothing fetched, no download under way.
        assertTrue(cache.download(uri, false));
        host.idle();
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(X + "extra.FROM_URI"));
        // The second download of a cached uri makes no request: only the first fetch reached the
        // server.
        assertEquals(1, requests.get());
        assertFalse(foreground());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String uri = base + "episode2.mp3";
        cache.download(uri, false);
        // Waits until episode2 is DOWNLOADING, which the server holds after its first 10000 bytes,
        // so the cancel lands in the middle of the transfer.
        host.await(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(uri);
        host.run();
        // The stalled answer is released only after the cancel has been run, so the rest of the
        // body arrives after the cancel. Neither the final file nor its .part file may be left
        // behind.
        release.countDown();
        host.idle();

        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
        assertFalse(foreground());
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        // A 404 and an HTML answer must both end as ERROR, with an ERROR broadcast and no file.
        // The broadcasts are cleared for each name so that last() sees only that attempt.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String uri = base + name;
            broadcasts.clear();
            assertTrue(cache.download(uri, false));
            host.idle();
            assertEquals(name, CacheItem.Status.ERROR, cache.getStatus(uri));
            assertTrue(name, last("AudioCache.broadcast.ERROR") != null);
            assertFalse(name, new File(cache.getFilePath(uri)).exists());
        }
        assertFalse(foreground());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download refuses at once with false and never enters the
        // foreground.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "episode1.mp3", false));
        assertFalse(foreground());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "episode1.mp3";
        cache.download(uri, false);
        host.idle();
        String path = cache.getFilePath(uri);

        assertTrue(cache.deleteCache(uri));
        // The delete reports back asynchronously, so the test waits for the DELETED broadcast
        // before it checks the file and the status, which goes back to READY.
        host.await(() -> last("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
        assertEquals(path, last("DELETED").getStringExtra(X + "extra.TO_PATH"));

        // A delete that reports back after the service is gone still marks its cache.
        cache.download(uri, false);
        host.idle();
        assertTrue(cache.deleteCache(uri));
        broadcasts.clear();
        // Destroying the service before the delete reports back checks that the result still
        // reaches the cache map registered under audio_cache.dat, which findCacheMap looks up
        // statically.
        cache.onDestroy();
        host.await(() -> last("DELETED") != null);
        assertFalse(AudioCacheService.findCacheMap("audio_cache.dat").isDownloaded(uri));
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        String uri = base + "episode1.mp3";
        // Sets progress 5000 and PAUSED directly, so the cache has changed and the save that
        // follows has something to write.
        cache.setProgressAndStatus(uri, 5000, CacheItem.Status.PAUSED);
        Intent save = new Intent(X + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class);
        // putExtra returns the same Intent, so save keeps ONLY_IF_CHANGED when it is sent again
        // below. The second send is skipped because nothing changed.
        host.app.startService(save.putExtra(X + "extra.ONLY_IF_CHANGED", true));
        host.idle();
        assertEquals("audio_cache.dat", last("AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // Nothing changed since: no second save.
        broadcasts.clear();
        host.app.startService(save);
        host.idle();
        assertEquals(null, last("SAVED"));

        // A new process: its service loads the file when it selects the cache.
        start();
        // The new service has not selected a cache yet, so the uri is unknown and reads NONE until
        // selectCache loads the saved file.
        assertEquals(CacheItem.Status.NONE, cache.getStatus(uri));
        cache.selectCache("audio_cache.dat");
        host.idle();
        assertEquals("audio_cache.dat", last("AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
        assertEquals(CacheItem.Status.PAUSED, cache.getStatus(uri));
        assertEquals(5000, cache.getProgress(uri));
    }

    @Test
    public void mergeTakesInTheFeedCacheOnce() throws Exception {
        // Builds a separate map with PAUSED progress 7000 and writes it to Podcast23983_cache.dat,
        // the file that mergeCache is given.
        AudioCacheMap feedCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        feedCache.setProgress(base + "old.mp3", 7000, CacheItem.Status.PAUSED);
        feedCache.writeTo(host.app.getFileStreamPath("Podcast23983_cache.dat"));

        cache.mergeCache("Podcast23983_cache.dat");
        // The merge deletes the merged file, so the test waits for the file to disappear before it
        // checks that progress 7000 and PAUSED came over.
        host.await(() -> !host.app.getFileStreamPath("Podcast23983_cache.dat").exists());
        assertEquals(7000, cache.getProgress(base + "old.mp3"));
        assertEquals(CacheItem.Status.PAUSED, cache.getStatus(base + "old.mp3"));

        cache.mergeCache("Podcast23983_cache.dat");
        // With the file gone, a second merge starts no service, so the feed cache is taken in only
        // once.
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadFinishingAfterACacheSwitchGoesToItsOwnCache() throws Exception {
        String uri = base + "episode2.mp3";
        cache.download(uri, false);
        host.await(() -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADING);
        // Switches caches while episode2 is still stalled, then releases it. The finished download
        // must be recorded in audio_cache.dat, the cache where it began, not in the newly selected
        // one.
        cache.selectCache("other_cache.dat");
        release.countDown();
        host.idle();

        assertEquals(CacheItem.Status.NONE, cache.getStatus(uri));
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Reads the saved file into a fresh map to check what the old cache holds on disk after
        // the switch.
        saved.readFrom(host.app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.isDownloaded(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
        assertEquals(uri, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        assertFalse(foreground());
    }

    @Test
    public void eldestEntryIsEvictedWithItsFile() throws Exception {
        String uri = base + "episode1.mp3";
        cache.download(uri, false);
        host.idle();
        String path = cache.getFilePath(uri);
        // Adds defaultCacheSize() more entries after episode1. This pushes the eldest entry out of
        // the size-bounded map, which also deletes its file, and a DELETED broadcast follows once
        // the host idles.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            cache.setProgress(base + "other" + i + ".mp3", i);
        }
        assertFalse(cache.containsEntry(uri));
        assertFalse(new File(path).exists());
        host.idle();
        assertEquals(uri, last("DELETED").getStringExtra(X + "extra.FROM_URI"));
    }

    @Test
    public void cacheRules() throws Exception {
        // Two uris with the same file name get different cached names.
        AudioCacheMap map = new AudioCacheMap(10, null);
        // Two hosts serve the same file name. The first uri keeps show.mp3, and the second gets
        // the suffix _1 before the extension, so neither overwrites the other.
        String first = map.getDownloadPath("http://a.example.com/x/show.mp3");
        String second = map.getDownloadPath("http://b.example.com/y/show.mp3");
        assertTrue(first.endsWith("/show.mp3"));
        assertTrue(second.endsWith("/show_1.mp3"));

        // A merge keeps this map's own state where it has one.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setProgress("u", 900);
        map.setProgress("u", 100);
        // Both maps hold "u", so the merge keeps this map's 100 and ignores the other map's 900.
        map.mergeFrom(other);
        assertEquals(100, map.getProgress("u"));

        // An unreadable cache file is an error, not an empty cache.
        Files.write(host.app.getFileStreamPath("broken.dat").toPath(), "{".getBytes());
        broadcasts.clear();
        cache.selectCache("broken.dat");
        host.idle();
        assertTrue(last("AudioCache.broadcast.ERROR") != null);
        assertNotEquals(null, AudioCacheService.findCacheMap("broken.dat"));
    }
}
