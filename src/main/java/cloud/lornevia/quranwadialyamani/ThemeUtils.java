package cloud.lornevia.quranwadialyamani;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads values of the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id that the theme attribute points at, 0 if none. */
    public static int getAttributeResourceId(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        // Resolving with true follows references through to the final resource, so an attribute
        // pointing at another attribute still gives an id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemeContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getForegroundColor(final Context context) {
        // A TypedArray must be recycled after use, which the finally block does even if reading
        // fails.
        final TypedArray array = context.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        try {
            // Opaque black is used when the theme gives no primary text colour.
            return array.getColor(0, 0xFF000000);
        } finally {
            array.recycle();
        }
    }
}
