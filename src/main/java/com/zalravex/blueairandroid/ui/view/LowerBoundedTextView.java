/*
 * A TextView that shows a plain integer, or, when the value falls below a configurable bound, the
 * formatted bound with a drawn "<" symbol in front of it. init() reads the bound and its format
 * string from XML attributes, falling back to a default format resource. setBoundedValue() picks
 * the branch, and the below-bound path builds a Spannable whose first character is replaced by a
 * bitmap ImageSpan.
 */
package com.zalravex.blueairandroid.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.Spannable;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class LowerBoundedTextView extends TextView {

    /**
     * Compared against the integer passed to setBoundedValue(); it can be set from XML or through
     * setLowerBound().
     */
    private float lowerBound = Float.MIN_VALUE;
    /**
     * A String.format pattern applied to lowerBound when it is displayed.
     */
    private String lowerBoundDisplayFormat;

    public LowerBoundedTextView(Context context) {
        super(context);
        init(context, null);
    }

    public LowerBoundedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LowerBoundedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LowerBoundedTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * The symbol is half the text height; for example, text 26 px high gives a symbol 13 px high.
     */
    public static float getSymbolHeight(float textHeight) {
        return textHeight * 0.5f;
    }

    /**
     * Width is 8/13 of the height; a 13 px symbol is 8 px wide.
     */
    public static float getSymbolWidth(float symbolHeight) {
        return symbolHeight * (8f / 13f);
    }

    private void init(Context context, AttributeSet attrs) {
        // With no attributes, lowerBound keeps its default and lowerBoundDisplayFormat gets the
        // default format.
        if (attrs == null) {
            lowerBoundDisplayFormat = context.getString(R.string.format_float_0_decimals);
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LowerBoundedTextView);

        try {
            // If the attribute is absent, the current default is passed back unchanged.
            lowerBound = a.getFloat(R.styleable.LowerBoundedTextView_lowerBound, lowerBound);
            if (a.hasValue(R.styleable.LowerBoundedTextView_lowerBoundDisplayFormat))
                lowerBoundDisplayFormat = a.getString(R.styleable.LowerBoundedTextView_lowerBoundDisplayFormat);
            else
                lowerBoundDisplayFormat = getContext().getString(R.string.format_float_0_decimals);
        }
        finally {
            a.recycle();
        }
    }

    private Spannable getSpannable(String str) {
        return Spannable.Factory.getInstance().newSpannable(str);
    }

    /**
     * The text bounds of the whole string give the bitmap height, so the symbol lines up with the
     * digits. For example, if the bounds are 26 px high, the bitmap is 8 px wide and 26 px tall,
     * and the symbol starts 6.5 px down.
     */
    private ImageSpan getImageSpan(String str) {

        Rect bounds = new Rect();
        getPaint().getTextBounds(str.toString(), 0, str.length(), bounds);

        int textHeight = bounds.height();
        int imgHeight = (int)LowerBoundedTextView.getSymbolHeight(textHeight);
        int imgWidth = (int)LowerBoundedTextView.getSymbolWidth(imgHeight);

        int width = imgWidth;
        int height = textHeight;
        Bitmap bitmapBg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmapBg);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        paint.setColor(getCurrentTextColor());
        paint.setAntiAlias(true);
        paint.setStrokeWidth(ViewUtils.INSTANCE.dipToPixels(1, getContext()));

        // The stroke starts at the right edge, runs to the left edge at mid-height, and returns to
        // the right edge at the bottom of the symbol.
        float startX = width;
        float startY = (textHeight - imgHeight) / 2f;

        // two strokes forming a "<" symbol
        float lines[] = new float[] {
                startX,             // X1
                startY,             // Y1
                startX - width,     // X2
                startY + imgHeight / 2f,

                startX - width,
                startY + imgHeight / 2f,
                startX,
                startY + imgHeight,
        };

        canvas.drawLines(lines, paint);

        // Baseline alignment keeps the bitmap on the same baseline as the digits that follow it.
        return new ImageSpan(getContext(), bitmapBg, DynamicDrawableSpan.ALIGN_BASELINE);
    }

    private void setSpannableText(String str) {
        Spannable spannable = getSpannable(str);
        ImageSpan image = getImageSpan(str);
        // Covers only index 0, the leading space added by setBoundedValue(), so the image takes
        // that space's place.
        spannable.setSpan(image, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        super.setText(spannable, BufferType.SPANNABLE);
    }

    /**
     * Given a bound of 5, a value of 3 shows the symbol and then the bound formatted with
     * lowerBoundDisplayFormat, while a value of 7 shows "7".
     */
    public void setBoundedValue(int value) {
        if (value < lowerBound)
            setSpannableText(" " + String.format(lowerBoundDisplayFormat, lowerBound));
        else
            setText("" + value);
    }

    public float getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(float lowerBound) {
        this.lowerBound = lowerBound;
    }
}
