/*
 * Frame layout that paints a scrim drawable over the system-window insets it receives, as a
 * full-width band at top and bottom with side strips between them. fitSystemWindows stores the
 * insets, turns drawing on only when the XML attributes gave a scrim drawable, and schedules a
 * redraw. draw then paints the four strips over the children. The drawable's callback is set only
 * while attached, so it can ask for redraws only then.
 */
package com.ValraDex.AfasyQR;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Rect insets;
    private Rect tempBounds;
    private Drawable scrimDrawable;
    private InsetsCallback insetsCallback;

    public interface InsetsCallback { }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        tempBounds = new Rect();
        readAttributes(context, attrs, defStyleAttr);
    }
    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        tempBounds = new Rect();
        readAttributes(context, attrs, 0);
    }

    private void readAttributes(Context context, AttributeSet set, int defStyleAttr) {
        TypedArray attr = context.obtainStyledAttributes(set, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (attr != null) {
            scrimDrawable = attr.getDrawable(0);
            attr.recycle();
            // Drawing stays off until fitSystemWindows decides, from whether a scrim drawable
            // exists, that it is needed.
            super.setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if ((insets != null) && (scrimDrawable != null)) {
            int state = canvas.save();
            // Translating by the scroll offset keeps the strips on the visible edges when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            // Side strips run between the top and bottom bands, so corners are painted once.
            // Example: a 1080x1920 view with insets top 63, bottom 126, left 0, right 0 gives a
            // top band 0,0 to 1080,63, a bottom band 0,1794 to 1080,1920, and two side strips of
            // zero width.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(state);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        // A copy is kept so the stored insets do not depend on the caller's Rect, and returning
        // true consumes the insets so children do not apply them.
        this.insets = new Rect(rect);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // As callback, the view gets redraw requests from an animated or stateful drawable; it
            // is cleared on detach so the drawable keeps no reference to a detached view.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
