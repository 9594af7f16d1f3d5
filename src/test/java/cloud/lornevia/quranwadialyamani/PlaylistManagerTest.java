/*
 * Tests the playlist manager service by starting it with intents through Host, which runs the
 * service and its worker thread, and by reading the local broadcasts it sends back. Each test gets
 * a fresh Host and a list of the five broadcasts. send requires that no broadcast is left unread,
 * then starts the intent and idles, and take removes the oldest broadcast and checks its action.
 * Loading, expanding and saving are checked by round-tripping playlists through files. The cancel
 * tests hold the worker mid-task, blocked on a named pipe or paused before dispatch, so that a
 * cancel lands while work is under way.
 */
package cloud.lornevia.quranwadialyamani;

import static cloud.lornevia.quranwadialyamani.Podcast23983_PlaylistManager.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the manager's extra keys; a test adds a key name such as FILENAME or
     * MAX_AGE_MILLISECS to set an extra directly on an intent.
     */
    private static final String EXTRA = "cloud.lornevia.quranwadialyamani.PlaylistManager.extra.";
    private Host host;
    /**
     * Broadcasts received and not yet taken, oldest first; send fails unless this is empty, so
     * each test must take every broadcast it causes.
     */
    private List<Intent> got;

    @Before
    public void listen() {
        // A new Host per test clears the app's static state and creates the bound services afresh.
        host = new Host();
        got = host.listen(getPrefix() + "broadcast.PLAYLIST_LOADED", getPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
                getPrefix() + "broadcast.PLAYLIST_EXPANDED", getPrefix() + "broadcast.PLAYLIST_SAVED", BROADCAST_ERROR);
    }

    @Test
    public void loadsPlaylistSavedEarlier() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("feed", "Feed");
        Playlist saved = expander.addTracks(new String[] {"http://h/a.mp3", "http://h/b.mp3"},
                new String[] {"A", "B"}, null, null).build();
        save(saved, "p.dat");
        // Cleared so that the playlist can only come from the file, not from memory.
        setCurrentPlaylist(null);

        send(createLoadIntent(host.app, "p.dat"));
        // The broadcast names the playlist by the id given as the expander's first argument.
        assertEquals("feed", take("PLAYLIST_LOADED").getStringExtra(NAME_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, getStatus(host.app));
        Playlist loaded = getCurrentPlaylist();
        assertTrue(loaded.isSame(saved));
        assertEquals("B", loaded.getItem(1).title);
        // The audio service, running without a playlist, takes the loaded one.
        assertSame(loaded, host.service(AudioService.class).getPlaylist());
    }

    @Test
    public void loadWithoutPlaylistSaysWhy() throws Exception {
        send(createLoadIntent(host.app, "none.dat"));
        assertEquals("NOT_FOUND", take("PLAYLIST_NOT_LOADED").getStringExtra(NAME_STATUS));
        // A null or empty filename ends in an ERROR broadcast rather than PLAYLIST_NOT_LOADED.
        for (String name : new String[] {null, ""}) {
            send(createLoadIntent(host.app, name));
            assertEquals("ERROR_LOADING", take("ERROR").getStringExtra(NAME_STATUS));
        }

        // A file cut short is no playlist.
        try (FileOutputStream out = host.app.openFileOutput("p.dat", 0)) {
            out.write("{\"timestamp\":".getBytes());
        }
        send(createLoadIntent(host.app, "p.dat"));
        take("PLAYLIST_NOT_LOADED");
        // A failed load leaves no current playlist behind.
        assertEquals(null, getCurrentPlaylist());

        // With a maximum age, a file older than it is stale.
        save(new Playlist.PlaylistExpander("feed", "Feed").build(), "p.dat");
        send(createLoadIntent(host.app, "p.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        take("PLAYLIST_LOADED");
        // The file is now older than 1 ms but younger than the 60000 ms limit used just before.
        Thread.sleep(5);
        send(createLoadIntent(host.app, "p.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", take("PLAYLIST_NOT_LOADED").getStringExtra(NAME_STATUS));
    }

    @Test
    public void expandsHeaderWithFeedTracksAndSavesIt() throws Exception {
        Playlist.PlaylistExpander header = new Playlist.PlaylistExpander("Podcast23983", "Podcast23983");
        header.title = "Title";
        header.author = "Author";
        header.description = "About";
        header.imageUrl = "http://h/i.png";
        setCurrentPlaylist(header.build());

        // One expand intent causes two broadcasts, EXPANDED and then SAVED, in the order that take
        // checks them.
        send(createExpandIntent(host.app, "f.dat", R.array.Podcast23983_files, R.array.Podcast23983_titles,
                R.array.Podcast23983_descriptions, R.array.Podcast23983_track_types, true));
        assertEquals("Podcast23983", take("PLAYLIST_EXPANDED").getStringExtra(NAME_PLAYLIST_ID));
        take("PLAYLIST_SAVED");
        Playlist expanded = getCurrentPlaylist();
        // The audio service, running without a playlist, takes the expanded one.
        assertSame(expanded, host.service(AudioService.class).getPlaylist());
        String[] files = host.app.getResources().getStringArray(R.array.Podcast23983_files);
        String[] titles = host.app.getResources().getStringArray(R.array.Podcast23983_titles);
        String[] descriptions = host.app.getResources().getStringArray(R.array.Podcast23983_descriptions);
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = expanded.getItem(i);
            // Each item comes from the resource arrays at its own index, with the type audio/mpeg.
            assertEquals(Arrays.asList(files[i], titles[i], descriptions[i], "audio/mpeg"),
                    Arrays.asList(item.uri, item.title, item.description, item.type));
        }

        setCurrentPlaylist(null);
        send(createLoadIntent(host.app, "f.dat"));
        take("PLAYLIST_LOADED");
        Playlist loaded = getCurrentPlaylist();
        assertTrue(loaded.isSame(expanded));
        // The header's fields survive the save to f.dat and the load back from it.
        assertEquals(Arrays.asList("Title", "Author", "About", "http://h/i.png"),
                Arrays.asList(loaded.title, loaded.author, loaded.description, loaded.imageUrl));
    }

    @Test
    public void cancelDuringLoadEndsIt() throws Exception {
        // The load waits on a pipe for its content, so the cancel comes while it reads.
        File pipe = host.app.getFileStreamPath("pipe.dat");
        pipe.getParentFile().mkdirs();
        // Opening a FIFO for reading blocks until a writer opens it, so the load stays inside
        // FileInputStream.open; the system must provide mkfifo.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Thread worker = worker();
        // startService instead of send, because Host.idle would wait on the blocked worker and
        // fail after ten seconds.
        host.app.startService(createLoadIntent(host.app, "pipe.dat"));
        // Host.await keeps calling run, so the load intent reaches the worker, until the worker's
        // stack is inside the open call.
        host.await(() -> Arrays.toString(worker.getStackTrace()).contains("FileInputStream.open"));
        assertTrue(isLoadingOrExpanding(host.app));
        assertFalse(isExpanding(host.app) || isSavingOrExpanding(host.app));

        cancel();
        // Opening the pipe for writing frees the blocked open, and closing it gives the reader end
        // of file.
        new FileOutputStream(pipe).close();
        end(worker);
        assertEquals("CANCELLED_LOADING", take("ERROR").getStringExtra(NAME_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(host.app));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void cancelDuringExpansionEndsIt() throws Exception {
        // The current playlist has no tracks yet.
        setCurrentPlaylist(new Playlist.PlaylistExpander("feed", "Feed").build());
        // The worker holds as it takes up the expansion, so the cancel comes once it has begun.
        Thread worker = worker();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        // Looper logs a line beginning ">>>>>" before each dispatch on the worker thread, so
        // blocking in the logger holds the worker just before it handles the expand intent.
        workerLooper().setMessageLogging(line -> {
            if (line.startsWith(">>>>>") && started.getCount() > 0) {
                started.countDown();
                try {
                    cancelled.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        host.app.startService(createExpandIntent(host.app, "f.dat", R.array.Podcast23983_files,
                R.array.Podcast23983_titles, R.array.Podcast23983_descriptions, R.array.Podcast23983_track_types, true));
        // run hands the expand intent to onStartCommand, which queues it for the worker.
        host.run();
        assertTrue(started.await(10, TimeUnit.SECONDS));

        cancel();
        // Freed only after the cancel has been made, so the expansion begins with it already in
        // place.
        cancelled.countDown();
        end(worker);
        Intent error = take("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(NAME_STATUS));
        assertEquals("feed", error.getStringExtra(NAME_PLAYLIST_ID));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(host.app));
        assertFalse(isExpanding(host.app));
        // The cancelled expansion leaves the current playlist with no items.
        assertEquals(0, getCurrentPlaylist().size());
    }

    private void save(Playlist playlist, String filename) throws Exception {
        setCurrentPlaylist(playlist);
        send(new Intent(getPrefix() + "action.SAVE", null, host.app, Podcast23983_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename));
        take("PLAYLIST_SAVED");
        assertTrue(host.app.getFileStreamPath(filename).exists());
    }

    private void send(Intent intent) throws InterruptedException {
        // Stops a test from mixing up an earlier broadcast with the one this intent causes.
        assertEquals("broadcasts left", 0, got.size());
        host.app.startService(intent);
        host.idle();
    }

    private Intent take(String broadcast) {
        assertFalse("no broadcast", got.isEmpty());
        Intent intent = got.remove(0);
        assertEquals(getPrefix() + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private Looper workerLooper() {
        // The IntentService's worker looper is read by reflection; host.service creates the
        // manager first if it is not yet running.
        return ReflectionHelpers.getField(host.service(Podcast23983_PlaylistManager.class), "mServiceLooper");
    }

    private Thread worker() {
        return workerLooper().getThread();
    }

    private void cancel() {
        host.app.startService(new Intent(getPrefix() + "action.CANCEL", null, host.app,
                Podcast23983_PlaylistManager.class));
        // run rather than idle, since idle would wait on a worker that is held.
        host.run();
    }

    /** Waits for the cancelled worker to finish and delivers what it sent; nothing else is sent. */
    private void end(Thread worker) throws InterruptedException {
        // Waits at most ten seconds; the assertion fails if the worker is still alive.
        worker.join(10000);
        assertFalse(worker.isAlive());
        // Idles the main looper so that broadcasts queued by the worker are delivered.
        host.run();
        assertEquals(1, got.size());
    }
}
