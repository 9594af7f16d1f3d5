package cloud.lornevia.quranwadialyamani;

import android.content.Context;

/**
 * Names of the app's activities, as listed in {@code R.array.activity_000_classes}.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /** The name at index, "" when out of range. */
    public static String get(final Context context, final int index) {
        final String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // A negative or too large index gives "" instead of throwing, so callers need no bounds
        // check.
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
