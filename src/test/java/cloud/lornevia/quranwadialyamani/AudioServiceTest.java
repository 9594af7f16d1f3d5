/*
 * Exercises AudioService as the episode screen drives it: PLAY, PAUSE and STOP intents go to the
 * service, and Robolectric's MediaPlayer plays media whose durations are registered up front.
 * Broadcasts collect in got in the order they arrive, and next() consumes them one at a time, so
 * each test asserts both the events and their order. Time moves only when advance idles the main
 * looper. Each test also checks the status that AudioCacheService records for the track.
 */
package cloud.lornevia.quranwadialyamani;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix joined to every action and extra name used here.
     */
    private static final String P = "cloud.lornevia.quranwadialyamani.";
    private static final String A = "http://h/a.mp3";
    private static final String B = "http://h/b.mp3";
    /**
     * setUp gives every test a playlist of the two uris in A and B, in that order, so track index
     * 0 is A and index 1 is B.
     */
    private Host host;
    private AudioService audio;
    private AudioCacheService cache;
    private List<Intent> got;

    @Before
    public void start() throws Exception {
        host = new Host();
        got = host.listen(P + "broadcast.STATE_CHANGED", P + "broadcast.POSITION_CHANGED",
                P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
        audio = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
        // As the episode screen does once bound.
        audio.setPlaylist(new Playlist.PlaylistExpander("feed", "Feed")
                .addTracks(new String[] {A, B}, null, null, null).build());
        host.idle();
    }

    @Test
    public void playsStreamingOrFromDownloadedFile() throws Exception {
        media(A, 10000);
        // Starts track 0 at 3000 ms, so the position reads 3000 as soon as playing begins. After
        // advance(1000) the position broadcast carries 3000 + 1000 = 4000.
        play(0, 3000);
        next("STATE_CHANGED", "Preparing");
        Intent playing = next("STATE_CHANGED", "Playing");
        // The player type sent by play(), 2, comes back in the Playing broadcast.
        assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals(A, playing.<AudioItem>getParcelableExtra(P + "extra.CURRENT_ITEM").uri);
        assertEquals(3000, audio.getPosition());
        assertEquals(CacheItem.Status.STREAMING, cache.getStatus(A));
        assertTrue(audio.isStreaming());
        advance(1000);
        assertEquals(4000, next("POSITION_CHANGED", null).getIntExtra(P + "extra.SEEK_POSITION", 0));

        // Downloaded, B plays from the file that the cache holds.
        File file = new File(host.app.getFilesDir(), "b.mp3");
        assertTrue(file.createNewFile());
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath(B, file.getPath());
        map.setCached(B, true);
        // Registers the map under audio_cache.dat before selectCache, so selecting it finds B
        // already marked as cached with a file path.
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        cache.selectCache("audio_cache.dat");
        // The media is registered under the file path, not under B's uri, because a downloaded
        // track plays from its file.
        media(file.getPath(), 10000);
        play(1, 0);
        assertEquals(AudioService.State.Playing, audio.getState());
        assertTrue(audio.isPlayingLocal());
        assertEquals(CacheItem.Status.PLAYING, cache.getStatus(B));
    }

    @Test
    public void pausesResumesSeeksAndStops() throws Exception {
        media(A, 10000);
        play(0, -1);
        advance(2000);
        got.clear();
        send("PAUSE");
        next("STATE_CHANGED", "Paused");
        assertEquals(2000, next("POSITION_CHANGED", null).getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(CacheItem.Status.PAUSED, cache.getStatus(A));
        advance(3000);
        // While the track is paused, 3000 ms pass and the position stays at 2000.
        assertEquals(2000, audio.getPosition());

        play(0, -1);
        next("STATE_CHANGED", "Playing");
        advance(1000);
        // Resuming continues from 2000, so 1000 ms later the position is 3000.
        assertEquals(3000, audio.getPosition());
        got.clear();
        audio.seekTo(7000);
        // advance(0) runs only the work already queued, which is enough for the seek to complete
        // and broadcast a position.
        advance(0);
        next("POSITION_CHANGED", null);
        assertEquals(7000, audio.getPosition());

        got.clear();
        send("STOP");
        next("STATE_CHANGED", "Stopped");
        assertEquals(CacheItem.Status.STOPPED, cache.getStatus(A));
    }

    @Test
    public void movesToNextTrackOnCompletionAndStopsAfterLast() throws Exception {
        media(A, 1000);
        media(B, 1000);
        play(0, -1);
        got.clear();
        // Both tracks last 1000 ms, so this advance reaches the end of A. A is then STOPPED,
        // TRACK_CHANGED names index 1, and B goes through Preparing to Playing.
        advance(1000);
        next("STATE_CHANGED", "Stopped");
        assertEquals(CacheItem.Status.STOPPED, cache.getStatus(A));
        assertEquals(1, next("TRACK_CHANGED", null).getIntExtra(P + "extra.TRACK_INDEX", -1));
        next("STATE_CHANGED", "Preparing");
        next("STATE_CHANGED", "Playing");
        assertEquals(B, audio.getCurrentItem().uri);

        // B is the last track, so its completion ends in Stopped with no further TRACK_CHANGED.
        advance(1000);
        next("STATE_CHANGED", "Stopped");
        assertEquals(CacheItem.Status.STOPPED, cache.getStatus(B));
    }

    @Test
    public void playerErrorIsReported() throws Exception {
        // Makes setting A as the data source throw an IOException. The service must broadcast
        // ERROR, mark A as ERROR in the cache and end in Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException());
        play(0, -1);
        next("ERROR", null);
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(A));
        assertEquals(AudioService.State.Stopped, audio.getState());
    }

    private static void media(String source, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private void play(int index, int seekTo) throws InterruptedException {
        // A seekTo of -1 is what the tests pass when playback should start without a chosen
        // position.
        send("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.SEEK_TO", seekTo)
                .putExtra(P + "extra.PLAYER_TYPE", 2));
    }

    private void send(String action, Intent extras) throws InterruptedException {
        host.app.startService(new Intent(P + "audio.action." + action, null, host.app, AudioService.class)
                .putExtras(extras));
        host.idle();
    }

    private void send(String action) throws InterruptedException {
        send(action, new Intent());
    }

    private static void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Takes the next broadcast, which must be of event (and state, when given). */
    private Intent next(String event, String state) {
        assertFalse("no broadcast", got.isEmpty());
        // Removing the head of the list means a later call checks the broadcast that came next.
        Intent intent = got.remove(0);
        assertEquals(P + "broadcast." + event, intent.getAction());
        if (state != null) {
            assertEquals(state, intent.getStringExtra(P + "extra.STATE"));
        }
        return intent;
    }
}
