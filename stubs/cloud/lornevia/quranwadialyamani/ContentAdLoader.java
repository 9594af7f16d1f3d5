package cloud.lornevia.quranwadialyamani;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not rebuilt here: no ads are served, so the ad layout is
 * hidden.
 */
public final class ContentAdLoader {

    private ContentAdLoader() {
    }

    public static void load(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
