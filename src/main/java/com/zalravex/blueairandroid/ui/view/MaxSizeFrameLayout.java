/*
 * Reads the two limits once in the constructor and, on each measure, lowers the size the parent
 * offers to them before FrameLayout measures its children. An unset limit stays at
 * Integer.MAX_VALUE, which leaves that dimension as the parent gave it.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that never measures larger than its android:maxWidth and android:maxHeight.
 */
public class MaxSizeFrameLayout extends FrameLayout {
    /**
     * The positions in this array are the indices read from the TypedArray below: 0 for width, 1
     * for height.
     */
    private static final int[] ATTRS = {android.R.attr.maxWidth, android.R.attr.maxHeight};
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;

    public MaxSizeFrameLayout(Context context) {
        // Built from code there are no attributes, so both limits stay unlimited.
        super(context);
    }

    public MaxSizeFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaxSizeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        try {
            maxWidth = a.getDimensionPixelSize(0, maxWidth);
            maxHeight = a.getDimensionPixelSize(1, maxHeight);
        } finally {
            // Recycled even when reading a dimension throws, since TypedArrays are pooled.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(cap(widthMeasureSpec, maxWidth), cap(heightMeasureSpec, maxHeight));
    }

    /**
     * EXACTLY and AT_MOST keep their mode with the size cut to max, so AT_MOST 800 with max 600
     * becomes AT_MOST 600. UNSPECIFIED becomes AT_MOST max, unless no max was set.
     */
    private static int cap(int measureSpec, int max) {
        int mode = MeasureSpec.getMode(measureSpec);
        if (mode == MeasureSpec.UNSPECIFIED) {
            return max == Integer.MAX_VALUE ? measureSpec : MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST);
        }
        return MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(measureSpec), max), mode);
    }
}
