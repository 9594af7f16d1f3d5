package cloud.lornevia.quranwadialyamani;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public final class NetworkUtil {

    private static Context appContext;

    private NetworkUtil() {
    }

    /**
     * Hands in the application context that {@link #isOnline()} asks for the connectivity state.
     */
    public static void init(final Context context) {
        // The application context, so the static field does not keep an activity alive.
        appContext = context.getApplicationContext();
    }

    /**
     * True when the active network is connected; false without one, or before {@link #init}.
     */
    public static boolean isOnline() {
        if (appContext == null) {
            return false;
        }
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo =
                connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }
}
