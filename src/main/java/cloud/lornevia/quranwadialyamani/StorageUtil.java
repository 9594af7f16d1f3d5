package cloud.lornevia.quranwadialyamani;

import android.os.Environment;

/**
 * Tells whether external storage, where the audio cache keeps its files, can be written.
 */
public final class StorageUtil {

    private StorageUtil() {
    }

    public static boolean isExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only reports as not available.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
