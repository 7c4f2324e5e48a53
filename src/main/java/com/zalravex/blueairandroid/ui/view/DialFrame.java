/*
 * Draws an outlined, optionally filled circle behind the children of a layout that it forces to be
 * square. Every constructor runs init, which builds the fill and stroke paints from colour
 * resources and then from any XML attributes. onMeasure squares the view, dispatchDraw paints the
 * circle before the children, and the setters change the stroke paint and redraw.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class DialFrame extends MaxSizeFrameLayout {

    private static final int STROKE_WIDTH_DP = 2;

    private Paint mPaint;
    private Paint mPaintStroke;
    private int FILL_COLOR_RES = R.color.transparent;
    private int STROKE_COLOR_RES = R.color.primary;

    public DialFrame(Context context) {
        super(context);
        init(context, null);
    }

    public DialFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DialFrame(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init( Context context, AttributeSet attrs) {
        int colorStroke = Color.BLUE;
        int colorFill = Color.TRANSPARENT;
        // The layout editor preview skips resource lookups and keeps the fixed blue and
        // transparent defaults.
        if(!isInEditMode()) {
            colorStroke = context.getResources().getColor(STROKE_COLOR_RES);
            colorFill = context.getResources().getColor(FILL_COLOR_RES);
        }
        int strokeWidth = ViewUtils.INSTANCE.dipToPixels(STROKE_WIDTH_DP, context);

        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialFrame);
            // Attributes override the defaults only when present, and recycling in finally runs
            // even if a read throws.
            try {
                // attribute indices: stroke colour, fill colour, stroke width
                colorStroke = a.getColor(0, colorStroke);
                colorFill = a.getColor(1, colorFill); //setting to 0 will make transparent
                strokeWidth = a.getDimensionPixelSize(2, strokeWidth);
            } finally {
                a.recycle();

            }
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(colorFill);
        mPaint.setStyle(Paint.Style.FILL);

        mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintStroke.setColor(colorStroke);
        mPaintStroke.setStrokeWidth(strokeWidth);
        mPaintStroke.setStyle(Paint.Style.STROKE);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only this view's size is squared, e.g. 300 by 200 becomes 200 by 200; the children keep
        // the measurement the parent class gave them.
        int dialSize = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(dialSize, dialSize);
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        drawDial(canvas);
        super.dispatchDraw(canvas);
    }

    private void drawDial(@NonNull Canvas canvas) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        // The stroke width is taken off twice because the outline straddles the path: a 200 px
        // square with a 4 px stroke gives diameter 192, radius 96, centre 100,100.
        int diameter = (int)(Math.min(width, height) - 2 * mPaintStroke.getStrokeWidth());

        int cx = getPaddingLeft() + width / 2;
        int cy = getPaddingTop() + height / 2;
        int radius = diameter / 2;

        // Paint would draw a zero width as a one-pixel hairline, so the outline is skipped
        // instead.
        if (mPaintStroke.getStrokeWidth() > 0.0f) {
            canvas.drawCircle(cx, cy, radius, mPaintStroke);
        }
        // Drawn after the outline, so an opaque fill covers the outline's inner half.
        canvas.drawCircle(cx, cy, radius, mPaint);
    }

    public void setStrokeWidth(int pixels) {
        mPaintStroke.setStrokeWidth(pixels);
        invalidate();
    }

    public void setStrokeColour(int colour){
        mPaintStroke.setColor(colour);
        invalidate();
    }
}
