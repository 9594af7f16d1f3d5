/*
 * Frame layout that paints a drawable over the system-window insets it receives, such as the
 * strips behind the status and navigation bars. The drawable comes from the insetForeground
 * attribute. fitSystemWindows copies the insets and turns drawing on only if a drawable exists,
 * and draw then paints four bands over the children.
 */
package cloud.lornevia.quranwadialyamani;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome (status and navigation bars,
 * overlays).
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    /**
     * Stays null when the attribute is unset, and draw then paints nothing beyond the children.
     */
    private Drawable scrimDrawable;

    /**
     * One Rect is reused for all four bands, so draw does not allocate on each frame.
     */
    private Rect scrimBounds = new Rect();

    /**
     * Null until the first fitSystemWindows call, so nothing is painted before insets arrive.
     */
    private Rect insets;

    private OnInsetsCallback insetsCallback;

    private void readAttributes(final Context context,
                                final AttributeSet attributeSet,
                                final int defStyleAttr) {

        final TypedArray typedArray =
                context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);

        if (null != typedArray) {
            scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            typedArray.recycle();
            // Drawing stays off after inflation; fitSystemWindows turns it on once insets arrive,
            // and only if a drawable was found.
            setWillNotDraw(true);
        }

    }

    /**
     * Inflates and initialises a ScrimInsetsFrameLayout instance.
     *
     * @param context       the reference {@link Context}.
     * @param attributeSet  an {@link AttributeSet} describing the widget.
     * @param defStyleAttr  the current default style of the widget.
     */
    public ScrimInsetsFrameLayout(final Context context,
                                  final AttributeSet attributeSet,
                                  final int defStyleAttr) {

        super(context, attributeSet, defStyleAttr);

        readAttributes(context, attributeSet, defStyleAttr);
    }

    /**
     * Inflates and initialises a ScrimInsetsFrameLayout instance.
     *
     * @param context       the reference {@link Context}.
     * @param attributeSet  an {@link AttributeSet} describing the widget.
     */
    public ScrimInsetsFrameLayout(final Context context,
                                  final AttributeSet attributeSet) {

        super(context, attributeSet);

        readAttributes(context, attributeSet, 0);
    }

    @Override
    public void draw(final Canvas canvas) {

        super.draw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if ((null != insets) && (null != scrimDrawable)) {

            final int state = canvas.save();

            // Translating by the scroll offset keeps the bands over the visible area when the
            // content is scrolled; restoreToCount then undoes the translation.
            canvas.translate(getScrollX(), getScrollY());

            // Example: a 1080 by 1920 view with insets top 63, bottom 126, and left and right 0
            // gets a top band from 0 to 63 and a bottom band from 1794 to 1920. The left and right
            // bands are empty because their width is 0.
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, (height - insets.bottom), width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set(0, insets.top, insets.left, (height - insets.bottom));
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            scrimBounds.set((width - insets.right), insets.top, width, (height - insets.bottom));
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(state);
        }

    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {

        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true consumes the insets; super is not called, so the layout does not pad
        // itself by them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering as the callback lets an animated or stateful drawable invalidate this view;
        // the callback is cleared on detach.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }
    
    public void setOnInsetsCallback(final OnInsetsCallback onInsetsCallback) {
        this.insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
    
}
