/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, delete,
 * rewind and share it through buttons, a seek bar, an options menu and a long-press context menu.
 * Playback goes through a bound AudioService, and download status and saved positions come from a
 * bound AudioCacheService. Both bindings and three local broadcast receivers are set up in onStart
 * and torn down in onStop. Broadcasts from the player, the cache and the downloader are filtered
 * so that only those about the displayed track, the item at trackIndex in playlist, change the
 * screen. showTrack is the central refresh: it fills in the episode text, then re-derives the
 * status line, seek position, menu visibility and play/pause buttons from the cache and the
 * player. Download and delete actions call the bound cache service directly when it is connected,
 * and otherwise send an Intent to start it.
 */
package cloud.lornevia.quranwadialyamani;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Player screen for a single episode of the Podcast23983 feed.
 */
public class Podcast23983_Episode extends AndromoActivity {

    /**
     * Static, so every instance of this screen shares one checker; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Static flag shared by all instances. It gates the download and download-and-play context
     * entries and the download, cancel and delete options items. When it is false,
     * onPrepareOptionsMenu hides those options items.
     */
    private static boolean downloadAndPlayEnabled;

    /**
     * Position of this feed's activity class in activity_000_classes. It stays -1 until the search
     * in onCreate finds a match, and showTrack passes it to ActivityNames.get.
     */
    int classIndex = -1;
    /**
     * Null until taken from Podcast23983_PlaylistManager or adopted from the audio service. It may
     * be swapped for the service's own instance when both describe the same playlist, so the two
     * share one current index.
     */
    private Playlist playlist = null;
    /**
     * Index of the episode on screen; -1 means none yet. showTrack sets it only after the playlist
     * has an item at the new index, and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;
    /**
     * Replaced in every onStart by the preference value. The play button and the context "play"
     * entry use it, while the context "stream" entry forces STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * All three receivers are registered and unregistered through this instance, so they only hear
     * broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // UI elements
    private MenuItem gotoTrackItem = null;
    /**
     * These menu references are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every update checks them for null first.
     */
    private MenuItem downloadItem = null;
    private MenuItem cancelDownloadItem = null;
    private MenuItem deleteItem = null;

    /**
     * Created with the activity on the main thread. It is used only to restore the status line
     * some time after a deletion notice.
     */
    private final Handler uiHandler = new Handler();

    // Foreground colors
    private int toolbarColor;
    /**
     * Default foreground tint. It is replaced by the toolbar theme's foreground color or by the
     * swatch's body text color in applyToolbarTint.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Flipped on every blinker tick, so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkOn;

    // Playback controls
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private ProgressBar downloadProgress;
    /**
     * Kept as fields so updatePlayPauseButtons can put the same listener instance on the whole
     * buttons area that the visible button uses.
     */
    private final PlayClickListener playClickListener = new PlayClickListener();
    private final PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Set only after onServiceConnected gets a non-null service from the binder reference. Every
     * use is guarded against null because onStop and onServiceDisconnected clear it.
     */
    private AudioService audioService;
    private boolean audioServiceBound;
    /**
     * Set as soon as bindService is called. This stops onStart and startAudioService from binding
     * a second time while the first connection is still pending.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioReceiver;

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Set when the cache service is started and bound. onStop clears it, so the next onStart
     * starts and binds again.
     */
    private boolean cacheStartRequested;
    private AudioCacheServiceReceiver cacheReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Decides on connection whether to give this screen's playlist to the player, adopt the
     * player's playlist, or leave the player alone, then syncs the seek bar, menu and blink state.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a LocalBinder. Its serviceRef can yield null, in which
            // case nothing is marked bound and the screen keeps working without the player.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            if (audioService != null) {
                audioServiceBound = true;
                // The seek bar is refreshed before the playlist decision, so a track already live
                // in the service shows its position right away.
                updateSeekBar();

                if (playlist != null) {
                    // Check if a playlist is already playing (e.g. app restart)
                    Playlist activePlaylist = audioService.getPlaylist();
                    // Four cases. An empty service gets our playlist. The same playlist is adopted
                    // as-is. A different playlist that is preparing, playing or paused is left
                    // untouched. A different playlist that is stopped or finished is replaced by
                    // ours.
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        // No playlist - start fresh with our episode
                        audioService.setPlaylist(playlist);
                        // Player type 2 is the same value sent as PLAYER_TYPE in the bind and play
                        // intents, and the state receiver ignores broadcasts for any other type.
                        audioService.playerType = 2;
                    } else if (playlist.isSame(activePlaylist)) {
                        // Same playlist - switch activity reference
                        playlist = activePlaylist;
                        // Don't touch audio/state - it's already correct
                    } else if (activePlaylist.state == AudioService.State.Preparing
                            || activePlaylist.state == AudioService.State.Playing
                            || activePlaylist.state == AudioService.State.Paused) {
                        // Different episode is actively playing/preparing/paused
                        // Do NOT override the audio
                    } else {
                        // Different playlist but stopped/completed - start ours
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidating the menu makes onPrepareOptionsMenu recompute the go-to-track
                    // and download items now that the playlist is known to the player.
                    supportInvalidateOptionsMenu();

                    // After a rebind, this brings back the paused look (the blinking time) when
                    // the player is paused on exactly this track.
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.State.Paused) {
                        AudioItem currItem = playlist.getCurrentItem();
                        if (currItem != null
                                && currItem.isSame(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                } else {
                    // With no playlist of our own, the service's playlist is adopted only if it
                    // was started by player type 2 and belongs to this feed. That means its
                    // recorded activity class equals this class, or its feedName is a substring of
                    // this class name.
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist != null && activePlaylist.size() > 0) {
                        String thisFeedActivity = Podcast23983_Episode.this.getClass().getName();
                        if ((audioService.getPlayerType() == 2)
                                && ((thisFeedActivity.equals(activePlaylist.activityClassName))
                                || (thisFeedActivity.contains(activePlaylist.feedName)))) {
                            playlist = activePlaylist;
                            // Displays whatever index the adopted playlist is currently on.
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away. Clearing the reference makes all the
            // audioService null checks skip player work.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connection it selects the shared cache, merges this feed's cache into it, then restores
     * the status line, saved position and menu items for the displayed track.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            // Marked bound even if serviceRef yields null, so onStop still unbinds this
            // connection. cacheService then stays null and the cache work below is skipped.
            cacheBound = true;

            if (cacheService != null) {
                // Select the shared cache and merge this feed's cache into it
                cacheService.selectCache("audio_cache.dat");
                cacheService.mergeCache("Podcast23983_cache.dat");

                // Restore the status and saved position of this episode
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(trackIndex);
                    if (cacheItem != null) {
                        // Puts the cache's stored status for the displayed track into the status
                        // line.
                        updateCacheStatus(cacheItem.uri);
                        // Don't restore the saved position if this track is the one being played
                        boolean isCurrentAudioFile = false;
                        // When this track is the one the player is on, the seek bar already shows
                        // the live position from updateSeekBar. A saved value restored here would
                        // overwrite it.
                        if (audioService != null && playlist != null
                                && playlist.isSame(audioService.getPlaylist())
                                && audioService.currentIndex == trackIndex) {
                            isCurrentAudioFile = true;
                        }
                        if (!isCurrentAudioFile) {
                            restoreDownloadProgress(cacheItem.uri);
                        }
                    }
                    // Menu visibility depends on cache status, which was unknown until this
                    // connection existed.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    // ---------------- Blinker ----------------

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current-time label according to blinkOn and then flips
            // it, so two ticks make one on/off cycle.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar once a second for the live track. It reschedules itself through
     * seekBar.postDelayed only while playing, and the loop ends on pause, when the service goes,
     * or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying()
                    || audioService.isPaused())) {
                // Per-track isolation: only update seekbar from live playback data
                // if the playing track is THIS activity's track.
                boolean samePlaylist = playlist != null
                        && playlist.isSame(audioService.getPlaylist());
                boolean isCurrentTrackLive = samePlaylist
                        && audioService.currentIndex == trackIndex;

                if (isCurrentTrackLive) {
                    // Positions are milliseconds, matching the seek bar maximum from getDuration
                    // and the formatMillis labels. A value of 0 or less is shown as "0:00".
                    int seekPosition = audioService.getPosition();
                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(FormatUtils.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                // When paused, the loop is not rescheduled. updateSeekBar posts it again when a
                // Playing state arrives.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // ---------------- Activity lifecycle ----------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Inflates the controls, wires the buttons, finds classIndex, restores or reads the
        // requested track, loads ads and applies the theme tint. Binding and receivers wait until
        // onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast23983_activity_title);

        {
            // Swaps the music_controls stub for the episode_controls layout. NO_ID lets the
            // inflated root keep whatever id its own layout gives it.
            ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.episode_controls);
                viewStub.setInflatedId(View.NO_ID);
                View inflated = viewStub.inflate();
                // If inflation produced no view, the stub is hidden so it takes no space.
                if (inflated == null) {
                    viewStub.setVisibility(View.GONE);
                }
            }
        }

        // Each view is looked up only when its field is still null. updatePlayPauseButtons repeats
        // this lazy pattern, so either method can run first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on the play button, the pause button or the buttons area opens
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Finds this feed's position by comparing package name + "." + each entry with the feed's
        // full class name. For example, an entry "Podcast23983" at position 4 sets classIndex to
        // 4. The arrays are scanned from last to first, and the scan stops at the first array that
        // matches.
        if (this.classIndex == -1) {
            // Find the index of the feed activity in the classes array
            int[] classesArrayIdArray = new int[] { R.array.activity_000_classes };
            for (int arrayIdx = classesArrayIdArray.length - 1; arrayIdx >= 0; arrayIdx--) {
                String[] classes = getResources().getStringArray(classesArrayIdArray[arrayIdx]);
                String activityClassBase = getPackageName() + ".";
                int index = -1;
                for (int i = 0, n = classes.length; i < n; i++) {
                    if ("cloud.lornevia.quranwadialyamani.Podcast23983".equals(activityClassBase + classes[i])) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    this.classIndex = index;
                    break;
                }
            }
        }

        // Restores the displayed index saved by onSaveInstanceState. Bundle.getInt returns 0 if
        // the key is absent.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) showTrack(trackIndex);
            }
        }

        // The TRACK_INDEX extra only decides the track when no index has been restored yet.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent startingIntent = getIntent();
                if (startingIntent != null) {
                    int ti = startingIntent.getIntExtra("TRACK_INDEX", -1);
                    this.playlist = Podcast23983_PlaylistManager.getCurrentPlaylist();
                    showTrack(ti);
                }
            }
        }

        ContentAdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarTint to derive the tint from the toolbar theme until a swatch
        // arrives.
        applyToolbarTint(-1);
    }

    /**
     * An rgb of -1 means no swatch color. The backgrounds are then left alone, but the tint is
     * still applied, falling back to the theme when bodyTextColor is also -1.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int bodyTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(bodyTextColor);
    }

    /**
     * -1 is a sentinel for "use the toolbar theme's foreground". If the theme attribute resolves
     * to 0, tintColor keeps its previous value. The result is then applied to both icons and five
     * text views.
     */
    private void applyToolbarTint(int tintColorValue) {
        if (tintColorValue == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColorValue = ThemeUtils.getForegroundColor(ThemeUtils.getThemeContext(this, toolbarTheme));
                tintColor = tintColorValue;
            }
        } else {
            tintColor = tintColorValue;
        }
        ImageView img;
        img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            // SRC_IN keeps the icon's shape (its alpha) and replaces its colors with tintColor.
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * startService delivers the play command. Binding here lets the connection callback adopt the
     * playlist later, and when already bound the seek bar is resynced at once.
     */
    private void startAudioService(Intent service) {
        startService(service);
        if (!audioServiceBound) {
            audioBindRequested = true;
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    // ==================== Activity override methods ====================

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the music_controls stub and the episode views looked up
        // throughout this class.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast23983_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Builds the long-press menu with ids 11 to 19, which map to the cases in
     * onContextItemSelected. Which entries appear depends on whether the file can be played
     * locally or still has to be fetched.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Without the cache service or a playlist, the menu shows only its header.
        if (cacheService == null || playlist == null) return;

        AudioItem trackItem = playlist.getItem(trackIndex);
        // A missing item, a local item or an already downloaded file gets playback entries. A
        // remote file that is not downloaded gets download and stream entries.
        if (trackItem == null || !trackItem.isRemote() || cacheService.isDownloaded(getCurrentFileUri())) {
            // With no audio service, isCurrentTrackActive is false, so the condition
            // short-circuits before audioService is used and only play is offered.
            if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            } else {
                // Play appears unless this track is live and playing. Pause appears only while it
                // is playing, and stop while it is playing or paused.
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackActive() && (audioService.isPlaying()
                        || audioService.isPaused()))
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }

        } else {

            // Both download entries need the flag and a cache status other than QUEUED,
            // DOWNLOADING, DOWNLOADED or PLAYING. A NONE status, for example, passes.
            if (downloadAndPlayEnabled && canDownloadFile(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel is offered for QUEUED or DOWNLOADING. With the flag on, this makes it
            // mutually exclusive with the download entries above.
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // Stream - only offered when the file is not already streaming,
            // downloading, downloaded, playing or paused
            CacheItem.Status streamStatus = cacheService != null ?
                    cacheService.getStatus(getCurrentFileUri()) : CacheItem.Status.NONE;
            // For example, NONE, QUEUED or CANCELLED allow streaming, while STREAMING,
            // DOWNLOADING, DOWNLOADED, PLAYING or PAUSED block it.
            boolean canStream = streamStatus != CacheItem.Status.STREAMING
                    && streamStatus != CacheItem.Status.DOWNLOADING
                    && streamStatus != CacheItem.Status.DOWNLOADED
                    && streamStatus != CacheItem.Status.PLAYING
                    && streamStatus != CacheItem.Status.PAUSED;
            if (canStream) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }

            // These follow the same pause and stop rules as the playback branch, so a remote file
            // being streamed can still be paused or stopped.
            if (isCurrentTrackActive() && audioService.isPlaying())
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            if (isCurrentTrackActive() && (audioService.isPlaying()
                    || audioService.isPaused()))
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);

        }
        // Rewind is offered whenever the seek bar shows a position past zero, whether or not the
        // track is live.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }
        // cacheService cannot be null here because of the early return above. Delete appears for
        // any downloaded file.
        if (cacheService.isDownloaded(getCurrentFileUri())) {
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Checking findItem first keeps one entry per id, even if a condition adds it twice or the
     * superclass already added it.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Cases that end in break fall through to the final return true. Cases that return handle
     * everything themselves, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Download and play. It builds a PendingIntent that reopens this playlist at
            // trackIndex, with a request code from RequestCodes.next(), and hands it to the cache
            // so playback can start when the download finishes.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem == null) return true;
                    int requestId = RequestCodes.next();
                    PendingIntent pendingIntent = Podcast23983.createAutoplayIntent(
                            Podcast23983_Episode.this, playlist, trackIndex, trackItem.title, requestId);
                    // When bound, it calls the service directly. Otherwise a DOWNLOAD Intent
                    // carries the URI, AUTOPLAY true and the PendingIntent, so the cache service
                    // starts and does the same.
                    if (cacheService != null) {
                        cacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                    } else {
                        Intent downloadIntent = new Intent("cloud.lornevia.quranwadialyamani.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI", getCurrentFileUri());
                        downloadIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }
                    break;
                }
                // Without a playlist nothing is queued, but the selection is still reported as
                // handled.
                return true;
            // Plain download: like the entry above but with autoplay off and no PendingIntent.
            case 12: {
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("cloud.lornevia.quranwadialyamani.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            // Cancelling needs the bound service; unlike download and delete, there is no Intent
            // fallback.
            case 13: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            // Streams regardless of the preferred play mode.
            case 14: {
                playTrack(PlayMode.STREAM);
                break;
            }
            // Play follows the preference read in onStart.
            case 15: {
                playTrack(playMode);
                break;
            }
            case 16: {
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            }
            // Stops the player through an Intent, but only when the player holds this screen's
            // playlist.
            case 17: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("cloud.lornevia.quranwadialyamani.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            // Rewind seeks the player to 0 and zeroes the saved position of the playlist's current
            // item. The seek bar is reset only when the displayed track is the live one.
            case 18: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Also reset the saved position in the cache
                    if (cacheService != null && playlist != null) {
                        AudioItem currItem = playlist.getCurrentItem();
                        if (currItem != null) {
                            cacheService.setProgress(currItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case 19: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("cloud.lornevia.quranwadialyamani.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            }
            default: {
                // Ids from other menus are left to the superclass.
                return super.onContextItemSelected(item);
            }
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Keeps references to four items so later updates can toggle them without rebuilding the menu,
     * and drops the share item unless sharing is enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Rewind, stop, go-to-track and the cache actions finish inside their cases. Preferences and
     * share set intent and break to the startActivity call at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
            // Same steps as context entry 18: player to 0, saved position of the current item to
            // 0, and the seek bar reset only for the live track.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    // Also reset the saved position in the cache
                    if (cacheService != null && playlist != null) {
                        AudioItem currItem = playlist.getCurrentItem();
                        if (currItem != null) {
                            cacheService.setProgress(currItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("cloud.lornevia.quranwadialyamani.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            // Jumps the display to the playlist's current index. A -1 index or a missing playlist
            // shows a toast and leaves the display as it is.
            case R.id.goto_current_track: {
                int currentTrackIndex;
                if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            }
            case R.id.share: {
                // The subject is built as title, then optional "(artist, album, date)", then the
                // file URI, using only the parts present. For artist "A", album "B" and no date
                // this gives "T (A, B) uri". A date alone gives "T (formatted date) uri", no
                // extras gives "T uri", and a date that fails to parse is dropped.
                String subject = "";
                String shareTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        String shareTrackTitle = trackItem.title;
                        String shareArtist = trackItem.artist;
                        String shareAlbum = trackItem.album;
                        String shareDate = trackItem.date;
                        boolean hasArtist = shareArtist != null && shareArtist.length() > 0;
                        boolean hasAlbum = shareAlbum != null && shareAlbum.length() > 0;
                        boolean hasDate = shareDate != null && shareDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            subject += shareTrackTitle + " (";
                            if (hasArtist) {
                                subject += shareArtist;
                                if (hasAlbum) subject += ", " + shareAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(shareDate);
                                    if (date != null) {
                                        subject += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                subject += shareAlbum;
                                if (hasDate) {
                                    Date date = DateParser.parse(shareDate);
                                    if (date != null) {
                                        subject += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(shareDate);
                                if (date != null) {
                                    subject += DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            subject += ")";
                        } else {
                            subject += shareTrackTitle;
                        }
                        subject += " " + trackItem.uri;
                    }
                } else subject = shareTitle;
                // A plain-text ACTION_SEND whose body is the listening_to string with the subject
                // filled in.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, subject));
                break;
            }
            // Same as context entry 12: direct call when bound, otherwise a DOWNLOAD Intent with
            // AUTOPLAY false.
            case R.id.download: {
                if (cacheService != null) {
                    cacheService.download(getCurrentFileUri(), false);
                } else {
                    Intent downloadIntent = new Intent("cloud.lornevia.quranwadialyamani.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI", getCurrentFileUri());
                    downloadIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }
            // Same as context entry 13, so it does nothing without the bound cache service.
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileUri());
                }
                return true;
            }
            // Same as context entry 19: direct delete when bound, otherwise a DELETE Intent for
            // the current file's URI.
            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteCache(getCurrentFileUri());
                } else {
                    Intent deleteIntent = new Intent("cloud.lornevia.quranwadialyamani.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI", getCurrentFileUri());
                    startService(deleteIntent);
                }
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        // Reached only from the preferences and share cases, which are the ones that set intent.
        startActivity(intent);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Called whenever the menu is invalidated. It recomputes visibility from the player and cache
     * instead of trusting the values updateMenuItems set.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                boolean isActiveTrack = currentIndex != -1;
                // Go-to-track shows only when the player holds this playlist and is on a different
                // index. For example, current 3 and shown 5 shows it; current 3 and shown 3 hides
                // it.
                gotoTrackItem.setVisible(samePlaylist
                        && isActiveTrack && currentIndex != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download needs a remote, not yet downloaded file whose status allows downloading. Cancel
        // needs QUEUED or DOWNLOADING, and delete needs a remote file that is already downloaded.
        if (downloadAndPlayEnabled && cacheService != null && playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean canDownload = currentItem != null && currentItem.isRemote()
                    && !cacheService.isDownloaded(fileUri);
            if (downloadItem != null)
                downloadItem.setVisible(canDownload && canDownloadFile(fileUri));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(fileUri));
            if (deleteItem != null)
                deleteItem.setVisible(currentItem != null && currentItem.isRemote()
                        && cacheService.isDownloaded(getCurrentFileUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onCreate can reopen the same episode after the activity is recreated.
        outState.putInt("Track", trackIndex);
    }

    @Override
    public void onStart() {
        // Runs in this order: pick the playlist, show the track, read the play mode, bind both
        // services, register three receivers, then sync the seek bar.
        super.onStart();

        if (playlist == null) {
            // A playlist kept from before a stop is reused; otherwise the manager's current
            // playlist is taken.
            playlist = Podcast23983_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int ti;
            // A track already chosen wins over the intent extra, so returning to the screen keeps
            // the episode last shown. An extra of -1 shows nothing.
            if (trackIndex != -1) {
                ti = trackIndex;
                showTrack(ti);
            } else {
                Intent startingIntent = getIntent();
                if (startingIntent != null) {
                    ti = startingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (ti != -1) showTrack(ti);
                }
            }
        }

        // Read on every start, so a change made on the preferences screen applies when the user
        // comes back.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Only binds here, so the service lives for the binding. startAudioService starts it with
        // startService once something is played.
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent bindIntent = new Intent("cloud.lornevia.quranwadialyamani.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            bindIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.PLAYER_TYPE", 2);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. BIND_IMPORTANT asks the system to treat the
        // binding as important to this client. When already bound, only the cache files are
        // reselected and merged.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            Intent cacheIntent = new Intent("cloud.lornevia.quranwadialyamani.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            // Already bound: reselect the shared cache and merge this feed's cache
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Podcast23983_cache.dat");
        }

        // Each receiver is created only when its field is null. onStop nulls it after
        // unregistering, so there is one registration per start.
        if (audioReceiver == null) {
            IntentFilter receivedFilter = new IntentFilter("cloud.lornevia.quranwadialyamani.broadcast.STATE_CHANGED");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.broadcast.POSITION_CHANGED");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.broadcast.TRACK_CHANGED");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.broadcast.ERROR");
            receivedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, receivedFilter);
        }

        if (downloaderReceiver == null) {
            IntentFilter receivedFilter = new IntentFilter("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.DOWNLOADED");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.PROGRESS");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.CANCELLED");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.ERROR");
            receivedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, receivedFilter);
        }

        if (cacheReceiver == null) {
            IntentFilter receivedFilter = new IntentFilter("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.DOWNLOADED");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.STATUS_CHANGE");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.ALREADY_IN_CACHE");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.DELETED");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.CANCELLED");
            receivedFilter.addAction("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.ERROR");
            receivedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                localBroadcastManager.registerReceiver(cacheReceiver, receivedFilter);
        }

        // Update seekbar with current playback state
        updateSeekBar();
    }

    @Override
    public void onStop() {
        // Tears down in the reverse order of onStart.
        super.onStop();

        // Saved before unbinding, while cacheService still holds the bound instance.
        AudioCacheService.saveCache(this, cacheService);

        // Each unbind is guarded by its flags, because unbinding a connection that is not bound
        // throws IllegalArgumentException. A bind still pending is unbound too, and the request
        // flags are cleared, so the next onStart binds again.
        if (audioServiceBound || audioBindRequested) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Both views are looked up again lazily. Clearing seekBar also ends the progressUpdater
        // loop on its next tick.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replacing the stored intent lets a later onStart, which reads getIntent, see the new
            // TRACK_INDEX.
            setIntent(intent);
            // The manager's playlist replaces ours only when it has one, so a null result keeps
            // the current playlist.
            Playlist plist = Podcast23983_PlaylistManager.getCurrentPlaylist();
            if (plist != null) {
                this.playlist = plist;
            }
            int ti = intent.getIntExtra("TRACK_INDEX", -1);
            if (ti != -1) showTrack(ti);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again once the superclass signals its delayed ad load.
        ContentAdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // ==================== Controller ====================

    private void playTrack(PlayMode overrideMode) {
        // Hands the playlist to the player, then chooses by item kind. Local files and resources
        // play directly. A remote file plays locally if downloaded, streams if the mode is STREAM,
        // or else is queued for download. Unsupported items do nothing.
        if (playlist != null) {
            // An out-of-range trackIndex, including -1, makes play a no-op.
            boolean inRange = playlist.isValidIndex(this.trackIndex);
            if (inRange) {
                // When bound, the player gets our playlist and play-when-ready before the PLAY
                // Intent arrives, which overrides whatever playlist it was holding.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setPlayWhenReady(true);
                }

                AudioItem item = playlist.getItem(this.trackIndex);
                if (item == null) return;

                if (item.isLocalFile() || item.isResource()) {
                    Intent serviceIntent = new Intent("cloud.lornevia.quranwadialyamani.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.TRACK_INDEX", this.trackIndex);
                    serviceIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.PLAYER_TYPE", 2);
                    // Playback starts from the seek bar's position, which may have been restored
                    // from the cache, and that value is saved as the new progress. For example, a
                    // bar at 90000 sends SEEK_TO 90000.
                    int seekPos = getSeekProgress();
                    serviceIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.SEEK_TO", seekPos);
                    if (cacheService != null)
                        cacheService.setProgress(item.uri, seekPos);
                    updateStatusText(CacheItem.Status.PLAYING);
                    startAudioService(serviceIntent);
                    return;
                } else if (item.isUnsupported()) {
                    return;
                } else if (item.isRemote()) {
                    if (cacheService != null) {
                        // PRIORITY 1: If downloaded, always play locally
                        if (cacheService.isDownloaded(item.uri)) {
                            Intent serviceIntent = new Intent("cloud.lornevia.quranwadialyamani.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.TRACK_INDEX", this.trackIndex);
                            serviceIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekProgress();
                            serviceIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.SEEK_TO", seekPos);
                            cacheService.setProgress(item.uri, seekPos);
                            // Shows STREAMING only if the player's current item is this file and
                            // it is still streaming; otherwise it shows PLAYING.
                            updateStatusText(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()
                                    ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                            startAudioService(serviceIntent);
                            return;
                        }
                        // PRIORITY 2: User wants to stream (not download)
                        if (overrideMode == PlayMode.STREAM) {
                            Intent serviceIntent = new Intent("cloud.lornevia.quranwadialyamani.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.TRACK_INDEX", this.trackIndex);
                            serviceIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.PLAYER_TYPE", 2);
                            int seekPos = getSeekProgress();
                            serviceIntent.putExtra("cloud.lornevia.quranwadialyamani.extra.SEEK_TO", seekPos);
                            cacheService.setProgress(item.uri, seekPos);
                            // The reverse of the case above: PLAYING if the player is already on
                            // this file from local storage, otherwise STREAMING.
                            updateStatusText(audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocal()
                                    ? CacheItem.Status.PLAYING : CacheItem.Status.STREAMING);
                            startAudioService(serviceIntent);
                            return;
                        }
                        // PRIORITY 3: Download then play (only if not already queued, downloading or in cache)
                        if (canDownloadFile(item.uri)) {
                            String itemUri = item.uri;
                            if (itemUri != null && itemUri.length() > 0) {
                                if (StorageUtil.isExternalStorageAvailable()) {
                                    int seekPos = getSeekProgress();
                                    cacheService.setProgress(item.uri, seekPos);
                                    // Passes true where the menu's plain download passes false. A
                                    // false result shows a toast instead.
                                    boolean success = cacheService.download(itemUri, true);
                                    if (!success)
                                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    } else {
                        // A remote file cannot be checked or fetched without the cache service, so
                        // play stops with a toast.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the player is on this playlist and this index. The cache is marked PAUSED
     * before the PAUSE Intent goes out.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
            boolean isActiveTrack = audioService.currentIndex == trackIndex;
            boolean canPause = samePlaylist && isActiveTrack;
            if (canPause) {
                if (cacheService != null)
                    cacheService.setStatus(getCurrentFileUri(), CacheItem.Status.PAUSED);
                Intent pauseIntent = new Intent("cloud.lornevia.quranwadialyamani.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(pauseIntent);
            }
        }
    }

    /**
     * Starting is left to Blinker; its tick runnable toggles the current-time label.
     */
    private void startBlink() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Besides stopping the ticks, it forces the label visible so it is not left hidden in
     * mid-blink.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // ==================== State accessors ====================

    private boolean canDownloadFile(String fileUri) {
        if (cacheService == null) return false;
        CacheItem.Status status = cacheService.getStatus(fileUri);
        return status != CacheItem.Status.QUEUED
                && status != CacheItem.Status.DOWNLOADING
                && status != CacheItem.Status.DOWNLOADED
                && status != CacheItem.Status.PLAYING;
    }

    private int getSeekProgress() {
        // 0 when the seek bar view cannot be found, so playback then starts from the beginning.
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Returns the empty string when there is no playlist or no item at trackIndex. Callers require
     * non-empty broadcast URIs first, so an empty result matches no broadcast.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(this.trackIndex);
            if (item != null) return item.uri;
        }
        return "";
    }

    /**
     * Null and empty URIs never count as the current file, even when getCurrentFileUri also
     * returns empty.
     */
    private boolean isCurrentFile(String fileUri) {
        return fileUri != null && fileUri.length() > 0
                && fileUri.equals(getCurrentFileUri());
    }

    /**
     * True only when the player holds this playlist and sits on the displayed index. Most playback
     * UI is gated on this.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist())
                && audioService.currentIndex == trackIndex;
    }

    /**
     * A looser check than isCurrentTrackActive: the player holds this playlist, whatever index it
     * is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Looks only at the playlist's own current index, without consulting the player.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * NONE stands in for any file when the cache service is not bound.
     */
    private CacheItem.Status getFileStatus(String fileUri) {
        return (cacheService != null) ?
                cacheService.getStatus(fileUri) : CacheItem.Status.NONE;
    }

    /**
     * True for QUEUED or DOWNLOADING; false without the cache service.
     */
    private boolean isQueuedOrDownloading(String fileUri) {
        if (cacheService == null) return false;
        CacheItem.Status status = cacheService.getStatus(fileUri);
        return status == CacheItem.Status.QUEUED
                || status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Narrower than isQueuedOrDownloading: true only for DOWNLOADING.
     */
    private boolean isDownloading(String fileUri) {
        if (cacheService == null) return false;
        return cacheService.getStatus(fileUri) == CacheItem.Status.DOWNLOADING;
    }

    // ==================== UI updates ====================

    private void showTrack(int pTrackIndex) {
        // An index with no item returns before trackIndex changes, so the previous episode stays
        // on screen.
        if (playlist == null) return;
        AudioItem item = playlist.getItem(pTrackIndex);
        if (item == null) return;

        trackIndex = pTrackIndex;

        String trackTitle = item.title;
        String trackDescription = item.description;
        String trackDate = "";

        // A parsable date becomes a relative span at minute resolution with abbreviated units. An
        // unparsable one is shown as the raw string, and an empty one hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date date = DateParser.parse(item.date);
            Date now = new Date();
            if (date != null) {
                CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
                        date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                if (relativeTime != null) trackDate = relativeTime.toString();
            } else {
                trackDate = item.date;
            }
        }

        TextView titleTextView = (TextView) findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(trackTitle);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        boolean displayTrackIndex = trackIndex != -1;
        if (displayTrackIndex) {
            String trackOfText = "";
            if (playlist != null) {
                // Shown 1-based: trackIndex 0 in a 12-item playlist gives x_of_y with arguments 1
                // and 12.
                trackOfText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            }
            if (trackTextView != null) {
                trackTextView.setText(trackOfText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        boolean hasDate = trackDate != null && trackDate.length() > 0;
        if (hasDate) {
            if (dateTextView != null) {
                dateTextView.setText(trackDate);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // A null description shows the no_description string rather than an empty view.
            descriptionTextView.setText(trackDescription != null ? trackDescription : getString(R.string.no_description));
        }

        {
            TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
            View artistLine = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) findViewById(R.id.artist_text);
            // With trackArtist set to null, the else branch runs and the artist heading, line and
            // text are all hidden.
            String trackArtist = null;

            if (trackArtist != null && trackArtist.length() > 0) {
                if (artistHeadingText != null) {
                    artistHeadingText.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingText != null) {
                    artistHeadingText.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
        }

        // Update cache status for this track (this ensures status
        // persists when switching between episodes)
        updateCacheStatus(item.uri);

        // Hide download progress bar when switching to a different episode
        // (but keep it visible if we're actively downloading this episode)
        if (getFileStatus(item.uri) != CacheItem.Status.DOWNLOADING)
            hideDownloadProgress();

        // Restore the saved position of this track to the seek bar
        restoreDownloadProgress(item.uri);

        // duration is in seconds and the seek bar works in milliseconds, so 95 gives a maximum of
        // 95000. A duration of 0 keeps the previous maximum and total time.
        if (item.duration > 0) {
            setTotalTime(FormatUtils.formatSeconds(item.duration));
            if (getSeekBar() != null) seekBar.setMax(item.duration * 1000);
        }
        // refreshPlaybackState runs last, so the player's state overrides the cache status written
        // earlier in this method.
        updateGotoTrackVisibility();
        // Update menu and status to match the cache and player state
        updateMenuItems();
        refreshPlaybackState();
        String activityTitle = getActivityTitleForAnalytics();
        String activityTitleForAnalytics = "Podcast (" + ActivityNames.get(this, classIndex) + ")";
    }

    /**
     * Returns the cached status of {@code uri}, or {@code fallback} when the
     * cache reports NONE.
     */
    private CacheItem.Status resolveCacheStatus(String uri, CacheItem.Status fallback) {
        // If the cache reports DOWNLOADED for a track that is playing, DOWNLOADED is shown. If it
        // reports NONE, or there is no service, the fallback such as PLAYING is shown.
        CacheItem.Status cacheStatus = (cacheService != null)
                ? cacheService.getStatus(uri)
                : CacheItem.Status.NONE;
        return cacheStatus != CacheItem.Status.NONE ? cacheStatus : fallback;
    }

    /**
     * Applies the player's current state the same way a STATE_CHANGED broadcast would, for use
     * right after showTrack switches episodes.
     */
    private void refreshPlaybackState() {
        if (audioService != null && !isCurrentTrackActive()) {
            // The player's state is another track's: this track shows as idle, as it does for a
            // state broadcast about another track.
            updatePlayPauseButtons(false);
            stopBlink();
        } else if (audioService != null) {
            // Preparing shows "buffering" only for a remote file that is not downloaded; a local
            // or downloaded file keeps the status set earlier.
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
            AudioService.State playerState = audioService.getState();
            if (playerState == AudioService.State.Playing) {
                updateSeekBar();
                stopBlink();
                updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.PLAYING));
            } else if (playerState == AudioService.State.Paused) {
                startBlink();
                updateStatusText(CacheItem.Status.PAUSED);
            } else if (playerState == AudioService.State.Stopped) {
                resetSeekBar();
                stopBlink();
                updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.STOPPED));
            } else if (playerState == AudioService.State.Preparing) {
                stopBlink();
                if (playlist != null) {
                    AudioItem currItem = playlist.getItem(trackIndex);
                    if (currItem != null && currItem.isRemote() &&
                            (cacheService == null || !cacheService.isDownloaded(currItem.uri)))
                        setStatusMessage(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Does nothing without the cache service, leaving the old status text in place.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            updateStatusText(cacheService.getStatus(uri));
        }
    }

    /**
     * The progress bar is looked up once and cached in downloadProgress, which the downloader
     * receiver also uses.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null) downloadProgress.setVisibility(View.GONE);
    }

    private void updateStatusText(CacheItem.Status status) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            // STOPPED and READY clear the status line. Every other status shows its display text.
            if (status != CacheItem.Status.STOPPED && status != CacheItem.Status.READY)
                statusView.setText(status.getDisplayText(this));
            else
                statusView.setText("");
        }
    }

    private void setStatusMessage(String message) {
        if (statusView == null) statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) statusView.setText(message);
    }

    /**
     * Only a positive saved position moves the seek bar. A 0 or missing value leaves the bar where
     * it was.
     */
    private void restoreDownloadProgress(String uri) {
        if (cacheService != null) {
            int savedProgress = cacheService.getProgress(uri);
            // Restore the saved position to the seek bar
            if (savedProgress > 0 && getSeekBar() != null) {
                seekBar.setProgress(savedProgress);
                setCurrentTime(FormatUtils.formatMillis(savedProgress));
            }
        }
    }

    private SeekBar getSeekBar() {
        // The seek bar is looked up lazily because onStop clears the field.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    private void updateSeekBar() {
        // Re-fetch seekBar every time since updateSeekBar is called from
        // onStart which may follow onStop that nulled seekBar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // For the live, prepared track, the bar takes the player's duration and position and the
        // updater loop starts if playing. For any other track, the bar shows the cache's saved
        // position, or 0.
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = playlist != null && playlist.isSame(audioService.getPlaylist());
            boolean isCurrentTrack = samePlaylist && audioService.currentIndex == trackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(FormatUtils.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime(duration > 0 ? FormatUtils.formatMillis(duration) : "0:00");
                // Starts the once-a-second progressUpdater loop, which keeps itself going only
                // while playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            } else {
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (cacheService != null && currentItem != null) {
                    int savedProgress = cacheService.getProgress(currentItem.uri);
                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        setCurrentTime(FormatUtils.formatMillis(savedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is reinstalled on every call so it refers to the current seek bar
            // instance.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // A user drag seeks the player only for the live track. For any track, it
                    // updates the time label and the saved position, so the next play starts from
                    // the dragged point through getSeekProgress.
                    if (fromUser && audioService != null) {
                        boolean samePl = playlist != null
                                && playlist.isSame(audioService.getPlaylist());
                        boolean currTrack = samePl
                                && audioService.currentIndex == trackIndex;
                        if (samePl && currTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(FormatUtils.formatMillis(progress));
                        if (cacheService != null) cacheService.setProgress(getCurrentFileUri(), progress);
                    }
                }
            });
            // Only show pause button when same playlist AND this track is
            // actually playing
            boolean isPlaySame = audioService.isPlaying()
                    && samePlaylist && isCurrentTrack;
            // Pause shows only when the player is playing this very track; otherwise play shows.
            updatePlayPauseButtons(isPlaySame);
        }
    }

    /**
     * The menu is invalidated only when visibility actually changes, so showTrack and the state
     * receiver do not rebuild it on every call.
     */
    private void updateGotoTrackVisibility() {
        if (gotoTrackItem != null) {
            boolean currentVis = gotoTrackItem.isVisible();
            boolean newVis = audioService != null && trackIndex != -1
                    && isPlaylistActive() && !isCurrentTrack();
            if (currentVis != newVis) {
                gotoTrackItem.setVisible(newVis);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the surrounding buttons area does
     * what the visible button does.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * Each item is set only when its visibility would change, and the menu is invalidated once if
     * any changed. Without the cache service or a playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean menuNeedsInvalidate = false;
        if (this.cacheService != null && this.playlist != null) {
            String fileUri = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean canDownload = currentItem != null && currentItem.isRemote()
                    && !cacheService.isDownloaded(fileUri);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = canDownload && canDownloadFile(fileUri);
                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    menuNeedsInvalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Here cancel depends on DOWNLOADING alone, while onPrepareOptionsMenu also
                // accepts QUEUED.
                boolean newVisible = canDownload && isDownloading(fileUri);
                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    menuNeedsInvalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = canDownload && cacheService.isDownloaded(getCurrentFileUri());
                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    menuNeedsInvalidate = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuNeedsInvalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuNeedsInvalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuNeedsInvalidate = true;
            }
        }
        if (menuNeedsInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    // ==================== Broadcast receivers ====================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles player broadcasts. State, position and error update the screen only when they
         * concern the displayed track, and a track change makes the screen follow the player.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranwadialyamani.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.STATE");
                int playerType = intent.getIntExtra("cloud.lornevia.quranwadialyamani.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("cloud.lornevia.quranwadialyamani.extra.CURRENT_ITEM");
                // The broadcast is skipped for another player type, for a missing playlist or
                // item, when the playlist's current index is not the shown track, or when the
                // broadcast item differs. For example, showing track 2 while track 4 plays is
                // skipped, and the screen resets to idle.
                boolean skipUpdate = playerType != 2
                        || playlist == null
                        || currentItem == null
                        || (playlist.getCurrentIndex() != trackIndex
                        || !currentItem.isSame(playlist.getCurrentItem()));
                if (!skipUpdate) {
                    // stateName must name a State constant; Enum.valueOf throws for null or an
                    // unknown name.
                    AudioService.State state = AudioService.State.valueOf(stateName);
                    boolean isPlaying = state == AudioService.State.Playing;
                    updatePlayPauseButtons(isPlaying);
                    if (state == AudioService.State.Playing) {
                        updateSeekBar();
                        stopBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.PLAYING));
                        // Update Go to track visibility when playing starts (track becomes current)
                        updateGotoTrackVisibility();
                    } else if (state == AudioService.State.Paused) {
                        startBlink();
                        updateStatusText(CacheItem.Status.PAUSED);
                    } else if (state == AudioService.State.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        updateStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.Status.STOPPED));
                    } else if (state == AudioService.State.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            AudioItem currItem = playlist.getItem(trackIndex);
                            if (currItem != null && currItem.isRemote() &&
                                    (cacheService == null || !cacheService.isDownloaded(currItem.uri)))
                                setStatusMessage(getString(R.string.buffering));
                        }
                    }
                } else {
                    // A state for some other track leaves this episode looking idle: bar at 0,
                    // play button visible and no blinking.
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                }
            } else if ("cloud.lornevia.quranwadialyamani.broadcast.POSITION_CHANGED".equals(action)) {
                // A position is applied only for the displayed file, and it is also stored as that
                // file's saved progress.
                String fileUri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILE");
                boolean isCurrentFile = isCurrentFile(fileUri);
                if (isCurrentFile) {
                    int seekPos = intent.getIntExtra("cloud.lornevia.quranwadialyamani.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(FormatUtils.formatMillis(seekPos));
                    }
                    if (cacheService != null) cacheService.setProgress(fileUri, seekPos);
                }
            } else if ("cloud.lornevia.quranwadialyamani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("cloud.lornevia.quranwadialyamani.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to its new index. showTrack ignores an index with no item.
                int newTrackIndex = intent.getIntExtra("cloud.lornevia.quranwadialyamani.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex) showTrack(newTrackIndex);
            } else if ("cloud.lornevia.quranwadialyamani.broadcast.ERROR".equals(action)) {
                // Marked as an error only while bound to the player.
                if (audioService != null)
                    updateStatusText(CacheItem.Status.ERROR);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Handles cache broadcasts. Apart from LOADED, every branch acts only when the broadcast
         * URI equals the displayed file's URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILENAME");
                if (cacheFileName != null) {
                    // LOADED matters only for the shared cache file or this feed's own cache file.
                    if (cacheFileName.equals("audio_cache.dat") ||
                            cacheFileName.equals("Podcast23983_cache.dat"))
                        updateMenuItems();
                }

            } else if ("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "cloud.lornevia.quranwadialyamani.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        updateStatusText(CacheItem.Status.DOWNLOADED);
                        // Once downloaded, the live playback position of this track, if it is the
                        // one playing, is saved with the DOWNLOADED status, so later plays of the
                        // local file resume where streaming left off.
                        if (fromUri != null && cacheService != null && playlist != null) {
                            // Preserve the current playback position
                            int currentPos = -1;
                            // -1 means "not live", in which case only the status is stored and the
                            // saved position stays as it was.
                            if (isCurrentTrackActive()) {
                                currentPos = audioService.getPosition();
                            }
                            if (currentPos != -1)
                                cacheService.setProgressAndStatus(fromUri, currentPos, CacheItem.Status.DOWNLOADED);
                            else
                                cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        }
                    }
                }
            } else if ("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        // The deleted notice is shown now and replaced after 4500 ms with a status
                        // derived from the player or the cache.
                        setStatusMessage(context.getString(R.string.status_deleted));
                        if (uiHandler != null) {
                            uiHandler.postDelayed(new Runnable() {
                                public void run() {
                                    // Restore status based on audio state
                                    if (audioService != null) {
                                        // Playing and paused take priority over the cache's stored
                                        // status. Without the player, the cache status alone is
                                        // used.
                                        if (audioService.isPlaying())
                                            updateStatusText(CacheItem.Status.PLAYING);
                                        else if (audioService.isPaused())
                                            updateStatusText(CacheItem.Status.PAUSED);
                                        else if (cacheService != null)
                                            updateStatusText(cacheService.getStatus(getCurrentFileUri()));
                                    } else if (cacheService != null) {
                                        updateStatusText(cacheService.getStatus(getCurrentFileUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast23983_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheItem.Status.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.ERROR_MESSAGE");
                        // A non-empty error message is shown inside error_message; otherwise the
                        // generic ERROR status text is used.
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            updateStatusText(CacheItem.Status.ERROR);
                        updateMenuItems();
                    }
                }
            } else if ("cloud.lornevia.quranwadialyamani.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FILE");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String statusName = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.STATUS");
                        if (statusName != null) {
                            // statusName must name a CacheItem.Status constant; valueOf throws for
                            // an unknown name.
                            CacheItem.Status status = CacheItem.Status.valueOf(statusName);
                            updateStatusText(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader broadcasts for the displayed file only: progress text and bar,
         * cancellation, and errors.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        long progress = intent.getLongExtra("cloud.lornevia.quranwadialyamani.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("cloud.lornevia.quranwadialyamani.extra.TOTAL_BYTES", 0);
                        // With a known total, the status text shows bytes of total and the bar
                        // works in kilobytes. A total of 0 means unknown, so only the downloaded
                        // size is shown and the bar is left alone.
                        if (totalBytes > 0) {
                            String progMsg = FormatUtils.formatByteProgress(
                                    context, progress, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(progMsg);
                            int progressKb = FormatUtils.toKilobytes(progress);
                            int totalKb = FormatUtils.toKilobytes(totalBytes);
                            if (downloadProgress == null)
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalKb);
                                downloadProgress.setProgress(progressKb);
                                // For example, converted values of 2048 of 4096 show the bar, and
                                // 4096 of 4096 hide it.
                                downloadProgress.setVisibility(progressKb < totalKb ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String progMsg = FormatUtils.formatByteSize(
                                    context, progress,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(progMsg);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        updateStatusText(CacheItem.Status.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("cloud.lornevia.quranwadialyamani.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (fileUri.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("cloud.lornevia.quranwadialyamani.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        else
                            updateStatusText(CacheItem.Status.ERROR);
                        // Cancellation and error both hide the bar and recheck the menu, so
                        // download can be offered again.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // ==================== Click listeners ====================

    final class PlayClickListener implements View.OnClickListener {
        /**
         * Uses the preferred play mode, so the button and the context "play" entry behave the
         * same.
         */
        @Override
        public void onClick(View v) {
            playTrack(playMode);
            getActivityTitleForAnalytics();
        }
    }

    final class PauseClickListener implements View.OnClickListener {
        /**
         * Ignored unless the displayed track is the one the player is on.
         */
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
}
