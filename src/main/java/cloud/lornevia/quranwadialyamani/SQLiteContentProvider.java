package cloud.lornevia.quranwadialyamani;

import android.content.ContentProvider;

/**
 * A base {@link android.content.ContentProvider} for working
 * with an underlying SQLite database.
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Tracks per thread whether that thread is inside a batch transaction, so concurrent callers
     * do not see each other's state.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
