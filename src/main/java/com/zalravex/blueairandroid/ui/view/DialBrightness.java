/*
 * Draws a brightness dial: a small center circle, one ring of eight rays for each step from the
 * minimum plus one up to the maximum, and an optional border circle. Steps up to the current value
 * use the active paint and the rest use the inactive paint. init reads colors, stroke widths, gap,
 * range and the border flag, then builds both paints. onDraw passes this state to the static draw,
 * which can render the dial on any canvas. After construction only the value changes, and it is
 * the only field saved with the instance state.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class DialBrightness extends View {
    private final static int STROKE_WIDTH_DP = 1;
    private final static int DEFAULT_NUM_RAYS = 8;

    private Paint mInactivePaint, mActivePaint;
    /**
     * mRayGap stays at 4 px only when there are no attributes; with attributes its default is
     * three times the wider stroke.
     */
    private int mMax, mMin, mValue, mRayGap = 4;
    private boolean showBorder = false;

    public DialBrightness(final Context context) {
        super(context);
        init(context, null);
    }

    public DialBrightness(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DialBrightness(final Context context, final AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }


    private static void drawRays(final Canvas canvas,
                                 final float centerX, final float centerY,
                                 final float innerExtent, final float outerExtent,
                                 final Paint paint) {
        // Each pass rotates 360 / 8 = 45 degrees about the center before drawing a line above the
        // center from innerExtent to outerExtent, so the rays land at 45-degree steps and the last
        // one points straight up; restore undoes the accumulated rotation.
        canvas.save();
        for (int i = 0; i < DEFAULT_NUM_RAYS; i++) {
            canvas.rotate(360 / DEFAULT_NUM_RAYS, centerX, centerY);
            canvas.drawLine(centerX, centerY - innerExtent, centerX, centerY - outerExtent, paint);
        }
        canvas.restore();
    }

    private static float calcInsideFactor(final int valMin, final int valMax,
                                          final boolean showBorder) {
        // Gives the fraction of the radius per band: one band for the center circle, one per step,
        // and one more held back for the border; range 0..3 gives 1/4 without a border and 1/5
        // with one, so with a border the rings stop at 4/5 of the radius.
        return 1f / ((showBorder ? 2 : 1) + (valMax - valMin));
    }

    public static void draw(final Canvas canvas,
                            final int width, final int height,
                            final int paddingLeft, final int paddingTop,
                            final int paddingRight, final int paddingBottom,
                            final int value, final int valMin, final int valMax, final int rayGap,
                            final boolean showBorder,
                            final Paint activePaint, final Paint inActivePaint) {
        final int sizeX = width - paddingLeft - paddingRight;
        final int sizeY = height - paddingTop - paddingBottom;
        final int strokeWidth = (int) Math.max(activePaint.getStrokeWidth(), inActivePaint.getStrokeWidth());
        // Subtracts the larger stroke width on both sides so strokes stay inside the padded area;
        // without a border the ray gap is subtracted as well.
        final int totalDiameter = Math.min(sizeX, sizeY) - 2 * strokeWidth - (showBorder ? 0 : rayGap);

        final int centerX = paddingLeft + sizeX / 2;
        final int centerY = paddingTop + sizeY / 2;

        final int totalRadius = totalDiameter / 2;
        final float insideFactor = calcInsideFactor(valMin, valMax, showBorder);
        final int centerRadius = (int) (totalRadius * insideFactor);
        float outsideFactor = insideFactor;
        int innerRadius = centerRadius;

        // draw border if showBorder
        if (showBorder && value > 0) {
            canvas.drawCircle(centerX, centerY, totalDiameter / 2, activePaint);
        } else if (showBorder && value == 0) {
            canvas.drawCircle(centerX, centerY, totalDiameter / 2, inActivePaint);
        }

        // The center circle is active only once value exceeds valMin, so at the minimum every ray
        // and the center are inactive.
        final Paint ip = (value > valMin) ? activePaint : inActivePaint;
        canvas.drawCircle(centerX, centerY, innerRadius, ip);
        innerRadius += rayGap;
        // Band i ends at totalRadius times (i - valMin + 1) bands and starts one gap past the
        // previous outer radius; for a 100 px square with a 3 px stroke, a 9 px gap and range 0..3
        // without a border, totalRadius is 42, the center circle is 10, and the rings span 19-21,
        // 30-31 and 40-42; ring i is active when value >= i.
        for (int i = valMin + 1; i <= valMax; i++) {
            outsideFactor += insideFactor;
            final int outerRadius = (int) (totalRadius * outsideFactor);
            if (value < i) {
                drawRays(canvas, centerX, centerY, innerRadius, outerRadius, inActivePaint);
            } else {
                drawRays(canvas, centerX, centerY, innerRadius, outerRadius, activePaint);
            }
            innerRadius = outerRadius + rayGap;
        }
    }

    private void init(final Context context, final AttributeSet attrs) {
        int fullColor = Color.BLUE;
        int grayColor = Color.GRAY;
        int fullWidth = 0;
        int grayWidth = 0;
        mMin = 0;
        mMax = 3;
        mValue = 0;

        // In the layout editor preview the color resources are skipped and the hard-coded blue and
        // gray are kept.
        if (!isInEditMode()) {
            fullColor = context.getResources().getColor(R.color.primary);
            grayColor = context.getResources().getColor(R.color.light_gray);
        }

        fullWidth = ViewUtils.INSTANCE.dipToPixels(STROKE_WIDTH_DP, context);
        grayWidth = ViewUtils.INSTANCE.dipToPixels(STROKE_WIDTH_DP, context);

        if (attrs != null) {
            // Reads attributes by index in the DialBrightness styleable, each falling back to the
            // value set above; mMin, mMax and showBorder keep 0, 3 and false when they are absent.
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.DialBrightness);
            try {
                fullColor = array.getColor(1, fullColor);
                grayColor = array.getColor(0, grayColor);
                fullWidth = array.getDimensionPixelSize(2, fullWidth);
                grayWidth = array.getDimensionPixelSize(3, grayWidth);
                mRayGap = array.getDimensionPixelSize(4, Math.max(fullWidth, grayWidth) * 3);
                mMax = array.getInteger(6, mMax);
                mMin = array.getInteger(5, mMin);
                showBorder = array.getBoolean(8, showBorder);
            } finally {
                array.recycle();
            }
        }

        // Initialize the paints
        mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInactivePaint.setColor(grayColor);
        mInactivePaint.setStrokeWidth(grayWidth);
        mInactivePaint.setStyle(Paint.Style.STROKE);

        mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mActivePaint.setColor(fullColor);
        mActivePaint.setStrokeWidth(fullWidth);
        mActivePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keep the height same as the width
        final int dim = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(dim, dim);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        DialBrightness.draw(canvas, getWidth(), getHeight(), getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                getPaddingBottom(), mValue, mMin, mMax, mRayGap, showBorder, mActivePaint, mInactivePaint);
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(final int value) {
        // Ignores out-of-range values without redrawing, keeping mValue within mMin..mMax.
        if(value > mMax || value < mMin ) return;
        mValue = value;
        invalidate();
    }

    public void incrementValue() {
        // Wraps past the maximum back to the minimum; with range 0..3, starting from 0 gives 1, 2,
        // 3, 0.
        mValue++;

        if (mValue > mMax) {
            mValue = mMin;
        }
        invalidate();
    }

    @NonNull
    @Override
    public Parcelable onSaveInstanceState() {
        // Saves only mValue; init sets the range, colors and gap again when the view is
        // constructed.
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.mValue = mValue;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mValue = ss.mValue;
    }

    static class SavedState extends BaseSavedState {
        int mValue;

        SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Reads fields in the same order that writeToParcel writes them: superclass state first,
         * then the value.
         */
        private SavedState(Parcel in) {
            super(in);
            mValue = in.readInt();
        }

        @Override
        public void writeToParcel(@NonNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mValue);
        }

        public static final Creator<SavedState> CREATOR
                = new Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
