/*
 * Draws an overlay on a chart: a coloured y-axis segment for each threshold band, faint guide
 * lines and severity labels between bands, and an info marker at the last data point. Callers push
 * all state through updateValues or clear it with reset; both pick the indoor or outdoor palette
 * in updateColors, invalidate and request layout. onDraw reads only these fields, draws nothing
 * until updateValues has set hasData, and shifts the chart's plot coordinates by horPadding and
 * vertPadding.
 */
package com.zalravex.blueairandroid.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class GraphOverlayView extends View {
    static final String LOG_TAG = GraphOverlayView.class.getSimpleName();
    boolean hasData = false;
    boolean indoor = false;
    float yOffset;
    int lastYVal;
    int[] yColors;
    String[] ySeverities;
    int defColor;
    int accentColor;
    int infoBgColor;
    int infoFgColor;
    Rect chartRect;
    Rect plotRect;
    /**
     * Band boundaries in pixels; band i runs from entry i to entry i+1, and a label fits only when
     * entry i exceeds entry i+1, so boundaries rise up the screen.
     */
    int[] yPixelThreshVals;
    /**
     * Last point in plot pixels, or -1 when there is none.
     */
    int lastXPx = -1;
    int lastYPx = -1;
    int horPadding = 0;
    int vertPadding = 0;
    Rect touchRect = null;

    final static int ORIG_X_AXIS_WIDTH = 1;
    final static int AXIS_WIDTH_DP = 2;
    final static int GUIDE_LINE_DP = 1;
    final static int RADIUS_DP = 7;
    final static int LAST_VAL_TEXT_DP = 22;
    final static int LAST_VAL_PAD_DP = 4;

    boolean drawFlag = false;
    boolean drawFlagIcon = false;

    boolean showExtraOverlay = false;

    public GraphOverlayView(Context context) {
        super(context);
    }

    public GraphOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GraphOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GraphOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Indoor uses the lighter_blue resource for guides and a white info circle with a fixed icon
     * colour; outdoor uses white guides and a white icon on the outdoor_list_blue circle.
     */
    private void updateColors(){
        if (indoor) {
            defColor = getResources().getColor(R.color.lighter_blue);
            accentColor = Color.WHITE;

            infoFgColor = Color.parseColor("#0081C2");
            infoBgColor = Color.WHITE;
        }
        else {
            defColor = Color.WHITE;
            accentColor = Color.WHITE;

            infoFgColor = Color.WHITE;
            infoBgColor = getContext().getResources().getColor(R.color.outdoor_list_blue);
        }
    }

    /**
     * Also restores the outdoor palette, because indoor is cleared before updateColors runs.
     */
    public void reset () {
        hasData = false;
        indoor = false;
        chartRect = null;
        plotRect = null;
        yPixelThreshVals = null;
        yColors = null;
        ySeverities = null;
        lastXPx = -1;
        lastYPx = -1;
        drawFlag = false;
        drawFlagIcon = false;
        showExtraOverlay = false;

        updateColors ();
        invalidate();
        requestLayout();
    }

    public void updateValues (final boolean indoor, final float yOffset, final Rect chartRect, final Rect plotRect,
                              int [] yPxThreshVals, int [] yColors, String [] ySeverities,
                              int lastXPx, int lastYPx, int lastYVal, int horPadding, int vertPadding, final boolean showFlag,
                              final boolean showFlagIcon, @Nullable Rect touchRect, final boolean overlay){

        // Arrays and rectangles are kept by reference, so later changes by the caller show up at
        // the next draw.
        this.hasData = true;
        this.indoor = indoor;
        this.yOffset = yOffset;
        this.chartRect = chartRect;
        this.plotRect = plotRect;
        yPixelThreshVals = yPxThreshVals;
        this.yColors = yColors;
        this.ySeverities = ySeverities;
        this.lastXPx = lastXPx;
        this.lastYPx = lastYPx;
        this.lastYVal = lastYVal;
        this.horPadding = horPadding;
        this.vertPadding = vertPadding;
        this.drawFlag = showFlag;
        this.drawFlagIcon = showFlagIcon;
        this.touchRect = touchRect;
        this.showExtraOverlay = overlay;

        updateColors ();
        invalidate();
        requestLayout();
    }

    /**
     * Decides whether band loopIndex of arrayLength bands gets a label: the first and last always,
     * and every band when there are three or fewer, e.g. four bands label only 0 and 3.
     */
    private boolean maxSeveritiesCheck(int arrayLength, int loopIndex) {
        boolean result = false;
        if( loopIndex == 0 || loopIndex == arrayLength -1) {
            //always display extremes
            result = true;
        } else if(arrayLength <= 3) {
            //never display more than extremes unless there are only 3
            result = true;
        } else {
           result = false;
        }
        return result;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (hasData) {
            int origXAxisWidth = ViewUtils.INSTANCE.dipToPixels(ORIG_X_AXIS_WIDTH, getContext());
            int axisWidthPx = ViewUtils.INSTANCE.dipToPixels(AXIS_WIDTH_DP, getContext());
            int guideWidthPx = ViewUtils.INSTANCE.dipToPixels(GUIDE_LINE_DP, getContext());
            // 85 of 255 gives one-third opacity for guide lines and outdoor labels.
            int guideAlpha = 85;
            int textSize = ViewUtils.INSTANCE.dipToPixels(getResources().getInteger(R.integer.graph_text_size), getContext());
            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);

            // Plot rectangle moved by the padding into this view's coordinates; its size is
            // unchanged.
            Rect canvasPlotRect = new Rect(plotRect.left + horPadding, plotRect.top + vertPadding,
                    plotRect.right + horPadding, plotRect.bottom + vertPadding);

            //draw threshold lines
            int correctYPx = lastYPx;
            // Padding is added only to a real coordinate, so the -1 sentinel survives to the
            // marker check below.
            if (correctYPx >= 0)
                correctYPx = correctYPx + vertPadding;

            // All three arrays are needed for labelled bands; if any is missing the else branch
            // draws a single axis segment instead. yColors and ySeverities need at least one entry
            // per band.
            if (yPixelThreshVals != null && yColors != null && ySeverities != null) {
                if ( yPixelThreshVals.length >= 2) {

                    for (int i = 0; i < yPixelThreshVals.length - 1; i++) {
                        int top = yPixelThreshVals[i] + vertPadding ;
                        int bottom = yPixelThreshVals[i + 1] + vertPadding;
                        int yColor = yColors[i];
                        String ySev = ySeverities[i].toUpperCase();

                        // The first band's segment is extended downward by the x-axis line width.
                        top += (i == 0) ? origXAxisWidth : 0;

                        // Guide lines go at every boundary except the last array entry: with four
                        // boundaries, lines are drawn at entries 1 and 2.
                        if (i+1 != yPixelThreshVals.length - 1) {
                            //don't draw line just above origin
                            paint.setColor(defColor);
                            paint.setAlpha(guideAlpha);
                            paint.setStrokeWidth(guideWidthPx);
                            // The extra overlay hides guide lines and labels but not the axis
                            // segments.
                            if(!showExtraOverlay) {
                                canvas.drawLine(canvasPlotRect.left, bottom, canvasPlotRect.right, bottom, paint);
                            }
                        }

                        if (ySev != null && !ySev.isEmpty() && !showExtraOverlay) {
                            // Indoor labels take the band's colour at full opacity; outdoor labels
                            // use the guide colour and transparency.
                            paint.setColor(indoor ? yColor : defColor);
                            paint.setAlpha(indoor ? 255: guideAlpha);
                            paint.setStyle(Paint.Style.FILL);
                                paint.setTextSize(textSize);
                                Typeface type = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaNeue-Light.ttf");
                                paint.setTypeface(type);

                            Rect textRect = new Rect();
                            paint.getTextBounds(ySev, 0, ySev.length(), textRect);
                            // A label is drawn only for the selected bands and only if its text
                            // fits the band's height, with the baseline set to centre it: a band
                            // from 300 to 200 with 20 px text gets baseline 260, spanning 240 to
                            // 260.
                            if (maxSeveritiesCheck(yPixelThreshVals.length - 1, i) && textRect.height() <= top - bottom) {
                                canvas.drawText(ySev, canvasPlotRect.left + (canvasPlotRect.right - canvasPlotRect.left - textRect.width()) / 2,
                                        bottom + (top - bottom + textRect.height()) / 2, paint);
                            }
                            paint.setAlpha(255);
                        }

                        // Each band's left-axis segment is drawn in that band's colour, after its
                        // guide and label.
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setStrokeWidth(axisWidthPx);
                        paint.setColor(yColor);
                        canvas.drawLine(canvasPlotRect.left, top, canvasPlotRect.left, bottom, paint);
                    }
                }

            } else {
                //no threshold labels, just draw y-axis
                if(yColors != null && yColors.length > 0 && yPixelThreshVals != null && yPixelThreshVals.length >= 2) {
                    // Without labels the axis segment spans only the first two boundaries and
                    // takes the last colour.
                    paint.setColor(yColors[yColors.length-1]);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(axisWidthPx);

                    int top      = yPixelThreshVals[0] + vertPadding + origXAxisWidth;
                    int bottom   = yPixelThreshVals[1] + vertPadding;

                    canvas.drawLine(canvasPlotRect.left, top, canvasPlotRect.left, bottom, paint);
                }

            }

            //draw point
            int correctXPx = lastXPx;
            if (correctXPx >= 0)
                correctXPx += horPadding;

            // The marker needs both flags and a real point after padding.
            if (drawFlag && drawFlagIcon && correctYPx >= 0 && correctXPx >= 0) {
                Bitmap bmp = ViewUtils.INSTANCE.getBitmapFromVectorDrawable(getContext(), R.drawable.ic_info_outline_blue_24px);
                // The background circle's radius is three quarters of half the icon's smaller
                // side: a 48 px icon gives 18 px.
                float radius = 0.75f * Math.min(bmp.getWidth(), bmp.getHeight()) / 2f;

                paint.setStyle(Paint.Style.FILL);
                paint.setColor(infoBgColor);
                canvas.drawCircle(correctXPx, correctYPx, radius, paint);

                // SRC_IN tints the icon's opaque pixels with infoFgColor. The filter is cleared
                // before the touch rectangle below.
                paint.setColorFilter(new PorterDuffColorFilter(infoFgColor, PorterDuff.Mode.SRC_IN));
                // The bitmap is centred on the point by subtracting half its size.
                canvas.drawBitmap(bmp, correctXPx - bmp.getWidth() / 2f, correctYPx - bmp.getHeight() / 2f, paint);
                paint.setColorFilter(null);

                // The touch rectangle is drawn as given, without the padding offset, and only when
                // the marker itself is drawn.
                if (touchRect != null) {
                    paint.setColor(getResources().getColor(R.color.error_background));
                    canvas.drawRect(touchRect, paint);
                }
            }
        }
    }

}
