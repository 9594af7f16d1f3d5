package cloud.lornevia.quranwadialyamani;

import android.content.Context;
import android.media.session.MediaSession;

/**
 * Holds the app's {@link MediaSession}, made on demand when playback starts.
 */
public final class MediaControl {

    private static MediaSession mediaSession;

    private MediaControl() {
    }

    /**
     * Returns the active session, creating it when there is none.
     */
    public static synchronized MediaSession getSession(final Context context) {
        // Both methods are synchronized, so two callers cannot each create a session.
        if (mediaSession == null) {
            // The application context, so the static session does not keep an activity alive.
            mediaSession = new MediaSession(context.getApplicationContext(), "Podcast23983");
            mediaSession.setActive(true);
        }
        return mediaSession;
    }

    /**
     * Releases the session and forgets it, so the next playback makes a new one.
     */
    public static synchronized void release(final Context context) {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
    }
}
