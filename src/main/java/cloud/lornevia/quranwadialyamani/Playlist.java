/*
 * Holds a feed's tracks in order with a current index that the accessors check against the list,
 * so an index out of range reads as none. PlaylistFile stores a playlist as one UTF-8 JSON object
 * in the app's files folder. Its load fills a blank playlist from the file, and its save writes
 * the playlist with a fresh timestamp. The public Playlist constructor then takes the fields and
 * tracks of a loaded file's playlist. PlaylistExpander builds a playlist from parallel arrays of
 * track files, titles, descriptions and types. Both helpers keep a volatile state that another
 * thread can set to CANCELLED; they check it between steps, so the work stops early and gives no
 * result.
 */
package cloud.lornevia.quranwadialyamani;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of one feed, with the track that is current and the player's state.
 */
public class Playlist {

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Index of the current track, -1 when none. */
    int currentIndex = -1;
    /** Player state of the current track, kept in step by {@link AudioService}. */
    public volatile AudioService.State state = AudioService.State.Stopped;
    /** The playlist's name; never null. */
    public String feedName = "";
    /** Class name of the screen that plays this playlist, or null. */
    public String activityClassName;

    /**
     * feedName falls back to "", so it is never null, even for the blank playlist that a new
     * PlaylistFile starts with.
     */
    private Playlist(final String id, final String name) {
        this.id = id;
        this.name = name;
        this.feedName = name != null ? name : "";
    }

    /**
     * Makes the playlist that a loaded file holds.
     */
    public Playlist(final PlaylistFile file, final Context context) {
        // items is a new list, but it holds the same AudioItem objects as the file's playlist, so
        // a change to a track shows in both.
        this(file.playlist.id, file.playlist.name);
        title = file.playlist.title;
        author = file.playlist.author;
        description = file.playlist.description;
        imageUrl = file.playlist.imageUrl;
        activityClassName = file.playlist.activityClassName;
        items.addAll(file.playlist.items);
        // A stored index past the tracks becomes -1; for example, 5 with 3 items.
        currentIndex = isValidIndex(file.playlist.currentIndex) ? file.playlist.currentIndex : -1;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at index, null when the index is invalid. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        // items is public and may change after currentIndex was set, so the index is checked again
        // on every read.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when other has the same id and the same track uris. */
    public boolean isSame(final Playlist other) {
        // Ids compare equal when both are null. When the lengths differ, the tracks are not
        // compared at all.
        if (other == null || (id == null ? other.id != null : !id.equals(other.id))
                || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Tracks are compared pairwise, at equal positions.
            if (!items.get(i).isSame(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A playlist as stored in a file of the app's files folder.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * A fixed charset means the file reads back the same way it was written, whatever the
         * device's default charset.
         */
        private static final Charset UTF8 = Charset.forName("UTF-8");

        /**
         * The blank playlist that load fills, or the playlist that save writes.
         */
        final Playlist playlist;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;
        /**
         * volatile, because a cancel set on another thread must be seen by the read loop in load.
         */
        public volatile LoadState loadState = LoadState.PENDING;

        public PlaylistFile() {
            // The cast selects the private (String, String) constructor; with two bare nulls the
            // call could also match the (PlaylistFile, Context) constructor.
            playlist = new Playlist((String) null, null);
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /**
         * Reads the file into this; loadState ends DONE, or FAILED when the content is not a
         * playlist, or stays CANCELLED when cancelled meanwhile.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read
         */
        public void load(final Context context, final String filename) throws IOException {
            // A load cancelled before it starts reads nothing, and its state stays CANCELLED.
            if (isCancelled()) {
                return;
            }
            loadState = LoadState.RUNNING;
            // getFileStreamPath resolves the name inside the app's private files folder.
            final File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            final InputStream in = new FileInputStream(file);
            final byte[] buffer = new byte[(int) file.length()];
            int length = 0;
            try {
                int count;
                // read may return fewer bytes than asked for, so the loop runs until the buffer is
                // full, the stream ends or a cancel arrives; length ends as the count of bytes
                // actually read.
                while (!isCancelled() && length < buffer.length
                        && (count = in.read(buffer, length, buffer.length - length)) >= 0) {
                    length += count;
                }
            } finally {
                in.close();
            }
            // When cancelled during the read, nothing is parsed and the playlist is left as it
            // was.
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(new String(buffer, 0, length, UTF8));
                // "items", "timestamp", "id" and each track's "uri" are required; a missing one
                // throws JSONException and gives FAILED. Fields assigned before that point keep
                // their new values.
                final JSONArray items = json.getJSONArray("items");
                timestamp = json.getLong("timestamp");
                playlist.id = json.getString("id");
                // name defaults to id, and feedName follows name.
                playlist.name = json.optString("name", playlist.id);
                playlist.feedName = playlist.name;
                playlist.title = json.optString("title", null);
                playlist.author = json.optString("author", null);
                playlist.description = json.optString("description", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.activityClassName = json.optString("activityClassName", null);
                // The index is not checked here; the Playlist constructor and the getters check it
                // against the tracks.
                playlist.currentIndex = json.optInt("currentIndex", -1);
                for (int i = 0; i < items.length(); i++) {
                    final JSONObject item = items.getJSONObject(i);
                    final AudioItem audioItem = new AudioItem(item.getString("uri"),
                            item.optString("title", null), item.optString("description", null),
                            item.optString("type", null));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.date = item.optString("date", null);
                    // A track without a duration gets 0.
                    audioItem.duration = item.optInt("duration");
                    playlist.items.add(audioItem);
                }
                loadState = LoadState.DONE;
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist to the file, stamped with the time of saving.
         */
        public void save(final Context context, final String filename) throws IOException {
            // The timestamp is set before the JSON is built, so the field and the saved file hold
            // the same time.
            timestamp = System.currentTimeMillis();
            final String content;
            try {
                final JSONArray items = new JSONArray();
                for (final AudioItem audioItem : playlist.items) {
                    items.put(new JSONObject().put("uri", audioItem.uri).put("title", audioItem.title)
                            .put("description", audioItem.description).put("type", audioItem.type)
                            .put("artist", audioItem.artist).put("album", audioItem.album)
                            .put("date", audioItem.date).put("duration", audioItem.duration));
                }
                // org.json's put removes the key when the value is null, so null fields are left
                // out of the file. On load they come back as the defaults: null, or the id for
                // name.
                content = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("title", playlist.title)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("imageUrl", playlist.imageUrl)
                        .put("activityClassName", playlist.activityClassName)
                        .put("currentIndex", playlist.currentIndex).put("items", items).toString();
            } catch (JSONException e) {
                // JSON errors are wrapped as IOException, so callers handle one exception type for
                // both building and writing.
                throw new IOException(e);
            }
            // FileOutputStream truncates an existing file and writes over it in place.
            final OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
            try {
                out.write(content.getBytes(UTF8));
            } finally {
                out.close();
            }
        }
    }

    /**
     * Builds a playlist from the feed's tracks; a cancel stops it.
     */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public String title;
        public String author;
        public String description;
        public String imageUrl;
        /**
         * volatile, because cancel may be called from another thread while addTracks runs.
         */
        public volatile ExpandState expandState = ExpandState.PENDING;

        private final Playlist playlist;

        /**
         * The playlist grows inside the expander and is handed out only by build.
         */
        public PlaylistExpander(final String id, final String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds one track a file; the other arrays give its title, description and type where
         * they are long enough.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            expandState = ExpandState.RUNNING;
            // Cancellation is checked before each track. A cancel partway through leaves some
            // tracks added, but build then returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(final String[] values, final int index) {
            // A null or shorter array gives null for the later tracks; for example, 3 files and 2
            // titles give the third track a null title.
            return values != null && index < values.length ? values[index] : null;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The header fields are copied only here, so they must be set before build. Each call
            // to build returns the same object.
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            expandState = ExpandState.DONE;
            return playlist;
        }

        public void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }
    }
}
