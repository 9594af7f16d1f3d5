/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the latest Playlist in a static field that other components read and write. A load reads
 * a file through Playlist.PlaylistFile, checks its age and, on success, hands the result to
 * AudioService and stores it. An expand takes that stored playlist, builds a new one through
 * Playlist.PlaylistExpander from four string-array resources, stores it and can go straight on to
 * a save. Each stage writes a PlaylistStatus both to a field and synchronously to private shared
 * preferences, which the static status helpers read so callers can avoid expanding or saving over
 * the wrong playlist. Outcomes go out as local broadcasts carrying filename, playlist id or
 * status, and a cancel intent is acted on in onStartCommand on the main thread by flagging the
 * running PlaylistFile or PlaylistExpander.
 */
package cloud.lornevia.quranwadialyamani;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for orchestrating operations related to loading, expanding, and
 * saving playlists.
 *
 * An intent with action {@link #ACTION_LOAD} can be used to request loading of a playlist.
 *
 * An intent with action {@link #ACTION_EXPAND} can be used to request expanding of a loaded playlist.
 *
 * An intent with action {@link #ACTION_SAVE} can be used to request saving of an expanded playlist.
 *
 * Only the most recently loaded or expanded {@link Playlist} is kept in memory.
 * Use the value returned by {@link #isLoadingOrExpanding(ContextWrapper)} and /
 * or {@link #isExpanding(ContextWrapper)} to prevent inadvertent expanding or saving over the top
 * of an unintended {@link Playlist}.
 */
public class Podcast23983_PlaylistManager extends IntentService {

    /**
     * Private preferences file that holds the last PlaylistStatus under PREF_STATUS; reading it
     * through getStatus is how code outside the running service instance sees progress.
     */
    private static final String PREFS_NAME = "cloud.lornevia.quranwadialyamani.Podcast23983.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Intent actions dispatched in onHandleIntent; ACTION_CANCEL is also intercepted earlier, in
     * onStartCommand, where it actually takes effect.
     */
    private static final String ACTION_LOAD = "cloud.lornevia.quranwadialyamani.Podcast23983.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "cloud.lornevia.quranwadialyamani.Podcast23983.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "cloud.lornevia.quranwadialyamani.Podcast23983.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "cloud.lornevia.quranwadialyamani.Podcast23983.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "cloud.lornevia.quranwadialyamani.Podcast23983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_LOADED =
            "cloud.lornevia.quranwadialyamani.Podcast23983.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "cloud.lornevia.quranwadialyamani.Podcast23983.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "cloud.lornevia.quranwadialyamani.Podcast23983.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
            "cloud.lornevia.quranwadialyamani.Podcast23983.PlaylistManager.broadcast.ERROR";

    /**
     * Keys for request-intent extras; FILENAME, PLAYLIST_ID and STATUS are also reused as the
     * extra keys of outgoing broadcasts.
     */
    private static final String NAME_FILENAME = "cloud.lornevia.quranwadialyamani.PlaylistManager.extra.FILENAME";
    private static final String NAME_MAX_AGE_MILLISECS = "cloud.lornevia.quranwadialyamani.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String NAME_PLAYLIST_ID = "cloud.lornevia.quranwadialyamani.PlaylistManager.extra.PLAYLIST_ID";
    public static final String NAME_STATUS = "cloud.lornevia.quranwadialyamani.PlaylistManager.extra.STATUS";

    private static final String NAME_FILES_RES_ID = "cloud.lornevia.quranwadialyamani.PlaylistManager.extra.FILES_RES_ID";
    private static final String NAME_TITLES_RES_ID = "cloud.lornevia.quranwadialyamani.PlaylistManager.extra.TITLES_RES_ID";
    private static final String NAME_DESCRIPTIONS_RES_ID = "cloud.lornevia.quranwadialyamani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String NAME_TRACK_TYPES_RES_ID = "cloud.lornevia.quranwadialyamani.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String NAME_SAVE_AFTER_EXPANDING = "cloud.lornevia.quranwadialyamani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
     * it without a null check; broadcasts sent through it stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    // Most recently loaded or expanded Playlist.
    private static Playlist currentPlaylist;

    public static String getPrefix() {
        return "cloud.lornevia.quranwadialyamani.Podcast23983.PlaylistManager.";
    }

    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread; its name is sent as the failure reason in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand and read by the worker; nothing in this class
     * clears it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    // Used temporarily while loading, expanding or saving a playlist.
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Both fields hold the helper of the operation in progress so onStartCommand and onDestroy, on
     * the main thread, can cancel it; they stay set after the operation ends.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Podcast23983_PlaylistManager() {
        super("Podcast23983_PlaylistManager");
    }

    /** Creates an intent for this service to load a
     * {@link Playlist}.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, final String filename) {
        // A max age of 0 fails the 0 < maxAgeMillis test in loadPlaylist, so a load requested
        // through this intent never comes back STALE.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast23983_PlaylistManager.class);
        intent.putExtra(NAME_FILENAME, filename);
        intent.putExtra(NAME_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Creates an intent for this service to expand the current (header)
     * {@link Playlist} with the tracks of the given string arrays, and to save it to filename
     * afterwards when saveAfterExpanding is set.
     *
     * @see IntentService
     */
    static Intent createExpandIntent(Context context, final String filename,
                                     final int filesResId, final int titlesResId,
                                     final int descriptionsResId, final int trackTypesResId,
                                     final boolean saveAfterExpanding) {
        // Only the filename, resource ids and save flag travel in the intent; the playlist to
        // expand is whatever currentPlaylist holds when the worker reaches this intent.
        Intent intent = new Intent(ACTION_EXPAND, null, context, Podcast23983_PlaylistManager.class);
        intent.putExtra(NAME_FILENAME, filename);
        intent.putExtra(NAME_FILES_RES_ID, filesResId);
        intent.putExtra(NAME_TITLES_RES_ID, titlesResId);
        intent.putExtra(NAME_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(NAME_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(NAME_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Returns the loaded Playlist, or null when the file was cancelled, failed, stale, missing or
     * unreadable. Stale, missing and unreadable set their own status here; a cancel is reported by
     * the caller, and a FAILED load state leaves the status at LOADING. The PlaylistFile is kept
     * in a field so a cancel can reach it while load runs.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }

        try {
            // Load playlist.
            final long time = System.currentTimeMillis();
            // The current time is taken before load, so the computed age does not include the time
            // spent reading the file.
            playlistFile.load(this, filename);
            if (!playlistFile.isCancelled() &&
                !(playlistFile.loadState == Playlist.PlaylistFile.LoadState.FAILED)) {

                // Example: time 10,000 and timestamp 4,000 give age 6,000; with maxAgeMillis 5,000
                // the playlist is STALE, with 10,000 it is FRESH, and with 0 the age is not
                // checked. A negative age, meaning a timestamp later than now, also counts as
                // STALE whenever a limit is set.
                final long age = time - playlistFile.timestamp;

                // Verify that playlist is no older than specified maximum age.
                if ((0 < maxAgeMillis) &&
                        ((0 > age) || (age > maxAgeMillis))) {

                    setStatus(PlaylistStatus.STALE);

                } else {
                    // AudioService receives the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first; a
            // missing file is reported as NOT_FOUND without a stack trace.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status persisted by putStatus, so it works from any component with a Context even
     * when no service instance is running; with no stored value it returns UNKNOWN, and a stored
     * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences settings =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((settings != null) && settings.contains(PREF_STATUS)) {

            status = PlaylistStatus.valueOf(
                    settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Replaces the shared playlist that the next ACTION_EXPAND or ACTION_SAVE works on; the
     * service itself also writes this field after each successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a new PlaylistFile built from the playlist and kept in the field while it
     * runs. A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
     * broadcast without touching any file. It sets SAVING itself, so it can also be called
     * straight after an expand.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if ((null == playlist) ||
            (null == filename) ||
            "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            // Save playlist.
            playlistFile.save(this, filename);
            // Broadcast successfully saved Intent.
            setStatus(PlaylistStatus.SAVED);
            // The status is committed before the broadcast, so a receiver calling getStatus
            // already sees SAVED.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory field and the preferences value in step; every status change in this
     * class goes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(Podcast23983_PlaylistManager.NAME_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {

        final SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, unlike apply, so the new status is stored before
                // the next step, such as a broadcast, and getStatus returns it at once.
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name so receivers can tell which stage failed;
     * filename and playlist id are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(final String filename,
                                final String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);

        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(Podcast23983_PlaylistManager.NAME_STATUS, status.name());

        if (null != filename) {
            broadcastIntent.putExtra(Podcast23983_PlaylistManager.NAME_FILENAME, filename);
        }

        if (null != playlistId) {
            broadcastIntent.putExtra(Podcast23983_PlaylistManager.NAME_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they reflect the last stage written by any
     * instance, including a value left over from an earlier run of the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.LOADING == status) ||
                (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((PlaylistStatus.SAVING == status) ||
                (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

        @Override
        public void onDestroy () {

            // When the service is destroyed, an unfinished load is marked CANCELLED and an
            // unfinished expand is cancelled; the file operation is left alone while the status is
            // SAVING.
            if ((status != PlaylistStatus.SAVING) &&
                    (playlistFile != null) &&
                    ((playlistFile.loadState == Playlist.PlaylistFile.LoadState.PENDING) ||
                            (playlistFile.loadState == Playlist.PlaylistFile.LoadState.RUNNING))) {

                playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
            }

            if ((playlistExpander != null) &&
                    ((playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.PENDING) ||
                            (playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING))) {

                playlistExpander.cancel();
            }

            super.onDestroy();
        }

        /**
     * Performs pending action(s) on a background thread.
     * Additional incoming intents will queue for serialized execution.
     * To interrupt the action in progress, the user can send an
     * intent with action {@link #ACTION_CANCEL}.
     *
     * @param intent An intent with action
     *              {@link #ACTION_LOAD},
     *              {@link #ACTION_EXPAND},
     *              {@link #ACTION_SAVE}, or
     *              {@link #ACTION_CANCEL}
     *              (with other appropriate action-specific extras on the load, expand, or save
     *              intents), or null (no-op).
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the filename is checked, so isLoadingOrExpanding reports
            // true from the moment the worker takes the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(NAME_FILENAME);
            // AlarmManager.INTERVAL_DAY is 86,400,000 ms and is used only when the intent carries
            // no max-age extra.
            final long maxAgeMillis =
                    intent.getLongExtra(NAME_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Load playlist.
            final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // If cancelled, stop now!
            if (cancelled ||
                    ((playlistFile != null) && playlistFile.isCancelled()) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled())) {

                // A cancel from any of the three sources overrides the load result, even a
                // playlist already handed to AudioService, and currentPlaylist is not replaced.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist != null) {
                    // Broadcast successfully loaded Intent.

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Podcast23983_PlaylistManager.BROADCAST_PLAYLIST_LOADED);

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced only on a successful, uncancelled load, so a
                    // failed load leaves the previous playlist available to expand or save.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(Podcast23983_PlaylistManager.NAME_FILENAME, filename);
                    broadcastIntent.putExtra(Podcast23983_PlaylistManager.NAME_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                // With no playlist, the status sent is whatever loadPlaylist left: STALE,
                // NOT_FOUND or ERROR_LOADING, or still LOADING if the file reported FAILED without
                // an exception.
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Podcast23983_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);

                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                broadcastIntent.putExtra(Podcast23983_PlaylistManager.NAME_STATUS, status.name());
                broadcastIntent.putExtra(Podcast23983_PlaylistManager.NAME_FILENAME, filename);

                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is written first so that isExpanding, isLoadingOrExpanding and
            // isSavingOrExpanding all report true while the tracks are being added.
            setStatus(PlaylistStatus.EXPANDING);
            // The playlist is read once into a local, so a setCurrentPlaylist call from another
            // thread during the expand does not change which playlist is used.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            Resources resources;
            Playlist expandedPlaylist = null;
            final String playlistId = playlist.id;
            // Each resource-id extra must be present: the default 0 is not a valid resource id,
            // and getStringArray throws Resources.NotFoundException for it.
            final int filesResId = intent.getIntExtra(NAME_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(NAME_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(NAME_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(NAME_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(NAME_FILENAME);
            // Saving needs both the flag and a non-empty filename; a null filename passes this
            // test, but savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(NAME_SAVE_AFTER_EXPANDING, false);

            // If cancelled, skip expanding.
            if (cancelled) {
                // A cancel that arrived before this intent was taken stops the expand before any
                // resources are read.
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Broadcast error.
                broadcastError(null, playlist.id);
                return;
            } else if ((playlist != null) &&
                (null != (resources = getResources())) &&
                (null != (playlistExpander =
                        new Playlist.PlaylistExpander(playlist.id, playlist.name)))) {

                // The expander is created from the current playlist's id and name and given its
                // title, author, description and image URL below. It is then fed the four arrays
                // to build a new Playlist.
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                playlistExpander.title = playlist.title;
                playlistExpander.author = playlist.author;

                playlistExpander.description = playlist.description;
                playlistExpander.imageUrl = playlist.imageUrl;

                expandedPlaylist =
                        this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }

            // A cancel during addTracks or build is caught here; the expanded result is dropped
            // and currentPlaylist keeps the unexpanded playlist.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                // Broadcast error.
                broadcastError(null, playlistId);
                return;
            }

            // Order on success: EXPANDED status, then AudioService, then currentPlaylist and the
            // broadcast, then the optional save, which moves the status on to SAVING and then to
            // SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // The audio service receives the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    // Broadcast successfully expanded playlist Intent.

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Podcast23983_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);

                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = expandedPlaylist;

                    broadcastIntent.putExtra(Podcast23983_PlaylistManager.NAME_PLAYLIST_ID,
                            expandedPlaylist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    // Save playlist.
                    savePlaylist(expandedPlaylist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again inside savePlaylist; the playlist saved is whatever
            // currentPlaylist holds when the worker reaches this intent.
            setStatus(PlaylistStatus.SAVING);
            // Save playlist.
            savePlaylist(currentPlaylist,
                    intent.getStringExtra(NAME_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect at
     * once instead of waiting behind queued work on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flags reach the running operation through the shared fields; the worker's
                // own cancellation checks run after load or the expander build returns.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.loadState = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop this service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on to IntentService and queued, where onHandleIntent
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
