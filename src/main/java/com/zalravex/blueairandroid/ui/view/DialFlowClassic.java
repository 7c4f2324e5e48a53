/*
 * Draws a fan-speed dial: one horizontal bar per speed step, lit up to the current speed,
 * optionally ringed by an open arc with a short tick through its gap, and in auto mode a centered
 * icon with an optional caption. The static draw method works only from the dimensions and paints
 * it is given, so drawMini can reuse it without a view, while onDraw passes this view's size,
 * padding, paints and held state. init turns defaults and XML attributes into paints and auto-mode
 * settings. setValue and incrementValue swap in a new Value and request a redraw, and SavedState
 * carries that Value across instance-state saves.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class DialFlowClassic extends View implements DialFlow {

    private final static String LOG_TAG = DialFlowClassic.class.getSimpleName();

    private static final int STROKE_WIDTH_DP = 2;
    private static final int AUTO_PADDING_DP = 12;
    private static final int AUTO_TEXT_PADDING_DP = 4;
    /**
     * Fraction of the bottom tick that sits outside the arc; it also sets how far the arc is inset
     * from the content edge.
     */
    private static final float LINE_PERC_OUTSIDE_ARC = 0.5f;

    private Paint mActivePaint;
    private Paint mInactivePaint;
    /**
     * Holds fanspeed and the auto flag, plus bounds fixed in init as mMin - 1 and mMax + 1.
     */
    private DialFlow.Value mState;
    private int mMin;
    private int mMax;

    // Auto
    private Drawable autoImg;
    private int autoPadding;
    private String autoText;
    private int autoTextPadding;
    private int autoTextSize; // px
    /**
     * When true and auto mode is on, draw skips bars and arc and centers only the icon and caption
     * in the whole area.
     */
    boolean soloAuto = false;

    public DialFlowClassic(Context context) {
        super(context);
        init(context, null);
    }

    public DialFlowClassic(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DialFlowClassic(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Integer one seventh of the content size, e.g. 140 gives 20; it is used for both bar spacing
     * and tick length.
     */
    private static int getLineLength(int contentSize) {
        return contentSize / 7;
    }

    private static int getArcPaddingFromContent(int contentSize) {
        return getArcPaddingFromLine(getLineLength(contentSize));
    }

    private static int getArcPaddingFromLine(int lineLength) {
        return (int) (lineLength * LINE_PERC_OUTSIDE_ARC);
    }

    public static int getArcPadding(int w, int h,
                                    int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                                    int strokeWidth) {
        int width = w - (paddingLeft + paddingRight);
        int height = h - (paddingTop + paddingBottom);

        // Return padding at top to start the arc
        return getArcPaddingFromContent(Math.min(height, width) - strokeWidth * 2);
    }

    /**
     * Passes an empty caption, so no text is drawn, and sets showArc off and soloAuto on: in auto
     * mode only the icon appears, otherwise only bars spanning three fifths of the width.
     */
    public static void drawMini(Canvas canvas, int w, int h,
                                int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                                int fanspeed, int fanspeedMin, int fanspeedMax,
                                boolean autoMode, Drawable autoImg,
                                Paint activePaint, Paint inactivePaint) {
        draw(canvas, w, h,
            paddingLeft, paddingTop, paddingRight, paddingBottom,
            fanspeed, fanspeedMin, fanspeedMax,
            false,
            autoMode, autoImg, "", 0, 0, 0,
            true,
            activePaint, inactivePaint);
    }

    /**
     * autoImg must be non-null whenever autoMode is true, and fanspeedMax must not be 1, since bar
     * spacing divides by fanspeedMax - 1.
     */
    static public void draw(Canvas canvas, int w, int h,
                            int paddingLeft, int paddingTop, int paddingRight, int paddingBottom,
                            int fanspeed, int fanspeedMin, int fanspeedMax,
                            boolean showArc,
                            boolean autoMode, Drawable autoImg, String autoText, int autoTextSizePx, int autoPadding, int autoTextPadding,
                            boolean soloAuto,
                            Paint activePaint, Paint inactivePaint) {

        // Prepare padding for stroke
        int maxStrokeWidth = (int)Math.max(activePaint.getStrokeWidth(), inactivePaint.getStrokeWidth());

        // Insets every side by the wider stroke so round caps and the arc at the content edge stay
        // inside the view.
        paddingLeft += maxStrokeWidth;
        paddingRight += maxStrokeWidth;
        paddingTop += maxStrokeWidth;
        paddingBottom += maxStrokeWidth;

        // Get width and height
        int width = w - paddingLeft - paddingRight;
        int height = h - paddingTop - paddingBottom;

        // Auto text
        boolean doAutoText = autoMode && (autoText != null) && !autoText.isEmpty();
        Paint textPaint = null;
        Rect autoTextBounds = new Rect();
        if (doAutoText) {
            // Copies the active paint to keep its color, switches it to fill so the glyphs are
            // solid, and measures the caption once for layout in both branches.
            textPaint = new Paint(activePaint);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(autoTextSizePx);
            autoTextBounds = new Rect();
            textPaint.getTextBounds(autoText, 0, autoText.length(), autoTextBounds);
        }

        if (autoMode && soloAuto) {
            // Adds the stroke inset back, so the solo layout uses the full padded area.
            int soloHeight = height + maxStrokeWidth * 2;
            int soloWidth = width + maxStrokeWidth * 2;

            // Solo area ignores the stroke padding
            int soloLeft = paddingLeft - maxStrokeWidth;
            int soloTop = paddingTop - maxStrokeWidth;

            // Space for the icon excludes autoPadding on each side and, with a caption, the text
            // height plus its gap.
            int imgAvailHeight = soloHeight - autoPadding * 2 - (doAutoText ? autoTextBounds.height() + autoTextPadding : 0);
            int imgAvailWidth = soloWidth - autoPadding * 2;

            int imgWidth = autoImg.getIntrinsicWidth();
            int imgHeight = autoImg.getIntrinsicHeight();

            int[] scaledDim = ViewUtils.INSTANCE.resizeKeepingAspectRatio(imgWidth, imgHeight, imgAvailWidth, imgAvailHeight);
            int autoTotalHeight = scaledDim[1] + (doAutoText ? autoTextBounds.height() + autoTextPadding : 0);

            // Center image and text at center
            int imageTop = soloHeight / 2 + soloTop - autoTotalHeight / 2;
            // imageTop is the area's center minus half of the icon plus caption, so the pair is
            // centered together, e.g. soloHeight 200, soloTop 10, total 80 gives top 70.
            int imageBottom = imageTop + scaledDim[1];

            autoImg.setBounds(soloWidth / 2 + soloLeft - scaledDim[0] / 2, imageTop,
                soloWidth / 2 + soloLeft + scaledDim[0] / 2, imageBottom);
            autoImg.draw(canvas);

            if (doAutoText) {
                // drawText takes a baseline, so the baseline goes one text height below the gap
                // under the image.
                canvas.drawText(autoText,
                    soloWidth / 2 + soloLeft - autoTextBounds.width() / 2,
                    imageBottom + autoTextPadding + autoTextBounds.height(), textPaint);
            }
        }
        else {
            // Get arc spacing and padding
            int lineHeight = getLineLength(Math.min(height, width));
            // Bars are inset a quarter of the width on each side with the arc, a fifth without, so
            // they span half or three fifths of it.
            int xPadding = width / (showArc ? 4 : 5);
            int yPadding = showArc ? getArcPaddingFromLine(lineHeight) : 0;

            // Height available inside the arc
            int arcHeight = height - yPadding * 2;

            // Vertical padding around the lines
            int yLinePaddingTop = (int) (arcHeight / 3.5);
            // With the arc, the bottom gap is at least one line length and a third of the arc
            // height, leaving room for the tick and the icon.
            int yLinePaddingBottom = showArc ? Math.max(lineHeight, arcHeight / 3) : yLinePaddingTop;

            int totalLineHeight = arcHeight - (yLinePaddingTop + yLinePaddingBottom);

            // Spacing between lines
            int lineSpacing = totalLineHeight / (fanspeedMax - 1);

            // Get auto image rectangle geometry
            int autoImgAvailSize = Math.max(width / 8, height / 8);
            // The icon box side is the larger of width/8 and height/8, centered horizontally and
            // raised by the bottom gap minus the top gap (6 px in the example above).
            int autoImgAvailLeft = paddingLeft + (width - autoImgAvailSize) / 2;
            int autoImgAvailTop = paddingTop + (height - autoImgAvailSize) / 2 - (yLinePaddingBottom - yLinePaddingTop);
            int autoImgAvailRight = paddingLeft + (width + autoImgAvailSize) / 2;
            int autoImgAvailBottom = paddingTop + (height + autoImgAvailSize) / 2 - (yLinePaddingBottom - yLinePaddingTop);

            // Exclude the rectangle in the center,
            // where auto image will be drawn, from drawing
            if (autoMode) {
                int clipLeft = autoImgAvailLeft - autoPadding;
                int clipTop = autoImgAvailTop - autoPadding;
                int clipRight = autoImgAvailRight + autoPadding;
                // The cleared region grows by autoPadding and, with a caption, by text height plus
                // gap below.
                int clipBottom = autoImgAvailBottom + autoPadding + (doAutoText ? autoTextBounds.height() + autoTextPadding : 0);

                // The save is paired with the restore before the icon is drawn, so the DIFFERENCE
                // clip only keeps bars and arc out of the icon region.
                canvas.save();
                RectF clipRect = new RectF(clipLeft, clipTop, clipRight, clipBottom);
                canvas.clipRect(clipRect, Region.Op.DIFFERENCE);
            }

            // Draw main body
            for (int j = 0, i = fanspeedMax; i >= fanspeedMin; i--, j++) {
                float y = paddingTop + yPadding + yLinePaddingTop + j * lineSpacing;
                Paint paint = fanspeed >= i ? activePaint : inactivePaint;
                canvas.drawLine(paddingLeft + xPadding, y, w - paddingRight - xPadding, y, paint);
            }

            // Arc
            if (showArc) {
                // The rect is inset by yPadding on all sides; the arc starts at 110 degrees and
                // sweeps 320 clockwise to 70, leaving a 40 degree gap centered at the bottom.
                RectF rect = new RectF();
                rect.left = paddingLeft + yPadding;
                rect.top = paddingTop + yPadding;
                rect.right = w - paddingRight - yPadding;
                rect.bottom = h - paddingBottom - yPadding;
                // The arc and tick use the inactive paint for a speed of 0 or below, or above
                // fanspeedMax.
                Paint paint = (fanspeed > fanspeedMax || fanspeed <= 0) ? inactivePaint : activePaint;
                // Arc leaving a gap at the bottom
                canvas.drawArc(rect, 110, 320, false, paint);

                // Line at the bottom
                int yStart = (int) (rect.bottom - (lineHeight * LINE_PERC_OUTSIDE_ARC));
                // The tick starts half a line length above the rect bottom and runs one line
                // length down, centered horizontally in the arc's gap.
                int yEnd = yStart + lineHeight;

                canvas.drawLine(width / 2 + paddingLeft, yStart, width / 2 + paddingLeft, yEnd, paint);
            }

            // Draw auto image
            if (autoMode) {
                // Lifts the clip so the icon and caption can draw inside the excluded region.
                canvas.restore();

                // Draw auto image
                int imgWidth = autoImg.getIntrinsicWidth();
                int imgHeight = autoImg.getIntrinsicHeight();

                // Resize icon to available size, and handle text
                int[] scaledDim = ViewUtils.INSTANCE.resizeKeepingAspectRatio(imgWidth, imgHeight, autoImgAvailSize, autoImgAvailSize);
                Log.d(LOG_TAG, "auto img resize: orig=" + imgWidth  + "," + imgHeight +
                        ", avail=" + autoImgAvailSize  + "," + autoImgAvailSize +
                        ", scaled=" + scaledDim[0]  + "," + scaledDim[1]);
                int autoTotalHeight = scaledDim[1] + (doAutoText ? autoTextBounds.height() + autoTextPadding : 0);

                // Center image and text at center
                int imgTop = (autoImgAvailTop + autoImgAvailBottom) / 2 - autoTotalHeight / 2;
                int imgBottom = imgTop + scaledDim[1];

                // Shift auto image down a bit
                imgBottom += imgTop / 20;
                // imgBottom moved first using the unchanged imgTop, so both shift by the same
                // amount and the height is kept, e.g. imgTop 60 moves both down 3.
                imgTop += imgTop / 20;

                int imgLeft = (autoImgAvailLeft + autoImgAvailRight) / 2 - scaledDim[0] / 2;

                autoImg.setBounds(imgLeft, imgTop, imgLeft + scaledDim[0], imgBottom);
                autoImg.draw(canvas);

                if (doAutoText) {
                    canvas.drawText(autoText,
                            (autoImgAvailLeft + autoImgAvailRight) / 2 - autoTextBounds.width() / 2,
                            imgBottom + autoTextPadding + autoTextBounds.height(), textPaint);
                }
            }
        }
    }

    /**
     * Defaults are min 1, max 3 and fixed colors; XML attributes, when present, override every
     * setting read below before the paints are built.
     */
    private void init(Context context, AttributeSet attrs) {
        // Load attributes
        mMin = 1;
        mMax = 3;
        int mActiveColor = Color.BLUE;
        int mInactiveColor = Color.GRAY;
        // The fixed colors stay only in the layout editor; at runtime the color resources replace
        // them.
        if (!isInEditMode()) {
            mActiveColor = context.getResources().getColor(R.color.primary);
            mInactiveColor = context.getResources().getColor(R.color.light_gray);
        }
        int strokeWidth = ViewUtils.INSTANCE.dipToPixels(STROKE_WIDTH_DP, context);
        int strokeWidthInactive = ViewUtils.INSTANCE.dipToPixels(STROKE_WIDTH_DP, context);
        autoPadding = ViewUtils.INSTANCE.dipToPixels(AUTO_PADDING_DP, getContext());
        autoTextPadding = ViewUtils.INSTANCE.dipToPixels(AUTO_TEXT_PADDING_DP, getContext());
        autoTextSize = getResources().getDimensionPixelSize(R.dimen.fan_auto_text_size);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialFlow);
            try {
                mActiveColor = a.getColor(R.styleable.DialFlow_activeColor, mActiveColor);
                mInactiveColor = a.getColor(R.styleable.DialFlow_inactiveColor, mInactiveColor);
                strokeWidth = a.getDimensionPixelSize(R.styleable.DialFlow_strokeWidth, strokeWidth);
                strokeWidthInactive = a.getDimensionPixelSize(R.styleable.DialFlow_strokeWidthInactive, strokeWidthInactive);
                mMax = a.getInteger(R.styleable.DialFlow_max, mMax);
                mMin = a.getInteger(R.styleable.DialFlow_min, mMin);

                soloAuto = a.getBoolean(R.styleable.DialFlow_solo_auto, soloAuto);
                autoPadding = a.getDimensionPixelSize(R.styleable.DialFlow_auto_padding, autoPadding);
                autoTextPadding = a.getDimensionPixelSize(R.styleable.DialFlow_auto_textpadding, autoTextPadding);
                autoTextSize = a.getDimensionPixelSize(R.styleable.DialFlow_auto_textsize, autoTextSize);
            } finally {
                // Recycled in finally so the TypedArray is returned even if reading an attribute
                // throws.
                a.recycle();
            }
        }

        // Create paints
        mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInactivePaint.setColor(mInactiveColor);
        mInactivePaint.setStyle(Paint.Style.STROKE);
        mInactivePaint.setStrokeWidth(strokeWidthInactive);
        mInactivePaint.setStrokeCap(Paint.Cap.ROUND);
        mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mActivePaint.setColor(mActiveColor);
        mActivePaint.setStrokeWidth(strokeWidth);
        mActivePaint.setStyle(Paint.Style.STROKE);
        mActivePaint.setStrokeCap(Paint.Cap.ROUND);
        // Created after the attributes are read, so its bounds follow any XML min and max.
        mState = new Value(0, 0, mMin - 1, mMax + 1);

        // Get images
        autoImg = getResources().getDrawable(R.drawable.btn_indoor_automode);
        autoText = getResources().getString(R.string.dial_flow_auto_text);
    }

    private void drawArc(boolean showArc) {

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The smaller measured side becomes both dimensions, keeping the dial square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Keep the view square
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());

        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The int auto flag counts as on only when it equals 1.
        draw(canvas, getWidth(), getHeight(),
                getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom(),
                mState.fanspeed, mMin, mMax, true,
                mState.autoMode == 1, autoImg, autoText, autoTextSize, autoPadding, autoTextPadding,
                soloAuto,
                mActivePaint, mInactivePaint);
    }

    @Override
    public Value getValue() {
        return mState;
    }

    @Override
    public void setValue(int fanspeed, int autoMode) {
        // Only fanspeed and the auto flag change; the bounds from the current state carry over.
        mState = new Value(fanspeed, autoMode, mState.fanSpeedMinInclusive, mState.fanSpeedMaxExclusive);
        invalidate();
    }

    @Override
    public void incrementValue() {
        // Keeps whatever Value incrementValue returns, then redraws.
        mState = mState.incrementValue();
        invalidate();
    }

    @NonNull
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.mValue = mState;

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state was produced by onSaveInstanceState above.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mState = ss.mValue;
    }

    static class SavedState extends BaseSavedState {
        DialFlow.Value mValue;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Reads the Value after the superclass fields, in the same order writeToParcel writes
            // them.
            mValue = (Value) in.readValue(Value.class.getClassLoader());
        }

        @Override
        public void writeToParcel(@NonNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(mValue);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
