/*
 * Shows a SeekBar with a row of text labels, one label per stop, each placed so its center sits
 * over its stop. Once inflation finishes, the view fills itself from a layout resource.
 * setIntervals then builds the labels inside the inner FrameLayout and sets the bar's max to the
 * label count minus one, so each progress value matches one label. Each time layout changes the
 * view's bounds, the labels are moved by left padding computed from the bar's width and padding.
 * The bar and the label container are looked up on first use and cached.
 */
package com.zalravex.blueairandroid.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.ViewUtils;

import java.util.List;

public class SeekbarWithIntervals extends LinearLayout {
    private static final String LOG_TAG = SeekbarWithIntervals.class.getSimpleName();

    /**
     * Read from the first attribute of the SeekbarWithIntervals styleable in init; stays 0 when no
     * attributes are given or that attribute is missing.
     */
    public int numIntervals;

    private FrameLayout textLayout = null;
    private SeekBar mSeekbar = null;

    public SeekbarWithIntervals(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.
                    obtainStyledAttributes(attrs, R.styleable.SeekbarWithIntervals);

            // The TypedArray is recycled in finally, so it is released even if reading the value
            // throws.
            try {
                numIntervals  = a.getInt(0, 0);
            } finally {
                a.recycle();
            }
        }

    }

    /**
     * The bar and the label container exist only after this inflation, so getSeekbar and
     * getTextLayout find nothing if called earlier.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();

        //Inflating layout file
        getActivity().getLayoutInflater().inflate(R.layout.seekbar_with_intervals, this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Labels are realigned only when the bounds change, because every padding value depends on
        // the bar's width.
        if (changed) {
            alignIntervals();
        }
    }

    /**
     * Unwraps one level of ContextThemeWrapper to reach the Activity and returns null for any
     * other kind of context.
     */
    private Activity getActivity() {
        return (getContext() instanceof Activity)
                ? (Activity)getContext()
                : (getContext() instanceof ContextThemeWrapper)
                ? (Activity) ((ContextThemeWrapper)getContext()).getBaseContext()
                : null;
    }

    private FrameLayout getTextLayout() {
        if (textLayout == null) {
            textLayout = (FrameLayout) findViewById(R.id.intervals);
        }

        return textLayout;
    }

    private SeekBar getSeekbar() {
        if (mSeekbar == null) {
            mSeekbar = (SeekBar) findViewById(R.id.interval_seekbar);
        }

        return mSeekbar;
    }

    public void setIntervals(List<String> intervals) {
        displayIntervals(intervals);

        // For labels Low, Mid and High the max becomes 2, so progress 0, 1 and 2 each map to one
        // label.
        getSeekbar().setMax(intervals.size() - 1);
    }

    private void displayIntervals(List<String> intervals) {
        // will do nothing if there is some labels already
        if (getTextLayout().getChildCount() == 0) {
            int idOfPreviousInterval = 0;
            for (String interval : intervals) {
                TextView intervalTextView = createInterval(interval);
                alignNextInterval(intervalTextView, idOfPreviousInterval);
                // Each id comes from createInterval, which gives every label a freshly generated
                // id.
                idOfPreviousInterval = intervalTextView.getId();

                getTextLayout().addView(intervalTextView);
            }
        }
    }

    private TextView createInterval(String interval) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A new view id is set on each label so that labels never share an id inside the
        // container.
        View intervalV = inflater.inflate(R.layout.seekbar_labels, null);

        TextView textView = (TextView) intervalV.findViewById(R.id.textViewInterval);
        textView.setId(ViewUtils.INSTANCE.generateViewId());
        textView.setText(interval);

        return textView;
    }

    private void alignNextInterval(TextView textView, int idOfPreviousInterval) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );

        // Every label wraps its content and starts at the container's left edge, so its position
        // is set only by the left padding applied in alignIntervals.
        textView.setLayoutParams(params);
    }

    private void alignIntervals() {
        int padLeft = getSeekbar().getPaddingLeft();
        int padRight = getSeekbar().getPaddingRight();

        Log.d(LOG_TAG, "alignIntervals, seek padding = " + getSeekbar().getPaddingLeft() + ", " + getSeekbar().getPaddingRight());

        int maxWidth = getSeekbar().getWidth();

        // The first label is centered on the bar's left content edge and the last on its right
        // content edge. The labels in between are spread evenly across the content width.
        alignFirstInterval(padLeft);
        alignIntervalsInbetween(padLeft, padRight, maxWidth);
        alignLastInterval(padRight, maxWidth);
    }

    private void alignFirstInterval(int padLeft) {
        TextView firstInterval = (TextView) getTextLayout().getChildAt(0);

        firstInterval.setPadding(0, 0, 0, 0);

        int widthOfText = firstInterval.getWidth();

        // Centers the label on the bar's left padding: with padLeft 32 and a label width of 40,
        // the left padding becomes 32 - 20 = 12.
        firstInterval.setPadding(padLeft - widthOfText / 2, 0, 0, 0);
    }

    private void alignIntervalsInbetween(int padLeft, int padRight, int totalWidth) {
        // n is the number of gaps between labels; five labels give n = 4.
        int n = getTextLayout().getChildCount() - 1;
        int contentWidth = totalWidth - padLeft - padRight;

        Log.d(LOG_TAG, "alignIntervalsInbetween: n = " + n + ", totalWidth = " + totalWidth
            + ", contentWidth = " + contentWidth);

        // The first and last children are skipped because their own methods place them, so with
        // fewer than three labels this loop does nothing.
        for (int i = 1; i < getTextLayout().getChildCount() - 1; ++i) {
            TextView textViewInterval = (TextView) getTextLayout().getChildAt(i);

            textViewInterval.setPadding(0, 0, 0, 0);
            int widthOfText  = textViewInterval.getWidth();

            Log.d(LOG_TAG, "i = " + i + ", intervalWidth = " + (contentWidth / n) + ", widhtTillI = "
                + (contentWidth / n * i) + ", widthOfText = " + widthOfText);

            // contentWidth / n is divided as an int before multiplying by i. With contentWidth
            // 400, n 4, i 2, a width of 60 and padLeft 32, the result is 32 + (200 - 30) = 202.
            int leftPadding = padLeft + Math.round(contentWidth / n * i - widthOfText / 2);
            textViewInterval.setPadding(leftPadding, 0, 0, 0);
        }
    }

    private void alignLastInterval(int padRight, int maxIntervalWidth) {
        int lastIndex = getTextLayout().getChildCount() - 1;
        TextView lastInterval = (TextView) getTextLayout().getChildAt(lastIndex);

        lastInterval.setPadding(0, 0, 0, 0);
        int widthOfText = lastInterval.getWidth();

        // Centers the label on the bar's right content edge: with a width of 500, padRight 32 and
        // a label width of 60, the padding is 500 - 32 - 30 = 438.
        int leftPadding = maxIntervalWidth - padRight - widthOfText / 2;

        lastInterval.setPadding(leftPadding, 0, 0, 0);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        getSeekbar().setOnSeekBarChangeListener(onSeekBarChangeListener);
    }

    /**
     * Returns the attribute value read in init, not the max that setIntervals sets on the bar.
     */
    public int getSeekBarMax() {
        return numIntervals;
    }

    public int getProgress() {
        return getSeekbar().getProgress();
    }

    public void setProgress(int progress) {
        getSeekbar().setProgress(progress);
    }

}
