/*
 * Builds and binds the fan-speed row of a device list, choosing one of three layouts and control
 * sets from the device compatibility value. The constructor wires either a DialFlow (Classic and
 * Sense) or a SeekbarFanJoy with an auto-mode button (Joy). User changes that get through are
 * published as a DialFlow.Value on the shared fanChangedBus. newInstance passes the same
 * compatibility value to createView and to the constructor, so the inflated layout matches the
 * views the constructor looks up. updateData pushes device state back into whichever control
 * exists and toggles the offline overlay.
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
import android.widget.Button;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.event_busses.ThrottleSafeEventBus;
import com.zalravex.blueairandroid.models.BADeviceSettingsData;
import com.zalravex.blueairandroid.ui.view.DialFlow;
import com.zalravex.blueairandroid.ui.view.DialFlowClassic;
import com.zalravex.blueairandroid.ui.view.SeekbarFanJoy;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class DeviceFanHolder extends RecyclerView.ViewHolder {
    private static final String LOG_TAG = DeviceFanHolder.class.getSimpleName();

    private ViewGroup offlineLayout;
    /**
     * Set only for Classic and Sense devices, while fanSeek and joyAutoButton are set only for
     * Joy. The unused ones stay null, so every method that touches them repeats the same
     * compatibility checks.
     */
    private DialFlow fanDial;
    private SeekbarFanJoy fanSeek;
    private Button joyAutoButton;
    /**
     * Time value of the last accepted dial tap, fed back into ViewUtils.updateActionInterval to
     * throttle repeated taps; it is 0 until the first tap.
     */
    private long lastClick = 0;

    public DeviceFanHolder(View itemView, int deviceCompatibility, ThrottleSafeEventBus<DialFlow.Value> fanChangedBus) {
        super(itemView);

        // xxx: why would we have to load device UI specific views?!
        offlineLayout = (ViewGroup) itemView.findViewById(R.id.device_offline);
        if (DeviceUtils.INSTANCE.isClassic(deviceCompatibility)) {
            fanDial = (DialFlow) itemView.findViewById(R.id.fanspeed);
        }

        // Sense reuses the R.id.fanspeed dial but also pads it so the arc fits inside the measured
        // view.
        if (DeviceUtils.INSTANCE.isSense(deviceCompatibility)) {
            fanDial = (DialFlow) itemView.findViewById(R.id.fanspeed);
            final View fanDialView = (View) fanDial;
            final ViewTreeObserver vto = fanDialView.getViewTreeObserver();
            // Width and height are zero until the first layout pass, so the padding can only be
            // computed once the view has been laid out.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first call so later layout passes, including one caused by
                    // setPadding below, do not recompute and reapply the padding.
                    fanDialView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Arc padding comes from the measured size, zero extra insets and the
                    // aware_active_stroke dimension, and it is applied equally on all four sides.
                    int padding = DialFlowClassic.getArcPadding(fanDialView.getWidth(), fanDialView.getHeight(), 0, 0, 0, 0, itemView.getContext().getResources().getDimensionPixelSize(R.dimen.aware_active_stroke));
                    Log.d(LOG_TAG, "arcPadding = " + padding + ", height = " + fanDialView.getHeight() + ", width = " + fanDialView.getWidth());
                    fanDialView.setPadding(padding, padding, padding, padding);
                }
            });
        }

        if (DeviceUtils.INSTANCE.isJoy(deviceCompatibility)) {
            fanSeek = (SeekbarFanJoy) itemView.findViewById(R.id.fanspeed);
            joyAutoButton = (Button) itemView.findViewById(R.id.automode_button);
            fanSeek.setOnSeekBarChangeListener(new SeekbarFanJoy.OnCircularSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekbarFanJoy circularSeekBar, float progress, boolean fromUser, int autoMode) {
                    // Only changes made by the user are stored, published and shown on the auto
                    // button. Callbacks with fromUser false are ignored, so programmatic updates
                    // are not sent back on the bus.
                    if (fromUser) {
                        // Progress is a float and is rounded to the nearest whole fan speed before
                        // being stored with the reported auto mode; for example, 2.6 becomes 3.
                        fanSeek.setValue(Math.round(progress), autoMode);
                        fanChangedBus.onNext(fanSeek.getValue());
                        setJoyAutoButton(autoMode);
                    }
                }

                @Override
                public void onStopTrackingTouch(SeekbarFanJoy seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekbarFanJoy seekBar) {

                }
            });

            joyAutoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggle example: speed 2 with mode 1 becomes speed 2 with mode 2. Any other
                    // mode, such as 0, leaves the value unchanged, yet it is still published below
                    // and the button is refreshed, which hides it for 0.
                    int currentSpeed = fanSeek.getValue().fanspeed;
                    int currentMode = fanSeek.getValue().autoMode;

                    // Toggle between auto mode on (1) and off (2)
                    switch (currentMode) {
                        case 1:
                            fanSeek.setValue(currentSpeed, 2);
                            break;
                        case 2:
                            fanSeek.setValue(currentSpeed, 1);
                            break;
                    }

                    fanChangedBus.onNext(fanSeek.getValue());
                    setJoyAutoButton(fanSeek.getValue().autoMode);
                }
            });
        }

        // Classic and Sense dials share tap handling: a single tap in the dial's center circle
        // advances the speed by one step.
        if (DeviceUtils.INSTANCE.isSense(deviceCompatibility) || DeviceUtils.INSTANCE.isClassic(deviceCompatibility)) {
            final GestureDetectorCompat gestDetector = new GestureDetectorCompat(itemView.getContext(), new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    boolean clickHandled = false;
                    // updateActionInterval returns the unchanged lastClick when the tap falls
                    // inside the throttle interval. Only a different returned time counts as a new
                    // tap and becomes the new lastClick.
                    long newClickTime = ViewUtils.INSTANCE.updateActionInterval(lastClick);
                    if (newClickTime == lastClick) {
                        // Multiple clicks in short period; ignore.
                    } else {
                        lastClick = newClickTime;
                        // Taps outside the center circle are still recorded in lastClick, so they
                        // also start a new throttle interval, but they change nothing and report
                        // false.
                        if (ViewUtils.INSTANCE.insideViewCenterCircle((View) fanDial, e.getX(), e.getY())) {
                            fanDial.incrementValue();
                            fanChangedBus.onNext(fanDial.getValue());
                            clickHandled = true;
                        }
                    }
                    return clickHandled;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }
            });

            ((View) fanDial).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every event goes to the detector and the listener returns true regardless,
                    // so the dial keeps receiving each gesture's later events.
                    gestDetector.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    /**
     * Sense is checked before Joy, and any value that is neither gets the classic layout; the
     * constructor only wires controls for the three recognized types.
     */
    public static View createView(ViewGroup root, int deviceCompatibility) {
        if (DeviceUtils.INSTANCE.isSense(deviceCompatibility)) {
            return LayoutInflater.from(root.getContext()).inflate(R.layout.holder_device_sense, root, false);
        } else if (DeviceUtils.INSTANCE.isJoy(deviceCompatibility)) {
            return LayoutInflater.from(root.getContext()).inflate(R.layout.holder_device_joy, root, false);
        }
        else{
            return LayoutInflater.from(root.getContext()).inflate(R.layout.holder_device_classic, root, false);
        }
    }

    public static DeviceFanHolder newInstance(ViewGroup root, int deviceCompatibility, ThrottleSafeEventBus<DialFlow.Value> fanChangedBus) {
        return new DeviceFanHolder(createView(root, deviceCompatibility), deviceCompatibility, fanChangedBus);
    }

    /**
     * Mode 0 hides the button, 1 shows it as ON in the accent color and 2 shows it as OFF in gray.
     * Any other value makes it visible but keeps its previous text and color.
     */
    private void setJoyAutoButton(int autoMode) {
        if (autoMode == 0) {
            joyAutoButton.setVisibility(View.GONE);
        } else {
            joyAutoButton.setVisibility(View.VISIBLE);

            switch (autoMode) {
                case 1:
                    joyAutoButton.setText("Automode: ON");
                    joyAutoButton.setTextColor(itemView.getResources().getColor(R.color.accent));
                    break;
                case 2:
                    joyAutoButton.setText("Automode: OFF");
                    joyAutoButton.setTextColor(itemView.getResources().getColor(R.color.gray));
                    break;
            }
        }
    }

    /**
     * The offline overlay follows isOnline on every call. The controls are only updated when
     * fanData is non-null and hasData; otherwise they keep their last value.
     */
    public void updateData(BADeviceSettingsData fanData, boolean isOnline, int deviceCompatibility) {
        offlineLayout.setVisibility(isOnline ? View.GONE : View.VISIBLE);

        if (fanData != null && fanData.hasData()) {
            if (DeviceUtils.INSTANCE.isSense(deviceCompatibility) || DeviceUtils.INSTANCE.isClassic(deviceCompatibility)) {
                fanDial.setValue(fanData.fanSpeed, fanData.getAutoModeType());
            } else if (DeviceUtils.INSTANCE.isJoy(deviceCompatibility)) {
                fanSeek.setValue(fanData.fanSpeed, fanData.getAutoModeType());
                // Joy sets both the stored value and the seek progress from fanData.fanSpeed.
                fanSeek.setProgress(fanData.fanSpeed);
            }
        }
    }
}
