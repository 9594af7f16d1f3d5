package cloud.lornevia.quranwadialyamani;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates that feeds give: RFC 822 and ISO 8601.
 */
public final class DateParser {

    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd",
    };

    private DateParser() {
    }

    /** The date, or null when no pattern reads the text whole. */
    public static Date parse(final String text) {
        for (final String pattern : PATTERNS) {
            // A new format for each pattern and call, as SimpleDateFormat keeps parse state.
            // Locale.US keeps English day and month names readable on any device locale.
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(text, position);
            // The whole text must be read: "2020-01-05T10:00" would otherwise pass as "yyyy-MM-dd"
            // with the time left over.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }
}
