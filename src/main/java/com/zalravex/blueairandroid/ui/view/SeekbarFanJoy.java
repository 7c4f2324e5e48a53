/*
 * Draws a grey circle and, over it, a coloured progress arc in the largest square that fits inside
 * the padding. Touches near the ring become an angle and then a progress, which setProgress
 * clamps, stores and reports to the listener along with the auto mode to apply. The DialFlow value
 * held alongside supplies the auto mode that picks the arc colour and the reported mode; setValue
 * replaces it but does not move the arc, which follows setProgress only.
 */
package com.zalravex.blueairandroid.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.ViewUtils;

/**
 * Circular seek bar for the Joy fan: a ring whose arc, clockwise from the top, shows the fan speed
 * from 0 to 100. Dragging along the ring sets the speed; a speed set by hand turns auto mode
 * (1) off (2).
 */
public class SeekbarFanJoy extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(SeekbarFanJoy circularSeekBar, float progress, boolean fromUser, int autoMode);

        void onStopTrackingTouch(SeekbarFanJoy seekBar);

        void onStartTrackingTouch(SeekbarFanJoy seekBar);
    }

    private static final int MAX = 100;
    private static final int STROKE_WIDTH_DP = 8;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private float progress;
    /**
     * Only its autoMode is read in this class; it starts at 0, so the arc is drawn in the primary
     * colour until setValue runs.
     */
    private DialFlow.Value value = new DialFlow.Value(0, 0, 0, MAX + 1);
    private OnCircularSeekBarChangeListener listener;
    /**
     * True from a DOWN on the ring until UP or CANCEL; moves outside a drag are ignored.
     */
    private boolean tracking;

    public SeekbarFanJoy(Context context) {
        this(context, null);
    }

    public SeekbarFanJoy(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both paints share this width; onDraw's inset and the touch hit band are derived from it.
        int stroke = ViewUtils.INSTANCE.dipToPixels(STROKE_WIDTH_DP, context);
        for (Paint paint : new Paint[]{trackPaint, progressPaint}) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        trackPaint.setColor(getResources().getColor(R.color.light_gray));
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setValue(int fanspeed, int autoMode) {
        value = new DialFlow.Value(fanspeed, autoMode, 0, MAX + 1);
        invalidate();
    }

    public DialFlow.Value getValue() {
        return value;
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    /**
     * Clamps to 0..MAX, so 130 becomes 100 and -5 becomes 0. A user change while auto mode is 1 is
     * reported with 2; the stored value itself is not changed.
     */
    private void setProgress(float newProgress, boolean fromUser) {
        progress = Math.max(0, Math.min(MAX, newProgress));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser, fromUser && value.autoMode == 1 ? 2 : value.autoMode);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke is inset on each side so the stroke stays inside the view: a 200 by 300
        // content area with an 8 pixel stroke gives a 192 pixel square starting 4 pixels in.
        float inset = trackPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - 2 * inset;
        float left = getPaddingLeft() + inset;
        float top = getPaddingTop() + inset;
        arcRect.set(left, top, left + size, top + size);
        canvas.drawOval(arcRect, trackPaint);
        // Auto mode 1 draws in the accent colour, any other mode in the primary colour.
        progressPaint.setColor(getResources().getColor(value.autoMode == 1 ? R.color.accent : R.color.primary));
        // Starts at 270 degrees, the top of the oval, and sweeps clockwise; progress 25 gives a 90
        // degree arc ending at the right side.
        canvas.drawArc(arcRect, 270, progress / MAX * 360, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Measured from the centre set by the last onDraw; before the first draw the rectangle is
        // empty.
        float dx = event.getX() - arcRect.centerX();
        float dy = event.getY() - arcRect.centerY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring, give or take a stroke width, starts a drag.
                float distance = (float) Math.hypot(dx, dy);
                // Accepts distances within two stroke widths of the radius: with radius 96 and
                // stroke 8 that is 80 to 112 pixels from the centre. Returning false also drops
                // the rest of that gesture.
                if (Math.abs(distance - arcRect.width() / 2) > trackPaint.getStrokeWidth() * 2) {
                    return false;
                }
                tracking = true;
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // fall through: the touch point sets the speed at once
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    // 0 degrees at the top, growing clockwise
                    double angle = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
                    setProgress((float) (angle / 360 * MAX), true);
                }
                // Returning true keeps the MOVE and UP events of the drag coming to this view.
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                }
                // UP and CANCEL are consumed even when no drag was running.
                return true;
        }
        return false;
    }
}
