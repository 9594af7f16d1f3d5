package cloud.lornevia.quranwadialyamani;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem implements Parcelable {

    /**
     * Defaults to "" so the is* methods can call startsWith without a null check.
     */
    public String uri = "";
    public String title;
    public String artist;
    public String album;
    /** Publication date as the feed gives it (see {@link DateParser}), or null. */
    public String date;
    public String description;
    /** Duration in seconds, 0 when unknown. */
    public int duration;
    /** MIME type of the track, such as "audio/mpeg". */
    public String type;

    public AudioItem() {
    }

    public AudioItem(final String uri, final String title, final String description, final String type) {
        this.uri = uri != null ? uri : "";
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** True for an http or https uri. */
    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** True for a file path or a file: uri. */
    public boolean isLocalFile() {
        // A bare absolute path such as "/sdcard/a.mp3" counts as local, as does a file: uri.
        return uri.startsWith("/") || uri.startsWith("file:");
    }

    /** True for an android.resource: uri. */
    public boolean isResource() {
        return uri.startsWith("android.resource:");
    }

    /** True when the uri is of no kind the player reads, or the type is not audio. */
    public boolean isUnsupported() {
        // A missing or empty type does not make the item unsupported. Only a non-audio type does:
        // "video/mp4" is unsupported even over https.
        return !(isRemote() || isLocalFile() || isResource())
                || (type != null && type.length() > 0 && !type.startsWith("audio/"));
    }

    /** True when other is the same track, by its uri. */
    public boolean isSame(final AudioItem other) {
        // Compares uri only. Title and the other fields may differ.
        return other != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // Field order here must match createFromParcel exactly. A new field goes in the same place
        // in both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeString(description);
        out.writeInt(duration);
        out.writeString(type);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.description = in.readString();
            item.duration = in.readInt();
            item.type = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
