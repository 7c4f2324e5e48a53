// Stand-in for ShinobiCharts' ShinobiChart (not served): the chart behind a ChartView. It keeps its
// axes, series, style and listeners, lays out a plot area inside its canvas and draws each series
// as a line (with its area filled when the fill style is FLAT) over its x and y axes and their
// labels. Nothing is drawn, and no internal layout is reported, until both axes are set. A change of
// displayed range is reported on the next loop; there are no gestures.
package com.shinobicontrols.charts;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

public class ShinobiChart {
    public interface OnInternalLayoutListener {
        void onInternalLayout(ShinobiChart chart);
    }

    public interface OnTickMarkDrawListener {
        void onDrawTickMark(Canvas canvas, TickMark tickMark, Rect tickMarkRect, Rect labelRect, Axis<?, ?> axis);
    }

    public interface OnAxisRangeChangeListener {
        void onAxisRangeChange(Axis<?, ?> axis);
    }

    public interface OnAxisMotionStateChangeListener {
        void onAxisMotionStateChange(Axis<?, ?> axis);
    }

    public interface OnGestureListener {
        void onDoubleTapDown(ShinobiChart chart, PointF point);

        void onDoubleTapUp(ShinobiChart chart, PointF point);

        void onLongTouchDown(ShinobiChart chart, PointF point);

        void onLongTouchUp(ShinobiChart chart, PointF point);

        void onSingleTouchDown(ShinobiChart chart, PointF point);

        void onSingleTouchUp(ShinobiChart chart, PointF point);

        void onSwipe(ShinobiChart chart, PointF point, PointF velocity);

        void onSwipeEnd(ShinobiChart chart, PointF previousPoint, boolean stayedStationary, PointF velocity);

        void onSecondTouchDown(ShinobiChart chart, PointF previousPoint, PointF newPoint);

        void onSecondTouchUp(ShinobiChart chart, PointF previousPoint, PointF newPoint);

        void onPinch(ShinobiChart chart, PointF startFocus, PointF endFocus, PointF scaleFactor);

        void onPinchEnd(ShinobiChart chart, PointF focus, boolean flinging, PointF scaleFactor);
    }

    public static class Style {
        int backgroundColor = Color.WHITE;
        int canvasBackgroundColor = Color.WHITE;
        int plotAreaBackgroundColor = Color.WHITE;

        public void setBackgroundColor(int color) {
            backgroundColor = color;
        }

        public void setCanvasBackgroundColor(int color) {
            canvasBackgroundColor = color;
        }

        public void setPlotAreaBackgroundColor(int color) {
            plotAreaBackgroundColor = color;
        }
    }

    private final ChartView view;
    private final Style style = new Style();
    private final List<Axis<?, ?>> xAxes = new ArrayList<>();
    private final List<Axis<?, ?>> yAxes = new ArrayList<>();
    final List<LineSeries> series = new ArrayList<>();
    final Rect canvasRect = new Rect();
    final Rect plotAreaRect = new Rect();
    private OnInternalLayoutListener layoutListener;
    private OnTickMarkDrawListener tickMarkDrawListener;
    private OnAxisRangeChangeListener rangeListener;
    /**
     * Stored but never called in this stub, since no axis ever moves under a pan, zoom or
     * momentum; ShinobiCharts calls it when an axis' motion state changes.
     */
    OnAxisMotionStateChangeListener motionListener;
    /**
     * Stored but never called in this stub, which handles no touches; ShinobiCharts reports taps,
     * swipes and pinches on the chart to this listener.
     */
    OnGestureListener gestureListener;

    ShinobiChart(ChartView view) {
        this.view = view;
    }

    public Style getStyle() {
        return style;
    }

    public void setOnInternalLayoutListener(OnInternalLayoutListener listener) {
        layoutListener = listener;
    }

    public void setOnTickMarkDrawListener(OnTickMarkDrawListener listener) {
        tickMarkDrawListener = listener;
    }

    public void setOnAxisRangeChangeListener(OnAxisRangeChangeListener listener) {
        rangeListener = listener;
    }

    public void setOnAxisMotionStateChangeListener(OnAxisMotionStateChangeListener listener) {
        motionListener = listener;
    }

    public void setOnGestureListener(OnGestureListener listener) {
        gestureListener = listener;
    }

    public Axis<?, ?> getXAxis() {
        return xAxes.isEmpty() ? null : xAxes.get(0);
    }

    public Axis<?, ?> getYAxis() {
        return yAxes.isEmpty() ? null : yAxes.get(0);
    }

    public List<Axis<?, ?>> getAllXAxes() {
        return xAxes;
    }

    public List<Axis<?, ?>> getAllYAxes() {
        return yAxes;
    }

    public void setXAxis(Axis<?, ?> axis) {
        attach(xAxes, axis, true);
    }

    public void setYAxis(Axis<?, ?> axis) {
        attach(yAxes, axis, false);
    }

    private void attach(List<Axis<?, ?>> axes, Axis<?, ?> axis, boolean horizontal) {
        axis.chart = this;
        axis.horizontal = horizontal;
        if (axes.isEmpty()) axes.add(axis); else axes.set(0, axis);
        redrawChart();
    }

    public void removeXAxis(Axis<?, ?> axis) {
        if (xAxes.remove(axis)) axis.chart = null;
    }

    public void removeYAxis(Axis<?, ?> axis) {
        if (yAxes.remove(axis)) axis.chart = null;
    }

    public void addSeries(LineSeries lineSeries) {
        series.add(lineSeries);
        lineSeries.chart = this;
        redrawChart();
    }

    public Rect getCanvasRect() {
        return new Rect(canvasRect);
    }

    public Rect getPlotAreaRect() {
        return new Rect(plotAreaRect);
    }

    public void redrawChart() {
        view.requestLayout();
        view.invalidate();
    }

    void rangeChanged(Axis<?, ?> axis) {
        view.invalidate();
        view.post(() -> {
            if (rangeListener != null) rangeListener.onAxisRangeChange(axis);
        });
    }

    void layout(int width, int height) {
        float d = view.getResources().getDisplayMetrics().density;
        canvasRect.set(0, 0, width, height);
        plotAreaRect.set((int) (32 * d), (int) (8 * d), width - (int) (8 * d), height - (int) (16 * d));
        if (layoutListener != null && getXAxis() != null && getYAxis() != null) layoutListener.onInternalLayout(this);
    }

    void draw(Canvas canvas) {
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(style.backgroundColor);
        paint.setColor(style.canvasBackgroundColor);
        canvas.drawRect(canvasRect, paint);
        paint.setColor(style.plotAreaBackgroundColor);
        canvas.drawRect(plotAreaRect, paint);
        Axis<?, ?> x = getXAxis();
        Axis<?, ?> y = getYAxis();
        if (x == null || y == null) return;
        for (LineSeries s : series) {
            if (s.adapter != null) drawSeries(canvas, s, x, y, metrics.density);
        }
        drawAxis(canvas, x, metrics);
        drawAxis(canvas, y, metrics);
    }

    /**
     * The series' entry animation and its animation flag are never read here, so every series
     * appears at once, unlike ShinobiCharts, which plays the entry animation when animation is
     * enabled.
     */
    private void drawSeries(Canvas canvas, LineSeries s, Axis<?, ?> x, Axis<?, ?> y, float density) {
        Path line = new Path();
        Path area = new Path();
        float lastX = Float.NaN;
        for (Data<?, ?> point : s.adapter.points) {
            float px = (float) x.pixel(x.value(point.getX()));
            float py = (float) y.pixel(y.value(point.getY()));
            if (Float.isNaN(lastX)) {
                line.moveTo(px, py);
                area.moveTo(px, plotAreaRect.bottom);
            } else {
                line.lineTo(px, py);
            }
            area.lineTo(px, py);
            lastX = px;
        }
        if (Float.isNaN(lastX)) return;
        area.lineTo(lastX, plotAreaRect.bottom);
        area.close();
        LineSeriesStyle style = s.style;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.save();
        canvas.clipRect(plotAreaRect);
        if (style.fillStyle == SeriesStyle.FillStyle.FLAT) {
            paint.setColor(style.areaColor);
            canvas.drawPath(area, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * density);
        paint.setColor(style.areaLineColor);
        canvas.drawPath(line, paint);
        canvas.restore();
    }

    private void drawAxis(Canvas canvas, Axis<?, ?> axis, DisplayMetrics metrics) {
        Rect p = plotAreaRect;
        Axis.Style style = axis.getStyle();
        TickStyle ticks = style.tickStyle;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(style.lineColor);
        paint.setStrokeWidth(style.lineWidth * metrics.density);
        if (axis.horizontal) canvas.drawLine(p.left, p.bottom, p.right, p.bottom, paint);
        else canvas.drawLine(p.left, p.top, p.left, p.bottom, paint);
        paint.setColor(ticks.lineColor);
        Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        label.setColor(ticks.labelColor);
        label.setTextSize(ticks.labelTextSize * metrics.scaledDensity);
        label.setTypeface(ticks.labelTypeface);
        label.setTextAlign(Paint.Align.CENTER);
        int th = (int) Math.ceil(label.getTextSize());
        int len = (int) (4 * metrics.density);
        for (double v : axis.ticks()) {
            int px = (int) axis.pixel(v);
            if (axis.horizontal ? px < p.left || px > p.right : px < p.top || px > p.bottom) continue;
            String text = axis.label(v);
            Rect tick;
            Rect labelRect;
            PointF center;
            if (axis.horizontal) {
                if (ticks.majorTicksShown) canvas.drawLine(px, p.bottom, px, p.bottom + len, paint);
                tick = new Rect(px - 1, p.bottom, px + 1, p.bottom + th);
                labelRect = new Rect(px - (int) label.measureText(text) / 2, p.bottom, px + (int) label.measureText(text) / 2, p.bottom + th);
                center = new PointF(px, p.bottom + th / 2f);
            } else {
                if (ticks.majorTicksShown) canvas.drawLine(p.left - len, px, p.left, px, paint);
                tick = new Rect(p.left - len, px - th / 2, p.left, px + th / 2);
                labelRect = new Rect(0, px - th / 2, p.left - len, px + th / 2);
                center = new PointF(labelRect.centerX(), px + th / 3f);
            }
            if (!ticks.labelsShown) continue;
            TickMark mark = new TickMark(text, center, label);
            if (tickMarkDrawListener != null) tickMarkDrawListener.onDrawTickMark(canvas, mark, tick, labelRect, axis);
            else canvas.drawText(text, center.x, axis.horizontal ? center.y + th / 2f : center.y, label);
        }
    }
}
