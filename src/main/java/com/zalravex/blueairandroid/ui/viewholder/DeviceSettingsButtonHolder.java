/*
 * Shows a row of radio buttons for one device's settings (fan speed, brightness, child lock, night
 * mode, link) inside a RecyclerView and reports which one the user picks as a number from 1 to 5
 * on selectionBus. The constructor hides the buttons that the device code does not support, checks
 * the last selected setting, and only then attaches the radio listener. update re-checks the
 * button and, when settings data is present, redraws every button image from that data. The fan
 * and brightness icons are drawn into fresh bitmaps on each update, and all fan variants share one
 * tinted autoDrawable. updateChecked detaches the listener while it checks a button, so checks
 * made by code never reach the bus.
 */
package com.zalravex.blueairandroid.ui.viewholder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.models.BADeviceSettingsData;
import com.zalravex.blueairandroid.ui.view.DialBrightness;
import com.zalravex.blueairandroid.ui.view.DialFlowClassic;
import com.zalravex.blueairandroid.ui.view.DialFlowJoy;
import com.zalravex.blueairandroid.ui.view.DialFlowSense;
import com.zalravex.blueairandroid.ui.view.SenseSettingsButton;
import com.zalravex.blueairandroid.utilities.CursorUtils;
import com.zalravex.blueairandroid.utilities.DeviceSettingsUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.ViewUtils;

import rx.subjects.PublishSubject;

public class DeviceSettingsButtonHolder extends RecyclerView.ViewHolder {
    private final static String LOG_TAG = DeviceSettingsButtonHolder.class.getSimpleName();

    /**
     * Receives 1 for fan speed, 2 for brightness, 3 for child lock, 4 for night mode and 5 for
     * link, or 0 when the checked id matches none of these.
     */
    PublishSubject<Integer> selectionBus;
    int deviceCode;

    private RadioGroup rgroup;
    SenseSettingsButton fanButton;
    RadioButton brightButton, childButton, nightButton, linkButton;
    /**
     * One drawable is shared by every fan-bitmap generator and re-tinted before each draw, so the
     * tint of the last bitmap drawn stays on it.
     */
    Drawable autoDrawable;
    /**
     * The heavy padding is used for the Classic and Sense fan icons in auto mode. The light
     * padding is used for the brightness icon.
     */
    int optionalButtonPaddingLight;
    int optionalButtonPaddingHeavy;

    /**
     * Passed to DialFlowSense.getLineSpacing to get the padding of the Sense fan icon when auto
     * mode is off.
     */
    private final static float SENSE_SETTINGS_SPACING = 2.2f;

    public DeviceSettingsButtonHolder(View view, PublishSubject<Integer> selectionBus, int deviceCode, @DeviceUtils.DeviceSetting int lastSetting) {
        super(view);

        this.selectionBus = selectionBus;
        this.deviceCode = deviceCode;

        Log.d(LOG_TAG, "created");

        rgroup = (RadioGroup) view.findViewById(R.id.sense_settings);

        fanButton = (SenseSettingsButton) view.findViewById(R.id.sense_setting_fanspeed);
        brightButton = (RadioButton) view.findViewById(R.id.sense_setting_brightness);
        childButton = (RadioButton) view.findViewById(R.id.sense_setting_childlock);
        nightButton = (RadioButton) view.findViewById(R.id.sense_setting_nightmode);
        linkButton = (RadioButton) view.findViewById(R.id.sense_setting_link);

        // mutate() gives this holder its own drawable state, so tintDrawable does not recolor
        // other drawables loaded from the same resource.
        autoDrawable = view.getContext().getResources().getDrawable(R.drawable.btn_indoor_automode).mutate();

        optionalButtonPaddingLight = view.getResources().getDimensionPixelSize(R.dimen.btn_options_pad_light);
        optionalButtonPaddingHeavy = view.getResources().getDimensionPixelSize(R.dimen.btn_options_pad_heavy);

        // Aware devices get neither a fan-speed button nor a child-lock button.
        if (DeviceUtils.INSTANCE.isAware(deviceCode)){
            fanButton.setVisibility(View.GONE);
            childButton.setVisibility(View.GONE);
        }

        // The link button stays only for Sense devices, Classic devices without a sensor board,
        // and Joy devices.
        if (!(DeviceUtils.INSTANCE.isSense(deviceCode) || DeviceUtils.INSTANCE.isClassicWithoutSensorBoard(deviceCode) || DeviceUtils.INSTANCE.isJoy(deviceCode))){
            linkButton.setVisibility(View.GONE);
        }

        // updateChecked detaches the listener and re-attaches it itself, so the initial check
        // publishes nothing. The next line sets the same listener again.
        updateChecked(lastSetting);

        rgroup.setOnCheckedChangeListener(onRadioChangedListener);
    }

    public static View createView(ViewGroup parentView){
        return LayoutInflater.from(parentView.getContext()).inflate(R.layout.holder_device_settings_buttons, parentView, false);
    }

    public static DeviceSettingsButtonHolder newInstance(ViewGroup parentView, PublishSubject<Integer> selectionBus, int deviceCode, @DeviceUtils.DeviceSetting int lastSetting){
        return new DeviceSettingsButtonHolder(createView(parentView), selectionBus, deviceCode, lastSetting);
    }

    /**
     * The checked button is always synced. With null data the button images are left as they were.
     */
    public void update(@DeviceUtils.DeviceSetting int lastSetting, BADeviceSettingsData data){
        Log.d(LOG_TAG, "updateData, data = " + data);

        updateChecked(lastSetting);

        if (data != null){
            Context context = itemView.getContext();

            // The link icon is "on" only when linkedUuid is non-null and non-empty. Both null and
            // "" select the off selector.
            Drawable linkDrawable = context.getResources().getDrawable(data.linkedUuid != null ? !data.linkedUuid.isEmpty() ? R.drawable.btn_circular_link_on_selector : R.drawable.btn_circular_link_off_selector : R.drawable.btn_circular_link_off_selector);

            linkDrawable.setLevel(1000);
            linkButton.setBackgroundDrawable(linkDrawable);

            // The error sentinel from CursorUtils is drawn as speed 0 instead of being passed to
            // the dial code.
            int fanSpeed = (data.fanSpeed != CursorUtils.INSTANCE.getHACKY_ERROR_INT()) ? data.fanSpeed : 0;

            // The checked state is added first because a StateListDrawable uses the first matching
            // entry. The empty state set matches any state, so it acts as the fallback.
            StateListDrawable fanStateList = new StateListDrawable();

            // For a device code that is none of Classic, Sense or Joy, the state list stays empty
            // and is still set, which leaves the fan button without an image.
            if (DeviceUtils.INSTANCE.isClassic(deviceCode)) {
                fanStateList.addState(new int[]{android.R.attr.state_checked}, new BitmapDrawable(context.getResources(), genClassicBitmap(fanSpeed, data.autoMode, true)));
                fanStateList.addState(new int[]{}, new BitmapDrawable(context.getResources(), genClassicBitmap(fanSpeed, data.autoMode, false)));
            } else  if (DeviceUtils.INSTANCE.isSense(deviceCode)) {
                // The Sense button is marked maxed only at fan speed 3 while the auto-mode type is
                // not 1.
                fanButton.setMaxed(fanSpeed == 3 && data.getAutoModeType() != 1);
                fanStateList.addState(new int[]{android.R.attr.state_checked}, new BitmapDrawable(context.getResources(), genSenseBitmap(fanSpeed, data.autoMode, true)));
                fanStateList.addState(new int[]{}, new BitmapDrawable(context.getResources(), genSenseBitmap(fanSpeed, data.autoMode, false)));
            } else if (DeviceUtils.INSTANCE.isJoy(deviceCode)) {
                fanStateList.addState(new int[]{android.R.attr.state_checked}, new BitmapDrawable(context.getResources(), genJoyBitmap(fanSpeed, data.autoMode, true)));
                fanStateList.addState(new int[]{}, new BitmapDrawable(context.getResources(), genJoyBitmap(fanSpeed, data.autoMode, false)));
            }
            fanButton.setButtonDrawable(fanStateList);

            // Brightness uses the same rule: the error sentinel becomes 0.
            int brightness = (data.brightness != CursorUtils.INSTANCE.getHACKY_ERROR_INT()) ? data.brightness : 0;

            StateListDrawable brightStateList = new StateListDrawable();
            brightStateList.addState(new int[] { android.R.attr.state_checked }, new BitmapDrawable(context.getResources(), genBrightnessBitmap(brightness, true)));
            brightStateList.addState(new int[] { }, new BitmapDrawable(context.getResources(), genBrightnessBitmap(brightness, false)));
            brightButton.setButtonDrawable(brightStateList);

            Drawable childDrawable = context.getResources().getDrawable(data.childLock ? R.drawable.btn_circular_childlock_on_selector : R.drawable.btn_circular_childlock_off_selector);

            childDrawable.setLevel(1000);
            childButton.setBackgroundDrawable(childDrawable);

            Drawable nightDrawable = context.getResources().getDrawable(data.nightMode ? R.drawable.btn_circular_nightmode_on_selector : R.drawable.btn_circular_nightmode_off_selector);

            nightDrawable.setLevel(1000);
            nightButton.setBackgroundDrawable(nightDrawable);

        }
    }

    /**
     * Draws a square bitmap btn_options_size pixels wide with a 2dp stroke. Padding is the heavy
     * value in auto mode and 0 otherwise. The auto icon is tinted white on the checked bitmap and
     * accent on the unchecked one.
     */
    private Bitmap genClassicBitmap(int fanSpeed, boolean autoMode, boolean checked){
        Context context = brightButton.getContext();

        int size = (int) context.getResources().getDimension(R.dimen.btn_options_size);

        int padding = (autoMode ? optionalButtonPaddingHeavy : 0);
        int strokeWidth = ViewUtils.INSTANCE.dipToPixels(2, context);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        ViewUtils.INSTANCE.tintDrawable(autoDrawable, checked ? Color.WHITE : context.getResources().getColor(R.color.accent));

        DialFlowClassic.drawMini(canvas, size, size, padding, padding, padding, padding, fanSpeed, 1, 3, autoMode, autoDrawable,
                DeviceSettingsUtils.INSTANCE.getActivePaint(context, checked, strokeWidth), DeviceSettingsUtils.INSTANCE.getInactivePaint(context, checked, strokeWidth));

        return bitmap;
    }

    /**
     * The stroke is the larger of the checked and unchecked widths, so both state bitmaps share
     * the same geometry. Without auto mode, padding comes from line spacing over the size minus
     * both strokes. For example, size 48 with stroke 2 gives getLineSpacing(44, 2.2f, 4).
     */
    private Bitmap genSenseBitmap(int fanSpeed, boolean autoMode, boolean checked)
    {
        Context context = brightButton.getContext();

        int size = (int) context.getResources().getDimension(R.dimen.btn_options_size);

        int strokeWidth = Math.max(
                context.getResources().getDimensionPixelSize(R.dimen.device_settings_button_unchecked_stroke),
                context.getResources().getDimensionPixelSize(R.dimen.device_settings_button_checked_stroke)
        );

        int padding = (autoMode ? optionalButtonPaddingHeavy : DialFlowSense.getLineSpacing(size - (2 * strokeWidth), SENSE_SETTINGS_SPACING, 4));

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        ViewUtils.INSTANCE.tintDrawable(autoDrawable, checked ? Color.WHITE : context.getResources().getColor(R.color.accent));

        DialFlowSense.drawMini(canvas, size, size, padding, padding, padding, padding, fanSpeed, 0, 2, autoMode, autoDrawable,
                DeviceSettingsUtils.INSTANCE.getActivePaint(context, checked, strokeWidth), DeviceSettingsUtils.INSTANCE.getInactivePaint(context, checked, strokeWidth), true);

        return bitmap;
    }

    /**
     * Unlike Classic and Sense, the Joy stroke and padding come from fixed dimensions whatever the
     * auto mode.
     */
    private Bitmap genJoyBitmap(int fanSpeed, boolean autoMode, boolean checked){
        Context context = brightButton.getContext();

        int size = (int) context.getResources().getDimension(R.dimen.btn_options_size);
        int strokeWidth = context.getResources().getDimensionPixelSize(R.dimen.device_settings_button_stroke_joy);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.device_settings_button_padding_joy);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        ViewUtils.INSTANCE.tintDrawable(autoDrawable, checked ? Color.WHITE : context.getResources().getColor(R.color.accent));

        DialFlowJoy.drawMini(canvas, size, size, padding, padding, padding, padding, fanSpeed, 0, 2, autoMode, autoDrawable,
                DeviceSettingsUtils.INSTANCE.getActivePaint(context, checked, strokeWidth), DeviceSettingsUtils.INSTANCE.getInactivePaint(context, checked, strokeWidth));

        return bitmap;
    }

    /**
     * Draws the brightness dial with light padding and a 2dp stroke and ray gap. The stroke grows
     * to 3dp on low-density screens that are not custom tablets.
     */
    private Bitmap genBrightnessBitmap(int brightness, boolean checked){

        Context context = brightButton.getContext();

        int size = (int)context.getResources().getDimension(R.dimen.btn_options_size);

        int padding = optionalButtonPaddingLight;
        int strokeWidth = ViewUtils.INSTANCE.dipToPixels(2, context);
        int rayGap = ViewUtils.INSTANCE.dipToPixels(2, context);

        if (ViewUtils.INSTANCE.isLowDensityCheck(rgroup) && !ViewUtils.INSTANCE.isCustomTablet(rgroup)) {
            strokeWidth = ViewUtils.INSTANCE.dipToPixels(3, context);
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint inactlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Inactive rays are transparent white when checked. When unchecked they are xlight blue if
        // brightness is above 0 and light gray at 0.
        if (brightness > 0){
            inactlePaint.setColor(checked ? brightButton.getContext().getResources().getColor(R.color.transparent_white): brightButton.getContext().getResources().getColor(R.color.xlight_blue));
        } else {
            inactlePaint.setColor(checked ? brightButton.getContext().getResources().getColor(R.color.transparent_white): brightButton.getContext().getResources().getColor(R.color.light_gray));
        }
        inactlePaint.setStrokeWidth(strokeWidth);
        inactlePaint.setStyle(Paint.Style.STROKE);

        Paint activePaint = DeviceSettingsUtils.INSTANCE.getActivePaint(context, checked, strokeWidth);

        DialBrightness.draw(
                canvas,
                size,
                size,
                padding,
                padding,
                padding,
                padding,
                brightness,
                0,
                4,
                rayGap,
                false,
                activePaint,
                inactlePaint
        );

        return bitmap;
    }

    /**
     * Only sets a button that is not already checked. Any setting other than 1 to 5 leaves the
     * checked state unchanged. The listener is removed first so these programmatic checks are not
     * published on selectionBus.
     */
    public void updateChecked(@DeviceUtils.DeviceSetting int setting){
        rgroup.setOnCheckedChangeListener(null);

        switch (setting) {
            case 1:
                if (!fanButton.isChecked()) {
                    Log.d(LOG_TAG, "why fanButton not checked");
                    fanButton.setChecked(true);
                }
                break;
            case 2:
                if (!brightButton.isChecked()) {
                    Log.d(LOG_TAG, "why brightButton not checked");
                    brightButton.setChecked(true);
                }
                break;
            case 3:
                if (!childButton.isChecked()) {
                    Log.d(LOG_TAG, "why childButton not checked");
                    childButton.setChecked(true);
                }
                break;
            case 4:
                if (!nightButton.isChecked()) {
                    Log.d(LOG_TAG, "why nightButton not checked");
                    nightButton.setChecked(true);
                }
                break;
            case 5:
                if (!linkButton.isChecked()) {
                    Log.d(LOG_TAG, "why linkButton not checked");
                    linkButton.setChecked(true);
                }
                break;
        }

        // Re-attaching the listener here restores user-driven publishing after each sync.
        rgroup.setOnCheckedChangeListener(onRadioChangedListener);
    }

    /**
     * The listener reads the group's current checked id rather than the checkedId argument. For
     * example, a cleared group (id -1) falls to the default case and publishes 0.
     */
    private RadioGroup.OnCheckedChangeListener onRadioChangedListener = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int checkedRadioButtonId = group.getCheckedRadioButtonId();
            int selectedRadioButton = 0;

            Log.d(LOG_TAG, "onCheckChanged");

            switch (checkedRadioButtonId) {
                case R.id.sense_setting_fanspeed:
                    selectedRadioButton = 1;
                    break;
                case R.id.sense_setting_brightness:
                    selectedRadioButton = 2;
                    break;
                case R.id.sense_setting_childlock:
                    selectedRadioButton = 3;
                    break;
                case R.id.sense_setting_nightmode:
                    selectedRadioButton = 4;
                    break;
                case R.id.sense_setting_link:
                    selectedRadioButton = 5;
                    break;
                default:
            }

            selectionBus.onNext(selectedRadioButton);
        }
    };
}
