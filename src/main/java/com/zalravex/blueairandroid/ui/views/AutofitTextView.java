package com.zalravex.blueairandroid.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * TextView whose text shrinks to fit its width and maximum lines (see {@link AutofitHelper}).
 */
public class AutofitTextView extends AppCompatTextView {
    private final AutofitHelper helper;

    public AutofitTextView(Context context) {
        this(context, null);
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutofitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        helper = AutofitHelper.create(this);
    }

    /**
     * Sets the text and fits it starting again from the largest size, even when the text is
     * unchanged.
     */
    public void setTextAndResetAutofit(CharSequence text) {
        setText(text);
        helper.reset();
    }
}
