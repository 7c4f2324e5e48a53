/*
 * Shows one device's settings and, for devices with a sensor board or of the aware kind, its live
 * gauges and day, week and month history graphs. Cursor loaders over the app's content provider
 * feed the settings and sensor adapters. User changes arrive on throttled adapter buses and go to
 * update methods. Each update method sends an async service request, updates the adapter at once
 * and records the expected value, so later loads that still carry the old value are overridden
 * until the device confirms. History cursors are turned into points and simplified on one
 * single-thread scheduler per range, while realtime readings are collected under a lock and
 * resampled in blocks. onResume starts the loaders, timer and bus subscriptions; onPause tears
 * them down and sends any throttled change still pending.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.data.ZalravexContract;
import com.zalravex.blueairandroid.data.CommonData;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.event_busses.DeviceGaugePrefUpdateBus;
import com.zalravex.blueairandroid.event_busses.DeviceLinkedBus;
import com.zalravex.blueairandroid.event_busses.DeviceNightModeDataRequestedBus;
import com.zalravex.blueairandroid.event_busses.DeviceRealtimeDataUpdatedBus;
import com.zalravex.blueairandroid.event_busses.DeviceSensorDataRequestedBus;
import com.zalravex.blueairandroid.event_busses.DeviceSettingsDataRequestedBus;
import com.zalravex.blueairandroid.event_busses.LoadingIndicatorBus;
import com.zalravex.blueairandroid.event_busses.ThrottleSafeEventBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.helpers.TemperatureHelper;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.models.BADeviceCareData;
import com.zalravex.blueairandroid.models.BADeviceNightData;
import com.zalravex.blueairandroid.models.BADeviceSensorData;
import com.zalravex.blueairandroid.models.BADeviceSettingsData;
import com.zalravex.blueairandroid.models.ScheduleDevice;
import com.zalravex.blueairandroid.notifiers.SettingsBroadcastReceiver;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.services.StompService;
import com.zalravex.blueairandroid.ui.adapter.DeviceSensorDataAdapter;
import com.zalravex.blueairandroid.ui.adapter.DeviceSettingsDataAdapter;
import com.zalravex.blueairandroid.ui.fragment.dialog.AutoModeConfirmDialog;
import com.zalravex.blueairandroid.ui.timer.IndoorTimer;
import com.zalravex.blueairandroid.ui.view.DialFlow;
import com.zalravex.blueairandroid.ui.view.HeightFitLayoutManager;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.CursorUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.zalravex.blueairandroid.utilities.StringUtils;
import com.zalravex.blueairandroid.utilities.TimeUtils;
import com.github.salomonbrys.kodein.TypesKt;
import com.goebl.simplify.Point;
import com.goebl.simplify.Simplify;
import com.shinobicontrols.charts.Data;
import com.shinobicontrols.charts.DataPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Completable;
import rx.Observable;
import rx.Scheduler;
import rx.Single;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements the loader callbacks for every query it shows. Its state is touched from the main
 * thread, the timer and night-mode schedulers, the three history schedulers and the computation
 * pool. Only the realtime list and its cached sample are guarded, by realtimeLock.
 */
public class DeviceDataFragment extends BaseServiceFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String ARG_DEVICE = "device";
    /**
     * Loader ids only need to be distinct. onCreateLoader and onLoadFinished switch on them to
     * pick the query and the handler.
     */
    private static final int DEVICE_STATUS_LOADER = 105;
    private static final int DEVICE_SETTINGS_LOADER = 111;
    private static final int DEVICE_CARE_DATA_LOADER = 112;
    private static final int DEVICE_AWARE_LIST_LOADER = 205;
    private static final int DEVICE_NIGHT_SETTINGS_LOADER = 206;

    /**
     * Each history id maps to one non-overlapping time window, and each window has its own
     * scheduler and subscription.
     */
    private static final int DEVICE_HISTORY_LOADER_DAY = 304;
    private static final int DEVICE_HISTORY_LOADER_WEEK = 305;
    private static final int DEVICE_HISTORY_LOADER_MONTH = 306;

    /**
     * Starting tolerance for the point simplifier: temperature starts at 1, every other property
     * at 3. sampleDataPoints multiplies the tolerance by TOLERANCE_MODIFIER on each pass until the
     * result has no more points than the sample size for its range.
     */
    private static final float DEFAULT_TOLERANCE = 3;
    private static final float TEMP_HUM_TOLERANCE = 1;
    private static final float TOLERANCE_MODIFIER = 2;
    private static final int MONTH_SAMPLE_SIZE = 100;
    private static final int WEEK_SAMPLE_SIZE = 100;
    private static final int DAY_SAMPLE_SIZE = 100;
    private static final int REALTIME_SAMPLE_SIZE = 100;
    /**
     * After this many milliseconds without realtime data, the fallback runnable makes the sensor
     * adapter show its empty state instead of waiting.
     */
    private static final int TIME_UNTIL_SIMULATE_REALTIME_FAIL = 10000;
    /**
     * Realtime readings are resampled in blocks of this size. Between full resamples, new readings
     * are appended to the cached sample.
     */
    private static final int MIN_RAW_REALTIME_SIZE_FOR_SAMPLE = 10;
    /**
     * throttleLast windows in milliseconds. Only the newest value inside each window reaches the
     * update method, so a dragged dial sends one request per window rather than one per step.
     */
    private static final int NIGHTMODE_REQUEST_THROTTLE_SAMPLE_TIME = 500;
    private static final int SETTINGS_REQUEST_THROTTLE_SAMPLE_TIME = 700;
    /**
     * Delay in milliseconds before the first run of the IndoorTimer posted in onResume.
     */
    private static final int TIMER_START_DELAY = 500;

    private static final String LOG_TAG = DeviceDataFragment.class.getSimpleName();
    public static final String TAG = LOG_TAG;
    protected BADevice device;
    private RecyclerView settingsListView;
    private RecyclerView sensorListView;
    private DeviceSettingsDataAdapter settingsAdapter;
    private DeviceSensorDataAdapter sensorAdapter;
    /**
     * Set once in onCreate from the compatibility code. It picks the layout and decides whether
     * the sensor list, history loaders and realtime handling exist at all, so sensorAdapter is
     * null when it is false.
     */
    boolean showSensorData;
    private IndoorTimer indoorTimer;
    Handler handler;
    final int APP_BAR_STATE_EXPANED = 0;
    final int APP_BAR_STATE_COLLAPSED = 1;
    /**
     * Emits the remaining learning days each time care data with a known initial usage period
     * loads. It emits 0 when the device does not require learning.
     */
    public PublishSubject<Integer> learningDaysBus = PublishSubject.create();

    /**
     * The Kodein factory is called with the demo flag once, when the fragment is constructed. A
     * later change of demo mode is therefore not seen by this instance.
     */
    private IndoorService indoorService = Zalravex.getKodein().Factory(TypesKt.TT(Boolean.class), TypesKt.TT(IndoorService.class), null).invoke(PreferenceHelper.isDemo());
    private StompService stompService = Zalravex.getKodein().Instance(TypesKt.TT(StompService.class), null);
    private AppConfigService appConfigService = Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null);
    private ViewGroup rootView;

    /**
     * eventBusScriptions holds every subscription made in registerLifecycleEventSubs. asyncSubs
     * holds the realtime sampling tasks. onPause clears both, so the subscriptions exist only
     * between onResume and onPause.
     */
    private CompositeSubscription eventBusScriptions = new CompositeSubscription();
    private CompositeSubscription asyncSubs = new CompositeSubscription();
    private DeviceSettingsBroadcastReceiver mBroadcastReceiver = new DeviceSettingsBroadcastReceiver();
    private AppBarLayout dataAppBar;
    /**
     * Each scheduler wraps its own single-thread executor. Night-mode service calls therefore run
     * strictly one after another, and day, week and month sampling never share a thread.
     */
    private Scheduler nightModeSettingsScheduler;
    private Scheduler timerScheduler;
    private Scheduler monthScheduler;
    private Scheduler weekScheduler;
    private Scheduler dayScheduler;
    /**
     * Every executor made by newSingleThreadScheduler is kept here so that onDestroy can shut all
     * of them down.
     */
    private final List<ExecutorService> executors = new ArrayList<>();

    /**
     * appBarState records the last settled position of the app bar. appBarBusy is true while the
     * bar sits between expanded and collapsed. The scroll button uses both to choose a direction.
     */
    int appBarState = APP_BAR_STATE_EXPANED;
    boolean appBarBusy = false;

    /**
     * Carries the combined night data and settings request to the night-mode scheduler. It is
     * separate from the adapter buses because the service calls it leads to are blocking.
     */
    private ThrottleSafeEventBus<NightServiceRequest> nightmodeQueuedServiceChangeBus = new ThrottleSafeEventBus<>();
    /**
     * Both notifiers are handed to the IndoorTimer. Each emission is handled on timerScheduler, so
     * the periodic status and data requests run off the main thread.
     */
    private PublishSubject<Void> statusRequestNotifier = PublishSubject.create();
    private PublishSubject<Void> dataRequestNotifier = PublishSubject.create();
    /**
     * The subscription currently running for each history range. handleHistoricData replaces it,
     * and cancelAllDataPointTasks ends it and nulls the field.
     */
    private Subscription monthSub;
    private Subscription weekSub;
    private Subscription daySub;

    /**
     * These flags mark whether a round of server requests has reported back. In demo mode they
     * start as true. hasGoodEnoughData combines them to decide when the loading indicator may
     * hide.
     */
    private boolean latestSettingsDataFetched = false;
    private boolean latestRealtimeSensorDataFetched = false;
    private boolean datapointsServerFetched = false;
    private boolean datapointsDbFetched = false;
    private boolean nightModeSettingsFetched = false;

    /**
     * Keys of settings changed locally but not yet confirmed by a load: 1 fan, 2 brightness, 3
     * child lock, 4 night mode, 5 linked device. The matching expected values live in
     * expectedSettingsData.
     */
    private Set<Integer> expectedSettings = new HashSet<>();
    private BADeviceNightData expectedNightSettingsData;
    private BADeviceSettingsData expectedSettingsData;
    /**
     * While true, night data loaded from the database is replaced by expectedNightSettingsData
     * until the two match.
     */
    private boolean expectNightSettings = false;

    /**
     * realtimeRawData holds realtime readings newer than the newest historic point, in increasing
     * date order. realtimeLastSampled caches the sample of the last full block. Both are read and
     * written only while holding realtimeLock.
     */
    private List<BADeviceSensorData> realtimeRawData = new ArrayList<>();
    private List<Data<Date, Double>> realtimeLastSampled = null;
    private final Object realtimeLock = new Object();

    /**
     * The device is passed as a parcelable argument. onCreate reads it back, and every other
     * method assumes it is present.
     */
    public static DeviceDataFragment newInstance(BADevice device) {
        DeviceDataFragment fragment = new DeviceDataFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * changes becomes true as soon as a row lies beyond the old list's length or differs from the
     * old entry at the same position, or when the new list is shorter; once true it stays true.
     */
    private static LinkeableDevicesWrapper buildLinkeableDevices(Cursor cursor, List<BADevice> oldLinkeableDevices) {
        boolean changes = false;
        List<BADevice> linkeableDevices = new ArrayList<>();
        int idx = 0;
        // An unusable or empty cursor yields an empty list. That empty list counts as changed only
        // when the old list had entries.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0 && cursor.moveToFirst()) {
            do {
                BADevice notUsedDevice = BADevice.populateFromCursor(cursor);
                linkeableDevices.add(notUsedDevice);
                if (!changes) {
                    // This check runs before the positional comparison, so
                    // oldLinkeableDevices.get(idx) is never called past the end of the old list.
                    if (linkeableDevices.size() > oldLinkeableDevices.size()) {
                        changes = true;
                    }
                    if (!changes) {
                        if (!MiscUtils.equals(notUsedDevice, oldLinkeableDevices.get(idx))) {
                            changes = true;
                        } else {
                            changes = false;
                        }
                    }
                }
                idx++;
            } while (cursor.moveToNext());
        }
        if (oldLinkeableDevices != null && linkeableDevices.size() < oldLinkeableDevices.size()) {
            changes = true;
        }

        return new LinkeableDevicesWrapper(linkeableDevices, changes);
    }

    /**
     * Only the exact property name "temperature" gets the finer starting tolerance of 1. Every
     * other property, including unknown or null names, starts at 3.
     */
    private static float getInitialTolerance(String propertyToPlot) {
        return "temperature".equals(propertyToPlot) ? TEMP_HUM_TOLERANCE : DEFAULT_TOLERANCE;
    }

    /**
     * Uses the Simplify library with highQuality false, which reduces by radial distance before
     * Ramer-Douglas-Peucker. X is the epoch time in milliseconds and Y the plotted value. All four
     * ranges use a target of 100 points.
     */
    private static List<Data<Date, Double>> sampleDataPoints(List<Data<Date, Double>> dataPoints, float tolerance, CommonData.DataAggregation aggregation) {
        int targetSize;
        switch (aggregation) {
            case MONTH:
                targetSize = MONTH_SAMPLE_SIZE;
                break;
            case WEEK:
                targetSize = WEEK_SAMPLE_SIZE;
                break;
            case DAY:
                targetSize = DAY_SAMPLE_SIZE;
                break;
            case FASTEST:
            default:
                targetSize = REALTIME_SAMPLE_SIZE;
                break;
        }
        // Lists of two points or fewer have nothing to simplify and fall through to the copy at
        // the end.
        if (dataPoints.size() > 2) {
            Simplify<SamplePoint> simplify = new Simplify<>(new SamplePoint[0]);
            SamplePoint[] simplified = new SamplePoint[dataPoints.size()];
            int i = 0;
            for (Data<Date, Double> dataPoint : dataPoints) {
                simplified[i] = new SamplePoint(dataPoint.getX(), dataPoint.getY());
                i++;
            }
            // Each pass simplifies the previous pass's result with a doubled tolerance. For
            // example, 800 temperature points simplified at 1 might leave 300, then 140 at 2, then
            // 90 at 4, which stops the loop. The log then reports the end tolerance as 4 by
            // halving the already-doubled value.
            do {
                simplified = simplify.simplify(simplified, tolerance, false);
                Log.d(LOG_TAG, "sampleDataPoints: aggregation = " + aggregation + ", tolerance = " + tolerance + ", simplified.size = " + simplified.length + ", target size = " + targetSize);
                tolerance *= TOLERANCE_MODIFIER;
            } while (simplified.length > targetSize);

            List<Data<Date, Double>> result = new ArrayList<>();
            for (SamplePoint samplePoint : simplified) {
                result.add(new DataPoint<>(samplePoint.date, samplePoint.value));
            }
            Log.d(LOG_TAG, "sampleDataPoints: aggregation = " + aggregation + ", reduced from " + dataPoints.size() + " to " + result.size() + ", end tolerance = " + tolerance / TOLERANCE_MODIFIER);
            return result;
        } else {
            Log.d(LOG_TAG, "sampleDataPoints: dataPoints.size == " + dataPoints.size() + " is not enough for sampling, return as is");
        }
        // A new list is returned so callers never share the caller's list object.
        return new ArrayList<>(dataPoints);
    }

    /**
     * Builds chart points from a history cursor and reports whether they differ from
     * lastDataPoints. Dates in the cursor are seconds, and in demo mode they are shifted by
     * convertDemoDate. The changed flag lets callers skip resampling and redrawing when the data
     * is the same.
     */
    static DataPointsWrapper buildDataPoints(Cursor cursor, String propertyToPlot, List<Data<Date, Double>> lastDataPoints, double yAxisUpper, AppConfigService appConfigService, BADevice device) {
        if (cursor != null && !cursor.isClosed() && propertyToPlot != null) {
            boolean changes = false;
            int lastSize = lastDataPoints != null ? lastDataPoints.size() : 0;
            List<Data<Date, Double>> dataPoints = new ArrayList<>();
            int dateColumnIdx = cursor.getColumnIndex("date");
            int propertyIdx = cursor.getColumnIndex(propertyToPlot);
            // The temperature is converted to Fahrenheit before the rounding and clamping below,
            // so yAxisUpper is compared against the converted value.
            boolean convertTemp = propertyToPlot.equals("temperature") && PreferenceHelper.isFahrenheit();
            int idx = 0;
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                long date = cursor.getLong(dateColumnIdx);
                if (PreferenceHelper.isDemo()) {
                    date = TimeUtils.INSTANCE.convertDemoDate(date, PreferenceHelper.getDemoLatestIndoorDate());
                }
                Date dataDate = new Date(1000L * date);
                double value = cursor.getDouble(propertyIdx);
                if (convertTemp) {
                    value = TemperatureHelper.getTemperature((float) value);
                }
                // co2 and voc go through the log conversion and, for voc on devices that require
                // learning, the bottom-scale step; they are never rounded or clamped. Every other
                // property is rounded when below yAxisUpper and otherwise set to it. With
                // yAxisUpper 100, 42.6 becomes 43 and 150 becomes 100.
                if (propertyToPlot.equals("co2") || propertyToPlot.equals("voc")) {
                    value = BADeviceSensorData.getLogConvertedValue(value, propertyToPlot);
                    if (propertyToPlot.equals("voc") && appConfigService.shouldBottomScaleVoc() && device.requiresLearning()) {
                        value = SensorRangeUtils.bottomScaleVoc(value, appConfigService.getVocBottomScaleBreakpoint());
                    }
                } else if (value < yAxisUpper) {
                    value = Math.round(value);
                } else {
                    value = yAxisUpper;
                }
                Data<Date, Double> dataPoint = new DataPoint<>(dataDate, value);
                dataPoints.add(dataPoint);
                // Points are compared by position. A date that differs, or a value off by more
                // than 0.005, marks a change. Any index beyond the old size is also a change,
                // which covers lastDataPoints being null, because lastSize is then 0.
                if (!changes) {
                    if (idx > (lastSize - 1)) {
                        changes = true;
                    }
                    if (!changes) {
                        Data<Date, Double> lastDataPoint = lastDataPoints.get(idx);

                        if (!MiscUtils.equals(lastDataPoint.getX(), dataDate)
                                ||
                                !MiscUtils.doubleEquals(lastDataPoint.getY(), value, 0.005d)
                                ) {
                            changes = true;
                        }
                    }
                }
                idx++;
            }
            // Fewer new points than old ones also counts as a change, since the graph must drop
            // the missing tail.
            if (idx < lastSize) {
                changes = true;
            }
            return new DataPointsWrapper(dataPoints, changes);
        }
        // With no usable cursor or property, no points are returned. The result reports a change
        // only if there were points before, so the caller can clear them.
        return new DataPointsWrapper(null, lastDataPoints != null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        nightModeSettingsScheduler = newSingleThreadScheduler();
        timerScheduler = newSingleThreadScheduler();
        monthScheduler = newSingleThreadScheduler();
        weekScheduler = newSingleThreadScheduler();
        dayScheduler = newSingleThreadScheduler();
        if (getArguments() != null && getArguments().containsKey(ARG_DEVICE)) {
            device = getArguments().getParcelable(ARG_DEVICE);
            int compatCode = device.getDeviceCompatibilityCode();
            expectedSettingsData = BADeviceSettingsData.createNoData(device.deviceUuid, compatCode);
            expectedNightSettingsData = BADeviceNightData.validData(device.deviceUuid, compatCode, null);
            showSensorData = DeviceUtils.INSTANCE.isAware(compatCode) || DeviceUtils.INSTANCE.isClassicWithSensorBoard(compatCode);
        }
    }

    /**
     * The executor is registered before the scheduler is returned, so onDestroy shuts down every
     * scheduler made here.
     */
    private Scheduler newSingleThreadScheduler() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executors.add(executor);
        return Schedulers.from(executor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = showSensorData ? R.layout.fragment_device_sensor_data : R.layout.fragment_device_settings_data;
        if (container == null) {
            rootView = (ViewGroup) inflater.inflate(layout, null);
        } else {
            rootView = (ViewGroup) inflater.inflate(layout, container, false);
        }

        settingsListView = rootView.findViewById(R.id.settings_list);
        HeightFitLayoutManager settingsManager = new HeightFitLayoutManager(getContext());

        settingsListView.setLayoutManager(settingsManager);
        String country = loctionService.getCountry();
        boolean allowExtraCal = appConfigService.isExtraCalibrationUIAllowed(country);
        settingsAdapter = new DeviceSettingsDataAdapter(device, showSensorData, getActivity());
        settingsListView.setAdapter(settingsAdapter);

        if (showSensorData) {
            sensorListView = rootView.findViewById(R.id.sensor_list);
            sensorListView.setNestedScrollingEnabled(false);
            HeightFitLayoutManager sensorManager = new HeightFitLayoutManager(getContext());
            sensorManager.setAutoMeasureEnabled(true);

            sensorListView.setLayoutManager(sensorManager);
            boolean allowCo2 = appConfigService.isCO2SensorAllowed(country);
            sensorAdapter = new DeviceSensorDataAdapter(device.deviceUuid, getLifecycleBus(), device, allowExtraCal, allowCo2);
            String dataToPlot = PreferenceHelper.getDeviceGaugePref(getContext(), device.deviceUuid);
            if (StringUtils.INSTANCE.isNonEmpty(dataToPlot)) {
                sensorAdapter.setGraphTitle(dataToPlot);
            }
            sensorListView.setAdapter(sensorAdapter);
            // Care data feeds the sensor adapter's title and the learning-days bus. It is only
            // loaded when the sensor list exists.
            getLoaderManager().restartLoader(DEVICE_CARE_DATA_LOADER, null, this);
            dataAppBar = rootView.findViewById(R.id.appbar);
            // verticalOffset is 0 when the bar is fully expanded and reaches minus the total
            // scroll range when it is collapsed. The adapter's scroll direction flips only when
            // the settled state actually changes; every position in between just sets appBarBusy.
            dataAppBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    int oldState = appBarState;

                    if (verticalOffset == 0) {
                        appBarState = APP_BAR_STATE_EXPANED;
                        appBarBusy = false;
                        if (oldState != appBarState) {
                            settingsAdapter.setScrollDirection(true);
                        }
                    } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
                        appBarState = APP_BAR_STATE_COLLAPSED;
                        appBarBusy = false;
                        if (oldState != appBarState) {
                            settingsAdapter.setScrollDirection(false);
                        }

                    } else {
                        appBarBusy = true;
                    }
                }
            });
            // In demo mode the server fetch counts as done, so the three history loaders start
            // straight away. Otherwise they wait for DeviceSensorDataRequestedBus to report the
            // month data.
            latestRealtimeSensorDataFetched = PreferenceHelper.isDemo();
            datapointsServerFetched = PreferenceHelper.isDemo();
            if (datapointsServerFetched) {
                getLoaderManager().restartLoader(DEVICE_HISTORY_LOADER_DAY, null, this);
                getLoaderManager().restartLoader(DEVICE_HISTORY_LOADER_WEEK, null, this);
                getLoaderManager().restartLoader(DEVICE_HISTORY_LOADER_MONTH, null, this);
            }
        }
        PreferenceManager.getDefaultSharedPreferences(getContext());

        latestSettingsDataFetched = PreferenceHelper.isDemo();
        nightModeSettingsFetched = PreferenceHelper.isDemo();

        // Devices that are not of the aware kind load the list of devices they can be linked to,
        // for the linked-device content.
        if (!DeviceUtils.INSTANCE.isAware(device.getDeviceCompatibilityCode())) {
            getLoaderManager().restartLoader(DEVICE_AWARE_LIST_LOADER, null, this);
        }

        return rootView;
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_device_details;
    }

    /**
     * Called from onResume and undone by eventBusScriptions.clear() in onPause. It must run after
     * onCreateView, because it subscribes to buses on the adapters made there.
     */
    private void registerLifecycleEventSubs() {
        eventBusScriptions.add(statusRequestNotifier.asObservable()
                .observeOn(timerScheduler)
                .subscribe(
                        val -> stompService.requestDeviceOnlineStatus(device.deviceUuid),
                        throwable -> Log.e(LOG_TAG, "statusRequestNotifier fail", throwable)
                )
        );

        eventBusScriptions.add(dataRequestNotifier.asObservable()
                .observeOn(timerScheduler)
                .subscribe(
                        val -> {
                            // The periodic data request asks for streamed sensor data only when
                            // sensors are shown. It refreshes the latest settings on every
                            // emission.
                            if (showSensorData) {
                                stompService.requestDeviceStreamDataForPeriod(device.deviceUuid);
                            }
                            indoorService.fetchDeviceSettingsLatest(device.deviceUuid);
                        },
                        throwable -> Log.e(LOG_TAG, "dataRequestNotifier fail", throwable)

                )
        );

        eventBusScriptions.add(settingsAdapter.contentSwitchBus.asObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        item -> {
                            Log.d(LOG_TAG, "contentSwitchBus success: contentCode = " + item);
                            int lastCount = settingsAdapter.getItemCount();
                            settingsAdapter.setContent(item);
                            // With fewer than three items the adapter structure itself may change,
                            // so the whole list is refreshed. Otherwise only the title and content
                            // rows are redrawn.
                            if (lastCount < 3) {
                                settingsAdapter.notifyDataSetChanged();
                            } else {
                                settingsAdapter.notifyTitleChanged();
                                settingsAdapter.notifyContentChanged();
                            }
                        }, throwable -> Log.e(LOG_TAG, "contentSwitchBus failed", throwable)
                )
        );

        // This pattern repeats for brightness, fan, child lock, night toggle, night settings and
        // linked device. throttleLast passes on the newest value of each 700 ms window. Clearing
        // the bus's pending value after handling stops onPause from sending the same change a
        // second time.
        eventBusScriptions.add(settingsAdapter.brightnessChangeBus.observe()
                .throttleLast(SETTINGS_REQUEST_THROTTLE_SAMPLE_TIME, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        value -> {
                            Log.d(LOG_TAG, "brightnessChangeBus success: newBrightNess = " + value);
                            settingsAdapter.brightnessChangeBus.clear();
                            updateBrightness(value);
                        },
                        throwable -> Log.e(LOG_TAG, "brightnessChangeBus failed", throwable)
                )
        );

        eventBusScriptions.add(settingsAdapter.fanChangedBus.observe()
                .throttleLast(SETTINGS_REQUEST_THROTTLE_SAMPLE_TIME, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        value -> {
                            Log.d(LOG_TAG, "fanChangedBus success: value = " + value);
                            settingsAdapter.fanChangedBus.clear();
                            updateFan(value);
                        },
                        throwable -> Log.e(LOG_TAG, "fanChangedBus failed", throwable)
                )
        );

        eventBusScriptions.add(settingsAdapter.childLockChangeBus.observe()
                .throttleLast(SETTINGS_REQUEST_THROTTLE_SAMPLE_TIME, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        value -> {
                            Log.d(LOG_TAG, "childLockChangeBus " + value);
                            settingsAdapter.childLockChangeBus.clear();
                            updateChildLock(value);
                        },
                        throwable -> Log.e(LOG_TAG, "Childlock event bus failed", throwable)
                )
        );

        // The night-mode request is handled on the night scheduler rather than the main thread,
        // because updateNightModeServiceSync makes blocking service calls.
        eventBusScriptions.add(nightmodeQueuedServiceChangeBus.observe()
                .throttleLast(NIGHTMODE_REQUEST_THROTTLE_SAMPLE_TIME, TimeUnit.MILLISECONDS)
                .observeOn(nightModeSettingsScheduler)
                .subscribe(
                        value -> {
                            // throttled, so only the latest queued request is sent
                            Log.d(LOG_TAG, "nightmodeFlow service start");
                            nightmodeQueuedServiceChangeBus.clear();
                            updateNightModeServiceSync(value);
                        },
                        throwable -> Log.e(LOG_TAG, "nightmodeQueuedServiceChangeBus event bus failed", throwable)
                )
        );

        eventBusScriptions.add(settingsAdapter.nightmodeToggleBus.observe()
                .throttleLast(SETTINGS_REQUEST_THROTTLE_SAMPLE_TIME, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        nightmodeStatus -> {
                            Log.d(LOG_TAG, "nightmodeToggleBus event bus success:  nightModeEnabled = " + nightmodeStatus);
                            settingsAdapter.nightmodeToggleBus.clear();
                            toggleNightMode(nightmodeStatus);
                        },
                        throwable -> Log.e(LOG_TAG, "nightmodeToggleBus event bus failed: " + throwable.getMessage())
                )
        );

        eventBusScriptions.add(settingsAdapter.nightmodeChangeBus.observe()
                .throttleLast(SETTINGS_REQUEST_THROTTLE_SAMPLE_TIME, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        nightData -> {
                            Log.d(LOG_TAG, "nightmodeChangeBus event bus success: " + nightData);
                            settingsAdapter.nightmodeChangeBus.clear();
                            updateNightModeSettings(nightData);
                        },
                        throwable -> Log.e(LOG_TAG, "nightmodeChangeBus event bus failed: " + throwable.getMessage())

                )
        );

        // Linking is handled only for sense devices, classic devices without a sensor board and
        // joy devices, which are the kinds that load the linkable device list.
        if (DeviceUtils.INSTANCE.isSense(device.getDeviceCompatibilityCode())
                || DeviceUtils.INSTANCE.isClassicWithoutSensorBoard(device.getDeviceCompatibilityCode())
                || DeviceUtils.INSTANCE.isJoy(device.getDeviceCompatibilityCode())) {
            eventBusScriptions.add(settingsAdapter.linkedDeviceChangedBus.observe()
                    .throttleLast(SETTINGS_REQUEST_THROTTLE_SAMPLE_TIME, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            value -> {
                                Log.d(LOG_TAG, "linked device event bus success: linkedUuid = " + value);
                                settingsAdapter.linkedDeviceChangedBus.clear();
                                updateLinkedDevice(value);

                            }, throwable -> Log.e(LOG_TAG, "linked device event bus failed: " + throwable.getMessage())
                    )
            );
            eventBusScriptions.add(DeviceLinkedBus.getInstance().listen()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    response -> {
                                        // When this device is reported as linked and its auto-mode
                                        // type is not 1, it offers to turn on auto mode. The
                                        // dialog tag check keeps it from being shown twice.
                                        // Confirming sends a dial value through fanChangedBus, so
                                        // it follows the same throttled path as a dial change.
                                        if (response.isLinked() && MiscUtils.equals(device.deviceUuid, response.uuid)) {
                                            BADeviceSettingsData settingsData = settingsAdapter.getSettingsData();
                                            if (settingsData != null && settingsData.getAutoModeType() != 1 && confirmAttached()) {
                                                FragmentManager manager = getActivity().getSupportFragmentManager();
                                                if (manager.findFragmentByTag(AutoModeConfirmDialog.TAG) == null && !getActivity().isFinishing()) {
                                                    AutoModeConfirmDialog dialog = AutoModeConfirmDialog.newInstance();
                                                    dialog.setOnEnableAutoMode(() -> {
                                                        settingsAdapter.fanChangedBus.onNext(new DialFlow.Value(0, 1, 0, 0));
                                                    });
                                                    dialog.show(manager, AutoModeConfirmDialog.TAG);

                                                }
                                            }
                                        }
                                    }, throwable -> Log.e(LOG_TAG, "DeviceLinkedBus failed", throwable)

                            )
            );
        }

        eventBusScriptions.add(DeviceSettingsDataRequestedBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        val -> {
                            // These two buses mark that a settings or night-settings request has
                            // finished, whatever its outcome. This lets the loading indicator hide
                            // even when the device returned nothing new.
                            latestSettingsDataFetched = true;
                            hideLoadingIfQualify();
                        }, throwable -> Log.e(LOG_TAG, "DeviceSettingsDataRequestedBus failed", throwable)
                )
        );

        eventBusScriptions.add(DeviceNightModeDataRequestedBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        val -> {
                            nightModeSettingsFetched = true;
                            hideLoadingIfQualify();
                        }, throwable -> Log.e(LOG_TAG, "DeviceSettingsDataRequestedBus failed", throwable)
                )
        );

        if (showSensorData) {
            // There is no observeOn here, so readings are handled on the thread that emitted them.
            // updateRealtimeSensorData posts its view work to the handler and takes realtimeLock
            // itself.
            eventBusScriptions.add(DeviceRealtimeDataUpdatedBus.getInstance().getDataStream()
                    .filter(deviceSensorData -> deviceSensorData != null && MiscUtils.equals(device.deviceUuid, deviceSensorData.uuid) && deviceSensorData.hasData())
                    .subscribe(
                            deviceSensorData -> {
                                latestRealtimeSensorDataFetched = true;
                                updateRealtimeSensorData(deviceSensorData, false);
                            }, throwable -> Log.e(LOG_TAG, "DeviceRealtimeDataUpdatedBus failed", throwable))
            );

            eventBusScriptions.add(settingsAdapter.scrollClickedBus.asObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(val -> {
                        // It expands when the bar is settled collapsed, or when it is still moving
                        // away from expanded. In every other case it collapses. For example,
                        // collapsed and busy leads to a collapse.
                        boolean expand = (appBarState == APP_BAR_STATE_COLLAPSED && !appBarBusy)
                                ||
                                (appBarState == APP_BAR_STATE_EXPANED && appBarBusy);
                        dataAppBar.setExpanded(expand, true);
                    }, throwable -> Log.e(LOG_TAG, "scrollClickedBus failed", throwable)
                    )
            );

            // A non-empty property is saved as the gauge preference and broadcast. A different
            // property cancels the running history tasks and clears the graph before any reload.
            eventBusScriptions.add(sensorAdapter.fetchDataPointsBus.asObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(propertyToPlot -> {
                                        String oldPropertyToPlot = sensorAdapter.getGraphTitle();
                                        Log.d(LOG_TAG, "fetchDataPointsBus success: propertyToPlot = " + propertyToPlot + ", oldPropertyToPlot = " + oldPropertyToPlot);
                                        if (StringUtils.INSTANCE.isNonEmpty(propertyToPlot)) {
                                            PreferenceHelper.setDeviceGaugePref(getContext(), device.deviceUuid, propertyToPlot);
                                            DeviceGaugePrefUpdateBus.getInstance().onNext(device.deviceUuid, propertyToPlot);
                                        }

                                        if (!MiscUtils.equals(oldPropertyToPlot, propertyToPlot)) {
                                            cancelAllDataPointTasks();
                                            sensorAdapter.setGraphTitle(propertyToPlot);
                                            handler.post(() -> sensorAdapter.notifyTitleChanged());
                                            sensorAdapter.clearPoints();
                                            sensorAdapter.notifyGraphChanged();
                                        }
                                        // The history loaders are skipped only when the extra
                                        // calibration UI applies and the property is not a
                                        // temperature, humidity or pollutant one. initLoader
                                        // reuses loaders that already exist, so their last cursor
                                        // is delivered again for the new property.
                                        if (!DeviceUtils.INSTANCE.shouldShowExtraCalibrationUi(sensorAdapter.getCareData(), appConfigService.isExtraCalibrationUIAllowed(), device)
                                                || DeviceUtils.INSTANCE.isTempHumPollutant(propertyToPlot)) {
                                            getLoaderManager().initLoader(DEVICE_HISTORY_LOADER_DAY, null, this);
                                            getLoaderManager().initLoader(DEVICE_HISTORY_LOADER_WEEK, null, this);

                                            getLoaderManager().initLoader(DEVICE_HISTORY_LOADER_MONTH, null, this);
                                            updateRealtimeGraph(true);
                                        } else {
                                            sensorAdapter.notifyGraphChanged();
                                        }
                                    },
                                    throwable -> Log.e(LOG_TAG, "fetchDataPointsBus failed", throwable)
                            )
            );

            eventBusScriptions.add(DeviceSensorDataRequestedBus.getInstance().listen().asObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(value -> {
                        Log.d(LOG_TAG, "DeviceSensorDataRequestedBus: value = " + value);
                        if (MiscUtils.equals(device.deviceUuid, value.deviceUUID)) {
                            // Only a finished month request marks the server data as fetched. Day,
                            // week and fastest reports do nothing here. Once it is marked, all
                            // three history loaders restart, so the database reads pick up the new
                            // rows.
                            if (!datapointsServerFetched) {
                                switch (value.dataAggregation) {
                                    case FASTEST:
                                        break;
                                    case DAY:
                                        break;
                                    case WEEK:
                                        break;
                                    case MONTH:
                                        datapointsServerFetched = true;
                                        break;
                                }

                                if (datapointsServerFetched) {
                                    getLoaderManager().restartLoader(DEVICE_HISTORY_LOADER_DAY, null, this);
                                    getLoaderManager().restartLoader(DEVICE_HISTORY_LOADER_WEEK, null, this);
                                    getLoaderManager().restartLoader(DEVICE_HISTORY_LOADER_MONTH, null, this);
                                }
                            }
                            hideLoadingIfQualify();
                        }
                    }, throwable -> {
                        Log.d(LOG_TAG, "DeviceSensorDataRequestedBus failed");
                    }));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getLoaderManager().restartLoader(DEVICE_STATUS_LOADER, null, this);
        getLoaderManager().restartLoader(DEVICE_SETTINGS_LOADER, null, this);
        getLoaderManager().restartLoader(DEVICE_NIGHT_SETTINGS_LOADER, null, this);
        // A new timer is made on each resume and stopped in onPause. Posting it after
        // TIMER_START_DELAY lets the subscriptions registered just below exist before its first
        // tick.
        indoorTimer = new IndoorTimer(handler, statusRequestNotifier, dataRequestNotifier);
        handler.postDelayed(indoorTimer, TIMER_START_DELAY);

        registerLifecycleEventSubs();
        DeviceSettingsBroadcastReceiver.registerReceiver(getActivity(), mBroadcastReceiver);
        showLoadingIfQualify();
        // The latest settings and night settings are requested on the computation pool. The
        // results come back through the database loaders, not through this subscription.
        lifecycleSubs.add(
                Completable.fromCallable(
                        () -> {
                            indoorService.fetchDeviceSettingsLatest(device.deviceUuid);
                            indoorService.getNightSettings(device.deviceUuid);
                            return null;
                        }
                )
                        .subscribeOn(Schedulers.computation())
                        .subscribe(
                                () -> {
                                    Log.d(LOG_TAG, "get device + night settings success");
                                }, throwable -> Log.e(LOG_TAG, "get device + night settings failed", throwable)
                        )
        );
        if (showSensorData) {
            lifecycleSubs.add(
                    indoorService.getDeviceDataFromLastAsync(device.deviceUuid)
                            .subscribeOn(Schedulers.computation())
                            .subscribe(
                                    () -> {
                                        Log.d(LOG_TAG, "getDeviceDataFromLastAsync success");
                                    }, throwable -> {
                                        Log.e(LOG_TAG, "getDeviceDataFromLastAsync failed", throwable);
                                    }
                            )
            );

            lifecycleSubs.add(
                    indoorService.fetchInitUsagePeriodAsync(device.deviceUuid)
                            .subscribeOn(Schedulers.computation())
                            .subscribe(
                                    () -> {
                                        Log.d(LOG_TAG, "fetchInitUsagePeriodAsync success");
                                    }, throwable -> {
                                        Log.e(LOG_TAG, "fetchInitUsagePeriodAsync failed", throwable);
                                    }
                            )
            );
        }

        // Any earlier fallback is removed before it is posted again, so at most one is pending. It
        // is posted only while no realtime reading has arrived.
        handler.removeCallbacks(simulateRealtimeSensorDataServiceFailed);

        if (showSensorData && !latestRealtimeSensorDataFetched) {
            handler.postDelayed(simulateRealtimeSensorDataServiceFailed, TIME_UNTIL_SIMULATE_REALTIME_FAIL);
        }
    }

    @Override
    public void onPause() {
        indoorTimer.stop();
        handler.removeCallbacks(simulateRealtimeSensorDataServiceFailed);
        indoorTimer = null;
        cancelAllDataPointTasks();
        eventBusScriptions.clear();
        asyncSubs.clear();
        DeviceSettingsBroadcastReceiver.unregisterReceiver(getActivity(), mBroadcastReceiver);

        // Each getPendingAndClear takes the value that throttleLast had not yet emitted and runs
        // the same update method the subscription would have run.
        Integer lastBrightness = settingsAdapter.brightnessChangeBus.getPendingAndClear();
        if (lastBrightness != null) {
            Log.d(LOG_TAG, "complete pending brightness change of " + lastBrightness);
            updateBrightness(lastBrightness);
        }

        Boolean lastChildLock = settingsAdapter.childLockChangeBus.getPendingAndClear();
        if (lastChildLock != null) {
            Log.d(LOG_TAG, "complete pending childlock change of " + lastChildLock);
            updateChildLock(lastChildLock);
        }

        String lastLinked = settingsAdapter.linkedDeviceChangedBus.getPendingAndClear();
        if (lastLinked != null) {
            Log.d(LOG_TAG, "complete pending linkedDevice change of " + lastLinked);
            updateLinkedDevice(lastLinked);
        }

        DialFlow.Value lastFanSpeed = settingsAdapter.fanChangedBus.getPendingAndClear();
        if (lastFanSpeed != null) {
            Log.d(LOG_TAG, "complete pending fan change of " + lastFanSpeed);
            updateFan(lastFanSpeed);
        }

        Boolean lastNightMode = settingsAdapter.nightmodeToggleBus.getPendingAndClear();
        if (lastNightMode != null) {
            Log.d(LOG_TAG, "complete pending nightmode change of " + lastNightMode);
            toggleNightMode(lastNightMode);
        }

        BADeviceNightData lastNightData = settingsAdapter.nightmodeChangeBus.getPendingAndClear();
        if (lastNightData != null) {
            Log.d(LOG_TAG, "complete pending nightmode settings change of " + lastNightData);
            updateNightModeSettings(lastNightData);
        }

        // This is read after the night toggle and night settings flushes above, so a request they
        // queue can be handled here. It is scheduled on the night scheduler, because the service
        // call blocks.
        NightServiceRequest pendingNightData = nightmodeQueuedServiceChangeBus.getPendingAndClear();
        if (pendingNightData != null) {
            Log.d(LOG_TAG, "complete pending nightmode service request of " + pendingNightData);
            nightModeSettingsScheduler.createWorker().schedule(new Action0() {
                @Override
                public void call() {
                    updateNightModeServiceSync(pendingNightData);
                }
            });
        }

        // The fetch flags go back to their demo defaults and the expectations are dropped. The
        // next resume then waits for fresh server data and trusts whatever the database holds.
        datapointsServerFetched = PreferenceHelper.isDemo();
        latestRealtimeSensorDataFetched = PreferenceHelper.isDemo();
        expectedSettings.clear();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LoadingIndicatorBus.getInstance().hide(false);
        for (ExecutorService executor : executors) {
            executor.shutdown();
        }
        executors.clear();
        super.onDestroy();
    }

    /**
     * True while at least one history range still has an active subscription. The sampling step
     * uses it to skip work once cancelAllDataPointTasks has run.
     */
    private boolean areDataPointTasksSubscribed() {
        return (monthSub != null && !monthSub.isUnsubscribed())
                || (weekSub != null && !weekSub.isUnsubscribed())
                ||  (daySub != null && !daySub.isUnsubscribed());
    }

    /**
     * Only a subscription that is still active is unsubscribed and nulled. A finished one stays in
     * its field until handleHistoricData replaces it.
     */
    private void cancelAllDataPointTasks() {
        if (monthSub != null && !monthSub.isUnsubscribed()) {
            monthSub.unsubscribe();
            monthSub = null;
        }

        if (weekSub != null && !weekSub.isUnsubscribed()) {
            weekSub.unsubscribe();
            weekSub = null;
        }

        if (daySub != null && !daySub.isUnsubscribed()) {
            daySub.unsubscribe();
            daySub = null;
        }

        Log.d(LOG_TAG, "cancelAllDataPointTasks");
    }

    /**
     * Settings and night data count as present once their request has finished or the adapter
     * already holds them. With sensors, both the server fetch and a database read of history must
     * also be done.
     */
    private boolean hasGoodEnoughData() {
        boolean settingsDataExist = latestSettingsDataFetched || settingsAdapter.hasSettingsData();
        boolean nightDataExist = nightModeSettingsFetched || settingsAdapter.hasNightData();

        if (showSensorData) {
            boolean dataExist = datapointsServerFetched && datapointsDbFetched;

            if (settingsDataExist && nightDataExist && dataExist) {
                return true;
            }

        } else if (settingsDataExist && nightDataExist) {
            return true;
        }
        return false;
    }

    private void showLoadingIfQualify() {
        if (!hasGoodEnoughData()) {
            // sensorListView is null for settings-only layouts, and it is passed as is to the
            // indicator.
            LoadingIndicatorBus.getInstance().show(sensorListView, true);
        }
    }

    private void hideLoadingIfQualify() {
        if (hasGoodEnoughData()) {
            LoadingIndicatorBus.getInstance().hide(true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        long endDate;
        if (PreferenceHelper.isDemo()) {
            endDate = PreferenceHelper.getDemoLatestIndoorDate();
        } else {
            endDate = (new Date()).getTime() / 1000;
        }
        // 86400, 604800 and 2678400 seconds are 1, 7 and 31 days. The windows do not overlap: day
        // is date ≥ end−1d, week is end−7d ≤ date < end−1d, and month is end−31d ≤ date < end−7d.
        // For end 10,000,000: day ≥ 9,913,600, week 9,395,200–9,913,600, month
        // 7,321,600–9,395,200.
        long oneDayAgo = endDate - 86400;
        long oneWeekAgo = endDate - 604800;
        long oneMonthAgo = endDate - 2678400;
        switch (id) {
            case DEVICE_STATUS_LOADER:
                String singleDeviceId = String.valueOf(device.deviceDbId);
                cursorLoader = new CursorLoader(
                        getActivity(),
                        ZalravexContract.DeviceEntry.getContentUri(),
                        new String[]{"status"},
                        "_id =?",
                        new String[]{singleDeviceId},
                        null
                );
                break;
            case DEVICE_SETTINGS_LOADER:
                cursorLoader = new CursorLoader(
                        getActivity(),
                        ZalravexContract.DeviceEntry.getContentUri(),
                        BADeviceSettingsData.DEVICE_DATA_SENSE_LIST_COLUMNS,
                        "_id =?",
                        new String[]{String.valueOf(device.deviceDbId)},
                        null
                );
                break;
            case DEVICE_CARE_DATA_LOADER:
                cursorLoader = new CursorLoader(getContext(), ZalravexContract.DeviceEntry.getContentStaticUri(), BADeviceCareData.getPROJECTION(), "_id =?",
                        new String[]{String.valueOf(device.deviceDbId)}, null
                );
                break;
            case DEVICE_AWARE_LIST_LOADER:
                String senseCompatibility = DeviceUtils.INSTANCE.getDeviceCompatibilityForBackend(1);
                cursorLoader = new CursorLoader(
                        getActivity(),
                        ZalravexContract.DeviceEntry.getContentUri(),
                        BADevice.PROJECTION,
                        "compatibility =?",
                        new String[]{senseCompatibility},
                        null
                );
                break;
            case DEVICE_NIGHT_SETTINGS_LOADER:
                String deviceUuid = String.valueOf(device.deviceUuid);
                cursorLoader = new CursorLoader(
                        getActivity(),
                        ZalravexContract.DeviceEntry.getContentUri(),
                        BADeviceNightData.DEVICE_NIGHT_COLUMNS,
                        "uuid =?",
                        new String[]{deviceUuid},
                        null
                );
                break;
            case DEVICE_HISTORY_LOADER_DAY:
                String dayDeviceId = String.valueOf(device.deviceDbId);
                String dayDate = String.valueOf(oneDayAgo);
                cursorLoader = new CursorLoader(
                        getActivity(),
                        ZalravexContract.DeviceDataEntry.getContentUri(),
                        BADeviceSensorData.DEVICE_DATA_AWARE_LIST_COLUMNS,
                        "device_id =? AND date>=?",
                        new String[]{dayDeviceId, dayDate},
                        "date ASC"
                );
                break;
            case DEVICE_HISTORY_LOADER_WEEK:
                String weekDeviceId = String.valueOf(device.deviceDbId);
                String weekStartDate = String.valueOf(oneWeekAgo);
                String weekEndDate = String.valueOf(oneDayAgo);
                cursorLoader = new CursorLoader(
                        getActivity(),
                        ZalravexContract.DeviceDataEntry.getContentUri(),
                        BADeviceSensorData.DEVICE_DATA_AWARE_LIST_COLUMNS,
                        "device_id =? AND date>=? AND date<?",
                        new String[]{weekDeviceId, weekStartDate, weekEndDate},
                        "date ASC"
                );
                break;
            case DEVICE_HISTORY_LOADER_MONTH:
                String monthDeviceId = String.valueOf(device.deviceDbId);
                String monthStartDate = String.valueOf(oneMonthAgo);
                String monthEndDate = String.valueOf(oneWeekAgo);
                cursorLoader = new CursorLoader(
                        getActivity(),
                        ZalravexContract.DeviceDataEntry.getContentUri(),
                        BADeviceSensorData.DEVICE_DATA_AWARE_LIST_COLUMNS,
                        "device_id =? AND date>=? AND date<?",
                        new String[]{monthDeviceId, monthStartDate, monthEndDate},
                        "date ASC"
                );
                break;
        }

        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case DEVICE_STATUS_LOADER:
                String status = null;
                if (data != null && data.moveToFirst()) {
                    status = CursorUtils.INSTANCE.getString("status", data);
                }

                Log.d(LOG_TAG, "onLoadFinished DEVICE_STATUS_LOADER: connectionStatus = " + status);
                boolean lastOnline = settingsAdapter.isDeviceConnected();
                // A missing row leaves status null, which counts as offline, as does any status
                // other than "ok" in any case. Content codes 1 to 3 are the only ones redrawn on a
                // change.
                boolean isOnline = "ok".equalsIgnoreCase(status);
                if (isOnline != lastOnline) {
                    settingsAdapter.setDeviceConnected(isOnline);
                    int lastContent = settingsAdapter.getContent();
                    if (lastContent == 1
                            || lastContent == 2
                            || lastContent == 3) {
                        settingsAdapter.notifyContentDataChanged();
                    }
                }
                break;
            case DEVICE_SETTINGS_LOADER:
                BADeviceSettingsData settingsData = null;
                if (data != null && data.moveToFirst()) {
                    BADeviceSettingsData tempSettingsData = BADeviceSettingsData.populateFromCursor(data, device.deviceUuid, device.getDeviceCompatibilityCode());
                    Log.d(LOG_TAG, "onLoadFinished settings: tempSettingsData = " + tempSettingsData);
                    // Loaded settings are passed through validateSettingsAgainstExpected first, so
                    // values the user just changed are not shown reverting before the device
                    // confirms them.
                    settingsData = validateSettingsAgainstExpected(tempSettingsData);
                }

                Log.d(LOG_TAG, "onLoadFinished settings: settingsData = " + settingsData);
                presentSettingsData(settingsData);
                break;
            case DEVICE_CARE_DATA_LOADER:
                if (data != null && data.getCount() > 0 && data.moveToFirst()) {
                    BADeviceCareData careData = BADeviceCareData.populateFromCursor(data);
                    Log.d(LOG_TAG, "onLoadFinished DEVICE_CARE_DATA_LOADER: careData: " + careData);

                    if (sensorAdapter != null && !careData.equals(sensorAdapter.getCareData())) {
                        sensorAdapter.setCareData(careData);
                        sensorAdapter.notifyTitleChanged();
                    }

                    // Learning days are only emitted once the initial usage period is known.
                    if (careData.deviceInitUsagePeriod != null) {
                        int learningDaysRemaining = 0;
                        if (device.requiresLearning()) {
                            learningDaysRemaining = careData.getLearningDaysRemaining();
                        }

                        learningDaysBus.onNext(learningDaysRemaining);
                    }
                }
                break;
            case DEVICE_AWARE_LIST_LOADER:
                Log.d(LOG_TAG, "onLoadFinished DEVICE_AWARE_LIST_LOADER");
                List<BADevice> oldLinkeableDevices = settingsAdapter.getLinkeableDevices();
                // The device list is built on the main thread, while the loader still holds the
                // cursor open, and applied only when it differs from the adapter's list.
                Observable.fromCallable(
                        () -> buildLinkeableDevices(data, oldLinkeableDevices)
                )
                        .subscribeOn(Schedulers.immediate())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                wrapper -> {
                                    Log.d(LOG_TAG, "DEVICE_AWARE_LIST_LOADER: buildLinkeableDevices success: changes = " + wrapper.changed + ", linkeableDevices = " + wrapper.linkeableDevices);
                                    // The adapter's list is replaced only when it differs. The
                                    // redraw is posted and limited to content code 5.
                                    if (wrapper.changed) {
                                        settingsAdapter.setLinkeableDevices(wrapper.linkeableDevices);
                                        handler.post(
                                                () -> {
                                                    if (settingsAdapter.getContent() == 5) {
                                                        settingsAdapter.notifyContentDataChanged();
                                                    }
                                                }
                                        );
                                    } else {
                                        Log.d(LOG_TAG, "ignore unchanged aware list");
                                    }
                                }, throwable -> Log.e(LOG_TAG, "buildLinkeableDevices failed", throwable)
                        );
                break;
            case DEVICE_NIGHT_SETTINGS_LOADER:
                BADeviceNightData nightData = null;
                BADeviceNightData loadedNightData = null;
                if (data != null && data.moveToFirst()) {
                    BADeviceNightData notValidatedData = BADeviceNightData.populateFromCursor(data, device.deviceUuid, device.getDeviceCompatibilityCode());
                    nightData = validateNightDataAgainstExpected(notValidatedData);
                    loadedNightData = nightData;
                }
                BADeviceNightData oldNightData = settingsAdapter.getNightData();
                // nightData and loadedNightData are the same validated value. A missing row gives
                // null, which clears the adapter's night data if it had any.
                if (!MiscUtils.equals(loadedNightData, oldNightData)) {
                    settingsAdapter.setNightData(nightData);
                    handler.post(
                            () -> {
                                if (settingsAdapter.getContent() == 4) {
                                    settingsAdapter.notifyContentDataChanged();
                                }
                                hideLoadingIfQualify();
                            }
                    );
                    Log.d(LOG_TAG, "onLoadFinished night: nightData = " + (loadedNightData != null ? nightData.toString() : loadedNightData));
                } else {
                    Log.d(LOG_TAG, "ignore unchanged nightmode data");
                }
                break;
            case DEVICE_HISTORY_LOADER_DAY:
                // A database read counts as done only once the server fetch has finished. Earlier
                // reads show only data cached from before the fetch.
                datapointsDbFetched = datapointsDbFetched || datapointsServerFetched;
                String propertyDay = sensorAdapter.getGraphTitle();
                boolean waitingForDataPointsDay = sensorAdapter.waitingForHistoricDataPoints;
                List<Data<Date, Double>> currentDayDataPoints = sensorAdapter.getHistoricDayPoints();
                Log.d(LOG_TAG, "DEVICE_HISTORY_LOADER_DAY: main thread = " + Thread.currentThread());
                // The graph title, waiting flag and current points are read here on the main
                // thread and passed on. The background task then does not read this adapter state,
                // except for the title used to get the axis maximum.
                handleHistoricData(data, propertyDay, waitingForDataPointsDay, currentDayDataPoints, CommonData.DataAggregation.DAY);
                break;
            case DEVICE_HISTORY_LOADER_WEEK:
                datapointsDbFetched = datapointsDbFetched || datapointsServerFetched;
                String propertyWeek = sensorAdapter.getGraphTitle();
                boolean waitingForDataPointsWeek = sensorAdapter.waitingForHistoricDataPoints;
                List<Data<Date, Double>> currentWeekDataPoints = sensorAdapter.getHistoricWeekPoints();
                Log.d(LOG_TAG, "DEVICE_HISTORY_LOADER_WEEK: main thread = " + Thread.currentThread());
                handleHistoricData(data, propertyWeek, waitingForDataPointsWeek, currentWeekDataPoints, CommonData.DataAggregation.WEEK);
                break;
            case DEVICE_HISTORY_LOADER_MONTH:
                datapointsDbFetched = datapointsDbFetched || datapointsServerFetched;
                String propertyMonth = sensorAdapter.getGraphTitle();
                boolean waitingForDataPointsMonth = sensorAdapter.waitingForHistoricDataPoints;
                List<Data<Date, Double>> currentMonthDataPoints = sensorAdapter.getHistoricMonthPoints();
                Log.d(LOG_TAG, "DEVICE_HISTORY_LOADER_MONTH: main thread = " + Thread.currentThread());
                handleHistoricData(data, propertyMonth, waitingForDataPointsMonth, currentMonthDataPoints, CommonData.DataAggregation.MONTH);
                break;
        }
    }

    /**
     * Builds and samples the points for one range on that range's scheduler, then applies them on
     * the main thread. At most one task per range runs at a time. The newest subscription is
     * stored in monthSub, weekSub or daySub.
     */
    private void handleHistoricData(Cursor data, String property, boolean waitingForDataPoints, List<Data<Date, Double>> currentDataPoints, CommonData.DataAggregation aggregation) {
        Log.d(LOG_TAG, "handleHistoricData. aggregation  = " + aggregation + ", data = " + data);
        Scheduler scheduler = null;
        Subscription sub = null;
        switch (aggregation) {
            case MONTH:
                scheduler = monthScheduler;
                sub = monthSub;
                break;
            case WEEK:
                scheduler = weekScheduler;
                sub = weekSub;
                break;
            case DAY:
                scheduler = dayScheduler;
                sub = daySub;
                break;
        }
        // A newer cursor for the same range cancels the previous task, so a slow earlier result
        // cannot overwrite a newer one.
        if (sub != null && !sub.isUnsubscribed()) {
            sub.unsubscribe();
        }

        sub = Single.fromCallable(
                () -> {
                    Log.d(LOG_TAG, "handleHistoricData: DEVICE_HISTORY_AWARE_LOADER: thread = " + Thread.currentThread());
                    // The newest history row is offered to the gauge as a reading with isFakeRT
                    // true. It can update the gauge but is never added to the realtime list.
                    if (data != null && data.moveToLast()) {
                        BADeviceSensorData sensorData = BADeviceSensorData.populateFromCursor(data, device.deviceUuid);
                        handler.post(
                                () -> updateRealtimeSensorData(sensorData, true)
                        );

                    }
                    DataPointsWrapper dataPointsWrapper = buildDataPoints(data, property, currentDataPoints, SensorRangeUtils.getMaxValueForMeasurement(sensorAdapter.getGraphTitle()), appConfigService, device);
                    return dataPointsWrapper;
                }
        )
                .map(dataPointsWrapper -> {
                            Log.d(LOG_TAG, "handleHistoricData: MAP");
                            List<Data<Date, Double>> result = null;

                            // When no range task is active, for example after
                            // cancelAllDataPointTasks, sampling is skipped and null is passed on.
                            // Unchanged points are resampled only when the adapter is still
                            // waiting for history.
                            if (!areDataPointTasksSubscribed()) {
                                Log.d(LOG_TAG, "handleHistoricData: irnore null subs");
                            } else if (dataPointsWrapper.changed || waitingForDataPoints) {
                                float initialTolerance = getInitialTolerance(property);
                                Log.d(LOG_TAG, "do sampleDataPoints: aggregation = " + aggregation + ", tolerance = " + initialTolerance);
                                result = sampleDataPoints(dataPointsWrapper.dataPoints, initialTolerance, aggregation);
                            }
                            return result;
                        }
                )
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        sampledDataPoints -> {
                            Log.d(LOG_TAG, "handleHistoricData END. aggregation  = " + aggregation + ", data = " + data);
                            // A null result leaves the graph untouched, but the loading check
                            // still runs.
                            if (sampledDataPoints != null) {
                                boolean oldHasData = sensorAdapter.hasData();
                                // The second argument is true while either the server fetch or the
                                // database read is still outstanding.
                                sensorAdapter.setHistoricPoints(sampledDataPoints, !datapointsServerFetched || !datapointsDbFetched, aggregation);
                                boolean hasData = sensorAdapter.hasData();
                                Log.d(LOG_TAG, "onLoadFinished DEVICE_HISTORY_AWARE_LOADER: oldHasData = " + oldHasData + ", hasData = " + hasData);

                                handler.post(
                                        () -> {
                                            // A change in hasData means the adapter's item set
                                            // changes, so everything is refreshed. Otherwise only
                                            // the empty item or the graph is redrawn.
                                            if (oldHasData != hasData) {
                                                Log.d(LOG_TAG, "handleHistoricData: notifyDataSetChanged");
                                                sensorAdapter.notifyDataSetChanged();
                                            } else {
                                                if (!hasData) {
                                                    Log.d(LOG_TAG, "handleHistoricData: notifyEmptyItemChanged");
                                                    sensorAdapter.notifyEmptyItemChanged();
                                                } else {
                                                    Log.d(LOG_TAG, "handleHistoricData: notifyGraphChanged");
                                                    sensorAdapter.notifyGraphChanged();
                                                }
                                            }
                                        }
                                );
                            }

                            hideLoadingIfQualify();

                        },
                        throwable -> Log.e(LOG_TAG, "buildDataPoints failed", throwable)
                );
        // The new subscription is stored per range, so the next call for the same range and
        // cancelAllDataPointTasks can find it.
        switch (aggregation) {
            case MONTH:
                monthSub = sub;
                break;
            case WEEK:
                weekSub = sub;
                break;
            case DAY:
                daySub = sub;
                break;
        }
    }

    /**
     * A reading is shown on the gauge only when the gauge has no usable data or the reading's date
     * is strictly later. Older or equal readings are dropped.
     */
    private void updateRealtimeSensorData(BADeviceSensorData sensorData, boolean isFakeRT) {
        boolean oldHasData = sensorAdapter.hasData();
        BADeviceSensorData oldSensorData = sensorAdapter.getGaugeData();
        Log.d(LOG_TAG, "updateRealtimeSensorData: " + sensorData);

        if (sensorData.hasData()) {
            if (oldSensorData == null || !oldSensorData.hasData() || sensorData.date > oldSensorData.date) {

                sensorAdapter.setGaugeData(sensorData, !latestRealtimeSensorDataFetched);
                boolean hasData = sensorAdapter.hasData();
                handler.post(
                        () -> {
                            if (oldHasData != hasData) {
                                sensorAdapter.notifyDataSetChanged();
                            } else {
                                if (!hasData) {
                                    sensorAdapter.notifyEmptyItemChanged();
                                } else {
                                    sensorAdapter.notifyGaugesChanged();
                                    // The title is redrawn only if this reading is still the
                                    // gauge's data when the post runs and no learning period
                                    // remains.
                                    if (sensorData == sensorAdapter.getGaugeData() && !sensorAdapter.hasLearnPeriodRemaining()) {
                                        Log.d(LOG_TAG, "updateRealtimeSensorData: notifyTitleChanged");
                                        sensorAdapter.notifyTitleChanged();
                                    }
                                }
                            }
                            hideLoadingIfQualify();
                        }
                );
                synchronized (realtimeLock) {
                    // Only real readings strictly newer than the last stored one are appended, so
                    // the list stays ordered by date. Each append triggers an incremental graph
                    // update.
                    if (!isFakeRT && (realtimeRawData.isEmpty() || sensorData.date > realtimeRawData.get(realtimeRawData.size() - 1).date)) {
                        realtimeRawData.add(sensorData);
                        updateRealtimeGraph(false);
                    }
                }
            }
        }
    }

    /**
     * Builds the realtime part of the graph from readings newer than the newest historic point. It
     * works in blocks of ten readings: each full block is resampled from scratch and cached, and
     * the readings of a partial block are appended to that cached sample.
     */
    private void updateRealtimeGraph(boolean forceResample) {
        synchronized (realtimeLock) {
        if (!realtimeRawData.isEmpty()) {
            long minRealTime = sensorAdapter.getNewestHistoricTime();
            int minRTIdx = 0;
            for (BADeviceSensorData item : realtimeRawData) {
                if (item.getDataPointTime() > minRealTime) {
                    break;
                }
                minRTIdx++;
            }
            // Readings at or before the newest historic time are already covered by history, so
            // they are dropped. Dropping any of them forces a full resample, because the cached
            // sample contains them.
            if (minRTIdx > 0) {
                forceResample = true;
                realtimeRawData = realtimeRawData.subList(minRTIdx, realtimeRawData.size());
            }
            boolean oldHasData = sensorAdapter.hasData();
            boolean finalForceResample = forceResample;
            asyncSubs.add(
                    Single.fromCallable(
                            () -> {
                                synchronized (realtimeLock) {
                                List<Data<Date, Double>> tempResult = new ArrayList<>();
                                int realTimeStartIdx;
                                // Index arithmetic, traced: at size 20 the start is 0 and all 20
                                // readings are sampled and cached. At size 23 the start is
                                // 23−3=20, so readings 20–22 are converted and added after the
                                // cache. At 30 the size is a multiple of 10, so everything is
                                // resampled again.
                                if (finalForceResample || realtimeLastSampled == null || realtimeRawData.size() % MIN_RAW_REALTIME_SIZE_FOR_SAMPLE == 0) {
                                    realTimeStartIdx = 0;
                                    realtimeLastSampled = null;
                                } else {
                                    realTimeStartIdx = realtimeRawData.size() - realtimeRawData.size() % MIN_RAW_REALTIME_SIZE_FOR_SAMPLE;
                                }
                                Log.d(LOG_TAG, "updateRealtimeGraph: forceResample = " + finalForceResample + ", startIdx = " + realTimeStartIdx + ", realtimeRawData.size() = " + realtimeRawData.size());
                                for (int i = realTimeStartIdx; i < realtimeRawData.size(); i++) {
                                    BADeviceSensorData sensorData = realtimeRawData.get(i);
                                    tempResult.add(sensorData.toDatapoint(sensorAdapter.getGraphTitle()));
                                }

                                // Below ten readings no sampling happens and the raw points are
                                // returned. After a reset the cache is null, so the first full
                                // block always resamples.
                                if (realtimeRawData.size() >= MIN_RAW_REALTIME_SIZE_FOR_SAMPLE) {
                                    if (realtimeLastSampled != null) {
                                        Log.d(LOG_TAG, "updateRealtimeGraph: add to last sample");
                                        tempResult.addAll(0, realtimeLastSampled);
                                    } else {
                                        float initialTolerance = getInitialTolerance(sensorAdapter.getGraphTitle());
                                        Log.d(LOG_TAG, "do sampleDataPoints: aggregation = " + CommonData.DataAggregation.FASTEST + ", tolerance = " + initialTolerance);
                                        realtimeLastSampled = sampleDataPoints(tempResult, initialTolerance, CommonData.DataAggregation.FASTEST);
                                        Log.d(LOG_TAG, "updateRealtimeGraph: resample, size reduced = " + (realtimeRawData.size() - realtimeLastSampled.size()));
                                        return realtimeLastSampled;
                                    }
                                }
                                return tempResult;
                                }
                            }

                    )
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    pointsToPlot -> {

                                        sensorAdapter.setRealtimePoints(pointsToPlot, !latestRealtimeSensorDataFetched);
                                        boolean hasData = sensorAdapter.hasData();
                                        handler.post(
                                                () -> {
                                                    if (oldHasData != hasData) {
                                                        sensorAdapter.notifyDataSetChanged();
                                                    } else {
                                                        if (!hasData) {
                                                            sensorAdapter.notifyEmptyItemChanged();
                                                        } else {
                                                            sensorAdapter.notifyGraphChanged();
                                                        }
                                                    }
                                                }
                                        );

                                    },
                                    throwable -> Log.e(LOG_TAG, "sampling realtim points failed", throwable)
                            )
            );
        }
        }
    }

    /**
     * Records key 2 and the expected brightness, sends the request and updates the buttons at
     * once. The request subscription is not added to any composite, so onPause does not cancel it.
     */
    private void updateBrightness(int value) {
        Log.d(LOG_TAG, "brightnessChangeBus success: newBrightNess = " + value);
        expectedSettings.add(2);
        Log.d(LOG_TAG, "validateSettings: add brightness, expectedSettings = " + expectedSettings);
        expectedSettingsData = expectedSettingsData.updateBrightness(value);
        indoorService.setDeviceBrightnessAsync(device.deviceUuid, value, device.deviceCompatibility)
                .subscribeOn(Schedulers.computation())
                .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .subscribe(
                        () -> Log.d(LOG_TAG, "setDeviceBrightnessAsync success"),
                        throwable -> Log.e(LOG_TAG, "setDeviceBrightnessAsync fail", throwable)
                );
        BADeviceSettingsData settingsData = settingsAdapter.getSettingsData();
        if (settingsData != null) {
            settingsData = settingsData.updateBrightness(value);
            settingsAdapter.setSettingsData(settingsData, !latestSettingsDataFetched);
            settingsAdapter.notifyButtonsChanged();
        }
    }

    /**
     * Records key 1 with the expected fan speed and auto flag before sending. The flag is true
     * only for autoMode 1.
     */
    private void updateFan(DialFlow.Value value) {
        BADeviceSettingsData settingsData = settingsAdapter.getSettingsData();
        expectedSettings.add(1);
        Log.d(LOG_TAG, "validateSettings: add fan, expectedSettings = " + expectedSettings);
        expectedSettingsData = expectedSettingsData.updateFanSpeed(value.fanspeed);
        expectedSettingsData = expectedSettingsData.updateAutoMode(value.autoMode == 1);

        // && binds tighter than ||, so autoMode 0 always takes this branch. Traces: current type 0
        // and requested 0 send the fan speed. Current type 1 and requested 1 send nothing. Current
        // type 0 and requested 1 take the else branch and set the mode to "auto". Other unmatched
        // values send the fan speed.
        if (settingsData != null && settingsData.getAutoModeType() == value.autoMode || value.autoMode == 0) {
            if (value.autoMode != 1) {
                indoorService.setFanSpeedAsync(device.deviceUuid, String.valueOf(value.fanspeed))
                        .subscribeOn(Schedulers.computation())
                        .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                        .subscribe(
                                () -> Log.d(LOG_TAG, "setFanSpeedAsync success"),
                                throwable -> Log.e(LOG_TAG, "setFanSpeedAsync fail", throwable)
                        );
            }
        } else {
            if (value.autoMode == 1) {
                indoorService.setDeviceModeAsync(device.deviceUuid, "auto")
                        .subscribeOn(Schedulers.computation())
                        .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                        .subscribe(
                                () -> Log.d(LOG_TAG, "setDeviceModeAsync success"),
                                throwable -> Log.e(LOG_TAG, "setDeviceModeAsync fail", throwable)
                        );
            } else {
                indoorService.setFanSpeedAsync(device.deviceUuid, String.valueOf(value.fanspeed))
                        .subscribeOn(Schedulers.computation())
                        .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                        .subscribe(
                                () -> Log.d(LOG_TAG, "setFanSpeedAsync success"),
                                throwable -> Log.e(LOG_TAG, "setFanSpeedAsync fail", throwable)
                        );
            }
        }
        Log.d(LOG_TAG, "fanChangedBus settingsDataBefore: " + settingsData);

        if (settingsData != null) {
            // reflect the requested fan state in the UI right away
            BADeviceSettingsData newSettingsData = settingsData.updateFanSpeed(value.fanspeed);
            newSettingsData = newSettingsData.updateAutoMode(value.autoMode == 1);
            Log.d(LOG_TAG, "fanChangedBus settingsDataAfter: " + newSettingsData);
            settingsAdapter.setSettingsData(newSettingsData, !latestSettingsDataFetched);
            settingsAdapter.notifyButtonsChanged();
        }

    }

    /**
     * A non-null value links to that device. Null unlinks from the currently linked device. With
     * neither, it only logs through analytics at level 5. In every case key 5 and the expected
     * uuid are recorded, and the adapter is updated.
     */
    private void updateLinkedDevice(String value) {
        BADeviceSettingsData oldSettingsData = settingsAdapter.getSettingsData();
        expectedSettings.add(5);
        expectedSettingsData = expectedSettingsData.updateLinkedUuid(value);
        Log.d(LOG_TAG, "validateSettings: add link, expectedSettings = " + expectedSettings + ", expectedSettingsData = " + expectedSettingsData);

        if (value != null) {
            Log.d(LOG_TAG, "link device to " + value);
            indoorService.linkAwareToSenseAsync(device.deviceUuid, value)
                    .subscribeOn(Schedulers.computation())
                    .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                    .subscribe(
                            () -> Log.d(LOG_TAG, "linkAwareToSenseAsync success"),
                            throwable -> Log.e(LOG_TAG, "linkAwareToSenseAsync fail", throwable)
                    );

        } else {
            if (oldSettingsData.linkedUuid != null) {
                Log.d(LOG_TAG, "unlink device from " + oldSettingsData.linkedUuid);
                indoorService.unlinkAwareFromDeviceAsync(device.deviceUuid, oldSettingsData.linkedUuid)
                        .subscribeOn(Schedulers.computation())
                        .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                        .subscribe(
                                () -> Log.d(LOG_TAG, "unlinkAwareFromDeviceAsync success"),
                                throwable -> Log.e(LOG_TAG, "unlinkAwareFromDeviceAsync fail", throwable)
                        );
            } else {
                analyticsService.log(5, LOG_TAG, "updateLinkedDevice() is confused since both requested linking-to UUID and previously-linked UUID is null");
            }
        }
        BADeviceSettingsData newSettingsData = oldSettingsData.updateLinkedUuid(value);
        settingsAdapter.setSettingsData(newSettingsData, !latestSettingsDataFetched);
        // The buttons are redrawn only when the linked state or the auto mode flips.
        if (oldSettingsData.isLinked() != newSettingsData.isLinked() || oldSettingsData.autoMode != newSettingsData.autoMode) {
            settingsAdapter.notifyButtonsChanged();
        }

    }

    /**
     * Runs on the night scheduler and blocks. When night mode is being turned off, it disables it
     * first. It then always pushes the schedule together with the enabled flag.
     */
    private void updateNightModeServiceSync(NightServiceRequest request) {
        Log.d(LOG_TAG, "updateNightModeServiceSync, enable = " + request.settingsData.nightMode);
        if (!request.settingsData.nightMode) {
            Log.d(LOG_TAG, "nightmodeFlow service disable");
            indoorService.disableNightMode(device.deviceUuid);
        }
        ScheduleDevice scheduleDevice = request.nightData.getNightSchedule(request.settingsData);
        Log.d(LOG_TAG, "nightmodeFlow update with data = " + request.nightData);
        scheduleDevice.addToServiceSync(indoorService, device.deviceUuid, request.settingsData.nightMode);
        Log.d(LOG_TAG, "nightmodeFlow service end");
    }

    /**
     * Works even before any settings have loaded by starting from an empty settings object. The
     * adapter's settings are replaced only if they existed.
     */
    private void toggleNightMode(final boolean currentNightModeStatus) {
        BADeviceSettingsData oldSettingsData = settingsAdapter.getSettingsData();
        BADeviceSettingsData newSettingsData;
        if (oldSettingsData != null) {
            newSettingsData = oldSettingsData;
        } else {
            newSettingsData = BADeviceSettingsData.createNoData(device.deviceUuid, device.getDeviceCompatibilityCode());
        }

        newSettingsData = newSettingsData.updateNightMode(currentNightModeStatus);
        expectedSettings.add(4);
        Log.d(LOG_TAG, "validateSettings: add nightmode, expectedSettings = " + expectedSettings);
        expectedSettingsData = expectedSettingsData.updateNightMode(currentNightModeStatus);
        // validData builds complete night data from whatever the adapter holds. That result
        // becomes both the expected night data and the data sent, so the next night load is
        // checked against it.
        BADeviceNightData validNightData = BADeviceNightData.validData(device.deviceUuid, device.getDeviceCompatibilityCode(), settingsAdapter.getNightData());
        if (!MiscUtils.equals(validNightData, settingsAdapter.getNightData())) {
            settingsAdapter.setNightData(validNightData);
        }
        expectNightSettings = true;
        Log.d(LOG_TAG, "validateNightSettings: enable");
        expectedNightSettingsData = validNightData;
        Log.d(LOG_TAG, "update nightmode, valid night data = " + validNightData);
        nightmodeQueuedServiceChangeBus.onNext(new NightServiceRequest(validNightData, newSettingsData));
        if (oldSettingsData != null) {
            settingsAdapter.setSettingsData(newSettingsData, !latestSettingsDataFetched);
            settingsAdapter.notifyButtonsChanged();
            if (settingsAdapter.getContent() == 4) {
            }
        }

    }


    /**
     * With no settings loaded, night mode is assumed to be on. Key 4 and the expected night data
     * are recorded before the request is queued.
     */
    private void updateNightModeSettings(BADeviceNightData nightData) {
        BADeviceNightData oldNightData = settingsAdapter.getNightData();
        BADeviceSettingsData settingsData = settingsAdapter.getSettingsData();

        if (settingsData == null) {
            settingsData = BADeviceSettingsData.createNoData(device.deviceUuid, device.getDeviceCompatibilityCode()).updateNightMode(true);
        }
        expectedSettings.add(4);
        Log.d(LOG_TAG, "validateSettings: add nightmode, expectedSettings = " + expectedSettings);
        expectedSettingsData = expectedSettingsData.updateNightMode(settingsData.nightMode);
        expectNightSettings = true;
        Log.d(LOG_TAG, "validateNightSettings: enable");
        expectedNightSettingsData = nightData;
        nightmodeQueuedServiceChangeBus.onNext(new NightServiceRequest(nightData, settingsData));

        if (!MiscUtils.equals(nightData, oldNightData)) {
            settingsAdapter.setNightData(nightData);
        }
        Log.d(LOG_TAG, "nightmodeFlow end");

    }

    /**
     * Same pattern as brightness, under key 3.
     */
    private void updateChildLock(boolean value) {
        expectedSettings.add(3);
        Log.d(LOG_TAG, "validateSettings: add childlock, expectedSettings = " + expectedSettings);
        expectedSettingsData = expectedSettingsData.updateChildLock(value);
        indoorService.setChildLockAsync(device.deviceUuid, value)
                .subscribeOn(Schedulers.computation())
                .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .subscribe(
                        () -> Log.d(LOG_TAG, "setChildLockAsync success"),
                        throwable -> Log.e(LOG_TAG, "setChildLockAsync fail", throwable)
                );
        BADeviceSettingsData settingsData = settingsAdapter.getSettingsData();
        if (settingsData != null) {
            settingsData = settingsData.updateChildLock(value);
            settingsAdapter.setSettingsData(settingsData, !latestSettingsDataFetched);
            settingsAdapter.notifyButtonsChanged();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Equal data is ignored. When the adapter gains or loses settings data, the whole list is
     * refreshed. Otherwise the buttons always redraw, and the content redraws only when the
     * setting shown by the current content differs, with the title added for content 4.
     */
    private void presentSettingsData(BADeviceSettingsData newSettingsData) {
        BADeviceSettingsData oldSettingsData = settingsAdapter.getSettingsData();
        if (!MiscUtils.equals(newSettingsData, oldSettingsData)) {
            boolean lastHasData = settingsAdapter.hasSettingsData();
            settingsAdapter.setSettingsData(newSettingsData, !latestSettingsDataFetched);
            boolean hasData = settingsAdapter.hasSettingsData();
            handler.post(
                    () -> {
                        if (lastHasData != hasData) {
                            settingsAdapter.notifyDataSetChanged();
                        } else {
                            settingsAdapter.notifyButtonsChanged();
                            if (oldSettingsData == null || (oldSettingsData != null && !oldSettingsData.equalsSetting(newSettingsData, settingsAdapter.getContent()))) {
                                settingsAdapter.notifyContentChanged();
                                if (settingsAdapter.getContent() == 4) {
                                    settingsAdapter.notifyTitleChanged();
                                }
                            }
                        }
                        hideLoadingIfQualify();
                    }
            );
        } else {
            Log.d(LOG_TAG, "ignore unchanged settings data");
        }
    }

    /**
     * Runs only if no reading arrived within the delay. It marks realtime data as fetched and
     * clears the gauge, and the realtime points too if there are none, so the adapter leaves its
     * loading state for its empty item.
     */
    private Runnable simulateRealtimeSensorDataServiceFailed = () -> {
        if (showSensorData) {
            boolean noRealtime = !sensorAdapter.hasData();
            if (noRealtime) {
                latestRealtimeSensorDataFetched = true;
                sensorAdapter.setGaugeData(null, !latestRealtimeSensorDataFetched);
                if (sensorAdapter.getRealtimePoints().size() <= 0) {
                    sensorAdapter.setRealtimePoints(null, !latestRealtimeSensorDataFetched);
                }
                sensorAdapter.notifyEmptyItemChanged();
            }
        }
    };


    /**
     * For each pending key, a loaded value equal to the expected one confirms it and removes the
     * key. A different value is replaced by the expected one. Example: the user sets brightness 3
     * while the database still says 1; the load shows 3 and key 2 stays, and a later load with 3
     * removes it.
     */
    private BADeviceSettingsData validateSettingsAgainstExpected(BADeviceSettingsData newSettingsData) {
        Log.d(LOG_TAG, "validateSettingsAgainstExpected: expected settings = " + expectedSettings + ", expected Values = " + expectedSettingsData + ", new data = " + newSettingsData);
        // The loop runs over a copy because keys are removed from expectedSettings inside it.
        Set<Integer> tempSettings = new HashSet<>(expectedSettings);
        for (Integer settingType : tempSettings) {
            switch (settingType) {
                case 1:
                    // The fan is confirmed when both the expected and the loaded data are in auto
                    // mode, or when both are manual with the same speed. When auto mode is
                    // expected, the speed is not forced, only the mode.
                    if ((expectedSettingsData.autoMode && newSettingsData.autoMode) || (!expectedSettingsData.autoMode && !newSettingsData.autoMode && newSettingsData.fanSpeed == expectedSettingsData.fanSpeed)) {
                        Log.d(LOG_TAG, "validateSettings: remove fan");
                        expectedSettings.remove(1);
                    } else {
                        if (!expectedSettingsData.autoMode) {
                            newSettingsData = newSettingsData.updateFanSpeed(expectedSettingsData.fanSpeed);
                        }
                        newSettingsData = newSettingsData.updateAutoMode(expectedSettingsData.autoMode);
                    }
                    break;
                case 4:
                    if (newSettingsData.nightMode == expectedSettingsData.nightMode) {
                        Log.d(LOG_TAG, "validateSettings: remove nightmode");
                        expectedSettings.remove(4);
                    } else {
                        newSettingsData = newSettingsData.updateNightMode(expectedSettingsData.nightMode);
                    }
                    break;
                case 2:
                    if (newSettingsData.brightness == expectedSettingsData.brightness) {
                        Log.d(LOG_TAG, "validateSettings: remove brightness");
                        expectedSettings.remove(2);
                    } else {
                        newSettingsData = newSettingsData.updateBrightness(expectedSettingsData.brightness);
                    }
                    break;
                case 5:
                    if (MiscUtils.equals(newSettingsData.linkedUuid, expectedSettingsData.linkedUuid)) {
                        Log.d(LOG_TAG, "validateSettings: remove link");
                        expectedSettings.remove(5);
                    } else {
                        newSettingsData = newSettingsData.updateLinkedUuid(expectedSettingsData.linkedUuid);
                    }
                    break;
                case 3:
                    if (newSettingsData.childLock == expectedSettingsData.childLock) {
                        Log.d(LOG_TAG, "validateSettings: remove childLock");
                        expectedSettings.remove(3);
                    } else {
                        newSettingsData = newSettingsData.updateChildLock(expectedSettingsData.childLock);
                    }
                    break;
            }

        }
        Log.d(LOG_TAG, "validateSettingsAgainstExpected: result = " + newSettingsData);
        return newSettingsData;
    }

    /**
     * Once the loaded night data equals the expected data, checking stops. Until then the expected
     * data is returned in its place.
     */
    private BADeviceNightData validateNightDataAgainstExpected(BADeviceNightData notValidatedData) {
        if (expectNightSettings) {
            if (MiscUtils.equals(expectedNightSettingsData, notValidatedData)) {
                expectNightSettings = false;
                Log.d(LOG_TAG, "validateNightSettings: disable");
            } else {
                notValidatedData = expectedNightSettingsData;
            }
        }

        return notValidatedData;
    }

    /**
     * Pairs a freshly built linkable-device list with whether it differs from the adapter's list.
     */
    static class LinkeableDevicesWrapper {
        public boolean changed = false;
        public List<BADevice> linkeableDevices;

        public LinkeableDevicesWrapper(List<BADevice> linkeableDevices, boolean changed) {
            this.changed = changed;
            this.linkeableDevices = linkeableDevices;
        }
    }

    /**
     * dataPoints is null when the cursor or property was unusable. changed then tells whether the
     * previous points need clearing.
     */
    static class DataPointsWrapper {
        private List<Data<Date, Double>> dataPoints;
        public boolean changed;

        private DataPointsWrapper(List<Data<Date, Double>> dataPoints, boolean changed) {
            this.dataPoints = dataPoints;
            this.changed = changed;
        }
    }

    /**
     * Adapts a chart point to Simplify's Point, using the epoch time in milliseconds as X.
     */
    static class SamplePoint implements Point {
        private final Date date;
        private final double value;

        private SamplePoint(Date date, double value) {
            this.date = date;
            this.value = value;
        }

        @Override
        public double getX() {
            return date.getTime();
        }

        @Override
        public double getY() {
            return value;
        }
    }

    /**
     * Night data and settings are sent together, because the schedule is built from the night data
     * using the settings' night-mode flag.
     */
    static class NightServiceRequest {
        final BADeviceNightData nightData;
        final BADeviceSettingsData settingsData;

        public NightServiceRequest(@NonNull BADeviceNightData nightData, @NonNull BADeviceSettingsData settingsData) {
            this.nightData = nightData;
            this.settingsData = settingsData;
        }

        @Override
        public String toString() {
            return "NightServiceRequest{" +
                    "nightData=" + nightData +
                    ", settingsData=" + settingsData +
                    '}';
        }
    }

    /**
     * Reacts to settings results broadcast while the fragment is resumed, since it is registered
     * in onResume and unregistered in onPause. Only failures are handled.
     */
    private class DeviceSettingsBroadcastReceiver extends SettingsBroadcastReceiver {

        @Override
        protected void settingsSuccess() {

        }

        @Override
        protected void settingsShowMessage() {

        }

        @Override
        protected void settingsFail() {
            // The error is shown only while the fragment is attached and there is a non-empty
            // message. Every expectation is then dropped, so the next loads show the device's real
            // state instead of the failed change.
            if (isAdded() && message != null && !message.isEmpty()) {
                SnackbarUtils.INSTANCE.showError(rootView, getContext(), message, false);
            }
            Log.d(LOG_TAG, "validateSettings: settingsFail, message = " + message);

            // drop pending expectations so loaded data is no longer overridden
            expectedSettings.clear();

            Log.d(LOG_TAG, "validateSettings: clear on settingsFail, expectedSettings = " + expectedSettings);

            expectNightSettings = false;
            Log.d(LOG_TAG, "validateNightSettings: clear on settingsFail");
        }

        @Override
        protected void settingsFinally() {

        }
    }
}
