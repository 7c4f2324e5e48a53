// Stand-in for ShinobiCharts' ChartView (not served): a FrameLayout, usable from layouts, that holds
// a ShinobiChart and draws it inside its padding. Its lifecycle calls have nothing to start or free.
package com.shinobicontrols.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ChartView extends FrameLayout {
    private final ShinobiChart chart = new ShinobiChart(this);

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public ShinobiChart getShinobiChart() {
        return chart;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        chart.layout(right - left - getPaddingLeft() - getPaddingRight(), bottom - top - getPaddingTop() - getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        chart.draw(canvas);
        canvas.restore();
    }
}
