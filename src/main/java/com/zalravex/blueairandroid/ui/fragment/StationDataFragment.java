/*
 * Shows outdoor air-quality data for one station: a list of the latest sensor readings plus a
 * graph of monthly history for one chosen property. Two cursor loaders query the location-data
 * content URI, one for FASTEST-aggregation rows (latest readings) and one for MONTH rows (graph
 * points), and onLoadFinished pushes their results into the adapter. On each resume the fragment
 * registers a broadcast receiver, subscribes to the adapter and dialog buses, and starts server
 * fetches. When the receiver reports that a fetch for this station finished, it marks that half as
 * fetched and restarts the matching loader. A loading indicator stays up until both halves have
 * data or have finished fetching, and onPause drops the receiver and all subscriptions.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import com.zalravex.blueairandroid.event_busses.LoadingIndicatorBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.helpers.TemperatureHelper;
import com.zalravex.blueairandroid.models.BAStation;
import com.zalravex.blueairandroid.models.BAStationData;
import com.zalravex.blueairandroid.notifiers.OutdoorDataBroadcastReceiver;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.services.OutdoorService;
import com.zalravex.blueairandroid.ui.adapter.StationDataAdapter;
import com.zalravex.blueairandroid.ui.fragment.dialog.InfoDialogFragment;
import com.zalravex.blueairandroid.ui.view.HeightFitLayoutManager;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.StringUtils;
import com.zalravex.blueairandroid.utilities.TimeUtils;
import com.github.salomonbrys.kodein.TypesKt;
import com.shinobicontrols.charts.Data;
import com.shinobicontrols.charts.DataPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public class StationDataFragment extends BaseNavFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String LOG_TAG = "StationDataFragment";
    public static final String TAG = StationDataFragment.class.getSimpleName();
    /**
     * Argument key for the parcelable station; the key is absent when newInstance was given null,
     * leaving station null.
     */
    private static final String STATION_KEY = "station";

    private AnalyticsService analyticsService = Zalravex.getKodein()
            .Instance(TypesKt.TT(AnalyticsService.class), null);

    private BAStation station;
    private View rootView;
    private RecyclerView listView;
    private StationDataAdapter adapter;
    /**
     * Created in onCreate; adapter notifications are posted through it so they run after the
     * current callback returns.
     */
    Handler handler;

    /**
     * Each loader id maps to one aggregation level in onCreateLoader and to one branch in
     * onLoadFinished.
     */
    private static final int FETCH_LATEST_DATA_LOADER = 106;
    private static final int FETCH_DATAPOINTS_LOADER = 303;

    /**
     * Column name from LOCATION_DATA_LIST_COLUMNS used as the graph series, replaced by values
     * from the adapter's fetchDataPointsBus; a name outside the projection makes getColumnIndex
     * return -1 in buildDataPoints.
     */
    private String propertyToPlot = "aqi";
    private CompositeSubscription eventBusScriptions = new CompositeSubscription();
    /**
     * Holds the server fetches and the buildDataPoints work; cleared in onPause so their results
     * stop arriving while paused.
     */
    private CompositeSubscription asyncSubscriptions = new CompositeSubscription();
    private StationDataBroadcastReceiver stationDataReceiver = new StationDataBroadcastReceiver();
    /**
     * Emits layout resource ids; the subscription made in onResume turns each one into an
     * InfoDialogFragment.
     */
    private PublishSubject<Integer> infoDialogBus = PublishSubject.create();
    /**
     * The demo flag is read once, when the field is initialised, to pick the service instance.
     */
    private OutdoorService outdoorService = Zalravex.getKodein()
            .Factory(TypesKt.TT(Boolean.class), TypesKt.TT(OutdoorService.class), null)
            .invoke(PreferenceHelper.isDemo());
    /**
     * Set before the month request is sent so later resumes skip it; the receiver sets it back to
     * false on a month failure, so the next resume retries.
     */
    private boolean monthFetchSuccess = false;

    /**
     * Both flags start true in demo mode, are set true by the receiver, and are read by
     * hasGoodEnoughData and passed negated to the adapter setters.
     */
    private boolean latestDataFetched = false;      // whether fetching latest data from server has finished
    private boolean datapointsFetched = false;

    public StationDataFragment() {
    }

    public static StationDataFragment newInstance(BAStation station) {
        Log.d(LOG_TAG, "StationDataFragment newInstance: station = " + station);

        StationDataFragment fragment = new StationDataFragment();
        Bundle args = new Bundle();

        if (station != null) {
            args.putParcelable(STATION_KEY, station);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analyticsService.screen(getActivity(), getResources().getString(getScreenNameRes()));
        handler = new Handler();

        // station may be missing if none was passed to newInstance()
        if (getArguments() != null && getArguments().containsKey(STATION_KEY)) {
            station = getArguments().getParcelable(STATION_KEY);
        }

        Log.d(LOG_TAG, "StationDataFragment onCreate: station = " + station);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is no parent for layout params, so the view is inflated
        // unattached with a null root.
        if (container == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_station_data, null);
        } else {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_station_data, container, false);
        }

        listView = (RecyclerView) rootView.findViewById(R.id.data_list);
        listView.setLayoutManager(new HeightFitLayoutManager(getContext()));
        adapter = new StationDataAdapter(getLifecycleBus());
        listView.setAdapter(adapter);

        // Demo mode counts both fetches as already finished, so the loading indicator never waits
        // on the network.
        latestDataFetched = PreferenceHelper.isDemo();
        datapointsFetched = PreferenceHelper.isDemo();
        // restartLoader discards any earlier loader for these ids and queries again, so the
        // freshly created adapter is filled from new cursors.
        getLoaderManager().restartLoader(FETCH_LATEST_DATA_LOADER, null, this);
        getLoaderManager().restartLoader(FETCH_DATAPOINTS_LOADER, null, this);

        return rootView;
    }

    @Override protected int getScreenNameRes() {
        return R.string.screen_station_details;
    }

    @Override
    public void onResume() {
        super.onResume();
        StationDataBroadcastReceiver.registerReceiver(getContext(), stationDataReceiver);

        eventBusScriptions.add(adapter.fetchDataPointsBus.asObservable()
                .subscribe(dataProperty -> {
                    propertyToPlot = dataProperty;

                    // The title is updated and notified only when the chosen property differs from
                    // the current one.
                    if (!MiscUtils.equals(adapter.getGraphTitle(), propertyToPlot)) {
                        adapter.setGraphTitle(propertyToPlot);
                        handler.post(() -> adapter.notifyTitleChanged());
                    }

                    // initLoader reuses the existing loader; if it already holds a cursor, the
                    // LoaderManager delivers it to onLoadFinished again, where the points are
                    // rebuilt for the new propertyToPlot.
                    getLoaderManager().initLoader(FETCH_DATAPOINTS_LOADER, null, this);

                }, throwable -> {
                    Log.e(LOG_TAG, "fetchDataPointsBus failed", throwable);
                }));

        eventBusScriptions.add(infoDialogBus.asObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(layoutRes -> {
                    // Showing a dialog needs a live activity and its FragmentManager; null layout
                    // ids are ignored.
                    if (confirmAttached() && layoutRes != null && !getActivity().isFinishing()) {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        // Any dialog already shown under the same tag is removed first, so at most
                        // one info dialog is present.
                        Fragment prev = fragmentManager.findFragmentByTag(InfoDialogFragment.TAG);
                        if (prev != null) {
                            fragmentManager.beginTransaction().remove(prev).commit();
                        }

                        InfoDialogFragment dialog = InfoDialogFragment.newInstance(layoutRes);
                        dialog.show(fragmentManager, InfoDialogFragment.TAG);
                    }
                }, throwable -> {
                    Log.e(LOG_TAG, "infoDialogBus failed", throwable);
                })
        );

        // Runs on every resume, so the latest readings are requested each time the screen returns.
        fetchDataFromServer();
    }

    @Override
    public void onPause() {
        StationDataBroadcastReceiver.unregisterReceiver(getContext(), stationDataReceiver);
        // clear() unsubscribes the current members but keeps the composites usable; onResume adds
        // to them again, which would not work after unsubscribe().
        eventBusScriptions.clear();
        asyncSubscriptions.clear();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Hides the indicator so it cannot outlive this screen.
        LoadingIndicatorBus.getInstance().hide(false);
        super.onDestroy();
    }

    private void fetchDataFromServer() {
        // With no station or an empty id nothing is fetched and no loading indicator is shown.
        String stationId = station != null ? station.stationId : "";
        if (StringUtils.isNonEmpty(stationId)) {
            // Success only logs; the UI is updated through the broadcast receiver and the loaders,
            // not from this result.
            asyncSubscriptions.add(outdoorService.getOutdoorStationDataForLastAsync(stationId)
                    .subscribeOn(Schedulers.computation())
                    .subscribe(stationData -> {
                        Log.d(LOG_TAG, "etOutdoorStationDataForLast success");
                    }, throwable -> {
                        Log.e(LOG_TAG, "etOutdoorStationDataForLast failed", throwable);
                    })
            );

            if (!monthFetchSuccess) {
                monthFetchSuccess = true;
                asyncSubscriptions.add(outdoorService.getOutdoorStationDataForMonthAsync(stationId)
                        .subscribeOn(Schedulers.computation())
                        .subscribe(stationData -> {
                            Log.d(LOG_TAG, "getOutdoorStationDataForMonth success");
                        }, throwable -> {
                            Log.e(LOG_TAG, "getOutdoorStationDataForMonth failed", throwable);
                        })
                );
            }

            // The indicator appears only when hasGoodEnoughData is false, e.g. no cached rows and
            // the fetch still pending.
            showLoadingIfQualify();
        }
    }

    /**
     * Each half is satisfied either by its fetch being reported finished or by the adapter already
     * holding rows from the database; for example, cached latest data and cached points from an
     * earlier visit keep the indicator hidden while new fetches run.
     */
    private boolean hasGoodEnoughData() {
        boolean hasSomeLatestSensorData = latestDataFetched || adapter.hasLatestData();
        boolean hasSomeDataPoints = datapointsFetched || adapter.hasDataPoints();

        return hasSomeLatestSensorData && hasSomeDataPoints;
    }

    private void showLoadingIfQualify() {
        if (!hasGoodEnoughData()) {
            LoadingIndicatorBus.getInstance().show(listView, true);
        }
    }

    private void hideLoadingIfQualify() {
        if (hasGoodEnoughData()) {
            LoadingIndicatorBus.getInstance().hide(true);
        }
    }

    /**
     * Projection shared by both loaders; the id column is table-qualified, and the other names
     * double as valid propertyToPlot values for buildDataPoints.
     */
    private static final String[] LOCATION_DATA_LIST_COLUMNS = {
            "location_data._id",
            "O3",
            "temperature",
            "temperature_min",
            "temperature_max",
            "parts_per_million_25",
            "parts_per_million_10",
            "humidity",
            "CO",
            "weather",
            "aqi",
            "NO2",
            "SO2",
            "date"
    };

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        Log.d(LOG_TAG, "onCreateLoader: loaderId = " + loaderId);

        // Without a station the queries use location_id -1.
        final int stationDbId = station != null ? station.stationDbId : -1;

        CursorLoader cursorLoader = null;
        switch (loaderId){
            // Newest rows first; onLoadFinished reads only the first row for the latest readings.
            case FETCH_LATEST_DATA_LOADER: {
                String[] rowArgs = {
                        String.valueOf(CommonData.DataAggregation.FASTEST.getValue()),
                        String.valueOf(stationDbId)
                };

                cursorLoader = new CursorLoader(
                        getActivity(),
                        ZalravexContract.LocationDataEntry.getContentUri(),
                        LOCATION_DATA_LIST_COLUMNS,
                        "aggregation =? AND location_id =?",
                        rowArgs,
                        "date DESC");

                break;
            }

            // Same query with MONTH aggregation; graph points are built in this newest-first
            // order.
            case FETCH_DATAPOINTS_LOADER: {
                String[] rowArgs = {
                        String.valueOf(CommonData.DataAggregation.MONTH.getValue()),
                        String.valueOf(stationDbId)
                };

                cursorLoader = new CursorLoader(
                        getActivity(),
                        ZalravexContract.LocationDataEntry.getContentUri(),
                        LOCATION_DATA_LIST_COLUMNS,
                        "aggregation =? AND location_id =?",
                        rowArgs,
                        "date DESC");

                break;
            }
        }

        // An unknown id yields null.
        return cursorLoader;
    }

    /**
     * Result of buildDataPoints: the new points, and whether they differ from the points the
     * adapter already holds.
     */
    static class DataPointsWrapper {
        public List<Data<Date, Double>> dataPoints;
        public boolean changed;

        public DataPointsWrapper(List<Data<Date, Double>> dataPoints, boolean changed) {
            this.dataPoints = dataPoints;
            this.changed = changed;
        }
    }

    /**
     * Turns every cursor row into a date/value point and compares it index by index with
     * lastDataPoints. changed becomes true when a new index has no old counterpart, when a date
     * differs, when a value differs by more than 0.005, or when the cursor has fewer rows than
     * before. Example: three old points and three rows with equal dates and values 41.001 versus
     * 41.004 give changed false. With a null cursor or property, the list is null and changed is
     * true only if there were old points.
     */
    static DataPointsWrapper buildDataPoints(Cursor cursor, String propertyToPlot,
                                                     List<Data<Date, Double>> lastDataPoints,
                                                     double maxValue) {
        Log.d(LOG_TAG, "buildDataPoints: propertyToPlot = " + propertyToPlot);
        DataPointsWrapper result;

        if (cursor != null && propertyToPlot != null) {
            final int lastSize = lastDataPoints != null ? lastDataPoints.size() : 0;
            boolean changed = false;

            Log.d(LOG_TAG, "buildDataPoints: cursor.size() = " + cursor.getCount());
            List<Data<Date, Double>> dataPoints = new ArrayList<>();

            int currentIndex = 0;
            int dateIndex = cursor.getColumnIndex("date");
            int dataIndex = cursor.getColumnIndex(propertyToPlot);
            // Fahrenheit conversion applies only to the "temperature" column, not to
            // temperature_min or temperature_max.
            boolean useFahrenheit = propertyToPlot.equals("temperature") &&
                    PreferenceHelper.isFahrenheit();

            cursor.moveToPosition(-1); // reset cursor position in case it has been advanced
            while (cursor.moveToNext()){
                long secondsInterval = cursor.getLong(dateIndex);
                // In demo mode stored dates are shifted relative to the demo's latest outdoor date
                // before being converted.
                if (PreferenceHelper.isDemo()) {
                    secondsInterval = TimeUtils.INSTANCE.convertDemoDate(secondsInterval,
                            PreferenceHelper.getDemoLatestOutdoorDate());
                }

                Date date = new Date(secondsInterval * 1000); // stored in seconds, Date expects milliseconds
                double currentData = cursor.getDouble(dataIndex);
                if (useFahrenheit) {
                    currentData = TemperatureHelper.getTemperature((float) currentData);
                }

                // Written as !(x < max) so NaN is clamped too; e.g. with maxValue 500, both 612
                // and NaN become 500.
                if (!(currentData < maxValue)) {
                    currentData = maxValue;
                }

                DataPoint<Date, Double> dataPoint = new DataPoint<>(date, currentData);
                dataPoints.add(dataPoint);

                if (!changed) {
                    // Any index past the old list marks a change; when lastDataPoints is null,
                    // lastSize is 0, so the first row sets changed and the get() below is never
                    // reached on null.
                    if (currentIndex > lastSize - 1) {
                        changed = true;
                    }

                    if (!changed) {
                        Data<Date, Double> lastDataPoint = lastDataPoints.get(currentIndex);
                        if (!MiscUtils.equals(lastDataPoint.getX(), date) ||
                                !MiscUtils.doubleEquals(lastDataPoint.getY(), currentData, 0.005)) {
                            changed = true;
                        }
                    }
                }

                currentIndex++;
            }

            // Fewer rows than before means earlier points were removed.
            if (currentIndex < lastSize) {
                changed = true;
            }

            Log.d(LOG_TAG, "buildDataPoints complete, changed = " + changed);
            result = new DataPointsWrapper(dataPoints, changed);
        } else {
            result = new DataPointsWrapper(null, lastDataPoints != null);
        }

        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(LOG_TAG, "onLoadFinished: loaderId = " + loader.getId());

        switch (loader.getId()) {
            case FETCH_LATEST_DATA_LOADER: {
                // hasData is taken before the update so the posted notification can tell whether
                // the list switched between empty and non-empty.
                final boolean hasData = adapter.hasData();

                BAStationData newStationData = null;
                Log.d(LOG_TAG, "onLoadFinished: latest stationData size = " + (data != null ? data.getCount() : 0));
                // Because of "date DESC", the first row is the newest reading; an empty cursor
                // leaves newStationData null.
                if (data != null && data.moveToFirst()) {
                    newStationData = BAStationData.populateFromCursor(data, station);
                }

                // The second argument is true until the receiver has reported the latest-data
                // fetch finished.
                adapter.setLatestStationData(newStationData, !latestDataFetched);
                hideLoadingIfQualify();

                final boolean newHasData = adapter.hasData();
                // A switch between empty and non-empty needs a full refresh; otherwise only the
                // empty item or the gauges are redrawn.
                handler.post(() -> {
                    if (hasData != newHasData) {
                        adapter.notifyDataSetChanged();
                    } else if (!newHasData) {
                        adapter.notifyEmptyItemChanged();
                    } else {
                        adapter.notifyGaugesChanged();
                    }
                });

                break;
            }

            case FETCH_DATAPOINTS_LOADER: {
                // The previous points are read here on the main thread, and the cursor is walked
                // on the main thread too, while the loader still holds it open.
                List<Data<Date, Double>> lastDataPoints = adapter.getDataPoints();
                // Schedulers.immediate runs the callable synchronously on the calling main thread,
                // so the cursor is read before onLoadFinished returns; only the result handling
                // goes through the main-thread scheduler.
                asyncSubscriptions.add(Observable.fromCallable(() -> {
                    return buildDataPoints(data, propertyToPlot, lastDataPoints,
                            SensorRangeUtils.getMaxValueForMeasurement(propertyToPlot));
                })
                        .subscribeOn(Schedulers.immediate())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(dataPointsWrapper -> {
                            Log.d(LOG_TAG, "onLoadFinished: history buildDataPoints success, changed = " +
                                    dataPointsWrapper.changed + ", data size = " +
                                    (dataPointsWrapper.dataPoints != null ? dataPointsWrapper.dataPoints.size() : 0));

                            // The adapter is updated when the points changed or when it is still
                            // waiting for its first points, even if they are unchanged.
                            if (dataPointsWrapper.changed || adapter.waitingForDataPoints) {
                                final boolean hasData = adapter.hasData();
                                adapter.setDataPoints(dataPointsWrapper.dataPoints, !datapointsFetched);
                                hideLoadingIfQualify();

                                final boolean newHasData = adapter.hasData();
                                handler.post(() -> {
                                    if (hasData != newHasData) {
                                        adapter.notifyDataSetChanged();
                                    } else if (!newHasData) {
                                        adapter.notifyEmptyItemChanged();
                                    } else {
                                        adapter.notifyGraphChanged();
                                    }
                                });
                            }
                        }, throwable -> {
                            Log.e(LOG_TAG, "buildDataPoints failed", throwable);
                        })
                );

                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // do nothing
    }

    /**
     * stationId and interval come from the base receiver and describe the fetch that the broadcast
     * reports on.
     */
    private class StationDataBroadcastReceiver extends OutdoorDataBroadcastReceiver {
        @Override
        protected void progressFinally() {
            String fragmentStationId = station != null ? station.stationId : "";
            // The station match ignores case; an empty fragment id matches only an empty broadcast
            // id, and isAdded guards getLoaderManager on a detached fragment.
            if (fragmentStationId.equalsIgnoreCase(stationId) && isAdded()) {
                if (interval == CommonData.DataAggregation.FASTEST.getValue()) {
                    latestDataFetched = true;
                    getLoaderManager().restartLoader(FETCH_LATEST_DATA_LOADER, null, StationDataFragment.this);
                } else if (interval == CommonData.DataAggregation.MONTH.getValue()) {
                    datapointsFetched = true;
                    getLoaderManager().restartLoader(FETCH_DATAPOINTS_LOADER, null, StationDataFragment.this);
                }
            }
            // Runs for every finished broadcast, including those for other stations or intervals.
            hideLoadingIfQualify();
        }

        @Override
        protected void progressFail() {
            String fragmentStationId = station != null ? station.stationId : "";
            if (fragmentStationId.equalsIgnoreCase(stationId) && isAdded() &&
                    interval == CommonData.DataAggregation.MONTH.getValue()) {
                monthFetchSuccess = false;
            }
        }

        @Override
        protected void progressSuccess() {
            String fragmentStationId = station != null ? station.stationId : "";
            if (fragmentStationId.equalsIgnoreCase(stationId) && isAdded() &&
                    interval == CommonData.DataAggregation.MONTH.getValue()) {
                monthFetchSuccess = true;
            }
        }
    }
}
