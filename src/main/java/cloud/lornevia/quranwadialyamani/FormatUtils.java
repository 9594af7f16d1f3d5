package cloud.lornevia.quranwadialyamani;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats playback times and byte counts for display.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /** Formats ms as m:ss, or h:mm:ss past an hour. */
    public static String formatMillis(final int millis) {
        // Truncates: 1999 ms shows as "0:01".
        return formatSeconds(millis / 1000);
    }

    /** Formats seconds as m:ss, or h:mm:ss past an hour; 90 gives "1:30". */
    public static String formatSeconds(final int seconds) {
        final int hours = seconds / 3600;
        // Minutes within the hour: 3725 s gives "1:02:05".
        final int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static int toKilobytes(final long bytes) {
        // Rounds down: 1023 bytes gives 0.
        return (int) (bytes / 1024);
    }

    /** Fills format (two %s) with the sizes of done and total. */
    public static String formatByteProgress(final Context context, final long done, final long total,
                                            final String format) {
        // Formatter picks the unit for each size on its own, so done and total can show different
        // units.
        return String.format(format, Formatter.formatFileSize(context, done),
                Formatter.formatFileSize(context, total));
    }

    /** Fills format (one %s) with the size of bytes. */
    public static String formatByteSize(final Context context, final long bytes, final String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }
}
