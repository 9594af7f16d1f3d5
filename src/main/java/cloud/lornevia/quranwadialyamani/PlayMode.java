package cloud.lornevia.quranwadialyamani;

/**
 * How the play button plays a remote episode. The names are the values of the
 * {@link PodcastPreferencesFragment#PREF_DEFAULT_PLAY_MODE} list.
 */
public enum PlayMode {
    /** Stream the episode from its remote uri. */
    STREAM,
    /** Download the episode into the audio cache first, then play the local file. */
    DOWNLOAD
}
