/*
 * Shows a map station's details in a bottom sheet dialog: name, city, air-quality status, a gauge,
 * a save or remove favourite toggle, and a list holding a graph of recent readings. setupDialog
 * builds the views and the sheet behaviour, then fills in the station header. Each onResume starts
 * a chain: the latest reading is fetched, then the month readings, and these become graph points
 * once the adapter has named a property to plot. The adapter bus and the fetch chain can finish in
 * either order, so the flags hasFetchedLatestData, hasFetchedMonthData and hasUpdatedAdapter
 * decide which step runs the next one and how the adapter is notified. Fetch subscriptions are
 * cleared on pause and bus subscriptions on view destruction.
 */
package com.zalravex.blueairandroid.ui.fragment.bottomSheet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.data.CommonData;
import com.zalravex.blueairandroid.event_busses.InfoDialogBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.helpers.TemperatureHelper;
import com.zalravex.blueairandroid.models.BAServiceStationData;
import com.zalravex.blueairandroid.models.BAStation;
import com.zalravex.blueairandroid.models.BAStationData;
import com.zalravex.blueairandroid.notifiers.ProgressBroadcastReceiver;
import com.zalravex.blueairandroid.services.OutdoorService;
import com.zalravex.blueairandroid.ui.activity.BAMapActivity;
import com.zalravex.blueairandroid.ui.adapter.StationDataAdapter;
import com.zalravex.blueairandroid.ui.fragment.dialog.InfoDialogFragment;
import com.zalravex.blueairandroid.ui.view.HeightFitLayoutManager;
import com.zalravex.blueairandroid.ui.view.MedGaugeManagerOutdoor;
import com.zalravex.blueairandroid.ui.views.AutofitTextView;
import com.zalravex.blueairandroid.utilities.CursorUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SensorRangeUtils;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.zalravex.blueairandroid.utilities.TimeUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.github.salomonbrys.kodein.TypesKt;
import com.shinobicontrols.charts.Data;
import com.shinobicontrols.charts.DataPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class StationMarkerSheet extends BaseSheet {

    /**
     * Records which way expandContainer was last shifted. Because translationYBy is cumulative,
     * each shift must follow the opposite one.
     */
    static final int ANIM_NONE = 0;
    static final int ANIM_UP = 1;
    static final int ANIM_DOWN = 2;

    /**
     * Limits lastAnim to the three direction constants above.
     */
    @IntDef({ANIM_NONE, ANIM_UP, ANIM_DOWN})
    public @interface StationAnims {}

    static final String LOG_TAG = "StationMarkerSheet";

    /**
     * A longer name is cut to 24 characters plus an ellipsis, so the name shown is at most 25
     * characters.
     */
    private static final int STATION_NAME_MAX_LENGTH = 25;
    /**
     * The peek heights are in dp and are converted to pixels in setupDialog. peekHeight picks one
     * of them by screen class.
     */
    private static final int PHONE_PEEK_HEIGHT = 128;
    private static final int SMALL_TABLET_PEEK_HEIGHT = 140;
    private static final int BIG_TABLET_PEEK_HEIGHT = 160;
    private static final int CUSTOME_TABLET_PEEK_HEIGHT = 270;

    public static final String TAG = LOG_TAG;

    private View rootView;

    // Peek and Expand Containers
    ViewGroup peekContainer;
    ViewGroup expandContainer;

    // Top region stationContainer
    private View peekExtraContainer;
    private View stationContainer;
    // Gauge region stationContainer
    private View nonGaugeContainer;
    private View gaugeContainer;
    // Graph region stationContainer
    private Toolbar toolbar;
    private TextView stationName;
    private TextView cityName;
    private TextView stationStatus;
    private TextView stationDate;
    private ImageView toggleFavItem;
    TextView toggleFavText;
    private RecyclerView listView;
    // Data
    BAStation station;
    BAStationData stationData;
    List<BAStationData> stationMonthDataList;
    private StationDataAdapter adapter;
    // Properties
    BottomSheetBehavior mBottomSheetBehavior;
    static final String FAV_KEY = "fav";
    static final String STATION_KEY = "station";
    /**
     * Holds the phone value until setupDialog replaces it with the result of peekHeight.
     */
    private int PEEK_HEIGHT = PHONE_PEEK_HEIGHT;
    /**
     * The distance in pixels that expandContainer moves when the sheet expands or collapses.
     * setupDialog overwrites this starting value with the peek height in pixels minus the toolbar
     * height. For example, 128 dp at a density of 2 is 256 px, and a 112 px toolbar would leave
     * 144 px.
     */
    int PEEK_DROPOFF_HEIGHT = 48;

    /**
     * Starts from the FAV_KEY argument. It is then replaced by the service result, flipped by the
     * toggle and read in onDismiss to report the final state.
     */
    boolean stationIsFav = false;
    /**
     * The last sheet state seen by the callback. Repeated reports of the same state are ignored,
     * and the peek layout and navigation icon are chosen from it.
     */
    int lastState;
    /**
     * Created in onCreate on the main thread. Adapter notifications are posted through it so they
     * run after the current callback returns.
     */
    Handler handler;
    /**
     * The first adapter notification must be a full notifyDataSetChanged. After that, narrower
     * title, gauge or graph notifications are used.
     */
    boolean hasUpdatedAdapter = false;
    /**
     * hasFetchedData needs both flags to be true. That result is passed, negated, to the adapter
     * whenever points are set.
     */
    boolean hasFetchedMonthData = false;
    boolean hasFetchedLatestData = false;
    private MedGaugeManagerOutdoor gaugeManager = new MedGaugeManagerOutdoor();
    // Async/Events
    private CompositeSubscription asyncScriptions = new CompositeSubscription();
    private CompositeSubscription eventScriptions = new CompositeSubscription();
    private StationMarkerBroadcastReceiver markerReceiver = new StationMarkerBroadcastReceiver();
    /**
     * Resolved once when the fragment is built, using the demo preference in force at that moment.
     */
    private OutdoorService outdoorService = Zalravex.getKodein()
            .Factory(TypesKt.TT(Boolean.class), TypesKt.TT(OutdoorService.class), null)
            .invoke(PreferenceHelper.isDemo());
    @StationAnims int lastAnim = ANIM_NONE;

    /**
     * Flips the favourite state and updates the icon and label at once, before the hosting
     * activity saves the change. A click is ignored when there is no station. If the save later
     * fails, progressFail asks the service for the stored state again.
     */
    private View.OnClickListener toggleSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (stationIsFav) {
                if (station != null) {
                    stationIsFav = !stationIsFav;
                    updateMenu(stationIsFav);
                    saveStation(false, station);
                }
            } else {
                if (station != null) {
                    stationIsFav = !stationIsFav;
                    updateMenu(stationIsFav);
                    saveStation(true, station);
                }
            }
        }
    };

    /**
     * The station argument is optional, but FAV_KEY is always written. onCreate therefore reads
     * the station only when the key is present.
     */
    public static StationMarkerSheet newInstance(BAStation station, boolean isAdded) {
        StationMarkerSheet fragment = new StationMarkerSheet();
        Bundle args = new Bundle();
        if (station != null) {
            args.putParcelable(STATION_KEY, station);
        }
        args.putBoolean(FAV_KEY, isAdded);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // The Handler binds to the main looper here, because onCreate runs on the UI thread.
        handler = new Handler();
        if (getArguments() != null) {
            if (getArguments().containsKey(STATION_KEY)) {
                station = getArguments().getParcelable(STATION_KEY);
            }
            if (getArguments().containsKey(FAV_KEY)) {
                stationIsFav = getArguments().getBoolean(FAV_KEY);
            }
        }
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_map_station_details;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Registered on each resume and unregistered in onPause, so failure broadcasts reach this
        // sheet only while it is in the foreground.
        StationMarkerBroadcastReceiver.registerReceiver(getContext(), markerReceiver);
        // Refetches on every resume so the data is current after returning to the screen. The
        // results update the views built earlier in setupDialog.
        if (station != null && station.stationId != null) {
            fetchStationLatestData();
        }
    }

    @Override
    public void onPause() {
        StationMarkerBroadcastReceiver.unregisterReceiver(getContext(), markerReceiver);
        // clear() unsubscribes but keeps the composite usable, so subscriptions added on the
        // next resume still work. Event subscriptions live until the view is destroyed.
        asyncScriptions.clear();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Ends the adapter bus and info dialog subscriptions added in initViews.
        eventScriptions.clear();
        super.onDestroyView();
    }

    /**
     * Must run after rootView is inflated in setupDialog. It looks up every view, wires the click
     * listeners and subscribes to the two event buses.
     */
    private void initViews() {
        // Containers
        peekContainer = (ViewGroup) rootView.findViewById(R.id.peek_container);
        expandContainer = (ViewGroup) rootView.findViewById(R.id.expand_container);
        // Top region
        peekExtraContainer = rootView.findViewById(R.id.toolbar_action);
        stationContainer = rootView.findViewById(R.id.station_container);
        stationContainer.setClickable(true);
        // Decides from lastAnim instead of lastState. After an upward shift the sheet is
        // collapsed; otherwise, including before any shift, it is expanded.
        View.OnClickListener expandToggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "peekContainer onCLick, lastState = " + lastState);
                if (lastAnim == ANIM_NONE || lastAnim == ANIM_DOWN) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                } else if (lastAnim == ANIM_UP) {
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        };
        stationContainer.setOnClickListener(expandToggleListener);
        // Gauge region
        nonGaugeContainer = peekContainer.findViewById(R.id.non_gauge_coontainer);
        gaugeContainer = peekContainer.findViewById(R.id.gauge_container);
        // The gauge manager needs its container before reset, setAqi or setBroken are called.
        gaugeManager.init(gaugeContainer);
        // Graph region
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        stationName = (TextView) rootView.findViewById(R.id.station_name);
        cityName = (TextView) rootView.findViewById(R.id.station_city_name);
        stationStatus = (TextView) rootView.findViewById(R.id.station_status);
        // The status badge stays blank and hidden until updateStationDataViews has data to show.
        stationStatus.setBackgroundDrawable(null);
        stationStatus.setVisibility(View.INVISIBLE);
        stationDate = (TextView) rootView.findViewById(R.id.station_date);
        // There is no back icon while collapsed; updateNavigationIcon adds one on expand, and
        // tapping it cancels the dialog.
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(v -> getDialog().cancel());
        toggleFavItem = (ImageView) rootView.findViewById(R.id.save_icon);
        toggleFavText = (TextView) rootView.findViewById(R.id.save_label);
        toggleFavItem.setOnClickListener(toggleSaveListener);
        toggleFavText.setOnClickListener(toggleSaveListener);
        listView = (RecyclerView) rootView.findViewById(R.id.data_list);
        listView.setLayoutManager(new HeightFitLayoutManager(getContext()));
        adapter = new StationDataAdapter(getLifecycleBus());
        listView.setAdapter(adapter);

        // The adapter emits the name of the property chosen for the graph. If month data has
        // already arrived, points are rebuilt now. Otherwise fetchStationMonthData reads the title
        // itself when it finishes, so both orders end with a graph.
        eventScriptions.add(adapter.fetchDataPointsBus.asObservable()
                .subscribe(dataProp -> {
                    Log.d(TAG, "fetchDataPointsBus success, " + dataProp);
                    adapter.setGraphTitle(dataProp);
                    if (hasUpdatedAdapter) {
                        handler.post(() -> adapter.notifyTitleChanged());
                    } else {
                        hasUpdatedAdapter = true;
                        handler.post(() -> adapter.notifyDataSetChanged());
                    }
                    if (hasFetchedMonthData) {
                        updatePropertyData(dataProp);
                    }
                }, throwable -> Log.e(TAG, "fetchDataPointsBus fail", throwable)));

        // Shows an info dialog for the given layout. Any existing dialog with the same tag is
        // removed first, so only one is shown. Nothing is shown once the fragment is detached or
        // the activity is finishing.
        eventScriptions.add(InfoDialogBus.getInstance().listen()
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(layoutRes -> {
                    if (layoutRes != null && confirmAttached() && !getActivity().isFinishing()) {
                        FragmentManager manager = getFragmentManager();
                        Fragment tempFragment = manager.findFragmentByTag(InfoDialogFragment.TAG);
                        if (tempFragment != null) {
                            manager.beginTransaction().remove(tempFragment).commit();
                        }
                        InfoDialogFragment.newInstance(layoutRes).show(manager, InfoDialogFragment.TAG);
                    }
                }, t -> Log.e(TAG, "infoDialogBus failed", t)));
    }

    /**
     * The cast requires the sheet to be hosted by BAMapActivity, and any other host throws
     * ClassCastException. The activity performs the actual add or remove.
     */
    private void saveStation(boolean addFav, BAStation station) {
        ((BAMapActivity)rootView.getContext()).addRemoveFavouriteStation(addFav, station);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Passes the final favourite state so the activity can keep the matching marker icon after
        // the sheet closes.
        if (stationIsFav) {
            ((BAMapActivity)rootView.getContext()).retainIconOnDialogDismiss(true, station);
        } else {
            ((BAMapActivity)rootView.getContext()).retainIconOnDialogDismiss(false, station);
        }
    }

    /**
     * Fills the header from the station and resets the status background, date and gauge ahead of
     * any data. For example, a 30-character name becomes its first 24 characters plus an ellipsis.
     */
    public void updateStationViews() {
        if (station != null && station.stationName.length() > STATION_NAME_MAX_LENGTH) {
            String maxStation = station.stationName.substring(0, STATION_NAME_MAX_LENGTH - 1);
            stationName.setText(maxStation + "…");
        } else {
            stationName.setText(station != null ? station.stationName : "");
        }

        cityName.setText(station != null ? station.getCityName(cityName.getContext().getApplicationContext()) : "");
        Log.d(TAG, "updateStation, stationName:" + stationName.getText() + ", cityName = " + cityName.getText());
        stationStatus.setBackgroundDrawable(null);
        stationDate.setVisibility(View.INVISIBLE);
        gaugeManager.reset();

        // Starts the asynchronous favourite lookup; the toggle stays hidden until it answers.
        if (station != null && station.stationId != null) {
            updateStationFavStatus(station.stationId);
        }
    }

    /**
     * There are three outcomes. An expired reading marks the gauge broken and hides the status. A
     * current reading shows the AQI text, the colour and the update time. No reading clears and
     * hides everything.
     */
    public void updateStationDataViews() {
        Log.d(TAG, "updateStationDataViews, stationData = " + stationData);
        stationStatus.getResources().getColor(R.color.transparent);
        if (stationData != null) {

            if (TimeUtils.INSTANCE.checkStationExpiredDate(stationData.date)) {
                stationStatus.setVisibility(View.GONE);
                stationDate.setVisibility(View.INVISIBLE);
                gaugeManager.setBroken();
                peekExtraContainer.setVisibility(View.INVISIBLE);
            } else {
                peekExtraContainer.setVisibility(View.VISIBLE);
                stationStatus.setVisibility(View.VISIBLE);
                // Update Date
                final String updatedLabel = getResources().getString(R.string.updated);
                final String updatedStr = updatedLabel + " " + stationData.relativeDate;
                stationDate.setText(updatedStr);
                stationDate.setVisibility(View.VISIBLE);
                ((AutofitTextView)stationStatus).setTextAndResetAutofit(stationData.getAqiLevel(getContext()));
                final int colorAqi = SensorRangeUtils.mapValueToColorOutdoor(getContext(), stationData.aqi);
                // The badge drawable is created only once. mutate gives it its own state, so
                // tinting it does not change other users of the same resource.
                if (stationStatus.getBackground() == null) {
                    stationStatus.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.eq_colors).mutate());
                }
                ViewUtils.INSTANCE.tintDrawable(stationStatus.getBackground(), colorAqi);
                stationStatus.invalidate();
                gaugeManager.setAqi(SensorRangeUtils.checkDataMaxValueList(stationData.aqi));
            }
        } else {
            stationDate.setVisibility(View.INVISIBLE);
            stationStatus.setText("");
            stationDate.setText("");
            stationStatus.setBackgroundDrawable(null);
            stationStatus.invalidate();
            stationStatus.setVisibility(View.GONE);
            peekExtraContainer.setVisibility(View.GONE);
            gaugeManager.setBroken();
        }

        stationDate.requestLayout();
        stationStatus.requestLayout();

        // The adapter gets the latest reading even when it is null, so its gauge rows reflect the
        // cleared state too.
        adapter.setLatestStationData(stationData, false);
        if (hasUpdatedAdapter) {
            handler.post(() -> adapter.notifyGaugesChanged());
        } else {
            hasUpdatedAdapter = true;
            handler.post(() -> adapter.notifyDataSetChanged());
        }
    }

    /**
     * Only the collapsed and expanded states change the layout. In the expanded state the
     * peek-only views are hidden and the text column takes a larger weight; other states leave the
     * layout as it is.
     */
    final void updatePeekLayout() {
        LinearLayout.LayoutParams nonGaugeLp = (LinearLayout.LayoutParams) nonGaugeContainer.getLayoutParams();
        if (lastState == BottomSheetBehavior.STATE_COLLAPSED) {
            setPeekViewsVisibility(true);
            nonGaugeLp.weight = 0.4f;
        } else if (lastState == BottomSheetBehavior.STATE_EXPANDED) {
            setPeekViewsVisibility(false);
            nonGaugeLp.weight = 0.75f;
        }
    }

    private void setPeekViewsVisibility(boolean visible) {
        gaugeContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        toggleFavText.setVisibility(visible ? View.VISIBLE : View.GONE);
        stationDate.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the expanded state shows a back arrow. Intermediate states keep whatever icon is
     * current.
     */
    final void updateNavigationIcon() {
        if (lastState == BottomSheetBehavior.STATE_COLLAPSED) {
            toolbar.setNavigationIcon(null);
        } else if (lastState == BottomSheetBehavior.STATE_EXPANDED) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24px);
        }
    }

    /**
     * Hides the toggle until the service answers. A failed lookup passes null to updateMenu, which
     * keeps the toggle hidden. The lookup runs on the computation scheduler and its result is
     * delivered on the main thread.
     */
    private void updateStationFavStatus(String stationId) {
        toggleFavItem.setVisibility(View.GONE);
        if (stationId != null) {
            asyncScriptions.add(outdoorService.isFavouriteStationOfActiveUserAsync(stationId)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        Log.d(TAG, "updateStationFavStatus: isFavoriteStation success = " + result);
                        stationIsFav = result;
                        updateMenu(result);
                    }, t -> {
                        Log.e(TAG, "isFavoriteStation failed", t);
                        updateMenu(null);
                    }));
        }
    }

    /**
     * The isAdded check drops results that arrive after the fragment is detached. True shows the
     * remove icon, false the save icon, and null hides the toggle.
     */
    private void updateMenu(Boolean isFav) {
        if (isAdded()) {
            if (isFav == null) {
                toggleFavItem.setVisibility(View.GONE);
            } else {
                if (isFav) {
                    toggleFavItem.setImageResource(R.drawable.ic_outdoor_remove);
                    toggleFavText.setText(R.string.station_remove);
                } else {
                    toggleFavItem.setImageResource(R.drawable.ic_outdoor_save);
                    toggleFavText.setText(R.string.station_save);
                }
                toggleFavItem.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds the points off the main thread, capped by the property's maximum value. The narrower
     * graph notification is used only when the adapter was already notified and now has data;
     * otherwise a full refresh is posted.
     */
    private void updatePropertyData(String propertyToUpdate) {
        asyncScriptions.add(Observable.fromCallable(() -> buildDataPoints(stationMonthDataList, propertyToUpdate, SensorRangeUtils.getMaxValueForMeasurement(propertyToUpdate)))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dataPoints -> {
                    Log.d(TAG, "buildDataPoints success, size = " + (dataPoints != null ? dataPoints.size() : 0) + ", hasFetchedData() = " + hasFetchedData());
                    adapter.setDataPoints(dataPoints, !hasFetchedData());
                    boolean hasData = adapter.hasData();
                    if (hasUpdatedAdapter && hasData) {
                        handler.post(() -> adapter.notifyGraphChanged());
                    } else {
                        hasUpdatedAdapter = true;
                        handler.post(() -> adapter.notifyDataSetChanged());
                    }
                }, t -> Log.e(TAG, "buildDataPoints filed", t)));
    }

    /**
     * Converts only the first entry of the service result, using the FASTEST aggregation. An empty
     * or null list becomes a null reading.
     */
    private void fetchStationLatestData() {
        asyncScriptions.add(Observable.fromCallable(() -> outdoorService.getOutdoorStationDataForLast(station.stationId, true))
                        .flatMap((serviceDataList) -> {
                            BAStationData data = null;
                            if (serviceDataList != null && serviceDataList.size() > 0) {
                                data = BAStationData.fromBAServiceData(station, CommonData.DataAggregation.FASTEST.getValue(), serviceDataList.get(0));
                            }
                            return Observable.just(data);
                        })
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(s -> {
                            Log.d(TAG, "fetchStationLatestData success: " + s);
                            stationData = s;
                            hasFetchedLatestData = true;
                            // Gauge, status, update time
                            updateStationDataViews();

                            // Graph
                            if (s == null) {
                                hasFetchedMonthData = true;
                                adapter.setDataPoints(null, !hasFetchedData());
                                adapter.notifyDataSetChanged();
                            } else {
                                fetchStationMonthData();
                            }
                        }, t -> {
                            Log.e(TAG, "fetchStationLatestData failed", t);
                            // On failure the graph is emptied. The flag passed depends on whatever
                            // state earlier fetches left behind.
                            adapter.setDataPoints(null, !hasFetchedData());
                            adapter.notifyDataSetChanged();
                        })
        );
    }

    /**
     * Builds a list with the latest reading first, followed by each month entry converted with the
     * MONTH aggregation. It is then sorted newest first. A null service result gives a null list.
     */
    private void fetchStationMonthData() {
        asyncScriptions.add(Observable.fromCallable(() -> outdoorService.getOutdoorStationDataForMonth(station.stationId,true))
                .flatMap((serviceDataList) -> {
                    List<BAStationData> retList = null;
                    if (serviceDataList != null) {
                        retList = new ArrayList<>();
                        // add beginning latest data
                        if (stationData != null) {
                            retList.add(stationData);
                        }
                        for (BAServiceStationData f : serviceDataList) {
                            retList.add(BAStationData.fromBAServiceData(station, CommonData.DataAggregation.MONTH.getValue(), f));
                        }
                        // match data descending order
                        Collections.sort(retList, new Comparator<BAStationData>() {
                            @Override
                            public int compare(BAStationData lhs, BAStationData rhs) {
                                // Sorts by date in descending order. For example, dates 300, 100
                                // and 200 end up ordered 300, 200, 100, and equal dates keep their
                                // relative order.
                                return lhs.date > rhs.date ? -1 : (lhs.date == rhs.date ? 0 : 1);
                            }
                        });
                    }
                    return Observable.just(retList);

                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(stationDataList -> {
                    Log.d(TAG, "fetchStationMonthData success, stationDataList = " + stationDataList);
                    stationMonthDataList = stationDataList;
                    hasFetchedMonthData = true;
                    // If no graph title has been chosen yet, the fetchDataPointsBus handler builds
                    // the points later, because hasFetchedMonthData is now true.
                    if (adapter.getGraphTitle() != null) {
                        updatePropertyData(adapter.getGraphTitle());
                    }
                }, t -> Log.e(TAG, "fetchStationMonthData failed", t)));
    }

    /**
     * Builds the whole sheet. It inflates the layout, removes the dim so the map stays visible,
     * sizes the sheet container to fill the screen, sets the peek height and attaches the state
     * callback. initViews and updateStationViews run only after rootView exists.
     */
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        Log.d(TAG, "setupDialog");

        rootView = View.inflate(getContext(), R.layout.sheet_map_marker, null);
        dialog.setContentView(rootView);

        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // Fill the screen, anchored to the top center
        View parent = ((View)rootView.getParent());
        // The parent is the sheet container, whose layout params must be CoordinatorLayout params
        // for this cast to succeed.
        final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        layoutParams.height = CoordinatorLayout.LayoutParams.MATCH_PARENT;
        layoutParams.width = CoordinatorLayout.LayoutParams.MATCH_PARENT;

        PEEK_HEIGHT = peekHeight(rootView);
        PEEK_DROPOFF_HEIGHT = ViewUtils.INSTANCE.dipToPixels(PEEK_HEIGHT, rootView.getContext()) - rootView.getContext().getResources().getDimensionPixelSize(R.dimen.outdoor_toolbar_height);

        mBottomSheetBehavior = BottomSheetBehavior.from(parent);
        mBottomSheetBehavior.setPeekHeight(ViewUtils.INSTANCE.dipToPixels(PEEK_HEIGHT, getContext()));

        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (isAdded()) {
                        Log.d(TAG, "onStateChanged: newState = " + newState + ", lastAnim = " + lastAnim);
                        // BottomSheetBehavior can report the same state again, and handling it
                        // twice would repeat the layout work.
                        if (newState == lastState) {
                            return;
                        } else {
                            lastState = newState;
                        }
                        // The layout changes are posted so they run after the behaviour has
                        // finished its own state handling.
                        if (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            handler.post(() -> {
                                updatePeekLayout();
                                updateNavigationIcon();
                                peekContainer.invalidate();
                                ViewUtils.INSTANCE.reLayoutChildren(peekContainer);
                            });
                            // The shifts are kept in pairs through lastAnim, so the cumulative
                            // translation returns to zero. For example, with a 144 px dropoff,
                            // expanding moves by -144 and collapsing by +144.
                            if (newState == BottomSheetBehavior.STATE_COLLAPSED && lastAnim == ANIM_UP) {
                                Log.d(TAG, "ANIM_DOWN");
                                toggleFavText.setVisibility(View.VISIBLE);
                                lastAnim = ANIM_DOWN;
                                expandContainer.animate().translationYBy(PEEK_DROPOFF_HEIGHT);
                            } else if (newState == BottomSheetBehavior.STATE_EXPANDED && (lastAnim == ANIM_NONE || lastAnim == ANIM_DOWN)) {
                                Log.d(TAG, "ANIM_UP");
                                toggleFavText.setVisibility(View.GONE);
                                lastAnim = ANIM_UP;
                                expandContainer.animate().translationYBy(PEEK_DROPOFF_HEIGHT * -1);
                            }
                        } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            if (isAdded() && getDialog() != null) {
                                getDialog().cancel();
                            }
                        }
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                }
            });
        }

        initViews();
        updateStationViews();
    }

    /**
     * The checks are tried in order: small tablet, big tablet, then custom tablet. The first match
     * wins, and phones are the fallback.
     */
    private int peekHeight(View rootView) {
        if (ViewUtils.INSTANCE.isSmallTablet(rootView)) {
            return SMALL_TABLET_PEEK_HEIGHT;
        } else if (ViewUtils.INSTANCE.isBigTablet(rootView)) {
            return BIG_TABLET_PEEK_HEIGHT;
        } else if (ViewUtils.INSTANCE.isCustomTablet(rootView)) {
            return CUSTOME_TABLET_PEEK_HEIGHT;
        } else {
            return PHONE_PEEK_HEIGHT;
        }
    }

    private boolean hasFetchedData() {
        return hasFetchedLatestData && hasFetchedMonthData;
    }

    /**
     * Returns null when no property is given or the list is null or empty. Otherwise it returns
     * one point per entry, in the list's order. An unrecognised property name keeps the
     * CursorUtils error value for every point.
     */
    static List<Data<Date, Double>> buildDataPoints(List<BAStationData> stationDataList, final String propertyToPlot, final double decimalPrecision) {
        List<Data<Date, Double>> dataPoints = null;
        if (propertyToPlot != null && (stationDataList != null) && (stationDataList.size() != 0)) {
            dataPoints =  new ArrayList<Data<Date, Double>>();
            float value;
            Date dataDate;
            boolean convertToFahrenheit = false;
            // Conversion applies only to temperature and only when the Fahrenheit preference is
            // set. It runs before the cap below.
            if (propertyToPlot.equals("temperature") &&
                    PreferenceHelper.isFahrenheit()) {
                convertToFahrenheit = true;
            }
            for (BAStationData stationData : stationDataList) {
                dataDate = stationData.getDataPointDate();
                value = CursorUtils.INSTANCE.getHACKY_ERROR_FLOAT();
                if ("O3".equals(propertyToPlot)) {
                    value = stationData.o3;
                } else if ("temperature".equals(propertyToPlot)) {
                    value = stationData.temperature;
                } else if ("parts_per_million_25".equals(propertyToPlot)) {
                    value = stationData.ppm25;
                } else if ("parts_per_million_10".equals(propertyToPlot)) {
                    value = stationData.ppm10;
                } else if ("humidity".equals(propertyToPlot)) {
                    value = stationData.humidity;
                } else if ("CO".equals(propertyToPlot)) {
                    value = stationData.co;
                } else if ("aqi".equals(propertyToPlot)) {
                    value = stationData.aqi;
                } else if ("NO2".equals(propertyToPlot)) {
                    value = stationData.no2;
                } else if ("SO2".equals(propertyToPlot)) {
                    value = stationData.so2;
                }

                if (convertToFahrenheit == true) {
                    value = TemperatureHelper.getTemperature(value);
                }

                // Values below the cap are rounded to the nearest whole number, and values at or
                // above it are replaced by the cap. For example, with a cap of 500, 37.6 becomes
                // 38 and 612 becomes 500.
                value = (float) (value < decimalPrecision ? Math.round(value) : decimalPrecision);
                DataPoint<Date, Double> dataPoint = new DataPoint<Date, Double>(dataDate, (double) value);
                dataPoints.add(dataPoint);
            }
        }
        return dataPoints;
    }

    /**
     * Reacts only to failures. It shows the broadcast message in a snackbar and re-queries the
     * favourite state, so the optimistically flipped toggle matches what is stored.
     */
    private class StationMarkerBroadcastReceiver extends ProgressBroadcastReceiver {

        @Override
        protected void progressSuccess() {
            // do nothing
        }

        @Override
        protected void progressFail() {
            // The check skips the work when the broadcast arrives after the fragment is detached,
            // since the views and context would be missing.
            if (isAdded()) {
                Log.d(TAG, "show snackbar error, message = " + message);
                SnackbarUtils.INSTANCE.showError(peekContainer, getContext(), message, !SnackbarUtils.INSTANCE.getINDEFINITE());
                if (station != null) {
                    updateStationFavStatus(station.stationId);
                }
            }
        }

        @Override
        protected void progressFinally() {
            // do nothing
        }
    }
}
