/*
 * Plays a Playlist through one MediaPlayer at a time, driven by PLAY, PAUSE and STOP start
 * commands and by bound screens through its public methods. It binds to AudioCacheService to get
 * saved positions and download state: a remote track that is already downloaded plays from its
 * file. Each state change is written back to the cache as a status, pushed to the media session
 * and sent as a local broadcast. While a track plays, the position is broadcast each second from a
 * main-thread handler. When a track completes, the next one starts.
 */
package cloud.lornevia.quranwadialyamani;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a {@link Playlist} with {@link MediaPlayer}. A remote track that the audio
 * cache has downloaded plays from its file; other remote tracks stream.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "cloud.lornevia.quranwadialyamani.";
    private static final String EXTRA = PREFIX + "extra.";

    /** The running service, if any. */
    private static volatile AudioService instance;

    /** Kind of screen that plays through this service (2: a podcast episode screen). */
    int playerType;
    /** Index of the current track in the playlist, -1 when none. */
    int currentIndex = -1;
    /**
     * setState copies this into the playlist's state, so screens that read the playlist see the
     * same value.
     */
    State state = State.Stopped;

    private Playlist playlist;
    /**
     * When false, a prepared track is left Paused instead of starting.
     */
    private boolean playWhenReady = true;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer. getPosition, getDuration and seekTo
     * check it before they touch the player.
     */
    private boolean prepared;
    /**
     * Decides whether Playing is written to the cache as STREAMING or as PLAYING.
     */
    private boolean streaming;
    /** Position (ms) to start from once prepared, -1 for none. */
    private int startPosition = -1;

    /**
     * Main-looper handler that runs the position ticker and the playlist hand-over tasks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    /**
     * Null until the binding to AudioCacheService connects and again after it drops, so every use
     * checks it. A track started before the binding connects gets no saved position.
     */
    private AudioCacheControl cache;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the LocalBinder's serviceRef and is used only through
            // AudioCacheControl.
            cache = (AudioCacheControl) ((LocalBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    /** Sends the position each second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself only while Playing, so a pause or stop ends the loop on the next
            // tick.
            if (state == State.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    /** A running service with no playlist takes the loaded one. */
    static void onPlaylistLoaded(final Playlist loaded) {
        takePlaylist(loaded);
    }

    /** A running service with no playlist takes the expanded one. */
    static void onPlaylistExpanded(final Playlist expanded) {
        takePlaylist(expanded);
    }

    /**
     * Does nothing when no service runs or the playlist is null. The check on service.playlist
     * runs inside the posted task on the main thread, so it sees the value current at that moment.
     */
    private static void takePlaylist(final Playlist newPlaylist) {
        final AudioService service = instance;
        if (service != null && newPlaylist != null) {
            // The playlist manager calls from its worker thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (service.playlist == null) {
                        service.setPlaylist(newPlaylist);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // BIND_AUTO_CREATE creates the cache service if it is not running; cache stays null until
        // onServiceConnected runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        unbindService(cacheConnection);
        // The field is cleared only if it still points at this object, in case a newer service has
        // already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Any action may set the player type; without the extra, the type keeps its current
            // value.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            if ((PREFIX + "audio.action.PLAY").equals(action)) {
                // With no TRACK_INDEX the current track is used. With no SEEK_TO (-1) playback
                // starts from the cache's saved position.
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", currentIndex),
                        intent.getIntExtra(EXTRA + "SEEK_TO", -1));
            } else if ((PREFIX + "audio.action.PAUSE").equals(action)) {
                pause();
            } else if ((PREFIX + "audio.action.STOP").equals(action)) {
                stop();
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    // ---------------- Playback ----------------

    /**
     * Plays the track at index from seekTo (ms), or, when seekTo is -1, from the position the
     * cache saved for it. The current track, when paused, resumes.
     */
    private void play(final int index, final int seekTo) {
        // Nothing happens without a playlist or for an index that the playlist rejects.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // For the same track with a live player, this only seeks and/or resumes without rebuilding
        // the player. A player that is still Preparing just has its start position replaced
        // through seekTo.
        if (index == currentIndex && player != null && state != State.Stopped) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        releasePlayer();
        currentIndex = index;
        playlist.currentIndex = index;
        final AudioItem item = playlist.getItem(index);
        // Example: seekTo 5000 starts at 5 s. seekTo -1 takes the cache's saved progress, which is
        // -1 for an unknown uri and so starts from the beginning in onPrepared.
        startPosition = seekTo >= 0 ? seekTo : (cache != null ? cache.getProgress(item.uri) : -1);
        streaming = item.isRemote();
        String path = item.uri;
        // A remote uri plays from the cached file only when the cache reports it downloaded and
        // the file still exists on disk; otherwise it streams.
        if (streaming && cache != null && cache.isDownloaded(item.uri)
                && new File(cache.getFilePath(item.uri)).exists()) {
            path = cache.getFilePath(item.uri);
            streaming = false;
        } else if (item.uri.startsWith("file:")) {
            // file: uris are turned into plain paths for setDataSource(String).
            path = Uri.parse(item.uri).getPath();
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // android.resource uris need the Context overload of setDataSource.
            if (item.isResource()) {
                player.setDataSource(this, Uri.parse(item.uri));
            } else {
                player.setDataSource(path);
            }
            setState(State.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // A failed setDataSource or prepareAsync takes the same path as a playback error:
            // stop, ERROR status, ERROR broadcast.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // The position is broadcast once here because the one-second ticker stops after the pause.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
            broadcastPosition();
        }
    }

    private void stop() {
        releasePlayer();
        // When already stopped, this skips sending Stopped again and rewriting the cache status.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        prepared = true;
        // A position of 0 or less starts at the beginning. The position is cleared so that it
        // applies only once.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = -1;
        if (playWhenReady) {
            mediaPlayer.start();
            setState(State.Playing);
        } else {
            setState(State.Paused);
        }
    }

    /** Moves on to the next track; stops after the last. */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // The finished track is stopped, which writes STOPPED to the cache. After the last track,
        // the service stays Stopped.
        stop();
        final int next = currentIndex + 1;
        if (playlist != null && playlist.isValidIndex(next)) {
            // TRACK_CHANGED is sent before play starts the next track and sends its own state
            // changes.
            final Intent intent = broadcastIntent("TRACK_CHANGED");
            intent.putExtra(EXTRA + "TRACK_INDEX", next);
            playlist.currentIndex = next;
            broadcaster.sendBroadcast(intent);
            play(next, -1);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        // The uri is read before stop so the ERROR status goes to the failed track. ERROR is set
        // after stop so it replaces the STOPPED status that stop wrote. Returning true tells
        // MediaPlayer the error is handled, so onCompletion is not called as well.
        final String uri = getCurrentItem().uri;
        stop();
        if (cache != null) {
            cache.setStatus(uri, CacheItem.Status.ERROR);
        }
        broadcaster.sendBroadcast(broadcastIntent("ERROR"));
        return true;
    }

    private void setState(final State newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        final AudioItem item = getCurrentItem();
        // Preparing writes no cache status, and neither does the empty item used when no track is
        // current.
        if (cache != null && item.uri.length() > 0) {
            if (newState == State.Playing) {
                cache.setStatus(item.uri, streaming ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
            } else if (newState == State.Paused) {
                cache.setStatus(item.uri, CacheItem.Status.PAUSED);
            } else if (newState == State.Stopped) {
                cache.setStatus(item.uri, CacheItem.Status.STOPPED);
            }
        }
        final int playbackState = newState == State.Playing ? PlaybackState.STATE_PLAYING
                : newState == State.Paused ? PlaybackState.STATE_PAUSED
                : newState == State.Preparing ? PlaybackState.STATE_BUFFERING : PlaybackState.STATE_STOPPED;
        // The position is clamped to 0 because getPosition returns -1 before preparation.
        MediaControl.getSession(this).setPlaybackState(new PlaybackState.Builder()
                .setState(playbackState, Math.max(getPosition(), 0), 1f).build());
        // Any pending tick is removed first so that only one ticker loop runs.
        if (newState == State.Playing) {
            handler.removeCallbacks(positionUpdater);
            handler.postDelayed(positionUpdater, 1000);
        }
        final Intent intent = broadcastIntent("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        // CURRENT_ITEM is an empty AudioItem when no track is current.
        intent.putExtra(EXTRA + "CURRENT_ITEM", item);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        final Intent intent = broadcastIntent("POSITION_CHANGED");
        intent.putExtra(EXTRA + "FILE", getCurrentItem().uri);
        intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcastIntent(final String event) {
        final Intent intent = new Intent(PREFIX + "broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    // ---------------- For bound screens ----------------

    public int getPlayerType() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes newPlaylist; a different playlist (by {@link Playlist#isSame}) stops what plays.
     */
    public void setPlaylist(final Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        // A null or different playlist stops playback and clears the index. The same playlist held
        // in a new object takes over the current index and state, so playback continues.
        if (newPlaylist == null || !newPlaylist.isSame(playlist)) {
            stop();
            currentIndex = -1;
        } else {
            newPlaylist.currentIndex = currentIndex;
            newPlaylist.state = state;
        }
        playlist = newPlaylist;
    }

    public void setPlayWhenReady(final boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while the current track plays (or pauses) from its remote uri. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /** True while the current track plays (or pauses) from a local file. */
    public boolean isPlayingLocal() {
        return player != null && !streaming;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, 0 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public void seekTo(final int position) {
        if (prepared) {
            player.seekTo(position);
            broadcastPosition();
        } else {
            // Before preparation the position is stored and then applied in onPrepared.
            startPosition = position;
        }
    }

    /** The current track; an empty item when none. */
    public AudioItem getCurrentItem() {
        final AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;
        return item != null ? item : new AudioItem();
    }
}
