/*
 * Clips the children's drawing to a rounded rectangle the size of the view. The radius is read
 * once from the cornerRadius attribute and is 0 when that attribute is absent or the view is built
 * in code. onSizeChanged rebuilds the path, and dispatchDraw applies it around the children's
 * drawing.
 */
package com.obnolia.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.obnolia.R;

/**
 * Uses clipPath to clip children to rounded corners.
 * The radius can be set with the cornerRadius attribute in XML.
 */
public class RoundedFrameLayout extends FrameLayout {

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private float cornerRadiusPx;

    public RoundedFrameLayout(Context context) {
        this(context, null);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Default: no rounding unless cornerRadius is set in the layout
        float defaultDp = 0f;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundedFrameLayout);

            // getDimension returns the value already converted to pixels.
            cornerRadiusPx = ta.getDimension(R.styleable.RoundedFrameLayout_cornerRadius, defaultDp);
            ta.recycle();
        } else {
            cornerRadiusPx = defaultDp;
        }
        setWillNotDraw(false);
        // Children may draw into the padding; the only limit there is the rounded path, which
        // covers the whole view.
        setClipToPadding(false);
    }

    private static float dpToPx(Context ctx, float dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rect.set(0, 0, w, h);
        clipPath.reset();
        // With a radius of 0, the path is a plain rectangle matching the view bounds, so nothing
        // is clipped beyond the bounds.
        clipPath.addRoundRect(rect, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW);
        clipPath.close();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        // Restoring to the saved count removes the clip, so drawing done after the children is not
        // clipped.
        canvas.restoreToCount(saveCount);
    }


}
