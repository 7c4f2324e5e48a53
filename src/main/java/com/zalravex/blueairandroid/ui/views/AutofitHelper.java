/*
 * create attaches a text watcher and a layout listener to the TextView, and both call refit; reset
 * first restores the starting size. refit tries decreasing sizes in one pixel steps until the text
 * fits the inner width, then applies the size found only if it differs. Fitting is skipped while
 * the view has no width or no text.
 */
package com.zalravex.blueairandroid.ui.views;

import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Shrinks a TextView's text size until its text fits the view's width within its maximum lines,
 * down to 8sp. The size the view started with is the largest used. The text is fitted again when
 * it changes and when the view's width changes.
 */
public class AutofitHelper {
    private static final float MIN_TEXT_SIZE_SP = 8f;

    private final TextView textView;
    private final float maxTextSize;
    private final float minTextSize;

    private AutofitHelper(TextView textView) {
        this.textView = textView;
        // Read when the helper is created, so a size set on the view later is not used as the
        // largest.
        maxTextSize = textView.getTextSize();
        // Capped by the starting size, so a view that starts below 8sp is never enlarged and refit
        // keeps its size.
        minTextSize = Math.min(maxTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                MIN_TEXT_SIZE_SP, textView.getResources().getDisplayMetrics()));
    }

    public static AutofitHelper create(TextView textView) {
        AutofitHelper helper = new AutofitHelper(textView);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                helper.refit();
            }
        });
        textView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // Only a change in width refits; a move or a height change leaves the size alone.
            if (right - left != oldRight - oldLeft) {
                helper.refit();
            }
        });
        return helper;
    }

    /**
     * Goes back to the largest size, then fits the current text again.
     */
    void reset() {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        refit();
    }

    void refit() {
        int width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
        CharSequence text = textView.getText();
        if (width <= 0 || text == null || text.length() == 0) {
            return;
        }
        // A copy, so the trial sizes never change the paint the view draws with.
        TextPaint paint = new TextPaint(textView.getPaint());
        float size = maxTextSize;
        // Steps down one pixel at a time, never below the floor: from 24.5px with a floor of 24px
        // the next try is 24, and the loop then stops whether the text fits or not.
        while (size > minTextSize && !fits(text, paint, size, width, textView.getMaxLines())) {
            size = Math.max(minTextSize, size - 1);
        }
        // Skipping an unchanged size avoids a needless relayout.
        if (size != textView.getTextSize()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private static boolean fits(CharSequence text, TextPaint paint, float size, int width, int maxLines) {
        paint.setTextSize(size);
        // A single line is checked by its measured width; otherwise a StaticLayout at that width
        // counts the wrapped lines.
        if (maxLines == 1) {
            return paint.measureText(text, 0, text.length()) <= width;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, true);
        return layout.getLineCount() <= maxLines;
    }
}
