/*
 * Drives the episode screen activity, with AudioService and AudioCacheService bound through Host,
 * and checks what it shows and how it reacts across play, pause, download, menus and recreation.
 * Each test sets a current playlist through the static playlist manager and then opens the screen
 * on one track. Streaming tests use Robolectric's MediaPlayer with a 60000 ms duration registered
 * per source. Download tests use a local server whose body is held back by the gate semaphore, so
 * each download stage can be observed. After a click, host.run lets the services act before the
 * test asserts.
 */
package cloud.lornevia.quranwadialyamani;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

/** The episode screen with AudioService and AudioCacheService bound through Host. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    /**
     * The first track's uri, which every streaming test plays. playlist() registers it with the
     * media player each time.
     */
    private static final String ONE = "https://example.com/1.mp3";

    private Host host;
    private HttpServer server;
    /** Lets the served file go on, a part a permit. */
    private final Semaphore gate = new Semaphore(0);
    private ActivityController<Podcast23983_Episode> screen;

    @Before
    public void setUp() {
        host = new Host();
        // Marks external storage as mounted before each test, because one test removes it to check
        // the error it causes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        // Releases more permits than any served file waits for, so a handler thread still blocked
        // on the gate can finish before the server stops.
        gate.release(9);
        if (server != null) server.stop(0);
    }

    /** Job 2: title, "n of N", relative date, description or none, total time, cache status. */
    @Test
    public void showsTheEpisode() throws Exception {
        Playlist playlist = playlist(ONE, "https://example.com/2.mp3");
        // The date is two hours earlier, 7200000 ms, in RSS date format, so the screen shows "2
        // hr. ago".
        playlist.items.get(0).date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US)
                .format(new Date(System.currentTimeMillis() - 7200000));
        // A duration of 90 seconds shows as "1:30" and gives the seek bar a maximum of 90000 ms.
        playlist.items.get(0).duration = 90;
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.selectCache("audio_cache.dat");
        cache.setStatus(ONE, CacheItem.Status.DOWNLOADED);
        open(0);
        assertEquals("One", text(R.id.title_text));
        assertEquals("1 of 2", text(R.id.track_text));
        assertEquals("2 hr. ago", text(R.id.date_text));
        assertEquals("About one", text(R.id.description_text));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(90000, seekBar().getMax());
        assertEquals("Downloaded", text(R.id.status_text));

        // Switches the same activity to the second track through a new intent. That track has no
        // date, so the date view is hidden; no description was given, so "No description" shows;
        // and there is no cache status, so the status is empty.
        screen.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
        assertEquals("2 of 2", text(R.id.track_text));
        assertEquals(View.GONE, view(R.id.date_text).getVisibility());
        assertEquals("No description", text(R.id.description_text));
        assertEquals("", text(R.id.status_text));
    }

    /** Job 3: play streams; the time follows; pause shows Paused and blinks the time; play resumes. */
    @Test
    public void streamsPausesAndResumes() throws Exception {
        playlist(ONE);
        open(0);
        click(R.id.play);
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("Streaming", text(R.id.status_text));
        idleFor(3000);
        // After 3000 ms of streaming the seek bar holds 3000 and the time reads "0:03".
        assertEquals(3000, seekBar().getProgress());
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused, the current time toggles every 500 ms: hidden after the first 500 ms and
        // shown again after the next 500 ms.
        idleFor(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        idleFor(500);

        click(R.id.play);
        assertEquals("Streaming", text(R.id.status_text));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        idleFor(1000);
        // Play resumes from 3000, so after 1000 ms more the time reads "0:04".
        assertEquals("0:04", text(R.id.time_current));
    }

    /** Job 4: in Download mode play downloads into the cache, the next play plays the file; errors show. */
    @Test
    public void downloadsThenPlaysTheFile() throws Exception {
        String url = serve();
        downloadMode();
        playlist(url + "a.mp3", url + "missing.mp3");
        open(0);
        // With storage removed, a download-mode play only shows a toast, and the storage is
        // mounted again before the real attempt.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click(R.id.play);
        assertEquals("External storage is not available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        click(R.id.play);
        host.await(() -> text(R.id.status_text).startsWith("Downloading"));
        idleFor(1000); // the downloader reports progress at most every 500 ms
        // One permit lets the server send its second part, 10240 + 5120 = 15360 of 20480 bytes, so
        // the status shows a partial count.
        gate.release();
        host.await(() -> text(R.id.status_text).contains(" of "));
        // The total of 20480 bytes appears as "20.48 kB".
        assertTrue(text(R.id.status_text).matches("Downloading .+ of 20.48 kB"));
        ProgressBar bar = (ProgressBar) view(R.id.download_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // A maximum of 20 and a progress strictly between 0 and 20 are what the bar must show
        // while only part of the file has arrived.
        assertEquals(20, bar.getMax());
        assertTrue(bar.getProgress() > 0 && bar.getProgress() < 20);
        // The second permit sends the last 5120 bytes, so the download completes and the file
        // holds all 20480 bytes.
        gate.release();
        host.await(() -> text(R.id.status_text).equals("Downloaded"));
        assertEquals(View.GONE, bar.getVisibility());
        String path = host.service(AudioCacheService.class).getFilePath(url + "a.mp3");
        assertEquals(20480, new File(path).length());

        // The downloaded file's path is registered as media, so the next play can play it; the
        // status then reads Playing, not Streaming.
        media(path);
        click(R.id.play);
        assertEquals("Playing", text(R.id.status_text));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        // The second track's uri points at missing.mp3, which the server answers with 404, so its
        // download ends with an Error status.
        screen.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
        click(R.id.play);
        host.await(() -> text(R.id.status_text).startsWith("Error"));
    }

    /** Job 5: the options menu's Go to current track, Rewind, Stop, Preferences and Up. */
    @Test
    public void optionsMenu() throws Exception {
        playlist(ONE, "https://example.com/2.mp3");
        Podcast23983_Episode activity = open(0);
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, Go to current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        click(R.id.play);
        idleFor(2000);
        shadowOf(activity).clickMenuItem(R.id.rewind);
        // Rewind takes the seek bar, the time and the cached progress back to 0.
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, host.service(AudioCacheService.class).getProgress(ONE));
        host.run();

        // Another track shows as idle while this one plays, until Go to current track.
        screen.newIntent(new Intent().putExtra("TRACK_INDEX", 1));
        assertEquals("", text(R.id.status_text));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("1 of 2", text(R.id.track_text));
        assertEquals("Streaming", text(R.id.status_text));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());

        idleFor(2000);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());
        assertEquals(0, seekBar().getProgress());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        shadowOf(activity).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Up starts the episode list and finishes the episode screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(Podcast23983.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Job 6: the play button's context menu follows the track's state, and its items act. */
    @Test
    public void contextMenu() throws Exception {
        String uri = serve() + "a.mp3";
        downloadMode();
        playlist(uri);
        open(0);
        // The item titles are compared as the list's toString, so both their order and their count
        // are checked.
        assertEquals("[Stream]", items());
        click(R.id.play);
        host.await(() -> text(R.id.status_text).startsWith("Downloading"));
        assertEquals("[Cancel download]", items());
        // host.run lets the choice reach the services before two permits release the rest of the
        // served file. The server thread can then finish while the status settles on Cancelled.
        choose(13);
        host.run();
        gate.release(2);
        host.await(() -> text(R.id.status_text).equals("Cancelled"));
        assertEquals("[Stream]", items());

        media(uri);
        choose(14);
        host.run();
        assertEquals("Streaming", text(R.id.status_text));
        idleFor(2000);
        assertEquals("[Pause, Stop, Rewind]", items());
        choose(18);
        assertEquals(0, seekBar().getProgress());
        assertEquals(0, host.service(AudioCacheService.class).getProgress(uri));
        choose(17);
        host.run();
        assertEquals(AudioService.State.Stopped, host.service(AudioService.class).getState());

        // After the cancelled attempt, two permits are released before play, so the new download
        // runs through to Downloaded without pausing.
        gate.release(2);
        click(R.id.play);
        host.await(() -> text(R.id.status_text).equals("Downloaded"));
        assertEquals("[Play, Delete]", items());
        String path = host.service(AudioCacheService.class).getFilePath(uri);
        choose(19);
        // The delete reports back asynchronously, so the test waits for the Deleted status before
        // it checks the toast and that the file is gone.
        host.await(() -> text(R.id.status_text).equals("Deleted"));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(path).exists());
    }

    /** Job 7: leaving saves the cache and unbinds; coming back rebinds and shows the saved position. */
    @Test
    public void leavingSavesTheCacheAndComingBackShowsThePosition() throws Exception {
        playlist(ONE);
        open(0);
        click(R.id.play);
        idleFor(3000);
        click(R.id.pause);
        screen.recreate();
        host.idle();
        String saved = new String(Files.readAllBytes(host.app.getFileStreamPath("audio_cache.dat").toPath()));
        // Recreating the screen unbinds it from both services, which accounts for the two unbound
        // connections.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        assertEquals("0:03", text(R.id.time_current));
        // The saved cache file must contain the same progress the recreated seek bar shows. The
        // trailing comma keeps a shorter number from matching the start of a longer one.
        assertTrue(saved.contains("\"progress\":" + seekBar().getProgress() + ","));
    }

    /** Makes the current playlist, tracks "One" and "Two", the first with a description. */
    private static Playlist playlist(String... uris) {
        // Only the first track gets a description; "Two" has none, which is why track 2 shows "No
        // description".
        Playlist playlist = new Playlist.PlaylistExpander("Podcast23983", "Podcast23983").addTracks(uris,
                new String[] {"One", "Two"}, new String[] {"About one"}, null).build();
        Podcast23983_PlaylistManager.setCurrentPlaylist(playlist);
        media(ONE);
        return playlist;
    }

    private Podcast23983_Episode open(int track) throws Exception {
        screen = Robolectric.buildActivity(Podcast23983_Episode.class,
                new Intent(host.app, Podcast23983_Episode.class).putExtra("TRACK_INDEX", track)).setup();
        host.idle();
        return screen.get();
    }

    private void downloadMode() {
        // Sets the default play mode preference to DOWNLOAD, under which play downloads into the
        // cache first and plays the file afterwards.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString(PodcastPreferencesFragment.PREF_DEFAULT_PLAY_MODE, PlayMode.DOWNLOAD.name()).commit();
    }

    /** Serves /a.mp3, 20480 bytes (10240, then 5120 a gate permit), and 404 for other paths. */
    private String serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/a.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares 20480 bytes up front. The loop then sends 10240 bytes at once, followed by
            // two parts of 5120 bytes, each of which waits for one gate permit.
            exchange.sendResponseHeaders(200, 20480);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; i < 3; i++) {
                if (i > 0) gate.acquireUninterruptibly();
                out.write(new byte[i == 0 ? 10240 : 5120]);
                out.flush();
            }
            out.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void media(String source) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(int id) {
        view(id).performClick();
        host.run();
    }

    /** The play button's context menu, built as a long press builds it. */
    private ContextMenuBuilder menu() {
        // A ContextMenuBuilder filled by the play button's createContextMenu yields the same items
        // a long press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen.get());
        view(R.id.play).createContextMenu(menu);
        return menu;
    }

    private String items() {
        ContextMenuBuilder menu = menu();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    private void choose(int id) {
        // Looks the item up by id in a freshly built menu, so the choice depends on the track's
        // current state.
        screen.get().onContextItemSelected(menu().findItem(id));
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private SeekBar seekBar() {
        return (SeekBar) view(R.id.seekbar);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
