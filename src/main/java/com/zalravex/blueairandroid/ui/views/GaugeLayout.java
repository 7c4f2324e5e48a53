/*
 * Draws a circular gauge behind a FrameLayout's children: a filled disc, an inactive ring, and an
 * active arc from 12 o'clock whose sweep shows where a value falls across threshold bands. init
 * reads colors, stroke widths, bands and flags from XML attributes and builds the three paints.
 * setGaugeValue stores the value, picks the arc color from the bands, and turns the value into a
 * target sweep. The sweep is either applied at once or eased toward by the animator runnable over
 * about 50 posted frames. dispatchDraw paints the dial first, so child views appear on top of it.
 */
package com.zalravex.blueairandroid.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.zalravex.blueairandroid.common.R;
import com.zalravex.blueairandroid.utilities.SensorRangeUtilsCommon;

public class GaugeLayout extends FrameLayout {

    static final String LOG_TAG = GaugeLayout.class.getSimpleName();
    /**
     * Number of bands the outdoor color lookup walks, and the size of the default band arrays.
     */
    private static final int MAX_BANDS = 6;

    private static final int STROKE_WIDTH_DP = 2;

    /**
     * Counts animation steps, not milliseconds; with the 20 ms repost delay a full sweep takes
     * about one second.
     */
    private static final float DURATION = 50;
    private final RectF mArcRectangle = new RectF();
    /**
     * Current animation step, from 0 up to DURATION; reset to 0 whenever a new value starts an
     * animation.
     */
    private int time = 0;
    private Paint mInactivePaint;
    private Paint mActivePaint;
    private Paint mBackgroundPaint;
    /**
     * White marks "no band color"; when it is set, updateDialValue paints the arc in
     * mOriginalActiveColor instead.
     */
    private int mActiveColor = Color.WHITE;
    private int mOriginalActiveColor;
    private int[] mColorBands = new int[MAX_BANDS];
    /**
     * Defaults to all zeros, so until real thresholds arrive the last entry is 0 and
     * updateDialValue sets the target sweep to 0.
     */
    private int[] mThresholdBands = new int[MAX_BANDS];
    /**
     * Sweep actually drawn, in degrees; mArcAngle is the target it animates toward.
     */
    private float mCurrentArcAngle = 0;
    private float mArcAngle = 270;
    private float mAnimationStartArcAngle = 0;
    /**
     * Canvas angles run clockwise from 3 o'clock, so 270 degrees starts the arc at 12 o'clock.
     */
    private static final float TOP = 270;
    private float mlastDialValue = 0;
    private boolean mAnimate = false;
    private int mContentColor;
    private boolean mDialShowsSeverityColor = true;
    private boolean mUseBands = false;
    private boolean showArc = true;

    public GaugeLayout(Context context) {
        super(context);
        init(context, null);
    }

    public GaugeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GaugeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Stores the array reference as given, and mUseBands is not changed here, so band colors still
     * depend on what init found. The outdoor color lookup reads indexes up to MAX_BANDS - 1.
     */
    public void setThresholdBands(int[] thresholdBands) {
        mThresholdBands = thresholdBands;
    }

    private boolean isIndoor;

    /**
     * Falls back to Color.BLUE in the layout editor, where app resources are not read; both stroke
     * widths default to 2 dp converted to pixels.
     */
    private void init(Context context, AttributeSet attrs) {
        mOriginalActiveColor = Color.BLUE;
        if (!isInEditMode()) {
            mOriginalActiveColor = context.getResources().getColor(R.color.primary);
        }
        int backgroundColor = Color.GRAY;
        int mActiveWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_DP, context.getResources().getDisplayMetrics());
        int mInactiveWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, STROKE_WIDTH_DP, context
                .getResources().getDisplayMetrics());

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GaugeLayout);
            try {
                mOriginalActiveColor = ta.getColor(R.styleable.GaugeLayout_gaugel_active_color, mOriginalActiveColor);
                mContentColor = ta.getColor(R.styleable.GaugeLayout_gaugel_content_color, mContentColor);
                backgroundColor = ta.getColor(R.styleable.GaugeLayout_gaugel_inactive_color, backgroundColor);
                mActiveWidth = ta.getDimensionPixelSize(R.styleable.GaugeLayout_gaugel_stroke_width_active, mActiveWidth);
                mInactiveWidth =
                        ta.getDimensionPixelSize(R.styleable.GaugeLayout_gaugel_stroke_width_inactive, mInactiveWidth);
                mAnimate = ta.getBoolean(R.styleable.GaugeLayout_gaugel_animate_set, false);
                mDialShowsSeverityColor = ta.getBoolean(R.styleable.GaugeLayout_gaugel_dial_shows_severity_color, true);
                isIndoor = ta.getBoolean(R.styleable.GaugeLayout_gaugel_is_indoor, false);

                // Band arrays load only outside edit mode, and bands are used only when both the
                // color and threshold arrays are given; the first color becomes the initial active
                // color.
                if (!isInEditMode()) {
                    int colorBandResId = ta.getResourceId(R.styleable.GaugeLayout_gaugel_threshold_colors, 0);
                    if (colorBandResId != 0) {
                        mColorBands = getResources().getIntArray(colorBandResId);
                        mActiveColor = mColorBands[0];
                    }

                    int thresholdBandResId = ta.getResourceId(R.styleable.GaugeLayout_gaugel_threshold_values, 0);
                    if (thresholdBandResId != 0) {
                        mThresholdBands = getResources().getIntArray(thresholdBandResId);
                    }

                    mUseBands = colorBandResId != 0 && thresholdBandResId != 0;
                } else {
                    mUseBands = false;
                }
            } finally {
                // Recycling in finally returns the TypedArray even if an attribute read throws.
                ta.recycle();
            }
        }


        mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInactivePaint.setColor(backgroundColor);
        mInactivePaint.setStrokeWidth(mInactiveWidth);
        mInactivePaint.setStyle(Paint.Style.STROKE);

        // Starts in mOriginalActiveColor; updateDialValue may recolor it for each value.
        mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mActivePaint.setColor(mOriginalActiveColor);
        mActivePaint.setStrokeWidth(mActiveWidth);
        mActivePaint.setStyle(Paint.Style.STROKE);

        mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBackgroundPaint.setColor(mContentColor);
        mBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

    }

    @Override
    @SuppressWarnings({"SuspiciousNameCombination"})
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the smaller measured side for both dimensions so the dial is always square, e.g.
        // 400 by 300 becomes 300 by 300.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(size, size);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // Drawing the dial before super.dispatchDraw puts it underneath the children.
        drawDial(canvas);
        super.dispatchDraw(canvas);
    }

    private void drawDial(@NonNull Canvas canvas) {
        // Insets the dial by the thicker stroke so strokes at the edge are not clipped. Example: a
        // 6 px stroke on a 300 px view gives width 288, center 150 and radius 144.
        final int padding = (int) Math.ceil(Math.max(mInactivePaint.getStrokeWidth(), mActivePaint.getStrokeWidth()));
        int width = getWidth() - 2 * padding;
        int height = getHeight() - 2 * padding;
        int diameter = Math.min(width, height);
        int centerX = padding + width / 2;
        int centerY = padding + height / 2;
        int radius = diameter / 2;

        mArcRectangle.set(padding, padding, padding + width, padding + height);

        canvas.drawCircle(centerX, centerY, radius, mBackgroundPaint);
        canvas.drawCircle(centerX, centerY, radius, mInactivePaint);
        if (showArc) {
            canvas.drawArc(mArcRectangle, TOP, mCurrentArcAngle, false, mActivePaint);
        }
    }

    /**
     * Chooses the arc paint color, converts the value to a sweep angle, and then either applies
     * the angle or starts an animation toward it.
     */
    private void updateDialValue(float value) {
        if (mDialShowsSeverityColor) {
            if (mActiveColor == Color.WHITE) {
                mActivePaint.setColor(mOriginalActiveColor);
            } else {
                mActivePaint.setColor(mActiveColor);
            }
        }

        // A last threshold of 0 or less means there is no usable range, so the arc gets a zero
        // sweep.
        if (mThresholdBands[mThresholdBands.length - 1] > 0) {
            float percentOfMax = isIndoor ?
                    SensorRangeUtilsCommon.percentageFromRangeParabolized(value, mThresholdBands) :
                    SensorRangeUtilsCommon.percentageFromRange(value, mThresholdBands);
            // Percent maps linearly onto a full circle, e.g. 50 percent gives 180 degrees. Indoor
            // gauges use the folded percentage, where both ends of the range give 100.
            mArcAngle = percentOfMax / 100 * 360;
        } else {
            mArcAngle = 0;
        }

        if (mAnimate) {
            // Starting from the angle currently drawn lets a new value interrupt a running
            // animation without a jump; removing pending callbacks keeps only one frame chain
            // running.
            mAnimationStartArcAngle = mCurrentArcAngle;
            time = 0;
            removeCallbacks(animator);
            post(animator);
        } else {
            mCurrentArcAngle = mArcAngle;
        }
    }

    /**
     * Order matters: updateActiveColor reads mlastDialValue, and updateDialValue reads the color
     * it sets. invalidate only schedules a redraw, so the angle set afterwards is what gets drawn.
     */
    public void setGaugeValue(float value) {
        mlastDialValue = value;
        updateActiveColor();
        invalidate();
        updateDialValue(mlastDialValue);
    }

    /**
     * Takes effect at the next redraw; no invalidate is issued here.
     */
    public void setArcVisible(boolean showArc) {
        this.showArc = showArc;
    }

    public float getGaugeValue() {
        return mlastDialValue;
    }

    private void updateActiveColor() {
        if (!mUseBands) {
            mActiveColor = Color.WHITE;
            return;
        }

        if (!isIndoor) {
            // Outdoor: the color is the band just below the first threshold above the value.
            // Example: thresholds {0,50,100,150,200,300} and value 75: i=1 fails, i=2 matches,
            // giving mColorBands[1]. A value at or above the sixth threshold keeps the last color.
            for (int i = 1; i < MAX_BANDS; i++) {
                if (mlastDialValue < mThresholdBands[i]) {
                    mActiveColor = mColorBands[i - 1];
                    break;
                } else {
                    mActiveColor = mColorBands[mColorBands.length - 1];
                }
            }
        } else {
            float reading = mlastDialValue;
            if (isIndoor) {
                // Indoor: the reading becomes an unfolded percentage across the thresholds before
                // bucketing.
                reading = SensorRangeUtilsCommon.percentageFromRange(mlastDialValue, mThresholdBands);
            }
            //convert the reading to a %
            if(mColorBands.length > 0) {
                // Splits 0 to 100 into equal buckets, one per color. Example: 5 colors give
                // buckets 20 wide, so 45 picks mColorBands[2]; 100 matches no bucket and falls
                // through to the last color.
                float bucketSize = 100f / mColorBands.length;
                for (int i = 0; i < mColorBands.length; i++) {
                    if (reading >= i * bucketSize && reading < (i + 1) * bucketSize) {
                        mActiveColor = mColorBands[i];
                        return;
                    }
                }

                mActiveColor = mColorBands[mColorBands.length - 1];
            } else {
                mActiveColor = Color.WHITE;
            }

        }
    }

    /**
     * Advances one step, reposts itself after 20 ms while steps remain, and invalidates so each
     * step is drawn.
     */
    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            boolean needNewFrame = updateArcPosition();
            if (needNewFrame) {
                postDelayed(this, 20);
            }
            invalidate();
        }
    };

    private boolean updateArcPosition() {
        // Computes the eased angle for the current step before advancing, so step 0 draws the
        // start angle.
        mCurrentArcAngle = easeInOut(time, mAnimationStartArcAngle, mArcAngle - mAnimationStartArcAngle, DURATION);
        if (time < DURATION) {
            time++;
        }
        boolean needNewFrame = true;
        // On the last step the angle is set to exactly the target and the frame chain stops.
        if (time >= DURATION) {
            mCurrentArcAngle = mArcAngle;
            needNewFrame = false;
        }
        return needNewFrame;
    }

    /**
     * Cosine ease: it returns beginning at time 0, beginning + change at duration, and beginning +
     * change/2 halfway. Example: beginning 0, change 180, time 25 and duration 50 give 90.
     */
    public static float easeInOut(float time, float beginning, float change, float duration) {
        return -change / 2 * ((float) Math.cos(Math.PI * time / duration) - 1) + beginning;
    }
}
