/*
 * A dialog lets the user set per-sensor notification thresholds for an indoor device and publishes
 * them as a list when it is cancelled. The caller builds it with the current thresholds and the
 * device, and those arguments are read back in onCreateDialog. onCreateDialog shows the dialog,
 * binds two single-thumb seekbars (PM2.5 and VOC) and two two-thumb range bars (temperature and
 * humidity), then loads the stored thresholds into them. Each control's change handler redraws its
 * labels and dims its gradient when the control sits at its off position. On cancel, the control
 * positions are turned back into one threshold object per sensor and emitted on a PublishSubject
 * that the caller subscribes to through getNotifThreshSubmitBus.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.helpers.TemperatureHelper;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.models.DeviceNotifThresh;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.SensorRangeUtilsCommon;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.github.salomonbrys.kodein.TypesKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import rx.Observable;
import rx.subjects.PublishSubject;

/**
 * The dialog's state lives in its view fields and controls until cancel, when getModelFromUi reads
 * them back; nothing is written to notifMap after onCreateDialog fills it.
 */
public class IndoorNotificationsDialog extends AppCompatDialogFragment {

    public static String TAG = IndoorNotificationsDialog.class.getSimpleName();
    private static String LOG_TAG = TAG;

    /**
     * Bundle keys shared by newInstance, which writes the arguments, and onCreateDialog, which
     * reads them back.
     */
    private static final String KEY_NOTIF_LIST = "key_notif_list";
    private static final String KEY_DOES_DEVICE_REQUIRE_LEARNING = "key_requires_learning";

    /**
     * PM2.5 and VOC seekbars run from 0 to their MAX value as a 0–100 position, not a
     * concentration; SensorRangeUtils maps that position to and from a sensor value. Temperature
     * and humidity range bars hold raw sensor values between MIN and MAX, and a thumb resting on
     * either bound means "no threshold on that side".
     */
    private static final int MIN_VALUE_PM25 = 0;
    private static final int MAX_VALUE_PM25 = 100;

    private static final int MIN_VALUE_VOC = 0;
    private static final int MAX_VALUE_VOC = 100;

    private static final int MIN_VALUE_TEMP = -40;
    private static final int MAX_VALUE_TEMP = 60;

    private static final int MIN_VALUE_HUM = 0;
    private static final int MAX_VALUE_HUM = 100;


    /**
     * View references are filled by the set*Views methods in initNotificationViews and stay null
     * until then, so every handler below assumes onCreateDialog has already run.
     */
    private SeekBar seekbarPm25;
    private TextView thresholdPm25;
    private TextView valuePm25;
    private TextView offStatePm25;
    private TextView maxValuePm25;
    private View pm25Gradient;

    private SeekBar seekbarVoc;
    private TextView thresholdVoc;
    private TextView valueVoc;
    private TextView offStateVoc;
    private TextView maxValueVoc;
    private View vocGradient;

    private RangeSeekBar<Integer> seekBarTemp;
    private TextView thresholdTempMin;
    private TextView thresholdTempMax;
    private TextView offStateTempMin;
    private TextView offStateTempMax;
    private View tempGradient;

    private RangeSeekBar<Integer> seekBarHum;
    private TextView thresholdHumMin;
    private TextView thresholdHumMax;
    private TextView offStateHumMin;
    private TextView offStateHumMax;
    private View humGradient;


    /**
     * Decides, together with the app config flag, which VOC low scale is used; overwritten from
     * the arguments in onCreateDialog and defaults to true there too.
     */
    private boolean doesDeviceRequireLearning = true;
    /**
     * Sensor name to stored threshold, used only by updateUiFromModel to seed the controls.
     */
    private Map<String, DeviceNotifThresh> notifMap = new HashMap<>();
    /**
     * Emits one list per cancel; as a PublishSubject it does not replay, so a caller must
     * subscribe before the dialog is cancelled to receive the result.
     */
    private PublishSubject<List<DeviceNotifThresh>> notifThreshSubmitBus = PublishSubject.create();

    private AnalyticsService analyticsService;
    private AppConfigService appConfigService;
    private IndoorService indoorService;

    /**
     * Copies the thresholds into an ArrayList, because the Bundle stores a parcelable ArrayList,
     * and records whether the device requires learning. Both go into the arguments so they survive
     * the fragment being recreated.
     */
    public static IndoorNotificationsDialog newInstance(List<DeviceNotifThresh> orifNotifList, BADevice device) {
        IndoorNotificationsDialog indoorNotifications = new IndoorNotificationsDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(KEY_NOTIF_LIST, new ArrayList<>(orifNotifList));
        args.putBoolean(KEY_DOES_DEVICE_REQUIRE_LEARNING, device.requiresLearning());
        indoorNotifications.setArguments(args);
        return indoorNotifications;
    }

    /**
     * Services are resolved from the Kodein container here rather than passed in, so a no-argument
     * construction still ends up with them. IndoorService comes from a factory keyed by the demo
     * preference.
     */
    public IndoorNotificationsDialog() {
        super();
        analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
        appConfigService = Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null);
        indoorService = Zalravex.getKodein().Factory(TypesKt.TT(Boolean.class), TypesKt.TT(IndoorService.class), null).
                invoke(PreferenceHelper.isDemo());
    }

    /**
     * Reads the arguments, builds and shows the dialog, binds the controls, then loads the stored
     * thresholds into them. A missing learning flag counts as true.
     */
    @Override
    public AppCompatDialog onCreateDialog(Bundle onSavedInstanceState) {

        ArrayList<DeviceNotifThresh> origNotifList = getArguments()
                .getParcelableArrayList(KEY_NOTIF_LIST);
        notifMap = buildNotifMapFromOrig(origNotifList);

        doesDeviceRequireLearning = getArguments().getBoolean(KEY_DOES_DEVICE_REQUIRE_LEARNING, true);

        // create dialog builder
        AppCompatDialog appDialog = new AlertDialog.Builder(getActivity())
                .setView(R.layout.notifications_indoor_dialog)
                .create();
        // The AlertDialog installs the layout given to setView only when it is created on show(),
        // so show() must come before initNotificationViews or findViewById would return null for
        // every control.
        appDialog.show();

        // Views must be bound before updateUiFromModel, which sets progress and calls the change
        // handlers that write to these fields.
        initNotificationViews(appDialog);
        updateUiFromModel();
        setBoldOffViews();

        // Set Analytics Screen Name
        analyticsService.screen(getActivity(), getResources().getString(R.string.screen_device_threshold_notifications));

        return appDialog;
    }

    private void initNotificationViews(AppCompatDialog dialog) {
        setPm25Views(dialog);
        setVocViews(dialog);
        setTempViews(dialog);
        setHumViews(dialog);
    }

    /**
     * Converts the 0–100 position into a PM2.5 value through SensorRangeUtils.getSeekbarValue.
     * Position 0 means off: the severity label is cleared and the row dimmed. Otherwise the
     * severity text comes from the unrounded value, and the value label shows the number rounded
     * up with the units appended.
     */
    private void onSeekbarProgressChangedPm25(SeekBar seekBar, int progress) {
        float pm25Value = SensorRangeUtils.getSeekbarValue(progress, SensorRangeUtilsCommon.PM25_INDOOR_LOW, SensorRangeUtilsCommon.PM25_INDOOR_HIGH);
        int pm25ValueRounded = (int) Math.ceil(pm25Value);
        // Reads the bar's current progress, which equals the progress argument when called from
        // the listener or from updateUiFromModel.
        if (seekBar.getProgress() == 0) {
            setPm25OffState(true);
            thresholdPm25.setText("");
        } else {
            setPm25OffState(false);
            thresholdPm25.setText(getSeverityString(
                    getContext(),
                    pm25Value,
                    indoorService.getIndoorThresholdsArrayId("parts_per_million")
            ));

        }

        // Only the digits are bold; the span ends at the length of the number string, so the space
        // and units stay normal weight. For example "13 " plus the units is bold over its first
        // two characters.
        SpannableStringBuilder pm25Span =
                new SpannableStringBuilder(String.valueOf(pm25ValueRounded) + " " + getResources().getString(R.string.pm_units));
        pm25Span.setSpan(new StyleSpan(Typeface.BOLD), 0, String.valueOf(pm25ValueRounded).length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        valuePm25.setText(pm25Span);
    }

    /**
     * Binds the PM2.5 views, gives the gradient strip its background and attaches the change
     * listener. The listener reacts to both user drags and programmatic setProgress calls.
     */
    private void setPm25Views(AppCompatDialog dialog) {
        seekbarPm25 = (SeekBar) dialog.findViewById(R.id.seekbar_pm25);
        thresholdPm25 = (TextView) dialog.findViewById(R.id.threshold_label_pm25);
        valuePm25 = (TextView) dialog.findViewById(R.id.threshold_value_pm25);
        offStatePm25 = (TextView) dialog.findViewById(R.id.seekbar_off_state_pm25);
        maxValuePm25 = (TextView) dialog.findViewById(R.id.max_value_pm25);
        pm25Gradient = dialog.findViewById(R.id.pm25_gradient_view);

        // Six colours passed to ViewUtils.colorGradient for the strip behind the bar; the same
        // array is used for every sensor.
        int[] colors = new int[]{
            0xff4188ca,
            0xff7fb5e0,
            0xffb9d9f0,
            0xfff8e6bd,
            0xfff5d28c,
            0xffe99500
        };
        pm25Gradient.setBackground(
                ViewUtils.INSTANCE.colorGradient(colors, null));

        // Progress is bounded to 0..MAX_VALUE_PM25, which is the position range getSeekbarValue
        // and percentageFromIndoorRange work in.
        seekbarPm25.setMax(MAX_VALUE_PM25);
        seekbarPm25.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(
                    SeekBar seekBar,
                    int progress,
                    boolean fromUser
            ) {
                onSeekbarProgressChangedPm25(seekBar, progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
    }

    /**
     * Same flow as the PM2.5 handler, but the low end of the VOC scale depends on a flag. It uses
     * the bottom scale when the app config asks for it or when the device does not require
     * learning. The same flag expression is used in updateUiFromModel and getModelFromUi, so
     * position-to-value and value-to-position stay consistent.
     */
    private void onSeekbarProgressChangedVoc(SeekBar seekBar, int progress) {
        double[] vocLow = SensorRangeUtilsCommon.getVocLow(
            appConfigService.shouldBottomScaleVoc() || !doesDeviceRequireLearning
        );

        // The VOC value is rounded to the nearest integer before both the severity lookup and the
        // label, unlike PM2.5, which passes the unrounded value to the severity lookup.
        int vocValue = Math.round(
            SensorRangeUtils.getSeekbarValue(progress, vocLow, SensorRangeUtilsCommon.VOC_HIGH)
        );

        Log.d(LOG_TAG, "vocLow[0] = " + vocLow[0] + ", vocValue = " + vocValue);

        // Position 0 is the off state; the rounded value is still written to the value label
        // below, just in the dimmed colour.
        if(seekBar.getProgress() == 0) {
            setVocOffState(true);
            thresholdVoc.setText("");
        } else {
            setVocOffState(false);
            thresholdVoc.setText(getSeverityString(
                getContext(),
                vocValue,
                indoorService.getIndoorThresholdsArrayId("voc")
            ));
        }

        // The bold span covers only the number's characters, as for PM2.5.
        SpannableStringBuilder vocSpan =
                new SpannableStringBuilder(String.valueOf(vocValue) + " " + getResources().getString(R.string.voc_units));
        vocSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, String.valueOf(vocValue).length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        valueVoc.setText(vocSpan);
    }

    private void setVocViews(AppCompatDialog dialog) {
        seekbarVoc = (SeekBar) dialog.findViewById(R.id.seekbar_voc);
        thresholdVoc = (TextView) dialog.findViewById(R.id.threshold_label_voc);
        valueVoc = (TextView) dialog.findViewById(R.id.threshold_value_voc);
        offStateVoc = (TextView) dialog.findViewById(R.id.seekbar_off_state_voc);
        maxValueVoc = (TextView) dialog.findViewById(R.id.max_value_voc);
        vocGradient = dialog.findViewById(R.id.voc_gradient_view);

        int[] colors = new int[]{
            0xff4188ca,
            0xff7fb5e0,
            0xffb9d9f0,
            0xfff8e6bd,
            0xfff5d28c,
            0xffe99500
        };
        vocGradient.setBackground(
                ViewUtils.INSTANCE.colorGradient(colors, null));

        seekbarVoc.setMax(MAX_VALUE_VOC);
        seekbarVoc.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(
                    SeekBar seekBar,
                    int progress,
                    boolean fromUser
            ) {
                onSeekbarProgressChangedVoc(seekBar, progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

    }

    /**
     * Updates the humidity labels for the two thumbs independently. A thumb at its bound hides its
     * threshold label and darkens the matching "off" label. Otherwise it shows the value and greys
     * the "off" label. The gradient is dimmed only when both thumbs sit at their bounds.
     */
    final void onRangeSeekBarValuesChangedHum(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        // handle changed range values
        if (minValue == MIN_VALUE_HUM) {
            // INVISIBLE rather than GONE keeps the label's space in the layout, so the row does
            // not shift as the thumb crosses the bound.
            thresholdHumMin.setVisibility(View.INVISIBLE);
            offStateHumMin.setTextColor(getResources().getColor(R.color.black));
        } else {
            thresholdHumMin.setVisibility(View.VISIBLE);
            SpannableStringBuilder humMinSpan =
                    new SpannableStringBuilder(minValue + " % <");
            // Bold covers the digits only; for minValue 30 the text "30 % <" is bold over its
            // first two characters.
            humMinSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, String.valueOf(minValue).length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            thresholdHumMin.setText(humMinSpan);
            offStateHumMin.setTextColor(getResources().getColor(R.color.light_gray));
        }
        if (maxValue == MAX_VALUE_HUM) {
            thresholdHumMax.setVisibility(View.INVISIBLE);
            offStateHumMax.setTextColor(getResources().getColor(R.color.black));
        } else {
            thresholdHumMax.setVisibility(View.VISIBLE);
            SpannableStringBuilder humMaxSpan =
                    new SpannableStringBuilder("> " + maxValue + " %");
            // Bold starts after the '>' and stops two characters before the end. For 60 the text
            // "> 60 %" has length 6, so characters 1 to 3, " 60", are bold.
            humMaxSpan.setSpan(new StyleSpan(Typeface.BOLD), 1, humMaxSpan.length()-2,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            thresholdHumMax.setText(humMaxSpan);
            offStateHumMax.setTextColor(getResources().getColor(R.color.light_gray));
        }

        // The whole range counts as off only when neither side carries a threshold; one active
        // side keeps the gradient at full alpha.
        if (minValue == MIN_VALUE_HUM && maxValue == MAX_VALUE_HUM) {
            setHumOffState(true);
        } else {
            setHumOffState(false);
        }
    }

    /**
     * Binds the humidity views, fixes the bar's range to MIN_VALUE_HUM..MAX_VALUE_HUM, starts both
     * thumbs on the bounds (the off position) and forwards changes to the handler.
     */
    private void setHumViews(AppCompatDialog dialog) {
        seekBarHum = (RangeSeekBar) dialog.findViewById(R.id.seekbar_hum);
        thresholdHumMin = (TextView) dialog.findViewById(R.id.threshold_min_value_hum);
        thresholdHumMax = (TextView) dialog.findViewById(R.id.threshold_max_value_hum);
        offStateHumMin = (TextView) dialog.findViewById(R.id.seekbar_min_off_state_hum);
        offStateHumMax = (TextView) dialog.findViewById(R.id.seekbar_max_off_state_hum);
        humGradient = dialog.findViewById(R.id.hum_gradient_view);

        int[] colors = new int[]{
            0xff4188ca,
            0xff7fb5e0,
            0xffb9d9f0,
            0xfff8e6bd,
            0xfff5d28c,
            0xffe99500
        };
        humGradient.setBackground(
                ViewUtils.INSTANCE.colorGradient(colors, null));

        // The range must be set before the selected values so those values are interpreted against
        // the intended bounds.
        seekBarHum.setRangeValues(MIN_VALUE_HUM, MAX_VALUE_HUM);
        seekBarHum.setSelectedMinValue(MIN_VALUE_HUM);
        seekBarHum.setSelectedMaxValue(MAX_VALUE_HUM);
        // Notifying while dragging makes the labels follow the thumb instead of updating only on
        // release.
        seekBarHum.setNotifyWhileDragging(true);
        seekBarHum.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                onRangeSeekBarValuesChangedHum(bar, (Integer) minValue, (Integer) maxValue);
            }
        });
    }

    /**
     * Mirrors the humidity handler, but the thumbs hold raw values that are converted by
     * TemperatureHelper.getTemperature and floored only for display. The unit comes from
     * getTempUnit, while the bar and the thresholds saved by getModelFromUi keep the unconverted
     * value.
     */
    final void onRangeSeekBarValuesChangedTemp(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
        // handle changed range values
        if (minValue == MIN_VALUE_TEMP) {
            thresholdTempMin.setVisibility(View.INVISIBLE);
            offStateTempMin.setTextColor(getResources().getColor(R.color.black));
        } else {
            // Flooring after conversion keeps whole numbers; a converted value of 71.6 shows as
            // 71.
            int tempMinConverted = (int) Math.floor(TemperatureHelper.getTemperature(minValue));
            SpannableStringBuilder tempMinSpan =
                    new SpannableStringBuilder(String.valueOf(tempMinConverted) + " " + getResources().getString(R.string.temperature_degree) + TemperatureHelper.getTempUnit(getContext()) + " <");
            tempMinSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, String.valueOf(tempMinConverted).length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            thresholdTempMin.setText(tempMinSpan);
            offStateTempMin.setTextColor(getResources().getColor(R.color.light_gray));
            thresholdTempMin.setVisibility(View.VISIBLE);
        }
        if (maxValue == MAX_VALUE_TEMP) {
            thresholdTempMax.setVisibility(View.INVISIBLE);
            offStateTempMax.setTextColor(getResources().getColor(R.color.black));
        } else {
            int tempMaxConverted = (int) Math.floor(TemperatureHelper.getTemperature(maxValue));
            SpannableStringBuilder tempMaxSpan =
                    new SpannableStringBuilder("> " + String.valueOf(tempMaxConverted) + " " + getResources().getString(R.string.temperature_degree) + TemperatureHelper.getTempUnit(getContext()));
            // Bold starts after the '>' and stops two characters before the end of the text, which
            // ends with the degree string and the unit.
            tempMaxSpan.setSpan(new StyleSpan(Typeface.BOLD), 1, tempMaxSpan.length()-2,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            thresholdTempMax.setText(tempMaxSpan);
            offStateTempMax.setTextColor(getResources().getColor(R.color.light_gray));
            thresholdTempMax.setVisibility(View.VISIBLE);
        }

        // Off only when both thumbs rest on MIN_VALUE_TEMP and MAX_VALUE_TEMP, matching the rule
        // getModelFromUi uses to emit an empty threshold.
        if (minValue == MIN_VALUE_TEMP && maxValue == MAX_VALUE_TEMP) {
            setTempOffState(true);
        } else {
            setTempOffState(false);
        }
    }

    /**
     * Binds the temperature views and sets up the range bar the same way as humidity, with -40..60
     * as the raw bounds.
     */
    private void setTempViews(AppCompatDialog dialog) {
        seekBarTemp = (RangeSeekBar) dialog.findViewById(R.id.seekbar_temp);
        thresholdTempMin = (TextView) dialog.findViewById(R.id.threshold_min_value_temp);
        thresholdTempMax = (TextView) dialog.findViewById(R.id.threshold_max_value_temp);
        offStateTempMin = (TextView) dialog.findViewById(R.id.seekbar_min_off_state_temp);
        offStateTempMax = (TextView) dialog.findViewById(R.id.seekbar_max_off_state_temp);
        tempGradient = dialog.findViewById(R.id.temp_gradient_view);

        int[] colors = new int[]{
            0xff4188ca,
            0xff7fb5e0,
            0xffb9d9f0,
            0xfff8e6bd,
            0xfff5d28c,
            0xffe99500
        };
        tempGradient.setBackground(
            ViewUtils.INSTANCE.colorGradient(colors, null));

        // set range values
        seekBarTemp.setRangeValues(MIN_VALUE_TEMP, MAX_VALUE_TEMP);
        seekBarTemp.setSelectedMinValue(MIN_VALUE_TEMP);
        seekBarTemp.setSelectedMaxValue(MAX_VALUE_TEMP);
        seekBarTemp.setNotifyWhileDragging(true);
        seekBarTemp.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                onRangeSeekBarValuesChangedTemp(bar, (Integer) minValue, (Integer) maxValue);
            }
        });
    }

    /**
     * Bolds every "off" label and the two max-value labels once after binding; the off-state
     * methods later change only their colours.
     */
    private void setBoldOffViews() {
        offStatePm25.setTypeface(null, Typeface.BOLD);
        offStateVoc.setTypeface(null, Typeface.BOLD);
        offStateTempMin.setTypeface(null, Typeface.BOLD);
        offStateTempMax.setTypeface(null, Typeface.BOLD);
        offStateHumMin.setTypeface(null, Typeface.BOLD);
        offStateHumMax.setTypeface(null, Typeface.BOLD);
        maxValuePm25.setTypeface(null, Typeface.BOLD);
        maxValueVoc.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Dims the PM2.5 row when off: value and severity labels go grey, the "off" label goes black
     * and the gradient drops to 0.1 alpha. When active it reverses these, with the gradient at
     * 0.95.
     */
    private void setPm25OffState(boolean checked) {
        if (checked) {
            thresholdPm25.setTextColor(getResources().getColor(R.color.light_gray));
            valuePm25.setTextColor(getResources().getColor(R.color.light_gray));
            offStatePm25.setTextColor(getResources().getColor(R.color.black));
            pm25Gradient.setAlpha(0.1f);
        } else {
            thresholdPm25.setTextColor(getResources().getColor(R.color.black));
            valuePm25.setTextColor(getResources().getColor(R.color.black));
            offStatePm25.setTextColor(getResources().getColor(R.color.light_gray));
            pm25Gradient.setAlpha(0.95f);
        }
    }

    /**
     * Same colour and alpha switch as setPm25OffState, applied to the VOC row.
     */
    private void setVocOffState(boolean checked) {
        if (checked) {
            thresholdVoc.setTextColor(getResources().getColor(R.color.light_gray));
            valueVoc.setTextColor(getResources().getColor(R.color.light_gray));
            offStateVoc.setTextColor(getResources().getColor(R.color.black));
            vocGradient.setAlpha(0.1f);
        } else {
            thresholdVoc.setTextColor(getResources().getColor(R.color.black));
            valueVoc.setTextColor(getResources().getColor(R.color.black));
            offStateVoc.setTextColor(getResources().getColor(R.color.light_gray));
            vocGradient.setAlpha(0.95f);
        }
    }

    /**
     * Only the gradient alpha changes here; the temperature labels' colours are set directly in
     * onRangeSeekBarValuesChangedTemp.
     */
    private void setTempOffState(boolean checked) {
        if (checked) {
            tempGradient.setAlpha(0.1f);
        } else {
            tempGradient.setAlpha(0.95f);
        }
    }

    /**
     * Only the gradient alpha changes; the humidity label colours are handled in
     * onRangeSeekBarValuesChangedHum.
     */
    private void setHumOffState(boolean checked) {
        if (checked) {
            humGradient.setAlpha(0.1f);
        } else {
            humGradient.setAlpha(0.95f);
        }
    }

    /**
     * Delegates to SensorRangeUtils.mapValueToSeverityIndoor, which picks a severity label using
     * the threshold array resource from IndoorService.
     */
    private String getSeverityString(Context context, float value, int thresholdArrayId) {
        return SensorRangeUtils.mapValueToSeverityIndoor(context, value, thresholdArrayId);
    }

    /**
     * Keys each threshold by its sensor field. If two entries share a sensor, the later one
     * replaces the earlier, so at most one threshold per sensor reaches the controls.
     */
    private static Map<String, DeviceNotifThresh> buildNotifMapFromOrig(List<DeviceNotifThresh> orifNotifList) {
        Map<String, DeviceNotifThresh> notifMap = new HashMap<>();
        for (DeviceNotifThresh origNotif : orifNotifList) {
            if (orifNotifList != null) {
                notifMap.put(origNotif.sensor, origNotif);
            }
        }
        return notifMap;
    }

    /**
     * Walks DeviceNotifThresh.sensors and moves each control to match its stored threshold,
     * treating a missing entry as off. After each change it calls that sensor's handler directly,
     * so labels and dimming are drawn even when the value did not change.
     */
    private void updateUiFromModel() {
        for (String sensor : DeviceNotifThresh.sensors) {
            DeviceNotifThresh notif = notifMap.get(sensor);

            Log.d(LOG_TAG, "updateUiFromModel: sensor = " + sensor + ", notif = " + notif);

            switch (sensor) {
                case DeviceNotifThresh.SENSOR_PM25:
                    // PM2.5 and VOC use only the high side; a threshold without highIsSet leaves
                    // the bar at 0, which is the off position.
                    if (notif == null || !notif.highIsSet) {
                        seekbarPm25.setProgress(0);
                    } else {
                        // percentageFromIndoorRange is the inverse of getSeekbarValue: it turns
                        // the stored value into a 0–100 position, with false selecting the
                        // standard scale for PM2.5.
                        float value = SensorRangeUtils.percentageFromIndoorRange(
                                getContext(),
                                notif.high,
                                "parts_per_million",
                                false
                        );
                        // Negative positions are clamped to 0 and rounded. A position above the
                        // bar's max is limited by SeekBar itself.
                        seekbarPm25.setProgress(Math.max(0, Math.round(value)));
                    }

                    // Called explicitly because SeekBar does not fire onProgressChanged when
                    // setProgress leaves the progress unchanged, as with 0 on a fresh bar.
                    onSeekbarProgressChangedPm25(seekbarPm25, seekbarPm25.getProgress());
                    break;

                case DeviceNotifThresh.SENSOR_VOC:
                    if (notif == null || !notif.highIsSet) {
                        seekbarVoc.setProgress(0);
                    } else {
                        float value = SensorRangeUtils.percentageFromIndoorRange(
                            getContext(),
                            notif.high,
                            "voc",
                            appConfigService.shouldBottomScaleVoc() || !doesDeviceRequireLearning
                        );
                        // Same clamping as PM2.5. The scale flag matches
                        // onSeekbarProgressChangedVoc so the restored position shows the same
                        // value again.
                        seekbarVoc.setProgress(Math.max(0, Math.round(value)));
                    }

                    onSeekbarProgressChangedVoc(seekbarVoc, seekbarVoc.getProgress());
                    break;

                case DeviceNotifThresh.SENSOR_TMP:
                    // With no stored threshold, both thumbs go back to the bounds. With one, each
                    // side is moved only if its flag is set and is clamped into the bar's range,
                    // so a stored low of -50 lands on -40.
                    if (notif == null) {
                        seekBarTemp.setSelectedMinValue(MIN_VALUE_TEMP);
                        seekBarTemp.setSelectedMaxValue(MAX_VALUE_TEMP);
                    } else {
                        if (notif.lowIsSet) {
                            seekBarTemp.setSelectedMinValue(Math.max(MIN_VALUE_TEMP, notif.low));
                        }
                        if (notif.highIsSet) {
                            seekBarTemp.setSelectedMaxValue(Math.min(MAX_VALUE_TEMP, notif.high));
                        }
                    }

                    // Reads the values back from the bar, after clamping, so the labels show what
                    // the bar actually holds.
                    onRangeSeekBarValuesChangedTemp(
                            seekBarTemp,
                            seekBarTemp.getSelectedMinValue(),
                            seekBarTemp.getSelectedMaxValue()
                    );
                    break;

                case DeviceNotifThresh.SENSOR_HUM:
                    if (notif == null) {
                        seekBarHum.setSelectedMinValue(MIN_VALUE_HUM);
                        seekBarHum.setSelectedMaxValue(MAX_VALUE_HUM);
                    } else {
                        if (notif.lowIsSet) {
                            seekBarHum.setSelectedMinValue(Math.max(MIN_VALUE_HUM, notif.low));
                        }
                        if (notif.highIsSet) {
                            seekBarHum.setSelectedMaxValue(Math.min(MAX_VALUE_HUM, notif.high));
                        }
                    }

                    onRangeSeekBarValuesChangedHum(
                            seekBarHum,
                            seekBarHum.getSelectedMinValue(),
                            seekBarHum.getSelectedMaxValue()
                    );
                    break;
            }
        }
    }

    // Builds one threshold per sensor; a control left at its off position yields an empty threshold.
    private List<DeviceNotifThresh> getModelFromUi() {
        // Temperature and humidity thresholds keep the raw bar values, not the converted display
        // values. For example, a temperature bar at -40..25 yields maxVal(tmp, 25), and humidity
        // at 30..100 yields minVal(hum, 30).
        List<DeviceNotifThresh> notifList = new ArrayList<>();

        for (String sensor : DeviceNotifThresh.sensors) {
            Integer minValue = null;
            Integer maxValue = null;

            switch (sensor) {
                case DeviceNotifThresh.SENSOR_PM25:
                    // PM2.5 and VOC only ever produce a max threshold; position 0 or below gives
                    // an empty one.
                    if (seekbarPm25.getProgress() <= 0) {
                        minValue = null;
                        maxValue = null;
                    } else {
                        float seekBarValue = SensorRangeUtils.getSeekbarValue(
                                seekbarPm25.getProgress(),
                                SensorRangeUtilsCommon.PM25_INDOOR_LOW,
                                SensorRangeUtilsCommon.PM25_INDOOR_HIGH
                        );
                        // The saved value is the mapped position rounded to the nearest integer.
                        maxValue = Math.round(seekBarValue);
                    }
                    break;
                case DeviceNotifThresh.SENSOR_VOC:
                    if (seekbarVoc.getProgress() <= 0) {
                        minValue = null;
                        maxValue = null;
                    } else {
                        // Uses the same low-scale flag as the display handler, so the saved number
                        // matches the scale the user saw.
                        double[] vocLow = SensorRangeUtilsCommon.getVocLow(
                            appConfigService.shouldBottomScaleVoc() || !doesDeviceRequireLearning
                        );
                        float seekBarValue = SensorRangeUtils.getSeekbarValue(
                            seekbarVoc.getProgress(),
                            vocLow,
                            SensorRangeUtilsCommon.VOC_HIGH
                        );
                        maxValue = Math.round(seekBarValue);
                    }
                    break;
                case DeviceNotifThresh.SENSOR_TMP:
                    // A thumb counts as set only when it has moved strictly inside the bounds;
                    // resting on a bound leaves that side null.
                    if (seekBarTemp.getSelectedMinValue() > MIN_VALUE_TEMP) {
                        minValue = seekBarTemp.getSelectedMinValue();
                    }
                    if (seekBarTemp.getSelectedMaxValue() < MAX_VALUE_TEMP) {
                        maxValue = seekBarTemp.getSelectedMaxValue();
                    }
                    break;
                case DeviceNotifThresh.SENSOR_HUM:
                    if (seekBarHum.getSelectedMinValue() > MIN_VALUE_HUM) {
                        minValue = seekBarHum.getSelectedMinValue();
                    }
                    if (seekBarHum.getSelectedMaxValue() < MAX_VALUE_HUM) {
                        maxValue = seekBarHum.getSelectedMaxValue();
                    }
                    break;
            }

            // The factory is chosen by which sides are non-null. The list always gets exactly one
            // entry for each name in DeviceNotifThresh.sensors, in that order.
            DeviceNotifThresh notif;
            if (minValue != null && maxValue != null) {
                notif = DeviceNotifThresh.minMaxVal(sensor, minValue, maxValue);
            } else if (minValue != null) {
                notif = DeviceNotifThresh.minVal(sensor, minValue);
            } else if (maxValue != null) {
                notif = DeviceNotifThresh.maxVal(sensor, maxValue);
            } else {
                notif = DeviceNotifThresh.emptyVal(sensor);
            }
            notifList.add(notif);
        }

        return notifList;
    }

    // Thresholds are submitted when the dialog is dismissed.
    @Override
    public void onCancel(DialogInterface dialog) {
        // The thresholds are read from the controls before super.onCancel, while the views are
        // still bound.
        List<DeviceNotifThresh> notifs = getModelFromUi();
        notifThreshSubmitBus.onNext(notifs);
        super.onCancel(dialog);
    }

    /**
     * asObservable hides the subject, so callers can subscribe to results but cannot push their
     * own lists into it.
     */
    public Observable<List<DeviceNotifThresh>> getNotifThreshSubmitBus() {
        return notifThreshSubmitBus.asObservable();
    }
}
