// Stand-in for usefulviews' LabelledSpinner (not served): a vertical LinearLayout, usable from
// layouts, with a label (the layout's android:text) over a Spinner. A touch listener set on it
// sees the spinner's touches first.
package com.satsuware.usefulviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

public class LabelledSpinner extends LinearLayout {
    private final TextView label;
    private final Spinner spinner;

    public LabelledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        label = new TextView(context);
        label.setText(a.getText(0));
        a.recycle();
        spinner = new Spinner(context);
        addView(label);
        addView(spinner);
    }

    public Spinner getSpinner() {
        return spinner;
    }

    public void setSelection(int position) {
        spinner.setSelection(position);
    }

    public void setSelection(int position, boolean animate) {
        spinner.setSelection(position, animate);
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        spinner.setOnTouchListener(listener);
    }
}
