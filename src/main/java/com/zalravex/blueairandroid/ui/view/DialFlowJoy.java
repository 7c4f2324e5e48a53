/*
 * Draws a square fan-speed dial with two possible looks: three arc segments across the top of an
 * oval, or, in auto mode with soloAuto set, a centred auto image with an optional caption below
 * it. All painting is in the static draw method, which onDraw and drawMini share; onDraw passes in
 * the view's size, padding, paints and the current DialFlow.Value. init reads colours, stroke
 * widths, the speed range and the auto layout sizes once, from resources and XML attributes.
 * setValue and incrementValue replace the state object and call invalidate to repaint. SavedState
 * parcels the state after the superclass state so it survives view recreation.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class DialFlowJoy extends View implements DialFlow {

    private static final String LOG_TAG = DialFlowJoy.class.getSimpleName();

    /**
     * Stroke width in dp for both paints; init converts it to pixels, and the strokeWidth
     * attributes can override it.
     */
    private static final int STROKE_WIDTH_DP = 2;
    /**
     * With no attributes, mMin is 1 and mMax is 3; draw receives them as fanspeedMin and
     * fanspeedMax, and init builds the state's range from them.
     */
    private int mMin;
    private int mMax;
    private Paint mActivePaint;
    private Paint mInactivePaint;

    /**
     * Current fan speed and auto flag; onDraw treats only autoMode == 1 as auto, and the object is
     * replaced rather than edited.
     */
    private DialFlow.Value mState;

    /**
     * getArcPaddingFromLine multiplies by this fraction, so the padding it returns is half a line
     * length.
     */
    private static final float LINE_PERC_OUTSIDE_ARC = 0.5f;
    private static final int AUTO_PADDING_DP = 7;
    private static final int AUTO_TEXT_PADDING_DP = 3;
    private Drawable autoImg;
    private int autoPadding;
    private String autoText;
    private int autoTextPadding;
    /**
     * When true and auto mode is on, draw shows only the auto image and caption instead of the
     * arcs.
     */
    boolean soloAuto = false;
    private int autoTextSize;

    public DialFlowJoy(Context context) {
        super(context);
        init(context, null);
    }

    public DialFlowJoy(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DialFlowJoy(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Passes an empty caption, so draw's doAutoText is false and no text is measured; soloAuto is
     * fixed true, so auto mode shows the image sized to the padded area minus padding and text
     * sizes of zero.
     */
    public static void drawMini(Canvas canvas,
                                int w,
                                int h,
                                int paddingLeft,
                                int paddingTop,
                                int paddingRight,
                                int paddingBottom,
                                int fanspeed,
                                int fanspeedMin,
                                int fanspeedMax,
                                boolean autoMode,
                                Drawable autoImg,
                                Paint activePaint,
                                Paint inactivePaint) {
        draw(canvas, w, h, paddingLeft, paddingTop, paddingRight, paddingBottom,
                fanspeed, fanspeedMin, fanspeedMax, false, autoMode,
                autoImg, "", 0, 0, 0, true,
                activePaint, inactivePaint);
    }

    /**
     * Example: w = h = 200, every padding 10 and stroke 4 give content 180 - 8 = 172, a line
     * length of 172 / 7 = 24, and a padding of 12.
     */
    public static int getArcPadding(int w,
                                    int h,
                                    int paddingLeft,
                                    int paddingTop,
                                    int paddingRight,
                                    int paddingBottom,
                                    int strokeWidth) {
        int width = w - paddingLeft - paddingRight;
        int height = h - paddingTop - paddingBottom;
        return getArcPaddingFromContent(Math.min(height, width) - strokeWidth * 2);
    }

    private static int getLineLength(int contentSize) {
        // Integer division, so any content size below 7 gives a line length of 0.
        return contentSize / 7;
    }

    private static int getArcPaddingFromContent(int contentSize) {
        return getArcPaddingFromLine(getLineLength(contentSize));
    }

    private static int getArcPaddingFromLine(int lineLength) {
        // The cast truncates toward zero, so an odd line length of 25 gives 12.
        return (int) (lineLength * LINE_PERC_OUTSIDE_ARC);
    }

    /**
     * Picks one of three cases: auto with soloAuto draws the image and caption, non-auto draws the
     * arcs, and auto without soloAuto matches neither branch and draws nothing.
     */
    public static void draw(Canvas canvas,
                            int w,
                            int h,
                            int paddingLeft,
                            int paddingTop,
                            int paddingRight,
                            int paddingBottom,
                            int fanspeed,
                            int fanspeedMin,
                            int fanspeedMax,
                            boolean showArc,
                            boolean autoMode,
                            Drawable autoImg,
                            String autoText,
                            int autoTextSizePx,
                            int autoPadding,
                            int autoTextPadding,
                            boolean soloAuto,
                            Paint activePaint,
                            Paint inactivePaint) {

        int maxStrokeWidth = (int) Math.max(activePaint.getStrokeWidth(),
                inactivePaint.getStrokeWidth());
        int width = w - paddingLeft - paddingRight;
        int height = h - paddingTop - paddingBottom;
        int diameter = Math.min(width, height) - maxStrokeWidth * 2;

        // Caption only in auto mode with non-empty text; the text paint copies the active paint's
        // colour but uses FILL so glyphs are solid, and its size replaces the 20 set in init.
        boolean doAutoText = autoMode && autoText != null && !autoText.isEmpty();
        Paint textPaint= null;
        Rect autoTextBounds = null;
        if (doAutoText) {
            textPaint = new Paint(activePaint);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setTextSize(autoTextSizePx);
            autoTextBounds = new Rect();
            // The measured bounds give the caption block's height for vertical centring and its
            // width for horizontal centring.
            textPaint.getTextBounds(autoText, 0, autoText.length(), autoTextBounds);
        }

        if (autoMode && soloAuto) {
            // Room for the image is the content height minus padding on both sides, minus the
            // caption height and its gap when a caption is drawn.
            int imgAvailHeight = height - autoPadding*2
                    - (doAutoText ? autoTextBounds.height() + autoTextPadding :0);
            int imgAvailWidth = width - autoPadding*2;
            int imgWidth = autoImg.getIntrinsicWidth();
            int imgHeight = autoImg.getIntrinsicHeight();
            // The returned array is used as scaled width at index 0 and height at index 1.
            int[] scaledDim = ViewUtils.INSTANCE.resizeKeepingAspectRatio(imgWidth,
                    imgHeight, imgAvailWidth,
                    imgAvailHeight);
            int autoTotalHeight = scaledDim[1]
                    + (doAutoText ? autoTextBounds.height() + autoTextPadding: 0);
            // Centres image plus caption as one block. Example: content height 100, paddingTop 0,
            // scaled height 40, text height 10 and gap 4 give a total of 54, top 50 - 27 = 23 and
            // bottom 63.
            int imageTop = (height / 2) + paddingTop - (autoTotalHeight / 2);
            int imageBottom = imageTop + scaledDim[1];
            autoImg.setBounds((width / 2) + paddingLeft - (scaledDim[0] / 2),
                    imageTop,
                    (width / 2) + paddingLeft - (scaledDim[0] / 2) + scaledDim[0],
                    imageBottom);
            autoImg.draw(canvas);

            if (doAutoText) {
                // The y value is the text baseline, so imageBottom + gap + text height places the
                // glyphs under the gap; in the example above the baseline is at 63 + 4 + 10 = 77.
                canvas.drawText(autoText, (width / 2) + paddingLeft - (autoTextBounds.width()/2),
                        imageBottom + autoTextPadding + autoTextBounds.height(), textPaint);
            }
        } else if (!autoMode) {
            // All three rectangles are the same padded box, so each arc follows the oval inscribed
            // in it; onMeasure makes the view square, so with equal padding the oval is a circle.
            RectF firstProgressRectF = new RectF();
            firstProgressRectF.set(paddingLeft,
                    paddingTop,
                    w - paddingRight,
                    h - paddingBottom);

            RectF secondProgressRectF = new RectF();
            secondProgressRectF.set(paddingLeft,
                    paddingTop,
                    w - paddingRight,
                    h - paddingBottom);

            RectF thirdProgressRectF = new RectF();
            thirdProgressRectF.set(paddingLeft,
                    paddingTop,
                    w - paddingRight,
                    h - paddingBottom);

            Path firstProgressPath = new Path();
            // Angles are in degrees, with 0 at three o'clock, increasing clockwise: 180–230,
            // 240–300 and 310–360 span the upper half and leave 10-degree gaps between the
            // segments.
            firstProgressPath.addArc(firstProgressRectF, 180, 50);
            Path secondProgressPath = new Path();
            secondProgressPath.addArc(secondProgressRectF, 240, 60);
            Path thirdProgressPath = new Path();
            thirdProgressPath.addArc(thirdProgressRectF, 310, 50);
            // The thresholds 0, 33 and 66 are fixed and do not depend on fanspeedMin or
            // fanspeedMax; for example, fanspeed 50 lights the first two segments and leaves the
            // third inactive.
            canvas.drawPath(firstProgressPath, (fanspeed > 0) ? activePaint : inactivePaint);
            canvas.drawPath(secondProgressPath, (fanspeed > 33) ? activePaint : inactivePaint);
            canvas.drawPath(thirdProgressPath, (fanspeed > 66) ? activePaint : inactivePaint);
        }
    }

    /**
     * Order matters: defaults first, then resource values outside edit mode, then XML attributes
     * override both.
     */
    private void init(Context context, AttributeSet attrs) {
        // default values
        mMin = 1;
        mMax = 3;

        int activeColor = Color.BLUE, inactiveColor = Color.GRAY;
        // In the layout editor's preview, isInEditMode is true, the resource lookups are skipped,
        // and plain blue and gray are used.
        if (!isInEditMode()) {
            activeColor =    context.getResources().getColor(R.color.primary);
            inactiveColor = context.getResources().getColor(R.color.light_gray);
        }
        int strokeWidth = ViewUtils.INSTANCE.dipToPixels(STROKE_WIDTH_DP, context);
        int strokeWidthInactive = ViewUtils.INSTANCE.dipToPixels(STROKE_WIDTH_DP, context);

        autoPadding = ViewUtils.INSTANCE.dipToPixels(AUTO_PADDING_DP, getContext());
        autoTextPadding = ViewUtils.INSTANCE.dipToPixels(AUTO_TEXT_PADDING_DP, getContext());
        autoTextSize = getResources().getDimensionPixelSize(R.dimen.fan_auto_text_size);

        if (attrs != null) {
            // The finally block recycles the TypedArray even if reading an attribute throws.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialFlow);
            try {
                activeColor = a.getColor(R.styleable.DialFlow_activeColor, activeColor);
                inactiveColor = a.getColor(R.styleable.DialFlow_inactiveColor, inactiveColor);
                strokeWidth = a.getDimensionPixelSize(R.styleable.DialFlow_strokeWidth, strokeWidth);
                strokeWidthInactive = a.getDimensionPixelSize(R.styleable.DialFlow_strokeWidthInactive,
                        strokeWidthInactive);
                mMax = a.getInteger(R.styleable.DialFlow_max, mMax);
                mMin = a.getInteger(R.styleable.DialFlow_min, mMin);
                soloAuto = a.getBoolean(R.styleable.DialFlow_solo_auto, soloAuto);

                autoPadding = a.getDimensionPixelSize(R.styleable.DialFlow_auto_padding, autoPadding);
                autoTextPadding = a.getDimensionPixelSize(R.styleable.DialFlow_auto_textpadding,
                        autoTextPadding);
                autoTextSize = a.getDimensionPixelSize(R.styleable.DialFlow_auto_textsize,
                        autoTextSize);
            } finally {
                a.recycle();
            }
        }

        mInactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mInactivePaint.setColor(inactiveColor);
        mInactivePaint.setStyle(Paint.Style.STROKE);
        mInactivePaint.setStrokeWidth(strokeWidthInactive);

        mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mActivePaint.setColor(activeColor);
        mActivePaint.setStrokeWidth(strokeWidth);
        mActivePaint.setStyle(Paint.Style.STROKE);
        mActivePaint.setTextSize(20);

        // The state range runs from mMin - 1 inclusive to mMax + 1 exclusive; with the defaults
        // this is 0 to 4, starting at speed 0 with auto off.
        mState = new DialFlow.Value(0,0, mMin - 1, mMax + 1);
        autoImg = getResources().getDrawable(R.drawable.btn_indoor_automode);
        autoText = getResources().getString(R.string.dial_flow_auto_text);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square from the smaller measured side, so 300 by 200 becomes 200 by 200.
        int measuredSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(measuredSize, measuredSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // showArc is passed as true; only autoMode == 1 counts as auto mode.
        draw(canvas, getWidth(), getHeight(), getPaddingLeft(), getPaddingTop(),
                getPaddingRight(), getPaddingBottom(), mState.fanspeed, mMin, mMax,
                true /*showArc*/, (mState.autoMode == 1), autoImg, autoText, autoTextSize, autoPadding, autoTextPadding,
                soloAuto,
                mActivePaint, mInactivePaint);
    }

    @Override
    public DialFlow.Value getValue() {
        return mState;
    }

    @Override
    public void setValue(int fanspeed, int autoMode) {
        // Keeps the range bounds of the previous state; fanspeed and autoMode are stored as given,
        // with no clamping here.
        mState = new DialFlow.Value(fanspeed, autoMode, mState.fanSpeedMinInclusive, mState.fanSpeedMaxExclusive);
        invalidate();
    }

    @Override
    public void incrementValue() {
        // The next value comes from Value.incrementValue; invalidate schedules onDraw so the new
        // state is shown.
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
        // The cast requires the object returned by onSaveInstanceState; any other Parcelable
        // throws ClassCastException.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        mState = ss.mValue;
    }

    /**
     * Writes the superclass state first and then the Value; the Parcel constructor must read them
     * back in the same order.
     */
    static class SavedState extends BaseSavedState {
        DialFlow.Value mValue;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The class loader passed in lets Parcel find the Value class when it rebuilds the
            // object.
            mValue = (DialFlow.Value) in.readValue(DialFlow.Value.class.getClassLoader());
        }

        @Override
        public void writeToParcel(@NonNull Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(mValue);
        }

        /**
         * Android looks up this static CREATOR field to rebuild SavedState instances from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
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
