/*
 * Drives one device row in a device list. It picks a widget kind from the device's compatibility
 * code, loads the last stored status, sensor, fan and filter-care values from the content
 * provider, and subscribes to shared event buses for live updates. It pushes the combined state
 * into a DeviceSummaryHolder. The owner attaches a view holder through update or updateHolder,
 * which wires click handling and, on a first attach, calls wake to start the data subscriptions;
 * sleep and destroy cancel them. Data subscriptions live in asyncSubs and the click subscription
 * in asyncUiSubs, so each group can be stopped on its own. Results are handled on the Android main
 * thread, where they update the cached fields and usually redraw only when the broken or progress
 * state, or the shown value, actually changes.
 */
package com.zalravex.blueairandroid.ui.presenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.data.ZalravexContract;
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.event_busses.DeviceAutoModeUpdatedBus;
import com.zalravex.blueairandroid.event_busses.DeviceFanSpeedUpdatedBus;
import com.zalravex.blueairandroid.event_busses.DeviceFilterUsageUpdateBus;
import com.zalravex.blueairandroid.event_busses.DeviceGaugePrefUpdateBus;
import com.zalravex.blueairandroid.event_busses.DeviceInitUsagePeriodBus;
import com.zalravex.blueairandroid.event_busses.DeviceLinkedBus;
import com.zalravex.blueairandroid.event_busses.DeviceRealtimeDataUpdatedBus;
import com.zalravex.blueairandroid.event_busses.DeviceSensorDataRequestedBus;
import com.zalravex.blueairandroid.event_busses.DeviceStatusUpdatedBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.models.BADeviceCareData;
import com.zalravex.blueairandroid.models.BADeviceSensorData;
import com.zalravex.blueairandroid.models.BADeviceSettingsData;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.services.StompService;
import com.zalravex.blueairandroid.ui.viewholder.DeviceSummaryHolder;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.StringUtils;
import com.github.salomonbrys.kodein.TypesKt;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * One instance per device. It can outlive a view holder: the cached fanData, sensorData, careData
 * and connectionStatus stay in the fields while holders are swapped, and initDeviceViews replays
 * them into each newly attached holder.
 */
public class DeviceSummaryPresenter {

    static final String LOG_TAG = DeviceSummaryPresenter.class.getSimpleName();

    /**
     * Widget kinds handed to the holder. getDeviceWidget only ever yields GAUGE_WIDGET, FAN_WIDGET
     * or NO_WIDGET. PROGRESS_WIDGET is only consulted in isProgress, where it always counts as in
     * progress. OFFLINE_WIDGET appears here only in the IntDef.
     */
    public static final int GAUGE_WIDGET = 0;
    public static final int FAN_WIDGET = 1;
    public static final int PROGRESS_WIDGET = 2;
    public static final int OFFLINE_WIDGET = 3;
    public static final int NO_WIDGET = 4;

    @IntDef({GAUGE_WIDGET, FAN_WIDGET, PROGRESS_WIDGET, OFFLINE_WIDGET, NO_WIDGET,})
    public @interface DeviceWidget {
    }

    private static final String[] DEVICE_STATUS_LIST_COLUMNS = {
            "status"
    };

    /**
     * The checks run in order, so a code accepted by isAware becomes a gauge before the fan checks
     * are tried. Sense, classic without sensor board and joy codes give FAN_WIDGET, and classic
     * with sensor board gives GAUGE_WIDGET. A null device, or a code that matches none of the
     * checks, falls through to NO_WIDGET.
     */
    @DeviceWidget
    static final int getDeviceWidget(BADevice device) {
        @DeviceWidget int deviceWidget = NO_WIDGET;

        if (device != null) {
            int compatibilityCode = device.getDeviceCompatibilityCode();

            if (DeviceUtils.INSTANCE.isAware(compatibilityCode)) {
                deviceWidget = GAUGE_WIDGET;
            } else if (
                    DeviceUtils.INSTANCE.isSense(compatibilityCode) ||
                    DeviceUtils.INSTANCE.isClassicWithoutSensorBoard(compatibilityCode) ||
                    DeviceUtils.INSTANCE.isJoy(compatibilityCode)) {
                deviceWidget = FAN_WIDGET;
            } else if (DeviceUtils.INSTANCE.isClassicWithSensorBoard(compatibilityCode)) {
                deviceWidget = GAUGE_WIDGET;
            }
        }

        return deviceWidget;
    }

    /**
     * Blocking query for the newest stored sensor row of this device, matched by its local
     * database id rather than its uuid. Callers run it on Schedulers.io. It returns null when the
     * table has no row for the device, and the finally block closes the cursor on every path,
     * including a thrown exception.
     */
    private static BADeviceSensorData getSensorData(Context context, BADevice device) {
        Cursor cursor = null;
        try {
            Log.d(LOG_TAG, "getSensorData: deviceId = " + device.deviceUuid);

            // Sensor rows point at the device through device_id, while the two readers below
            // select the device row itself by its primary key _id.
            String where = "device_id =?";
            final String selectionArgs[] = new String[]{String.valueOf(device.deviceDbId)};
            final String[] DEVICE_DATA_AWARE_LIST_COLUMNS = {"device_data._id", "co2", "humidity", "temperature", "voc",
                    "parts_per_million", "date"};

            // The sort argument carries "LIMIT 1" after "date DESC", so the provider returns at
            // most the single latest row instead of the whole history.
            cursor = context.getContentResolver().query(
                    ZalravexContract.DeviceDataEntry.getContentUri(),
                    DEVICE_DATA_AWARE_LIST_COLUMNS,
                    where,
                    selectionArgs,
                    "date DESC LIMIT 1");

            Log.d(LOG_TAG, "getSensorData: count() = " + cursor.getCount());

            // An empty cursor skips this block and ends at the trailing return null, so callers
            // must cope with a null result.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                BADeviceSensorData sensorData = BADeviceSensorData.populateFromCursor(cursor, device.deviceUuid);

                Log.d(LOG_TAG, "getSensorData: sensorData: " + sensorData);
                return sensorData;
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Reads the device's own row from the device table, projecting the settings columns, and
     * builds a BADeviceSettingsData tagged with the uuid and compatibility code. It returns null
     * when no row has that _id. It blocks, so it belongs off the main thread.
     */
    private static BADeviceSettingsData getFanData(Context context, BADevice device) {
        Cursor cursor = null;
        try {
            Log.d(LOG_TAG, "getFanData: deviceId = " + device.deviceUuid);

            String where = "_id =?";
            final String selectionArgs[] = new String[]{String.valueOf(device.deviceDbId)};

            cursor = context.getContentResolver().query(
                    ZalravexContract.DeviceEntry.getContentUri(),
                    BADeviceSettingsData.DEVICE_DATA_SENSE_LIST_COLUMNS,
                    where,
                    selectionArgs,
                    null);

            Log.d(LOG_TAG, "getFanData: count() = " + cursor.getCount());

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                BADeviceSettingsData fanData = BADeviceSettingsData.populateFromCursor(cursor, device.deviceUuid, device.getDeviceCompatibilityCode());

                Log.d(LOG_TAG, "getFanData: fanData: " + fanData);
                return fanData;
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Reads the same device row as getFanData but with the care projection, which yields the
     * stored filter usage and initial usage period. It returns null when the row is missing.
     */
    private static BADeviceCareData getCareData(Context context, BADevice device) {
        Cursor cursor = null;
        try {
            Log.d(LOG_TAG, "getCareData: uuid = " + device.deviceUuid);

            String where = "_id =?";
            final String selectionArgs[] = new String[]{String.valueOf(device.deviceDbId)};

            cursor = context.getContentResolver().query(
                    ZalravexContract.DeviceEntry.getContentUri(),
                    BADeviceCareData.getPROJECTION(),
                    where,
                    selectionArgs,
                    null);

            Log.d(LOG_TAG, "getCareData: count() = " + cursor.getCount());

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                BADeviceCareData careData = BADeviceCareData.populateFromCursor(cursor);

                Log.d(LOG_TAG, "getCareData: careData: " + careData);
                return careData;
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Null until the first update or updateHolder call, and again after destroy. Every redraw goes
     * through hasHolder so that no drawing happens without it.
     */
    @Nullable
    private DeviceSummaryHolder holder;

    /**
     * Receives this device whenever the attached row is clicked; the subscription is set up in
     * registerUiCallbacks.
     */
    @NonNull
    private PublishSubject<BADevice> showDeviceDataBus;
    /**
     * While data updating runs, each emission sends an online-status request for this device over
     * the stomp service.
     */
    @NonNull
    private PublishSubject<Void> statusRequestNotifier;
    /**
     * Only subscribed for gauge widgets. Each emission requests stream data for a period over the
     * stomp service.
     */
    @NonNull
    private PublishSubject<Void> dataRequestNotifier;

    /**
     * Although annotated non-null and assigned once in the constructor, the field is public. For
     * that reason the async callbacks re-check hasDevice and the uuid before they use it.
     */
    @NonNull
    public BADevice device;

    /**
     * Computed once in initDeviceState. It decides which buses registerCallbacks subscribes to,
     * which stored data startDataUpdating loads, and what the holder is asked to draw.
     */
    @DeviceWidget
    int requestedWidget = NO_WIDGET;

    /**
     * "unknown" marks the row as in progress and "ok" as online. Any other non-null value,
     * compared ignoring case, makes isBroken true, while null affects neither isBroken nor
     * isProgress.
     */
    @Nullable
    private String connectionStatus;

    /**
     * Chosen at construction by a factory keyed on the demo preference, so switching demo mode
     * later doesn't change the service an existing presenter uses.
     */
    @NonNull
    private IndoorService indoorService;
    @NonNull private AppConfigService appConfigService;
    @NonNull private StompService stompService;

    /**
     * For fan widgets this starts as a no-data placeholder, not null, because the fan bus filters
     * require fanData != null and each bus event patches one field of the current value.
     */
    @Nullable
    private BADeviceSettingsData fanData;
    @Nullable
    private BADeviceSensorData sensorData;
    @Nullable
    private BADeviceCareData careData;

    /**
     * Set only through update. Every redraw passes it to shouldShowExtraCalibrationUi together
     * with careData and the device.
     */
    private boolean isCalibrationUIAllowed;

    // Flags tracking which of the latest values are still being awaited.
    private boolean waitingForLatestStatus = true;

    // only used for FAN_WIDGET
    private boolean waitingForLatestFanData = true;

    // used for the filter care data
    private boolean waitingForLatestInitUsagePeriod = true;
    /**
     * The initial values here are overwritten: initWaitingStates runs in the constructor and on
     * every start and sets each flag from the widget kind or device capability. Once a flag turns
     * false, no callback sets it true again until the next startDataUpdating.
     */
    private boolean waitingForLatestFilterUsage = true;

    /**
     * Holds every data subscription. Its hasSubscriptions doubles as the "already running" check
     * in wake. clear unsubscribes all members but leaves the composite usable, so it can be
     * refilled on the next start.
     */
    @NonNull
    private CompositeSubscription asyncSubs = new CompositeSubscription();
    /**
     * Holds only the click subscription. Keeping it separate from asyncSubs means swapping holders
     * doesn't stop data updates, and sleeping doesn't drop click handling.
     */
    @NonNull
    private CompositeSubscription asyncUiSubs = new CompositeSubscription();

    /**
     * Resolves the services from the Kodein container, stores the buses and device, then derives
     * the widget and waiting flags. No holder is attached yet, so nothing loads or subscribes
     * until a holder arrives through update or updateHolder.
     */
    public DeviceSummaryPresenter(@NonNull PublishSubject<BADevice> showDeviceDataBus,
                                  @NonNull PublishSubject<Void> statusRequestNotifier,
                                  @NonNull PublishSubject<Void> dataRequestNotifier,
                                  @NonNull BADevice device) {

        this.indoorService = Zalravex.getKodein().Factory(TypesKt.TT(Boolean.class), TypesKt.TT(IndoorService.class), null).invoke(PreferenceHelper.isDemo());
        this.appConfigService = Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null);
        this.stompService = Zalravex.getKodein().Instance(TypesKt.TT(StompService.class), null);

        this.showDeviceDataBus = showDeviceDataBus;
        this.statusRequestNotifier = statusRequestNotifier;
        this.dataRequestNotifier = dataRequestNotifier;
        this.device = device;

        // Must come after the device assignment, because initDeviceState reads the device's
        // compatibility code and uuid.
        initDeviceState();
    }

    @Nullable
    public DeviceSummaryHolder getHolder() {
        return holder;
    }

    /**
     * Starts updating only when nothing is running, the device is valid and a holder is attached.
     * A second wake in a row does nothing, because startDataUpdating always leaves at least the
     * status bus subscription in asyncSubs.
     */
    public void wake() {
        Log.d(LOG_TAG, "WAKE");

        if (!asyncSubs.hasSubscriptions() && hasDevice() && hasHolder()) {
            startDataUpdating();
        }
    }

    /**
     * Cancels all data subscriptions but keeps the holder, its click handler and the cached
     * values. A later wake resets the waiting flags and loads everything again.
     */
    public void sleep() {
        Log.d(LOG_TAG, "SLEEP");

        stopDataUpdating();
    }

    /**
     * Stops data updates and drops the holder. After this, wake does nothing until update or
     * updateHolder attaches a holder again.
     */
    public void destroy() {
        Log.d(LOG_TAG, "DESTROY");

        stopDataUpdating();

        this.holder = null;
    }

    // since this is the way we keep the presenter up-to-date,
    // we need to set whether or not it's calibrating
    public void update(@NonNull DeviceSummaryHolder nuHolder, boolean nuIsCalibrationUIAllowed) {
        // The comparison has to happen before the field is overwritten. For example, a stored
        // false and an incoming true give calibrationChange true, which forces a redraw even when
        // the same holder is passed back in.
        final boolean calibrationChange = isCalibrationUIAllowed != nuIsCalibrationUIAllowed;
        // ok now set the value for isCalibrating
        isCalibrationUIAllowed = nuIsCalibrationUIAllowed;

        updateHolder(nuHolder, calibrationChange);
    }

    /**
     * Same as update without a calibration change, so passing the holder that is already attached
     * does nothing at all.
     */
    public void updateHolder(@NonNull DeviceSummaryHolder nuHolder) {
        updateHolder(nuHolder, false);
    }

    /**
     * Handles three cases. If the holder is unchanged, it redraws only when the flag argument
     * forces it. If the argument is null despite the annotation, it drops click handling and
     * sleeps. If the holder is new, it draws the full cached state and rewires the click. When one
     * holder is swapped for another, the running data subscriptions keep going and simply draw to
     * the new holder, because they read this.holder each time.
     */
    private void updateHolder(@NonNull DeviceSummaryHolder nuHolder, boolean isCalibrating) {
        @Nullable DeviceSummaryHolder oldHolder = this.holder;
        this.holder = nuHolder;

        Log.d(LOG_TAG, "updateHolder: uuid = " + device.deviceUuid + ", change = " + (oldHolder != this.holder) + ", oldHolder = " + oldHolder + ", holder = " + this.holder);

        if (oldHolder == this.holder) {
            // do nothing if the holder hasn't changed unless explicit
            if (isCalibrating) {
                updateWidget();
            }
        } else if (this.holder == null) {
            // clear the holder
            clearUiCallbacks();
            sleep();
        } else {
            // A freshly attached holder gets initDeviceViews with the full cached state, not
            // updateWidget, so it can set up its views for the requested widget before later
            // incremental redraws.
            this.holder.initDeviceViews(requestedWidget, isBroken(), isProgress(), device, careData, sensorData, fanData, DeviceUtils.INSTANCE.shouldShowExtraCalibrationUi(careData, isCalibrationUIAllowed, device));

            registerUiCallbacks();

            // Only a move from no holder to a holder starts data updating; swapping one holder for
            // another leaves the current subscriptions in place.
            if (oldHolder == null) {
                // we have a new holder, wake up!
                wake();
            }
        }
    }

    /**
     * The order matters. The flags are reset first, then registerCallbacks clears asyncSubs and
     * adds the bus subscriptions; anything added before that call would be wiped. Next come the
     * request notifiers, then the stored reads, then the network fetches. The fetches' completion
     * callbacks only log. What gets drawn comes from the stored reads and the bus subscriptions,
     * which update the fields and redraw.
     */
    private void startDataUpdating() {
        if (hasDevice()) {
            // Resetting to "unknown" makes isProgress true until a stored or live status arrives,
            // so the row shows loading after each wake.
            connectionStatus = "unknown";
            initWaitingStates();

            registerCallbacks();

            // before we get the latest data, allow a request to be made
            asyncSubs.add(statusRequestNotifier.subscribeOn(Schedulers.computation())
                    .subscribe(
                            unused -> {
                                if (hasDevice()) {
                                    Log.d(LOG_TAG, "requestDeviceOnlineStatus");
                                    stompService.requestDeviceOnlineStatus(device.deviceUuid);
                                }
                            },
                            throwable -> Log.w(LOG_TAG, "statusRequestNotifier failed", throwable)));

            // Stream data requests matter only to gauge widgets, so fan and other rows never
            // subscribe to dataRequestNotifier.
            if (isRequestedWidget(GAUGE_WIDGET)) {
                asyncSubs.add(dataRequestNotifier.subscribeOn(Schedulers.computation())
                        .subscribe(
                                unused -> {
                                    if (hasDevice() && indoorService != null) {
                                        stompService.requestDeviceStreamDataForPeriod(device.deviceUuid);
                                    }
                                },
                                throwable -> Log.w(LOG_TAG, "dataRequestNotifier failed", throwable)));
            }

            // first attempt to get the last known device status
            if (waitingForLatestStatus) {
                // This is always true here because initWaitingStates just reset it. The stored
                // status gives the row something to show before a live status reaches the status
                // bus.
                attemptUpdateFromLastConnectionStatus();
            }

            // The stored care row is read first for an immediate value, then fresh values are
            // fetched only for the parts this device supports. Each fetch times out after 60 units
            // of AsyncUtils.DEFAULT_TIMEOUT_UNIT, and both success and failure are only logged.
            if (waitingForLatestFilterUsage || waitingForLatestInitUsagePeriod) {
                attemptUpdateFromLastCareData();

                // and then keep updating with changes
                if (waitingForLatestInitUsagePeriod) {
                    indoorService.fetchInitUsagePeriodAsync(device.deviceUuid)
                            .subscribeOn(Schedulers.computation())
                            .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                            .subscribe(
                                    () -> Log.d(LOG_TAG, "fetchInitUsagePeriodAsync success"),
                                    throwable -> Log.e(LOG_TAG, "fetchInitUsagePeriodAsync fail", throwable));
                }
                if (waitingForLatestFilterUsage) {
                    indoorService.fetchFilterUsageAsync(device.deviceUuid)
                            .subscribeOn(Schedulers.computation())
                               .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                            .subscribe(
                                    () -> Log.d(LOG_TAG, "fetchFilterUsageAsync success " + device.deviceUuid),
                                    throwable -> Log.e(LOG_TAG, "fetchFilterUsageAsync fail " + device.deviceUuid, throwable));
                }
            }

            // the gauge still needs to know about the snapshot, the fan doesnt't
            if ((requestedWidget == GAUGE_WIDGET) ||
                    (waitingForLatestFanData && (requestedWidget == FAN_WIDGET))) {

                // For fan widgets, initWaitingStates has just set waitingForLatestFanData to true,
                // so at this point the outer condition holds for every gauge or fan row. Other
                // widget kinds load no sensor or fan data.
                if (requestedWidget == GAUGE_WIDGET) {
                    // and then keep updating with changes
                    attemptUpdateFromLastSensorData();
                    indoorService.fetchDeviceSensorDataLatestAsync(device.deviceUuid)
                            .subscribeOn(Schedulers.computation())
                               .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                            .subscribe(
                                    () -> Log.d(LOG_TAG, "fetchDeviceSensorDataLatestAsync success"),
                                    throwable -> Log.e(LOG_TAG, "fetchDeviceSensorDataLatestAsync fail", throwable));
                } else {
                    // Fan rows show the stored settings row first, then refresh the fan speed and
                    // the mode from the network. Live changes arrive through the fan, auto-mode
                    // and linked buses.
                    attemptUpdateFromLastFanData();
                    indoorService.fetchFanSpeedAsync(device.deviceUuid)
                            .subscribeOn(Schedulers.computation())
                               .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                            .subscribe(
                                    () -> Log.d(LOG_TAG, "fetchFanSpeedAsync success"),
                                    throwable -> Log.e(LOG_TAG, "fetchFanSpeedAsync fail", throwable));
                    indoorService.fetchDeviceModeAsync(device.deviceUuid)
                            .subscribeOn(Schedulers.computation())
                               .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                            .subscribe(
                                    () -> Log.d(LOG_TAG, "fetchDeviceModeAsync success"),
                                    throwable -> Log.e(LOG_TAG, "fetchDeviceModeAsync fail", throwable));
                }
            }
        }
    }

    /**
     * Only data subscriptions are cancelled here; asyncUiSubs keeps the click handler.
     */
    private void stopDataUpdating() {
        Log.d(LOG_TAG, "stopDataUpdating");

        this.asyncSubs.clear();
    }

    /**
     * Clearing first means that attaching holders repeatedly never stacks click handlers. The
     * method dereferences holder, so it is only called from the new-holder branch of updateHolder.
     */
    private void registerUiCallbacks() {
        clearUiCallbacks();

        Log.d(LOG_TAG, "registerUiCallbacks");

        // setup item click handlers
        asyncUiSubs.add(holder.onClick.asObservable()
                .subscribe(
                        unused -> {
                            Log.d(LOG_TAG, "onClick " + device);
                            if (device != null) {
                                // Publishes the whole device on click, leaving navigation to
                                // whoever listens on showDeviceDataBus.
                                showDeviceDataBus.onNext(device);
                            }
                        },
                        throwable -> Log.e(LOG_TAG, "holder.onClick error", throwable)));
    }

    private void clearUiCallbacks() {
        Log.d(LOG_TAG, "clearUiCallbacks");

        asyncUiSubs.clear();
    }

    /**
     * Clears asyncSubs before adding, which is why startDataUpdating calls this before adding
     * anything else. The buses carry events for every device, so each subscription filters by this
     * device's uuid and then hops to the main thread before it touches any field. The status and
     * init-usage-period subscriptions are always added; the others depend on filter or sensor
     * capability and on the widget kind.
     */
    private void registerCallbacks() {
        asyncSubs.clear();

        // Any non-empty status from the bus is applied and stops the wait, not only "ok". After
        // that, a slower stored read in attemptUpdateFromLastConnectionStatus is ignored, so it
        // can't overwrite the live value.
        asyncSubs.add(
                DeviceStatusUpdatedBus.getInstance().getAsync()
                        .filter(response -> hasDevice() && MiscUtils.equals(device.deviceUuid, response.uuid))
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    Log.d(LOG_TAG, "DeviceStatusUpdatedBus response = " + response);

                                    if (hasDevice() && response.status != null && !response.status.isEmpty()) {
                                        if (MiscUtils.equals(device.deviceUuid, response.uuid)) {
                                            // we received a good status, so no need to keep checking
                                            waitingForLatestStatus = false;

                                            Log.d(LOG_TAG, "DeviceStatusUpdatedBus, uuid = " + device.deviceUuid + ", status = " + response.status);
                                            onConnectionStatusSuccess(response.status);
                                        }
                                    }
                                },
                                throwable -> Log.e(LOG_TAG, "statusRequestNotifier failed", throwable)));

        // INIT USAGE PERIOD
        asyncSubs.add(
                DeviceInitUsagePeriodBus.getAsync()
                        .filter(response -> hasDevice() && response != null &&
                                MiscUtils.equals(device.deviceUuid, response.deviceUUID))
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> {
                                    // The flag stays true only while it was true and the value is
                                    // empty. For example, "" keeps waiting, while "30" ends the
                                    // wait for good. Passing null for the filter usage means only
                                    // the initial usage period can change here, and
                                    // onCareDataUpdateSuccess ignores empty values.
                                    waitingForLatestInitUsagePeriod = waitingForLatestInitUsagePeriod && !StringUtils.isNonEmpty(response.initUsagePeriod);
                                    onCareDataUpdateSuccess(null, response.initUsagePeriod);
                                },
                                throwable -> Log.e(LOG_TAG, "DeviceInitUsagePeriodBus fail", throwable)));

        // FILTER USAGE
        if (DeviceUtils.INSTANCE.isDeviceWithFilter(device.getDeviceCompatibilityCode())) {
            // Devices without a filter never get filter usage updates; initWaitingStates likewise
            // leaves waitingForLatestFilterUsage false for them.
            asyncSubs.add(
                    DeviceFilterUsageUpdateBus.getInstance().getAsync()
                            .filter(response -> hasDevice() && response != null &&
                                    MiscUtils.equals(device.deviceUuid, response.deviceUUID))
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    response -> {
                                        Log.d(LOG_TAG, "DeviceFilterUsageUpdateBus success, response = " + response);

                                        // The same one-way rule as the initial usage period: a
                                        // non-empty filter usage ends the wait, and an empty one
                                        // leaves the flag as it was.
                                        waitingForLatestFilterUsage = waitingForLatestFilterUsage && !StringUtils.isNonEmpty(response.deviceFilterUsage);
                                        onCareDataUpdateSuccess(response.deviceFilterUsage, null);
                                    },
                                    throwable -> Log.e(LOG_TAG, "DeviceFilterUsageUpdateBus fail", throwable)));
        }

        // SENSOR DATA
        if (DeviceUtils.isDeviceWithSensor(device.getDeviceCompatibilityCode())) {
            // This subscription has no uuid filter. Any emission re-reads this device's stored
            // sensor row, and the value is used only for logging.
            asyncSubs.add(DeviceSensorDataRequestedBus.getInstance().listen()
                    .observeOn(Schedulers.computation())
                    .subscribe(
                            value -> {
                                Log.d(LOG_TAG, "DeviceSensorDataRequestedBus value = " + value.deviceUUID);
                                attemptUpdateFromLastSensorData();
                            },
                            throwable -> Log.e(LOG_TAG, "DeviceSensorDataRequestedBus fail", throwable)));
        }

        // Gauge rows follow live sensor data and gauge preference changes; fan rows follow the fan
        // speed, auto-mode and linked buses below.
        if (requestedWidget == GAUGE_WIDGET) {
            // broadcasts with live data
            asyncSubs.add(
                    DeviceRealtimeDataUpdatedBus.getInstance().getDataStream()
                            .subscribeOn(Schedulers.computation())
                            .filter(sensorData -> hasDevice() && sensorData != null &&
                                    MiscUtils.equals(device.deviceUuid, sensorData.uuid) &&
                                    sensorData.hasData())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    sensorData -> {
                                        Log.d(LOG_TAG, "DeviceRealtimeDataUpdatedBus success, data = " + sensorData);
                                        if (hasDevice() && sensorData != null &&
                                                MiscUtils.equals(device.deviceUuid, sensorData.uuid) &&
                                                sensorData.hasData()) {
                                            onSensorDataSuccess(sensorData);
                                        }
                                    },
                                    throwable -> Log.e(LOG_TAG, "DeviceRealtimeDataUpdatedBus fail", throwable)));

            // Any preference change for this uuid just redraws with the current cached state; no
            // data is re-read.
            asyncSubs.add(
                    DeviceGaugePrefUpdateBus.getInstance().getAsync()
                            .observeOn(AndroidSchedulers.mainThread())
                            .filter(response -> hasDevice() && MiscUtils.equals(device.deviceUuid, response.uuid))
                            .subscribe(response -> updateWidget(),
                                    throwable -> Log.d(LOG_TAG, "Demo Gauge Update Fail")));
        } else if (requestedWidget == FAN_WIDGET) {
            // broadcasts with live data

            asyncSubs.add(
                    DeviceFanSpeedUpdatedBus.getInstance().getAsync()
                            .subscribeOn(Schedulers.computation())
                            .observeOn(Schedulers.computation())
                            .filter(response -> hasDevice() && fanData != null &&
                                    MiscUtils.equals(device.deviceUuid, response.uuid))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    response -> {
                                        Log.d(LOG_TAG, "DeviceFanSpeedUpdatedBus success, data = " + response);
                                        if (hasDevice() && fanData != null &&
                                                MiscUtils.equals(device.deviceUuid, response.uuid)) {
                                            // Each fan bus event patches one field of the current
                                            // fanData (speed here, auto mode and linked uuid
                                            // below) and hands the patched copy to
                                            // onFanDataSuccess, which decides whether to redraw.
                                            BADeviceSettingsData newFanData = fanData.updateFanSpeed(response.fanSpeed);

                                            // Same rule in all three fan buses: once a patched
                                            // value reports data, waiting ends and doesn't
                                            // restart. That also stops
                                            // attemptUpdateFromLastFanData from applying an older
                                            // stored row.
                                            if (waitingForLatestFanData) {
                                                this.waitingForLatestFanData = !newFanData.hasData();
                                            }
                                            onFanDataSuccess(newFanData);
                                        }
                                    },
                                    throwable -> Log.e(LOG_TAG, "DeviceAutoModeUpdatedBus fail", throwable)));

            asyncSubs.add(
                    DeviceAutoModeUpdatedBus.getInstance().getAsync()
                            .subscribeOn(Schedulers.computation())
                            .observeOn(Schedulers.computation())
                            .filter(response -> hasDevice() && fanData != null &&
                                    MiscUtils.equals(device.deviceUuid, response.uuid))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    response -> {
                                        Log.d(LOG_TAG, "DeviceAutoModeUpdatedBus success, data = " + response);
                                        if (hasDevice() && fanData != null &&
                                                MiscUtils.equals(device.deviceUuid, response.uuid)) {
                                            BADeviceSettingsData newFanData = fanData.updateAutoMode(response.autoMode);

                                            if (waitingForLatestFanData) {
                                                this.waitingForLatestFanData = !newFanData.hasData();
                                            }
                                            onFanDataSuccess(newFanData);
                                        }
                                    },
                                    throwable -> Log.e(LOG_TAG, "DeviceAutoModeUpdatedBus fail", throwable)));

            asyncSubs.add(
                    DeviceLinkedBus.getInstance().listen()
                            .subscribeOn(Schedulers.computation())
                            .observeOn(Schedulers.computation())
                            .filter(response -> hasDevice() && fanData != null &&
                                    MiscUtils.equals(device.deviceUuid, response.uuid))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    response -> {
                                        Log.d(LOG_TAG, "DeviceLinkedBus success, data = " + response);
                                        if (hasDevice() && fanData != null &&
                                                MiscUtils.equals(device.deviceUuid, response.uuid)) {
                                            BADeviceSettingsData newFanData = fanData.updateLinkedUuid(response.linkedUuid);

                                            if (waitingForLatestFanData) {
                                                this.waitingForLatestFanData = !newFanData.hasData();
                                            }
                                            onFanDataSuccess(newFanData);
                                        }
                                    },
                                    throwable -> Log.e(LOG_TAG, "DeviceLinkedBus fail", throwable)));
        }
    }

    private boolean isRequestedWidget(@DeviceWidget int widget) {
        return widget == requestedWidget;
    }

    /**
     * Every async callback re-checks this, because the device must be non-null and report itself
     * valid before its uuid is compared or used in a request.
     */
    private boolean hasDevice() {
        return device != null && device.isValid();
    }

    private boolean hasHolder() {
        return holder != null;
    }

    private boolean hasSensorData() {
        return (sensorData != null) && sensorData.hasData();
    }

    private boolean hasFanData() {
        return (fanData != null) && fanData.hasData();
    }

    /**
     * A row is broken if any of three things holds: a known status other than ok or unknown; a
     * gauge with no sensor data; or a fan with no data after waiting has ended. For example,
     * "offline" is broken, while "unknown" and null are not broken on status alone. A gauge
     * without data is both broken and in progress, but for a fan the two states are exclusive and
     * switch on waitingForLatestFanData.
     */
    private boolean isBroken() {
        String msg = "isBroken: connectionStatus = " + connectionStatus;
        if (isRequestedWidget(GAUGE_WIDGET)) {
            msg += ", GAUGE_WIDGET,  hasSensorData() = " + hasSensorData();
        } else if (isRequestedWidget(FAN_WIDGET)) {
            msg += ", FAN_WIDGET,  hasFanData() = " + hasFanData() + ", waitingForLatestFanData = " + waitingForLatestFanData;
        }

        Log.d(LOG_TAG, msg);

        return
                // if we know the device is offline, then it's broken
                (connectionStatus != null && !"ok".equalsIgnoreCase(connectionStatus) && !"unknown".equalsIgnoreCase(connectionStatus)) ||

                        // if this is a GAUGE_WIDGET with no sensor data
                        (isRequestedWidget(GAUGE_WIDGET) && !hasSensorData()) ||

                        // if this is a FAN_WIDGET with no fan data
                        (isRequestedWidget(FAN_WIDGET) && !hasFanData() && !waitingForLatestFanData);
    }

    /**
     * True for PROGRESS_WIDGET, for an "unknown" status, for a gauge without sensor data, or for a
     * fan without data while still waiting. For example, a fan row whose status is "ok" and whose
     * placeholder has no data stays in progress until a bus value or a stored row arrives.
     */
    private boolean isProgress() {
        return
                // if this is a perpetual PROGRESS_WIDGET
                isRequestedWidget(PROGRESS_WIDGET) ||

                        // if the connection status is unknown, then it's in progress
                        (connectionStatus != null && "unknown".equalsIgnoreCase(connectionStatus)) ||

                        // if this is a GAUGE_WIDGET with no sensor data
                        (isRequestedWidget(GAUGE_WIDGET) && !hasSensorData()) ||

                        // if we're waiting and this is a FAN_WIDGET with no fan data
                        (isRequestedWidget(FAN_WIDGET) && !hasFanData() && waitingForLatestFanData);
    }

    /**
     * The status wait always restarts. The fan wait restarts only for fan widgets, the
     * filter-usage wait only for filter devices, and the initial usage period wait only for sensor
     * devices. A flag that starts false makes startDataUpdating skip that fetch entirely.
     */
    @SuppressLint("CheckResult")
    private void initWaitingStates() {
        this.waitingForLatestStatus = true;
        this.waitingForLatestFanData = isRequestedWidget(FAN_WIDGET);
        this.waitingForLatestFilterUsage = DeviceUtils.INSTANCE.isDeviceWithFilter(device.getDeviceCompatibilityCode());
        this.waitingForLatestInitUsagePeriod = DeviceUtils.isDeviceWithSensor(device.getDeviceCompatibilityCode());
    }

    /**
     * Runs once from the constructor. It fixes the widget kind and starts the row as unknown
     * status with no sensor data, so the first draw shows progress.
     */
    private void initDeviceState() {
        requestedWidget = getDeviceWidget(device);
        connectionStatus = "unknown";
        this.sensorData = null;

        if (isRequestedWidget(FAN_WIDGET)) {
            // The placeholder carries the uuid and compatibility code but no data, so hasFanData
            // stays false while the fan buses still accept patches.
            fanData = BADeviceSettingsData.createNoData(device.deviceUuid, device.getDeviceCompatibilityCode());
        } else {
            fanData = null;
        }

        initWaitingStates();
    }

    /**
     * Reads the stored sensor row on Schedulers.io and delivers it on the main thread. When the
     * app config asks for it, the VOC value is rescaled against the configured breakpoint and a
     * new object is built with that VOC and every other field copied. The method needs an attached
     * holder to get a context.
     */
    @SuppressLint("CheckResult")
    private void attemptUpdateFromLastSensorData() {
        // The background query runs with the application context taken from the holder.
        Context appContext = holder.getContext().getApplicationContext();

        asyncSubs.add(
                Single.fromCallable(() -> {
                    BADeviceSensorData sensorData = getSensorData(appContext, device);

                    if (appConfigService.shouldBottomScaleVoc()) {
                        float vocScaled = (float) SensorRangeUtils.bottomScaleVoc(sensorData.voc, appConfigService.getVocBottomScaleBreakpoint());

                        sensorData =
                                new BADeviceSensorData(sensorData.uuid, sensorData.ppm, sensorData.co2, vocScaled, sensorData.temp, sensorData.humidity, sensorData.date);

                    }
                    return sensorData;
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                deviceSensorData -> {
                                    Log.d(LOG_TAG, "attemptUpdateFromLastSensorData success: " + deviceSensorData + ", my device = " + device);
                                    onSensorDataSuccess(deviceSensorData);
                                },
                                throwable -> Log.e(LOG_TAG, "attemptUpdateFromLastSensorData failed", throwable)));
    }

    /**
     * The old broken state and value are captured before assigning, because isBroken reads
     * sensorData. The widget redraws when the holder shows a different widget kind, when broken
     * flips, or when a gauge's value changed. For example, the first data for a gauge moves broken
     * from true to false and triggers a redraw.
     */
    private void onSensorDataSuccess(@Nullable BADeviceSensorData newSensorData) {
        boolean oldIsBroken = isBroken();
        @Nullable BADeviceSensorData oldSensorData = sensorData;
        sensorData = newSensorData;

        Log.d(LOG_TAG, "onSensorDataSuccess: device = " + device + ", newSensorData = " + newSensorData + ", hasSensorData() = " + hasSensorData());

        if (
            // if it's a different widget
                !holder.isActiveWidget(requestedWidget) ||

                        // or if it's a broken/not broken change
                        isBroken() != oldIsBroken ||

                        // or if it's a GAUGE_WIDGET that needs a value update
                        (holder.isActiveWidget(GAUGE_WIDGET) && !MiscUtils.equals(oldSensorData, newSensorData))) {

            updateWidget();
        }
    }

    /**
     * Reads the stored online status on Schedulers.io and applies it on the main thread only while
     * still waiting. Only "ok" ends the wait here, so a stored non-ok value is shown but stays
     * replaceable. A live bus status that lands first turns waiting off, so this read then does
     * nothing.
     */
    @SuppressLint("CheckResult")
    private void attemptUpdateFromLastConnectionStatus() {
        holder.getContext();

        asyncSubs.add(
                Single.fromCallable(() -> indoorService.getDeviceOnlineStatus(device.deviceUuid))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(newConnectionStatus -> {
                            Log.d(LOG_TAG, "attemptUpdateFromLastConnectionStatus success: " + newConnectionStatus + ", waitingForLatestStatus = " + waitingForLatestStatus + ", my device = " + device);
                            if (waitingForLatestStatus) {
                                if ("ok".equalsIgnoreCase(newConnectionStatus)) {
                                    waitingForLatestStatus = false;
                                }
                                onConnectionStatusSuccess(newConnectionStatus);
                            }
                        }, throwable -> Log.e(LOG_TAG, "attemptUpdateFromLastConnectionStatus failed", throwable)));

    }

    /**
     * Broken and progress are snapshotted before the status is changed, and a redraw happens only
     * when either one flips. For example, "unknown" to "ok" on a gauge row that already has data
     * turns progress from true to false and redraws; "ok" to "OK" changes nothing.
     */
    private void onConnectionStatusSuccess(@Nullable String newConnectionStatus) {
        boolean oldIsBroken = isBroken();
        boolean oldIsProgress = isProgress();
        String oldConnectionStatus = connectionStatus;
        connectionStatus = newConnectionStatus;

        Log.d(LOG_TAG, "onConnectionStatusSuccess: uuid = " + device.deviceUuid + ", newConnectionStatus = " + newConnectionStatus + ", oldConnectionStatus = " + oldConnectionStatus);

        if ((oldIsBroken != isBroken()) || (oldIsProgress != isProgress())) {
            Log.d(LOG_TAG, "onConnectionStatusSuccess: updateWidget");
            updateWidget();
        }
    }

    /**
     * Applies the stored settings row only while still waiting, only for this uuid, and only when
     * the row has data. That way, a live bus value that arrived first isn't overwritten by an
     * older stored one. This path leaves the waiting flag unchanged.
     */
    @SuppressLint("CheckResult")
    private void attemptUpdateFromLastFanData() {
        Context appContext = holder.getContext();

        asyncSubs.add(
                Single.fromCallable(() -> getFanData(appContext, device))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                newDeviceFanData -> {
                                    Log.d(LOG_TAG, "attemptUpdateFromLastFanData success: " + newDeviceFanData + ", my device = " + device);

                                    if (waitingForLatestFanData &&
                                            hasDevice() &&
                                            newDeviceFanData != null &&
                                            MiscUtils.equals(device.deviceUuid, newDeviceFanData.uuid) &&
                                            newDeviceFanData.hasData()) {
                                        onFanDataSuccess(newDeviceFanData);
                                    }
                                },
                                throwable -> Log.e(LOG_TAG, "attemptUpdateFromLastFanData failed", throwable)));

    }

    /**
     * Applies the stored care row only while either care wait is still open and the row belongs to
     * this device and has data. Both stored values go through the same merge as the bus values.
     */
    @SuppressLint("CheckResult")
    private void attemptUpdateFromLastCareData() {
        Context appContext = holder.getContext();

        asyncSubs.add(
                Single.fromCallable(() -> getCareData(appContext, device))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                newCareData -> {
                                    Log.d(LOG_TAG, "attemptUpdateFromLastCareData success: " + newCareData + ", my device = " + device);

                                    if ((waitingForLatestInitUsagePeriod || waitingForLatestFilterUsage) &&
                                            hasDevice() &&
                                            newCareData != null &&
                                            MiscUtils.equals(device.deviceUuid, newCareData.deviceUuid) &&
                                            newCareData.hasData()) {
                                        onCareDataUpdateSuccess(newCareData.deviceFilterUsage, newCareData.deviceInitUsagePeriod);
                                    }
                                },
                                throwable -> Log.e(LOG_TAG, "attemptUpdateFromLastCareData failed", throwable)));

    }

    /**
     * Works like onSensorDataSuccess but for fan rows. The old broken state and value are taken
     * before assigning, and a redraw happens on a widget mismatch, a broken flip, or a changed
     * value on an active fan widget.
     */
    private void onFanDataSuccess(@Nullable BADeviceSettingsData newFanData) {
        boolean oldIsBroken = isBroken();
        @Nullable BADeviceSettingsData oldFanData = fanData;
        fanData = newFanData;

        Log.d(LOG_TAG, "onFanDataSuccess: device = " + device + ", newFanData = " + newFanData + ", hasSettingsData() = " + hasFanData());
        Log.d(LOG_TAG, "onFanDataSuccess: requestedWidget = " + requestedWidget + ", isActiveWidget() = " + holder.isActiveWidget(requestedWidget) + ", isBroken() = " + isBroken() + ", fan data changed = " + !MiscUtils.equals(oldFanData, newFanData));

        if (
            // if it's a different widget
                !holder.isActiveWidget(requestedWidget) ||

                        // or if it's a broken/not broken change
                        oldIsBroken != isBroken() ||

                        // or if it's a FAN_WIDGET that needs a value update
                        (holder.isActiveWidget(FAN_WIDGET) && !MiscUtils.equals(oldFanData, newFanData))) {

            updateWidget();
        }
    }

    /**
     * Merges one or both care values into careData, ignoring null or empty arguments and equal
     * values. For example, with careData null, ("40", null) creates a record holding filter usage
     * "40" and redraws; a later ("40", null) changes nothing and doesn't redraw. One call redraws
     * at most once, even when both values change.
     */
    private void onCareDataUpdateSuccess(@Nullable String filterUsage, @Nullable String initUsagePeriod) {
        boolean change = false;

        if (StringUtils.INSTANCE.isNonEmpty(filterUsage)) {
            if (careData != null && !MiscUtils.equals(filterUsage, careData.deviceFilterUsage)) {
                change = true;
                careData = careData.copy(careData.deviceUuid, filterUsage, careData.deviceInitUsagePeriod);
            } else if (careData == null) {
                change = true;
                careData =
                        new BADeviceCareData(device.deviceUuid, filterUsage, null);
            }
        }

        if (StringUtils.INSTANCE.isNonEmpty(initUsagePeriod)) {
            if (careData != null && !MiscUtils.equals(initUsagePeriod, careData.deviceInitUsagePeriod)) {
                change = true;
                careData = careData.copy(careData.deviceUuid, careData.deviceFilterUsage, initUsagePeriod);
            } else if (careData == null) {
                change = true;
                careData = new BADeviceCareData(device.deviceUuid, null, initUsagePeriod);
            }
        }

        if (change) {
            updateWidget();
        }

        Log.d(LOG_TAG, "onCareDataUpdateSuccess: change = " + change + ", filterUsage = " + filterUsage + ", initUsagePeriod = " + initUsagePeriod +
                ", ,  careData = " + careData);
    }

    /**
     * Pushes the full cached state every time rather than a diff. Without a holder it does
     * nothing, so callbacks that outlive a detach can't draw.
     */
    private void updateWidget() {
        if (hasHolder()) {
            Log.d(LOG_TAG, "updateWidget, uuid = " + device.deviceUuid + ", requestedWidget = " + requestedWidget + ", isCalibrationUIAllowed = " + isCalibrationUIAllowed + ", careData = " + careData);
            holder.updateWidget(requestedWidget, isBroken(), isProgress(), device, careData, sensorData, fanData, DeviceUtils.INSTANCE.shouldShowExtraCalibrationUi(careData, isCalibrationUIAllowed, device));
        }
    }

    /**
     * Called from outside: fetches the fan speed, then on the main thread re-reads the stored
     * settings row and draws it directly. The local fanData shadows the field, so the cached field
     * keeps its old value for later redraws. This subscription isn't added to asyncSubs, so sleep
     * and destroy don't cancel it; the hasHolder check guards the redraw.
     */
    @SuppressLint("CheckResult")
    public void fetchFanSpeedsAsync(Context context) {
        Log.d(LOG_TAG, "STARTS ATTEMPT AT FETCH FANSPEED ASYNC");

        indoorService.fetchFanSpeedAsync(device.deviceUuid)
                .subscribeOn(Schedulers.computation())
                .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        () -> {
                            Log.d(LOG_TAG, "fetchFanSpeedAsync success");

                            BADeviceSettingsData fanData = getFanData(context, device);
                            Log.d(LOG_TAG, "Fan Data is: " + fanData);

                            if (hasHolder()) {
                                holder.updateWidget(requestedWidget,
                                        isBroken(), isProgress(), device, careData, sensorData,
                                        fanData, DeviceUtils.INSTANCE.shouldShowExtraCalibrationUi(careData, isCalibrationUIAllowed, device));
                            }

                        },
                        throwable -> Log.e(LOG_TAG, "fetchFanSpeedAsync fail", throwable));
    }
}
