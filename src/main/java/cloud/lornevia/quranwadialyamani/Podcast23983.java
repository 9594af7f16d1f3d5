/*
 * Shows the titles of the current playlist's tracks in a list, and a tap opens the episode screen
 * with the row's position as TRACK_INDEX. On start it registers for the playlist manager's local
 * broadcasts. It then shows the playlist the manager already holds or, when that playlist is
 * missing or empty, starts a load of PLAYLIST_FILENAME. A loaded or expanded broadcast redraws the
 * list. A not-loaded broadcast makes an empty playlist that carries the screen title the current
 * one, and starts an expand of the feed's resource arrays into the file. The receiver exists only
 * between onStart and onStop, so broadcasts sent while the screen is stopped are missed, and
 * onStart's check makes up for them.
 */
package cloud.lornevia.quranwadialyamani;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: the episode list of the Podcast23983 feed.
 */
public class Podcast23983 extends AppCompatActivity {

    /**
     * Name within the app's files folder, used both for the load and for the expand that writes
     * the playlist.
     */
    static final String PLAYLIST_FILENAME = "Podcast23983_playlist.dat";

    private ArrayAdapter<String> adapter;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Lists the loaded or expanded playlist; a playlist not loaded is expanded from the feed's
     * arrays and saved.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both actions redraw from the manager's current playlist rather than from the intent.
            if (Podcast23983_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action)
                    || Podcast23983_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                showPlaylist(Podcast23983_PlaylistManager.getCurrentPlaylist());
            } else if ((Podcast23983_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // Calling build on a fresh expander gives a playlist with no tracks, holding only
                // the id, the name and the title set below.
                final Playlist.PlaylistExpander header = new Playlist.PlaylistExpander("Podcast23983", "Podcast23983");
                header.title = getTitle().toString();
                Podcast23983_PlaylistManager.setCurrentPlaylist(header.build());
                startService(Podcast23983_PlaylistManager.createExpandIntent(Podcast23983.this,
                        PLAYLIST_FILENAME, R.array.Podcast23983_files, R.array.Podcast23983_titles,
                        R.array.Podcast23983_descriptions, R.array.Podcast23983_track_types, true));
            }
        }
    };

    /**
     * A PendingIntent that has AudioService play the track at trackIndex of the playlist it
     * holds (the one this screen's episodes play through).
     */
    static PendingIntent createAutoplayIntent(final Context context, final Playlist playlist,
                                              final int trackIndex, final String title,
                                              final int requestId) {
        // Only the track index and player type are put in the intent; the playlist and title
        // parameters are not read.
        final Intent intent = new Intent("cloud.lornevia.quranwadialyamani.audio.action.PLAY", null,
                context.getApplicationContext(), AudioService.class);
        intent.putExtra("cloud.lornevia.quranwadialyamani.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("cloud.lornevia.quranwadialyamani.extra.PLAYER_TYPE", 2);
        // PendingIntents that differ only in their extras count as the same one. With
        // FLAG_UPDATE_CURRENT, a second call with the same requestId replaces the first one's
        // TRACK_INDEX, so callers vary requestId to keep several.
        return PendingIntent.getService(context, requestId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_list);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The adapter holds only titles, one per track in playlist order. That is why a row's
        // position equals its track index.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        final ListView listView = (ListView) findViewById(R.id.episode_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent(Podcast23983.this, Podcast23983_Episode.class);
                intent.putExtra("TRACK_INDEX", position);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        final IntentFilter filter = new IntentFilter(Podcast23983_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Podcast23983_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(Podcast23983_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        // A broadcast that carries categories matches only when each of them is listed here, so
        // DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.registerReceiver(playlistReceiver, filter);

        // An empty playlist, such as the header-only one made on PLAYLIST_NOT_LOADED, counts as
        // missing and starts another load.
        final Playlist playlist = Podcast23983_PlaylistManager.getCurrentPlaylist();
        if (playlist != null && playlist.size() > 0) {
            showPlaylist(playlist);
        } else {
            startService(Podcast23983_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        }
    }

    @Override
    protected void onStop() {
        // Unregistering here mirrors the registration in onStart; without it, the receiver would
        // be registered again on every start.
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        super.onStop();
    }

    private void showPlaylist(final Playlist playlist) {
        // The adapter is cleared first, so a repeated broadcast does not duplicate rows; a null
        // playlist leaves the list empty.
        adapter.clear();
        if (playlist != null) {
            for (final AudioItem item : playlist.items) {
                adapter.add(item.title);
            }
        }
    }
}
