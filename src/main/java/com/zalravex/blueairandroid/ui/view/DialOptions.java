/*
 * Draws a filled, outlined circle and places children at its centre or, for two to four children,
 * around it in slots chosen by the child count. onMeasure asks for a square based on the first
 * child's width, onLayout moves each child through adjustX and adjustY, and dispatchDraw paints
 * the circle before the children. Measuring, layout and drawing all read child 0, so the group
 * expects at least one child.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.R;

public class DialOptions extends ViewGroup {

    private final static int STROKE_WIDTH = 3;

    private Paint mPaint;
    private Paint mPaintStroke;


    public DialOptions(Context context) {
        super(context);
        init(context, null);
    }

    public DialOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DialOptions(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int mColor = Color.BLUE;
        int mColorFill = Color.GRAY;
        if(!isInEditMode()) {
            mColor = context.getResources().getColor(R.color.primary);
            mColorFill = context.getResources().getColor(R.color.white);
        }
        int mStrokeWidth = STROKE_WIDTH;

        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DialOptions);
            try {
                // attribute indices: stroke colour, fill colour, stroke width
                mColor = a.getColor(0, mColor);
                mColorFill = a.getColor(1, mColorFill); //setting to 0 will make transparent
                // Read as a plain integer and set directly as the Paint width, so the value is in
                // pixels with no dp conversion.
                mStrokeWidth = a.getInteger(2, mStrokeWidth);
            } finally {
                a.recycle();
            }
        }

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(mColorFill);
        mPaint.setStyle(Paint.Style.FILL);

        mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintStroke.setColor(mColor);
        mPaintStroke.setStrokeWidth(mStrokeWidth);
        mPaintStroke.setStyle(Paint.Style.STROKE);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        View child = getChildAt(0);

        // Asks for a side of twice the first child's width plus the minimum; with a 48 px child
        // that is 96, kept under AT_MOST 300 but replaced by 300 under EXACTLY 300.
        int w = getSuggestedMinimumWidth() + child.getMeasuredWidth() * 2;
        int h = w;

        w = resolveSize(w, widthMeasureSpec);
        h = resolveSize(h, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View child = getChildAt(0);
        int totalCount = getChildCount();

        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        int adjustX = 0;
        int adjustY = 0;

        // The inset pulls edge children in toward the square the dial occupies in a non-square
        // view: a 400 by 300 view with 40 px children gets adjustX 50 + 20 = 70.
        if (width > height)
            adjustX = (getWidth() - getHeight())/2 + childWidth/2;
        else if (width < height)
            adjustY = (getHeight() - getWidth())/2 + childHeight/2;

        // Centre position for a child the size of child 0; counts other than two to four leave
        // every child here.
        int childLeft = width / 2 - childWidth / 2;
        int childTop = height / 2 - childHeight / 2;

        // Each position is computed from the previous iteration's value using the first child's
        // size, then applied with each child's own measured size.
        for (int i = 0; i < totalCount; i++) {
            childLeft = adjustX (totalCount, i, childLeft, childWidth, width, adjustX);
            childTop = adjustY (totalCount, i, childTop, childHeight, height, adjustY);

            child = getChildAt(i);
            child.layout(childLeft, childTop,
                    childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        drawDial(canvas);
        super.dispatchDraw(canvas);
    }

    private void drawDial(@NonNull Canvas canvas) {
        View child = getChildAt(0);
        int iconWidth = child.getWidth();

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();

        // The circle is shrunk by the constant STROKE_WIDTH and one icon width: a 300 px square
        // with 40 px icons gives diameter 257 and radius 128.
        int diameter = Math.min(width, height) - STROKE_WIDTH - iconWidth;

        int cx = getPaddingLeft() + width / 2;
        int cy = getPaddingTop() + height / 2;
        int radius = diameter / 2;

        // Fill goes down first so the outline is drawn over its edge.
        canvas.drawCircle(cx, cy, radius, mPaint);

        canvas.drawCircle(cx, cy, radius, mPaintStroke);
    }


    /**
     * Returns the left edge for slot index among totalCount children; adjustValue is the
     * horizontal inset from onLayout, and any other count returns xPos unchanged.
     */
    private int adjustX (int totalCount, int index, int xPos, int childWidth, int containerWidth, int adjustValue)
    {
        switch (totalCount)
        {
            case 2:
                xPos = containerWidth/2 - childWidth/2;
                break;
            case 3:
                // Three children: 0 on the left and 1 on the right, each pulled a further 15 px
                // inward, and 2 centred.
                if (index == 0)
                    xPos = adjustValue + 15;
                else if (index == 1)
                    xPos = (containerWidth - childWidth - adjustValue) - 15;
                else if (index == 2)
                    xPos = containerWidth/2 - childWidth/2;
                break;
            case 4:
                // Four children go clockwise from the top: top centre, right, bottom centre, left.
                if (index == 0)
                    xPos = containerWidth/2 - childWidth/2;
                else if (index == 1)
                    xPos = (containerWidth - childWidth - adjustValue);
                else if (index == 2)
                    xPos = containerWidth/2 - childWidth/2;
                else if (index == 3)
                    xPos = adjustValue;
                break;
            default:
                break;
        }

        return xPos;
    }

    /**
     * Returns the top edge in the same slot scheme as adjustX, with adjustValue as the vertical
     * inset.
     */
    private int adjustY (int totalCount, int index, int yPos, int childHeight, int containerHeight, int adjustValue)
    {
        switch (totalCount)
        {
            case 2:
                if (index == 0)
                    yPos = adjustValue;
                else if (index == 1)
                    yPos = (containerHeight - childHeight - adjustValue) ;
                break;
            case 3:
                // With three children, 0 and 1 share a top half a child's height below the centre
                // line, and 2 sits at the top inset.
                if (index == 0)
                    yPos = containerHeight/2 + childHeight/2;
                else if (index == 1)
                    yPos = containerHeight/2 + childHeight/2;
                else if (index == 2)
                    yPos = adjustValue;
                break;
            case 4:
                // Four children: top, vertical centre, bottom, vertical centre, matching the
                // clockwise order in adjustX.
                if (index == 0)
                    yPos = adjustValue;
                else if (index == 1)
                    yPos = containerHeight/2 - childHeight/2;
                else if (index == 2)
                    yPos = (containerHeight - childHeight - adjustValue);
                else if (index == 3)
                    yPos = containerHeight/2 - childHeight/2;
                break;
            default:
                break;
        }

        return yPos;
    }

}
