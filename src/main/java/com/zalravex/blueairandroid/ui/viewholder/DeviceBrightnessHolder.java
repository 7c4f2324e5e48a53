/*
 * A RecyclerView row with a brightness dial and an overlay shown while the device is offline.
 * Touches on the dial go through a gesture detector. A single tap inside the dial's center circle
 * raises the dial value and publishes the new value on the shared brightness bus; lastClick
 * throttles taps that come too close together. After the dial's first layout, its padding is set
 * once from an arc padding computed from its size and a stroke dimension. updateData shows or
 * hides the overlay by connection state and copies the brightness from the settings when they hold
 * data.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.event_busses.ThrottleSafeEventBus;
import com.zalravex.blueairandroid.models.BADeviceSettingsData;
import com.zalravex.blueairandroid.ui.view.DialBrightness;
import com.zalravex.blueairandroid.ui.view.DialFlowClassic;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class DeviceBrightnessHolder extends RecyclerView.ViewHolder {
    private static String LOG_TAG = DeviceBrightnessHolder.class.getSimpleName();

    private ViewGroup offlineLayout;
    /**
     * Time of the last accepted tap as returned by ViewUtils.updateActionInterval; starts at 0.
     */
    private long lastClick = 0;
    private ThrottleSafeEventBus<Integer> brightnessChangeBus;

    private DialBrightness brightDial;

    public DeviceBrightnessHolder(View itemView, ThrottleSafeEventBus<Integer> brightnessChangeBus) {
        super(itemView);

        offlineLayout = (ViewGroup) itemView.findViewById(R.id.device_offline);
        this.brightnessChangeBus = brightnessChangeBus;

        brightDial = (DialBrightness) itemView.findViewById(R.id.dial_brightness);

        final GestureDetectorCompat gestDetector = new GestureDetectorCompat(itemView.getContext(),
                new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                long currentClick = ViewUtils.INSTANCE.updateActionInterval(lastClick);

                // A tap counts only when updateActionInterval returns a value different from the
                // stored one; that value then becomes the reference for the next tap.
                if (currentClick != lastClick) {
                    lastClick = currentClick;
                    // Even a tap outside the center circle updates lastClick, so it still starts a
                    // new throttle interval.
                    boolean inside = ViewUtils.INSTANCE.insideViewCenterCircle(brightDial, motionEvent.getX(), motionEvent.getY());

                    if (inside) {
                        brightDial.incrementValue();
                        // The value is published after the increment, so listeners receive the
                        // dial's new brightness.
                        brightnessChangeBus.onNext(brightDial.getValue());

                        return true;
                    }

                }

                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }
        });

        brightDial.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestDetector.onTouchEvent(motionEvent);
                // Every event is consumed, so the detector receives the full down and up sequence
                // of each tap on the dial.
                return true;
            }
        });

        ViewTreeObserver vto = brightDial.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener removes itself on its first call, so the padding is computed only
                // once. Without this, the layout pass triggered by setPadding would run it again.
                brightDial.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int arcPadding = DialFlowClassic.getArcPadding(brightDial.getWidth(), brightDial.getHeight(), 0, 0, 0, 0,
                        itemView.getContext().getResources().getDimensionPixelSize(R.dimen.aware_active_stroke));
                Log.d(LOG_TAG, "arcPadding = " + arcPadding + ", height = " + brightDial.getHeight()
                    + ", width = " + brightDial.getWidth());

                brightDial.setPadding(arcPadding, arcPadding, arcPadding, arcPadding);
            }
        });
    }

    public static View createView(ViewGroup parentView) {
        return LayoutInflater.from(parentView.getContext()).inflate(R.layout.holder_device_brightness,
                parentView, false);
    }

    public static DeviceBrightnessHolder newInstance(ViewGroup parentView,
                                                     ThrottleSafeEventBus<Integer> brightnessChangeBus) {
        return new DeviceBrightnessHolder(createView(parentView), brightnessChangeBus);
    }

    public void updateData(BADeviceSettingsData settingsData, boolean deviceConnected) {
        offlineLayout.setVisibility(deviceConnected ? View.GONE : View.VISIBLE);

        // Null or empty settings leave the dial at its previous value.
        if (settingsData != null && settingsData.hasData()) {
            brightDial.setValue(settingsData.brightness);
        }
    }
}
