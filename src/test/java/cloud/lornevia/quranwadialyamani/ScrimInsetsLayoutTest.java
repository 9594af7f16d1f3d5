/*
 * Checks that the frame and linear scrim-insets layouts paint their inset foreground over
 * system-window insets. Nothing is painted before insets arrive. Afterwards four bands cover the
 * insets, and a layout built without the insetForeground attribute paints nothing. RecordingCanvas
 * captures every rectangle drawn, and drawn lays a view out at 200 by 1000 before drawing it.
 */
package cloud.lornevia.quranwadialyamani;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsLayoutTest {

    /** Records the rectangles the scrim drawable paints. */
    static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();

        @Override
        public void drawRect(Rect r, Paint paint) {
            // Copied so that later changes to the passed rectangle cannot alter the record.
            rects.add(new Rect(r));
        }

        @Override
        public void drawRect(RectF r, Paint paint) {
            Rect rect = new Rect();
            // Rounded to whole pixels so that it compares with Rect values.
            r.round(rect);
            rects.add(rect);
        }
    }

    private static AttributeSet scrimAttributes(Activity activity) {
        // Sets the inset foreground colour; without it no scrim is drawn.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80FF0000").build();
    }

    private static List<Rect> drawn(View view) {
        // A fixed 200 by 1000 size gives the inset bands known bounds.
        view.layout(0, 0, 200, 1000);
        RecordingCanvas canvas = new RecordingCanvas();
        view.draw(canvas);
        return canvas.rects;
    }

    private static void checkScrim(View withScrim, View withoutScrim) throws Exception {
        assertEquals("nothing before insets arrive", 0, drawn(withScrim).size());
        // fitSystemWindows is protected, so it is called by reflection.
        java.lang.reflect.Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
        fit.setAccessible(true);
        fit.invoke(withScrim, new Rect(10, 50, 20, 100));
        // Insets left 10, top 50, right 20 and bottom 100 give a top band from 0 to 50, a bottom
        // band from 1000-100=900 to 1000, and side bands from 50 to 900 at x 0–10 and at x
        // 200-20=180 to 200, in that order.
        assertEquals(Arrays.asList(new Rect(0, 0, 200, 50), new Rect(0, 900, 200, 1000),
                new Rect(0, 50, 10, 900), new Rect(180, 50, 200, 900)), drawn(withScrim));

        fit.invoke(withoutScrim, new Rect(10, 50, 20, 100));
        assertEquals("nothing without the attribute", 0, drawn(withoutScrim).size());
    }

    @Test
    public void frameLayoutDrawsScrimOverInsets() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        checkScrim(new ScrimInsetsFrameLayout(activity, scrimAttributes(activity)),
                new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet().build()));
    }

    @Test
    public void linearLayoutDrawsScrimOverInsets() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The scrimmed layout uses the three-argument constructor with style 0; the plain one uses
        // the two-argument constructor.
        checkScrim(new ScrimInsetsLinearLayout(activity, scrimAttributes(activity), 0),
                new ScrimInsetsLinearLayout(activity, Robolectric.buildAttributeSet().build()));
    }
}
