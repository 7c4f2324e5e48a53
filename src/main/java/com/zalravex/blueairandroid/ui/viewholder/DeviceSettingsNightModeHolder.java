/*
 * Binds the night-mode settings card of one device: an on/off switch, fan-speed and brightness
 * seekbars mirrored by tappable dials, seven weekday toggles and start/end time pickers. initViews
 * wires every control once, and updateData later pushes a BADeviceNightData into the views with
 * listeners detached, so loading data emits nothing. User edits go through nightDataFromUi, which
 * rebuilds a BADeviceNightData from the current view state and publishes it on changeBus, while
 * the switch publishes its checked state on nightModeToggleChangeBus. The weekdayChecked array and
 * the startTime flag are the state shared between listeners, and deviceCompat decides which fan
 * dial shows and whether fan controls exist.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.event_busses.ThrottleSafeEventBus;
import com.zalravex.blueairandroid.models.BADeviceNightData;
import com.zalravex.blueairandroid.ui.view.CheckedLinearLayout;
import com.zalravex.blueairandroid.ui.view.DialBrightness;
import com.zalravex.blueairandroid.ui.view.DialFlowClassic;
import com.zalravex.blueairandroid.ui.view.DialFlowSense;
import com.zalravex.blueairandroid.ui.view.SeekbarWithIntervals;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.zalravex.blueairandroid.utilities.TimeUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.subjects.PublishSubject;

public class DeviceSettingsNightModeHolder extends RecyclerView.ViewHolder implements TimePickerDialog.OnTimeSetListener
{
    private static final String LOG_TAG = DeviceSettingsNightModeHolder.class.getSimpleName();

    /**
     * Fragment tags for the two picker dialogs; only the start tag or the end tag is used for a
     * given show call, chosen by which control was tapped.
     */
    private static final String TIME_PICKER_START = "time_picker_start";
    private static final String TIME_PICKER_END = "time_picker_end";


    private SwitchCompat nightSwitch;
    private TextView nightSwitchText;
    private ViewGroup enabledLayout;
    private ViewGroup controlView;
    private LinearLayout nightmodeRoot;
    private LinearLayout nightmodeSliderRoot;
    private TextView fanSpeedLabel;
    private ViewGroup brightnessWidgetLayout;
    private ViewGroup fanWidgetLayout;
    private DialFlowClassic fanWidgetClassic;
    private DialFlowSense fanWidgetSense;
    private DialBrightness brightnessWidget;
    private SeekbarWithIntervals mFanSpeedBar;
    private SeekbarWithIntervals mBrightnessBar;
    /**
     * Reused by getIntervals, which clears and refills this same list object on every call and
     * returns it.
     */
    List<String> seekbarIntervals = new ArrayList<>();
    private CheckedLinearLayout mMonday;
    private CheckedLinearLayout mTuesday;
    private CheckedLinearLayout mWednesday;
    private CheckedLinearLayout mThursday;
    private CheckedLinearLayout mFriday;
    private CheckedLinearLayout mSaturday;
    private CheckedLinearLayout mSunday;

    private TextView timeStartLabel;
    private TextView timeStartSelected;
    private ImageView startCalendar;
    private TextView timeEndLabel;
    private TextView timeEndSelected;
    private ImageView endCalendar;
    private View overlay;
    /**
     * Holds the day widgets in Monday-to-Sunday order, so index i here matches index i of
     * weekdayChecked and the keys of the SparseBooleanArray built in nightDataFromUi.
     */
    private CheckedLinearLayout[] weekdayWidgets;
    /**
     * Starts with every day selected until updateData overwrites it from the device data; every
     * weekday click flips one entry and then emits the whole array.
     */
    private boolean[] weekdayChecked = {true, true, true, true, true, true, true};
    private String deviceUuid;

    private ThrottleSafeEventBus<BADeviceNightData> changeBus;

    private int deviceCompat;

    private ThrottleSafeEventBus<Boolean> nightModeToggleChangeBus;
    private PublishSubject<BADeviceNightData> nightmodeFirstTimeBus;
    private boolean isNightModeFirstTime;
    /**
     * Remembers which picker was opened last; onTimeSet reads it to decide whether the start or
     * the end label receives the chosen time.
     */
    private boolean startTime;


    /**
     * A weak reference does not keep the Activity from being garbage collected after the holder
     * outlives it.
     */
    private WeakReference<Activity> activity;

    public DeviceSettingsNightModeHolder(View itemView, ThrottleSafeEventBus<BADeviceNightData> changeBus,
                                         Activity activity, String deviceUuid, int deviceCompat,
                                         ThrottleSafeEventBus<Boolean> nightModeToggleChangeBus,
                                         PublishSubject<BADeviceNightData> firstTimeBus){
        super(itemView);
        this.changeBus = changeBus;
        this.deviceUuid = deviceUuid;
        // deviceCompat must be assigned before initViews runs, because initViews reads it to pick
        // the fan dial and to decide whether the fan seekbar gets a listener.
        this.deviceCompat = deviceCompat;
        this.activity = new WeakReference<>(activity);
        this.nightModeToggleChangeBus = nightModeToggleChangeBus;
        nightmodeFirstTimeBus = firstTimeBus;
        initViews(itemView);
    }

    public static View createView(ViewGroup parentView){
        // Inflated with attachToRoot false so the RecyclerView can attach the item view itself.
        return LayoutInflater.from(parentView.getContext()).inflate(R.layout.holder_device_settings_nightmode, parentView, false);
    }

    public static DeviceSettingsNightModeHolder newInstance(ViewGroup parentView,
                                                            ThrottleSafeEventBus<BADeviceNightData> changeBus,
                                                            Activity activity, String deviceUuid, int deviceCompat,
                                                            ThrottleSafeEventBus<Boolean> nightModeToggleChangeBus,
                                                            PublishSubject<BADeviceNightData> firstTimeBus){
        return new DeviceSettingsNightModeHolder(createView(parentView), changeBus, activity, deviceUuid, deviceCompat,
                nightModeToggleChangeBus, firstTimeBus);
    }

    private void initViews(View view){

        controlView = view.findViewById(R.id.nightmode_controls);
        enabledLayout = view.findViewById(R.id.nightmode_layout);
        fanWidgetLayout = view.findViewById(R.id.fanspeed_widget);
        brightnessWidgetLayout = view.findViewById(R.id.brightness_widget);

        fanWidgetSense = fanWidgetLayout.findViewById(R.id.nightmode_fanspeed_sense);
        fanWidgetClassic = fanWidgetLayout.findViewById(R.id.nightmode_fanspeed_classic);
        // Only one fan dial stays visible: Sense devices hide the classic dial, all others hide
        // the Sense dial. Both keep the shared click listener.
        if (DeviceUtils.INSTANCE.isSense(deviceCompat)){
            fanWidgetClassic.setVisibility(View.GONE);
        }else {
            fanWidgetSense.setVisibility(View.GONE);
        }
        nightSwitch = view.findViewById(R.id.nightmode_switch);
        nightSwitchText = view.findViewById(R.id.nightmode_label);
        nightSwitch.setOnCheckedChangeListener(switchListener);

        overlay = view.findViewById(R.id.night_overlay);

        nightmodeRoot = view.findViewById(R.id.nightmode_sub_root);
        nightmodeSliderRoot = view.findViewById(R.id.nightmode_slider_root);

        fanSpeedLabel = nightmodeSliderRoot.findViewById(R.id.fanspeed_label);
        brightnessWidget = brightnessWidgetLayout.findViewById(R.id.nightmode_brightness);
        brightnessWidget.setOnClickListener(widgetClickListener);
        fanWidgetClassic.setOnClickListener(widgetClickListener);
        fanWidgetSense.setOnClickListener(widgetClickListener);
        mMonday = view.findViewById(R.id.weekday_monday);
        mTuesday = view.findViewById(R.id.weekday_tuesday);
        mWednesday = view.findViewById(R.id.weekday_wednesday);
        mThursday = view.findViewById(R.id.weekday_thursday);
        mFriday = view.findViewById(R.id.weekday_friday);
        mSaturday = view.findViewById(R.id.weekday_saturday);
        mSunday = view.findViewById(R.id.weekday_sunday);
        weekdayWidgets = new CheckedLinearLayout[]{
                mMonday, mTuesday, mWednesday,
                mThursday, mFriday, mSaturday, mSunday
        };


        mMonday.setOnClickListener(weekdayClickListener);
        mTuesday.setOnClickListener(weekdayClickListener);
        mWednesday.setOnClickListener(weekdayClickListener);
        mThursday.setOnClickListener(weekdayClickListener);
        mFriday.setOnClickListener(weekdayClickListener);
        mSaturday.setOnClickListener(weekdayClickListener);
        mSunday.setOnClickListener(weekdayClickListener);


        timeStartLabel = view.findViewById(R.id.time_start_label);
        timeEndLabel = view.findViewById(R.id.time_end_label);
        timeStartSelected = view.findViewById(R.id.time_start_selected);
        timeEndSelected = view.findViewById(R.id.time_end_selected);
        startCalendar = view.findViewById(R.id.start_calendar);
        endCalendar = view.findViewById(R.id.end_calendar);

        timeStartLabel.setOnClickListener(timeLabelOnClickListener);
        timeEndLabel.setOnClickListener(timeLabelOnClickListener);
        timeStartSelected.setOnClickListener(timeLabelOnClickListener);
        timeEndSelected.setOnClickListener(timeLabelOnClickListener);
        startCalendar.setOnClickListener(timeLabelOnClickListener);
        endCalendar.setOnClickListener(timeLabelOnClickListener);

        mBrightnessBar = view.findViewById(R.id.brightness_seekbar);
        mFanSpeedBar = view.findViewById(R.id.fanspeed_seekbar);
        // On Aware devices the whole fan-speed section is hidden and fanSeekListener stays null,
        // so the fan seekbar never emits changes there.
        if (!DeviceUtils.INSTANCE.isAware(deviceCompat)){
            // One interval label per step, from "0" up to one below the bar's maximum.
            seekbarIntervals = getIntervals(mFanSpeedBar);
            getSeekBarWithIntervals(mFanSpeedBar).setIntervals(seekbarIntervals);
            fanSeekListener = new SeekBar.OnSeekBarChangeListener() {
                // Progress at the start of a drag, compared at its end so that a drag returning to
                // its starting value emits nothing.
                int startVal;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Keeps the visible dial in step with the bar on every progress change,
                    // including programmatic ones from widgetClickListener.
                    if (DeviceUtils.INSTANCE.isSense(deviceCompat)) {
                        fanWidgetSense.setValue(progress, 0);
                    }else{
                        fanWidgetClassic.setValue(progress, 0);
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    startVal = seekBar.getProgress();
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int endVal = seekBar.getProgress();
                    Log.d(LOG_TAG, "mFanSpeedBar onStopTrackingTouch: startVal = " + startVal + ", endVal = " + endVal);
                    // Only a changed value is published, once per gesture; for example a drag from
                    // 2 to 3 and back to 2 emits nothing, while a drag ending on 3 emits one
                    // update.
                    if (endVal != startVal) {
                        changeBus.onNext(nightDataFromUi());
                    }
                }
            };
            mFanSpeedBar.setOnSeekBarChangeListener(fanSeekListener);
        }else{
            LinearLayout fanspeedRoot = view.findViewById(R.id.nightmode_fanspeed_root);
            fanspeedRoot.setVisibility(View.GONE);

        }
        // Runs for every device type, since brightness is shown even where fan speed is hidden.
        seekbarIntervals = getIntervals(mBrightnessBar);
        getSeekBarWithIntervals(mBrightnessBar).setIntervals(seekbarIntervals);

        brightnessSeekListener = new SeekBar.OnSeekBarChangeListener() {
            int startVal;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Keeps the brightness dial matching the bar on every progress change, whether
                // from a drag or from setProgress.
                brightnessWidget.setValue(progress);
                Log.d(LOG_TAG, "Brightness value: " + progress);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startVal = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int endVal = seekBar.getProgress();
                Log.d(LOG_TAG, "mBrightnessBar onStopTrackingTouch: startVal = " + startVal + ", endVal = " + endVal);
                // Same rule as the fan bar: a finished drag emits only when its end value differs
                // from where it started.
                if (endVal != startVal) {
                    changeBus.onNext(nightDataFromUi());
                }
            }
        };
        mBrightnessBar.setOnSeekBarChangeListener(brightnessSeekListener);
        // Applies the initial switch state to labels, overlay and alphas without broadcasting,
        // since no user action happened yet.
        switchViews(nightSwitch.isChecked(), false);
    }


    private CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // User toggles are the only caller that passes broadcast true, so only they reach
            // nightModeToggleChangeBus.
            switchViews(b, true);
        }
    };

    /**
     * Builds the label as the night-mode title plus the on or off string, enables or disables the
     * controls, and shows the overlay only while night mode is off. Children of both roots are
     * dimmed to 0.2 alpha when off and set to 0.95 with the gray background when on.
     */
    private void switchViews(boolean checked, boolean broadcast){
        if (checked){
            nightSwitchText.setText(enabledLayout.getResources().getString(R.string.nightmode_title) + " " +
                    enabledLayout.getResources().getString(R.string.on));
            updateViewsEnabled(true);
        }else{
            nightSwitchText.setText(enabledLayout.getResources().getString(R.string.nightmode_title) + " " +
                    enabledLayout.getResources().getString(R.string.off));
            updateViewsEnabled(false);
        }
        overlay.setVisibility(checked ? View.INVISIBLE : View.VISIBLE);
        // Iterates from the last child down; the order has no effect on the result, since each
        // child is handled independently.
        for (int i = nightmodeRoot.getChildCount() - 1; i >= 0; i--){
            View child = nightmodeRoot.getChildAt(i);
            if (!checked) {
                child.setAlpha(0.2f);
            }else{
                child.setAlpha(0.95f);
                child.setBackgroundColor(enabledLayout.getResources().getColor(R.color.nightmode_gray));
            }
        }

        for (int i = nightmodeSliderRoot.getChildCount() - 1; i >= 0; i--){
            View child = nightmodeSliderRoot.getChildAt(i);
            if (!checked) {
                child.setAlpha(0.2f);
            }else{
                child.setAlpha(0.95f);
                child.setEnabled(false);
                child.setClickable(false);
                nightmodeSliderRoot.setClickable(false);

                child.setBackgroundColor(enabledLayout.getResources().getColor(R.color.nightmode_gray));
            }
        }
        // When broadcast is false, as in initViews and updateData, the switch state is shown
        // without any event being published.
        if (broadcast){
            nightModeToggleChangeBus.onNext(checked);
        }
    }

    private void updateViewsEnabled(boolean enable){
        // Delegates the recursive enable or disable of the control view tree to ViewUtils.
        ViewUtils.INSTANCE.enableDisableView(controlView, enable);
    }

    private View.OnClickListener timeLabelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The start label, the start value text and the start calendar icon all open the start
            // picker; any other registered view opens the end picker.
            boolean doStart = false;
            if (v.getId() == R.id.time_start_label || v.getId() == R.id.time_start_selected ||
                    v.getId() == R.id.start_calendar){
                doStart = true;
            }
            // The picker opens at the hour and minute parsed from the label currently shown for
            // that side, with 20 or 7 passed along to getHours and 0 to getMinutes as their second
            // arguments. The last argument false selects 12-hour mode.
            TimePickerDialog timePicker = TimePickerDialog.newInstance(
                    DeviceSettingsNightModeHolder.this,
                    TimeUtils.INSTANCE.getHours(doStart ? timeStartSelected.getText().toString() :
                            timeEndSelected.getText().toString(), doStart ? 20 : 7),
                    TimeUtils.INSTANCE.getMinutes(doStart ? timeStartSelected.getText().toString() : timeEndSelected.getText().toString(), 0),
                    false
            );
            if (doStart){
                timePicker.show(activity.get().getFragmentManager(), TIME_PICKER_START);
                timePicker.setTitle(v.getResources().getString(R.string.nightmode_start_picker_title));
                // Set after the dialog is shown; onTimeSet runs later, on the user's choice, and
                // relies on this flag to know which label to update.
                startTime = true;
            }else{
                timePicker.show(activity.get().getFragmentManager(), TIME_PICKER_END);
                timePicker.setTitle(v.getResources().getString(R.string.nightmode_end_picker_title));
                startTime = false;
            }

        }
    };



    private View.OnClickListener weekdayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each case follows the same three steps for its index: paint the button for the new
            // state, flip the array entry, then set the widget's checked state.
            // toggleWeekdayChecked inverts its argument, so passing the negated new value checks
            // the widget exactly when the day is now selected. Example: Monday at true becomes
            // false, the button is painted off and setChecked(false) is called.
            switch (v.getId()) {
                case R.id.weekday_monday:
                    updateWeekdayButtonView(v, !weekdayChecked[0]);
                    weekdayChecked[0] = !weekdayChecked[0];
                    toggleWeekdayChecked(v, !weekdayChecked[0]);
                    break;
                case R.id.weekday_tuesday:
                    updateWeekdayButtonView(v, !weekdayChecked[1]);
                    weekdayChecked[1] = !weekdayChecked[1];
                    toggleWeekdayChecked(v, !weekdayChecked[1]);
                    break;
                case R.id.weekday_wednesday:
                    updateWeekdayButtonView(v, !weekdayChecked[2]);
                    weekdayChecked[2] = !weekdayChecked[2];
                    toggleWeekdayChecked(v, !weekdayChecked[2]);
                    break;
                case R.id.weekday_thursday:
                    updateWeekdayButtonView(v, !weekdayChecked[3]);
                    weekdayChecked[3] = !weekdayChecked[3];
                    toggleWeekdayChecked(v, !weekdayChecked[3]);
                    break;
                case R.id.weekday_friday:
                    updateWeekdayButtonView(v, !weekdayChecked[4]);
                    weekdayChecked[4] = !weekdayChecked[4];
                    toggleWeekdayChecked(v, !weekdayChecked[4]);
                    break;
                case R.id.weekday_saturday:
                    updateWeekdayButtonView(v, !weekdayChecked[5]);
                    weekdayChecked[5] = !weekdayChecked[5];
                    toggleWeekdayChecked(v, !weekdayChecked[5]);
                    break;
                case R.id.weekday_sunday:
                    updateWeekdayButtonView(v, !weekdayChecked[6]);
                    weekdayChecked[6] = !weekdayChecked[6];
                    toggleWeekdayChecked(v, !weekdayChecked[6]);
                    break;
            }
            for (int i = 0; i < weekdayChecked.length; i++){
                Log.d(LOG_TAG, "day " + i + " is: " + weekdayChecked[i]);
            }
            // Emits on every weekday tap, because each tap always flips one day.
            changeBus.onNext(nightDataFromUi());
        }
    };

    /**
     * Draws the on or off background and switches both day texts between white and light gray; it
     * changes only appearance, not the checked state.
     */
    private void updateWeekdayButtonView(View view, boolean isChecked){
        LinearLayout root = view.findViewById(R.id.check_root);
        root.setBackgroundDrawable(
                isChecked ? enabledLayout.getResources().getDrawable(R.drawable.nightmode_weekday_on)
                        : enabledLayout.getResources().getDrawable(R.drawable.nightmode_weekday_off)

        );
        TextView dayletter = view.findViewById(R.id.day_letter);
        TextView dayShort = view.findViewById(R.id.day_short);
        dayletter.setTextColor(isChecked ? enabledLayout.getResources().getColor(R.color.white) :
                enabledLayout.getResources().getColor(R.color.light_gray));
        dayShort.setTextColor(isChecked ? enabledLayout.getResources().getColor(R.color.white) :
                enabledLayout.getResources().getColor(R.color.light_gray));
    }

    private void toggleWeekdayChecked(View view, boolean isChecked){
        CheckedLinearLayout pressedBtn = (CheckedLinearLayout) view;
        // Inverted on purpose to pair with callers that pass the negated selection.
        pressedBtn.setChecked(!isChecked);
    }

    /**
     * Pushes the whole weekdayChecked array onto the widgets, setting checked state and appearance
     * for each index, after updateData has loaded new days.
     */
    private void updateWeekDays(){
        for (int i = 0; i < weekdayChecked.length; i++){
            boolean val = weekdayChecked[i];
            weekdayWidgets[i].setChecked(val);
            updateWeekdayButtonView(weekdayWidgets[i], val);
        }
    }

    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
        // Starts from the current date and replaces only hour and minute, because just the
        // formatted HH:mm text is kept. Example: hour 21 and minute 5 give "21:05".
        Date date = new Date();
        date.setHours(hourOfDay);
        date.setMinutes(minute);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        String time = simpleDateFormat.format(date);
        boolean change = false;
        // Compares with the label text so that confirming the time already shown changes nothing
        // and emits nothing.
        if (startTime && !MiscUtils.equals(timeStartSelected.getText().toString(), time)){
            timeStartSelected.setText(time);
            change = true;
        }else if (!startTime && !MiscUtils.equals(timeEndSelected.getText().toString(), time)){
            timeEndSelected.setText(time);
            change = true;
        }
        if (change){
            changeBus.onNext(nightDataFromUi());
        }
    }


    SeekBar.OnSeekBarChangeListener fanSeekListener;
    SeekBar.OnSeekBarChangeListener brightnessSeekListener;


    private SeekbarWithIntervals getSeekBarWithIntervals(final SeekbarWithIntervals seekbar) {
        // Returns the same bar it receives.
        return seekbar;
    }

    /**
     * Clears the shared list, then adds one string per step from 0 to max minus one; a bar with a
     * maximum of 4 yields "0", "1", "2", "3", and a maximum of 0 yields an empty list.
     */
    private List<String> getIntervals(final SeekbarWithIntervals seekbar) {
        seekbarIntervals.clear();
        int barMaxVlues = seekbar.getSeekBarMax();
        for (int i = 0; i < barMaxVlues; i++) {
            String interval = String.valueOf(i);
            seekbarIntervals.add(interval);
        }
        return seekbarIntervals;
    }


    public void updateData(boolean nightModeOn, BADeviceNightData nightData){
        Log.d(LOG_TAG, "updataData, nightModeOn = " + nightModeOn + ", data = " + nightData);
        BADeviceNightData validData;
        // With no data, validData builds a default from this device's uuid and compatibility;
        // otherwise the incoming data supplies its own validated copy, and only that validated
        // object feeds the views below.
        if (nightData != null) {
            validData = nightData.getValidData();
        }
        else {
            validData = BADeviceNightData.validData(deviceUuid, deviceCompat, null);
        }
        Log.d(LOG_TAG, "Night data = " + nightData);
        Log.d(LOG_TAG, "Valid night data = " + validData);

        // Listeners are detached around each programmatic change so that loading data does not
        // report changes back; setProgress alone does not start a drag, but it does fire
        // onProgressChanged, which is why the dial is set explicitly afterwards.
        mBrightnessBar.setOnSeekBarChangeListener(null);
        mBrightnessBar.setProgress(validData.brightness);
        mBrightnessBar.setOnSeekBarChangeListener(brightnessSeekListener);
        brightnessWidget.setValue(validData.brightness);
        // The switch listener is removed too, so setChecked does not publish on
        // nightModeToggleChangeBus; switchViews is then called with broadcast false to refresh the
        // dependent views.
        nightSwitch.setOnCheckedChangeListener(null);
        nightSwitch.setChecked(nightModeOn);
        nightSwitch.setOnCheckedChangeListener(switchListener);
        switchViews(nightSwitch.isChecked(), false);

        if (!DeviceUtils.INSTANCE.isAware(deviceCompat)){
            mFanSpeedBar.setOnSeekBarChangeListener(null);
            mFanSpeedBar.setProgress(validData.fanSpeed);
            mFanSpeedBar.setOnSeekBarChangeListener(fanSeekListener);
            // Fan controls are updated only for non-Aware devices, the same condition under which
            // initViews installed the fan listener.
            fanSpeedLabel.setVisibility(View.VISIBLE);
            if (DeviceUtils.INSTANCE.isSense(deviceCompat)) {
                fanWidgetSense.setValue(validData.fanSpeed, 0);
            }else{
                fanWidgetClassic.setValue(validData.fanSpeed, 0);
            }
        }else{
            fanSpeedLabel.setVisibility(View.GONE);
        }

        timeStartSelected.setText(validData.startTime);
        timeEndSelected.setText(validData.endTime);
        SparseBooleanArray activeDays = validData.getActiveDays();
        for (int i = 0; i < weekdayChecked.length; i++){
            // SparseBooleanArray.get returns false for a missing key, so any day absent from the
            // data shows as unselected.
            weekdayChecked[i] = activeDays.get(i);
        }
        updateWeekDays();
    }

    /**
     * Rebuilds the full night configuration from the views on every change: weekday flags keyed 0
     * to 6, both time label texts, and the current brightness and fan bar progress. The fan bar is
     * read on every device type, including Aware devices where it is hidden.
     */
    private BADeviceNightData nightDataFromUi()
    {
        Log.d(LOG_TAG, "nightDataFromUi");
        SparseBooleanArray booleanArray = new SparseBooleanArray();
        for (int i = 0; i < weekdayChecked.length; i++){
            booleanArray.put(i, weekdayChecked[i]);
        }

        BADeviceNightData data = new BADeviceNightData(deviceUuid, deviceCompat,
                timeStartSelected.getText().toString(), timeEndSelected.getText().toString(),
                booleanArray, mBrightnessBar.getProgress(), mFanSpeedBar.getProgress());

        return data;
    }





    private View.OnClickListener widgetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Tapping a dial steps its bar and dial one level up and wraps from 3 back to 0, so 0,
            // 1, 2, 3 then 0 again; for example progress 3 becomes 0 and progress 1 becomes 2.
            switch (view.getId()) {
                case R.id.nightmode_fanspeed_sense:
                    int countSense = mFanSpeedBar.getProgress();
                    if (countSense == 3) {
                        mFanSpeedBar.setProgress(0);
                        fanWidgetSense.setValue(0, 0);
                    }else{
                        countSense++;
                        mFanSpeedBar.setProgress(countSense);
                        fanWidgetSense.setValue(countSense, 0);
                    }
                    break;
                case R.id.nightmode_fanspeed_classic:
                    int countFan = mFanSpeedBar.getProgress();
                    if (countFan == 3) {
                        mFanSpeedBar.setProgress(0);
                        fanWidgetClassic.setValue(0, 0);
                    }else{
                        countFan++;
                        mFanSpeedBar.setProgress(countFan);
                        fanWidgetClassic.setValue(countFan, 0);
                    }
                    break;
                case R.id.nightmode_brightness:
                    int count = mBrightnessBar.getProgress();
                    if (count == 3) {
                        mBrightnessBar.setProgress(0);
                        brightnessWidget.setValue(0);
                    }else{
                        count++;
                        mBrightnessBar.setProgress(count);
                        brightnessWidget.setValue(count);
                    }
                    break;
            }
            // Published once after any dial tap; setProgress does not trigger the seekbars'
            // end-of-drag emission, so this call is what reports the change.
            changeBus.onNext(nightDataFromUi());
        }
    };
}
