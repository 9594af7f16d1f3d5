package cloud.lornevia.quranwadialyamani;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the app's screens: sets the content and the toolbar, and leads Up to the parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent screen can be reached.
     */
    public static class ParentChecker {

        /**
         * True when a class named in the activity's parent class names exists. The navigation
         * style does not change that: every style here reaches the parent through Up.
         */
        public boolean isReachable(final Context context, final String navigationStyle) {
            return getParentClass(context) != null;
        }
    }

    /** The first class named in the activity's parent class names that exists, or null. */
    static Class<?> getParentClass(final Context context) {
        // Only an AndromoActivity names its parents. Any other context has none and gets null.
        if (context instanceof AndromoActivity) {
            for (final String name : ((AndromoActivity) context).getParentClassNamesArray()) {
                try {
                    // Names are relative to the app package. The first name that resolves is
                    // returned, and later names are not tried.
                    return Class.forName(context.getPackageName() + "." + name);
                } catch (ClassNotFoundException e) {
                    // Try the next name.
                }
            }
        }
        return null;
    }

    protected Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before findViewById, or the toolbar lookup finds nothing.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar leaves toolbar null, and the window's own action bar,
            // if any, stays in use.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        final ActionBar actionBar = getSupportActionBar();
        // Up shows only when the subclass reports the parent reachable. onOptionsItemSelected
        // handles the press.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Tells the subclass the toolbar's colour and title colour (-1 when not a plain colour), once
     * its onCreate has built the screen.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int rgb = -1;
        int bodyTextColor = -1;
        if (toolbar != null) {
            final Drawable background = toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                rgb = ((ColorDrawable) background).getColor();
            }
            // Only the first TextView child of the toolbar is read for the title colour.
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                final View child = toolbar.getChildAt(i);
                if (child instanceof TextView) {
                    bodyTextColor = ((TextView) child).getCurrentTextColor();
                    break;
                }
            }
        }
        onToolbarSwatchReady(rgb, bodyTextColor);
    }

    protected void setToolbarTitle(final int titleResId) {
        setTitle(titleResId);
    }

    protected void onToolbarSwatchReady(final int rgb, final int bodyTextColor) {
    }

    /** Lets the screen add to its options menu; shown when displayMenu is set. */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean displayMenu) {
        // The menu shows only when both the base result and displayMenu are true.
        return super.onCreateOptionsMenu(menu) && displayMenu;
    }

    /** Called when ads may be loaded again. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the Home (Up) item leads to the parent. Other items, or a parent that does not
        // resolve, fall through to the base class.
        final Class<?> parent = item.getItemId() == android.R.id.home ? getParentClass(this) : null;
        if (parent != null) {
            final Intent intent = new Intent(this, parent);
            // CLEAR_TOP with SINGLE_TOP brings back a parent already on the back stack and drops
            // the screens above it, instead of stacking a new copy. finish then removes this
            // screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();
}
