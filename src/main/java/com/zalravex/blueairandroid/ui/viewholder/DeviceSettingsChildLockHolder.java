/*
 * Shows the child-lock setting as a toggle button inside a circular dial, and publishes every
 * state change the user makes on childLockChangeBus. A tap on the toggle publishes the new state
 * and disables the toggle for ACTION_INPUT_DELAY. A tap inside the dial's center circle flips the
 * toggle with its listener detached and publishes directly. updateData applies incoming data the
 * same detached way, so external updates are never published. Every path ends in
 * setChildLockUiState, which colors the dial and the toggle text from the toggle's checked state.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.event_busses.ThrottleSafeEventBus;
import com.zalravex.blueairandroid.models.BADeviceSettingsData;
import com.zalravex.blueairandroid.ui.view.DialFlowClassic;
import com.zalravex.blueairandroid.ui.view.DialFrame;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class DeviceSettingsChildLockHolder extends RecyclerView.ViewHolder {
    private final static String LOG_TAG = DeviceSettingsChildLockHolder.class.getSimpleName();

    /**
     * Created in the constructor, so delayed re-enables run on the looper of the thread that built
     * the holder.
     */
    Handler handler;
    ThrottleSafeEventBus<Boolean> childLockChangeBus;

    private
    ViewGroup offlineLayout;
    ToggleButton mChildLock;
    private View dial;

    /**
     * The toggle is disabled right after publishing and re-enabled after ACTION_INPUT_DELAY, which
     * limits how often taps can reach the bus.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            childLockChangeBus.onNext(checked);
            mChildLock.setEnabled(false);
            handler.postDelayed(() -> {
                mChildLock.setEnabled(true);
            }, ViewUtils.INSTANCE.getACTION_INPUT_DELAY());
            setChildLockUiState();
        }
    };

    public DeviceSettingsChildLockHolder(View view, ThrottleSafeEventBus<Boolean> childLockChangeBus) {
        super(view);
        offlineLayout = (ViewGroup) view.findViewById(R.id.device_offline);
        handler = new Handler();
        this.childLockChangeBus = childLockChangeBus;

        mChildLock = (ToggleButton) itemView.findViewById(R.id.toggle_childlock);
        dial = view.findViewById(R.id.dial);

        mChildLock.setOnCheckedChangeListener(checkedChangeListener);

        // Padding depends on the dial's measured width and height, so it waits for a layout pass.
        // The listener removes itself, so the padding is computed only once.
        ViewTreeObserver vto = dial.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                dial.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int strokeWidth = view.getContext().getResources().getDimensionPixelSize(R.dimen.aware_active_stroke);
                int arcPadding = DialFlowClassic.getArcPadding(dial.getWidth(), dial.getHeight(), 0, 0, 0, 0, strokeWidth);
                Log.d(LOG_TAG, "arcPadding = " + arcPadding + ", height = " + dial.getHeight() + ", width = " + dial.getWidth());
                dial.setPadding(arcPadding, arcPadding, arcPadding, arcPadding);
            }

        });

        // The touch listener passes every event to the detector and returns true, so the dial
        // consumes all touches. onDown returning true lets the detector go on to report
        // onSingleTapUp.
        final GestureDetectorCompat gestDetector = new GestureDetectorCompat(view.getContext(), new gestureListener());

        dial.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                gestDetector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * The toggle's checked state picks the colors: blue when locked and xlight gray when unlocked.
     * The cast requires the dial view to be a DialFrame.
     */
    final void setChildLockUiState(){

        boolean isChecked = getChildLockState();

        if (!isChecked){
            ((DialFrame)dial).setStrokeColour(dial.getContext().getResources().getColor(R.color.xlight_gray));
            mChildLock.setTextColor(dial.getContext().getResources().getColor(R.color.xlight_gray));
        } else {
            ((DialFrame)dial).setStrokeColour(dial.getContext().getResources().getColor(R.color.blue));
            mChildLock.setTextColor(dial.getContext().getResources().getColor(R.color.blue));
        }
    }


    class gestureListener implements GestureDetector.OnGestureListener{
        public boolean onDown(MotionEvent motionEvent) { return true; }
        public void onShowPress(MotionEvent motionEvent) {}
        public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {return false;}
        public void onLongPress(MotionEvent motionEvent) {}
        public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {return false;}

        public boolean onSingleTapUp(MotionEvent m){

            boolean result = false;

            // Only taps inside the dial's center circle toggle the child lock
            if (ViewUtils.INSTANCE.insideViewCenterCircle(dial, m.getX(), m.getY())){

                // The new state is published before the toggle changes, using the state read
                // before the flip.
                boolean state = getChildLockState();
                childLockChangeBus.onNext(!state);

                // The listener is detached here, so setChecked does not fire
                // checkedChangeListener.
                mChildLock.setOnCheckedChangeListener(null);
                mChildLock.setChecked(!state);
                mChildLock.setOnCheckedChangeListener(checkedChangeListener);
                setChildLockUiState();
                result = true;
            }

            return result;
        }
    }

    public static View createView(ViewGroup parentView){
        return LayoutInflater.from(parentView.getContext()).inflate(R.layout.holder_device_childlock, parentView, false);
    }

    public static DeviceSettingsChildLockHolder newInstance(ViewGroup parentView, ThrottleSafeEventBus<Boolean> childLockChangeBus){
        return new DeviceSettingsChildLockHolder(createView(parentView), childLockChangeBus);
    }

    /**
     * The offline overlay shows when the device is not online. Null data shows the lock as off.
     */
    public void updateData(BADeviceSettingsData data, boolean online){
        offlineLayout.setVisibility(online ? View.GONE : View.VISIBLE);
        mChildLock.setOnCheckedChangeListener(null);
        mChildLock.setChecked(data != null ? data.childLock : false);
        mChildLock.setOnCheckedChangeListener(checkedChangeListener);
        setChildLockUiState();
    }

    /**
     * The toggle's checked state is the only place this holder keeps the child-lock state.
     */
    public boolean getChildLockState(){
        return mChildLock.isChecked();
    }


}
