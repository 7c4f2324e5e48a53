/*
 * Makes a weekday toggle: a LinearLayout that fills itself from a fixed weekday layout and two
 * text attributes, then forwards the Checkable calls to one of its children. The constructor
 * builds the content, and onFinishInflate runs later and picks the Checkable child. Before that,
 * or if no child is Checkable, isChecked returns false and setChecked and toggle do nothing.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;

public class CheckedLinearLayout extends LinearLayout implements Checkable {
    private Checkable checkedView;
    private TextView dayLetter, dayShort;

    public CheckedLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    @Override
    public void setChecked(final boolean checked) {
        if (checkedView != null) {
            checkedView.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        return (checkedView == null) ? false : checkedView.isChecked();
    }

    @Override
    public void toggle() {
        if (checkedView != null) {
            checkedView.toggle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final int count = getChildCount();
        // Scans from the last child backwards, so when several children are Checkable the last one
        // wins.
        for (int i = count - 1; i >= 0; i--) {
            final View view = getChildAt(i);
            if (view instanceof Checkable) {
                checkedView = (Checkable) view;
                break;
            }
        }
    }

    private void initView(AttributeSet attrs) {
        setBackgroundResource(R.drawable.btn_nightmode_weekday_selector);
        inflate(getContext(), R.layout.weekday_check_layout, this);

        dayLetter = (TextView) findViewById(R.id.day_letter);
        dayShort = (TextView) findViewById(R.id.day_short);

        // Reads attributes by index in the CheckedLinearLayout styleable: index 0 goes to the
        // letter view and index 1 to the short view. Recycling in finally returns the array even
        // if setText throws.
        if (attrs != null) {
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CheckedLinearLayout);
            try {
                String weekLetter = array.getString(0);
                String weekShort = array.getString(1);
                dayLetter.setText(weekLetter);
                dayShort.setText(weekShort);
            } finally {
                array.recycle();
            }
        }
    }
}
