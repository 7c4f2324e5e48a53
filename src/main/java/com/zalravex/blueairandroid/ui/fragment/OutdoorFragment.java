/*
 * Shows the active user's favourite outdoor stations in a RecyclerView, with an optional
 * current-location station, and lets the user reorder rows by dragging and remove them by swiping,
 * with a delayed, undoable delete. A service fetch stores favourites, and refresh starts a
 * CursorLoader on the activity's LoaderManager. onLoadFinished parses the cursor on a
 * single-thread scheduler, compares the result with the adapter's list, and updateList posts
 * matching adapter notifications on the main thread. The concurrent delSet is shared by the swipe
 * handler, onLoadFinished, onPause and onServiceFail, and holds ids hidden while their backend
 * removal is pending. Subscriptions are grouped by lifetime: two composites are emptied in onPause
 * and refilled in onResume, while the location subscription lasts from onCreate to onDestroy.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.data.ZalravexContract;
import com.zalravex.blueairandroid.event_busses.FetchStationDataBus;
import com.zalravex.blueairandroid.event_busses.LoadingIndicatorBus;
import com.zalravex.blueairandroid.event_busses.LocationEnabledDataBus;
import com.zalravex.blueairandroid.event_busses.UserStationAddedBus;
import com.zalravex.blueairandroid.event_busses.UserStationRemovedBus;
import com.zalravex.blueairandroid.helpers.GPSLocation;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.models.BAStation;
import com.zalravex.blueairandroid.notifiers.OutdoorListLoadBroadcastReceiver;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.services.OutdoorService;
import com.zalravex.blueairandroid.ui.activity.MainActivity;
import com.zalravex.blueairandroid.ui.adapter.OutdoorListAdapter;
import com.zalravex.blueairandroid.ui.fragment.dialog.StationPagerFragment;
import com.zalravex.blueairandroid.ui.view.SpacesItemDecoration;
import com.zalravex.blueairandroid.ui.viewholder.ItemTouchHelperViewHolder;
import com.zalravex.blueairandroid.ui.viewholder.StationSummaryHolder;
import com.zalravex.blueairandroid.utilities.LocationUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SimpleProfiler;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.github.salomonbrys.kodein.TypesKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class OutdoorFragment extends BaseServiceFragment implements SensorListPresenter, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "OutdoorFragment";

    static final String LOG_TAG = OutdoorFragment.class.getSimpleName();
    /**
     * Bundle key under which mLastTabPosition is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_LAST_TAB = "key_last_tab";

    /**
     * Projection for the CursorLoader. Columns come from two tables, so each is qualified with its
     * table name; BAStation.populateFromCursor reads every row of this result.
     */
    private static final String[] STATION_LIST_COLUMNS = {
            "locations._id",
            "locations.city_name",
            "locations.city_name_cn",
            "locations.station_name",
            "locations.station_id",
            "locations.latitude",
            "locations.longitude",
            "favourite_station.user_id",
            "favourite_station.display_order",
    };

    /**
     * The single loader id used by initLoader, restartLoader and destroyLoader. It is registered
     * on the activity's LoaderManager, not the fragment's.
     */
    private static final int LOADER_ID = 1;

    /**
     * Request code matched in onRequestPermissionsResult for the location permission prompt.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 101;

    /**
     * Both services are resolved from the dependency container when the fragment object is built.
     * The outdoor service comes from a factory keyed on the demo flag, so demo or live mode is
     * fixed for this instance.
     */
    private AnalyticsService analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
    private OutdoorService outdoorService = Zalravex.getKodein().Factory(TypesKt.TT(Boolean.class), TypesKt.TT(OutdoorService.class), null).invoke(PreferenceHelper.isDemo());

    CoordinatorLayout coordLayout;
    FloatingActionButton fabAddStation;
    /**
     * Normal FAB handler, kept so the swipe undo action can put it back after the swipe has
     * swapped in a handler that removes the station first.
     */
    private View.OnClickListener addStationListener;

    /**
     * Saved and restored across recreation; elsewhere in this class it is only logged.
     */
    private int mLastTabPosition = 0; //Tab position that will be displayed

    /**
     * Becomes true when the broadcast receiver's progressFinally runs, or straight away in demo or
     * logged-out mode. It decides whether onResume shows the loading indicator and whether the
     * adapter is told it is still waiting for stations.
     */
    boolean stationsServiceFetchCompleted = false;

    OutdoorListAdapter adapter;
    Handler handler;

    /**
     * Registered in onResume and unregistered in onStop.
     */
    MainOutdoorBroadcastReceiver mOutdoorDataLoadReceiver = new MainOutdoorBroadcastReceiver();

    /**
     * Holds service calls and the pager-bus subscription. It is cleared in onPause, and initAsyncs
     * refills it in onResume.
     */
    private CompositeSubscription asyncSubcriptions = new CompositeSubscription();

    /**
     * Holds the event-bus subscriptions made by subscribeEventBusses. It is cleared in onPause and
     * rebuilt on every resume.
     */
    private CompositeSubscription serviceRequestSubscriptions = new CompositeSubscription();
    
    /**
     * Lives from onCreate to onDestroy, so location-enabled events are still handled while the
     * fragment is paused.
     */
    private CompositeSubscription locationSubscription = new CompositeSubscription();
    
    private Scheduler stationLoadScheduler;

    /**
     * A single thread, so cursor parsing jobs from onLoadFinished run one at a time and in arrival
     * order. This matters because each job reads and shrinks delSet. The executor is shut down in
     * onDestroy.
     */
    private ExecutorService stationLoadExecutor;

    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    private ViewGroup rootView;
    private View mOutdoorFirstLoadView;
    /**
     * Read from default shared preferences. initLoader does nothing until this is true, so the
     * list stays unloaded before the first outdoor load has completed.
     */
    private boolean mOutdoorFirstLoadDone;
    /**
     * Set by showSensor.
     */
    private String selectedItemIdRequested;


    /**
     * A concurrent set because the swipe, undo and onPause code change it on the main thread,
     * while onLoadFinished reads and prunes it on stationLoadScheduler.
     */
    Set<String> delSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Result of one cursor parse: the visible stations plus a flag saying whether they differ from
     * the adapter's current list.
     */
    static class StationsWrapper {
        public List<BAStation> stations;
        public boolean changed;

        public StationsWrapper(List<BAStation> stations, boolean changed) {
            this.stations = stations;
            this.changed = changed;
        }
    }

    /**
     * Attaches an empty arguments bundle; no arguments are read.
     */
    public static OutdoorFragment newInstance() {
        OutdoorFragment fragment = new OutdoorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records the screen view. It then restores the tab position, reads the first-load flag,
        // creates the parsing executor and main-thread handler, and subscribes to location-enabled
        // events.
        super.onCreate(savedInstanceState);
        analyticsService.screen(getActivity(), getResources().getString(getScreenNameRes()));

        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LAST_TAB)) {
            mLastTabPosition = savedInstanceState.getInt(KEY_LAST_TAB);
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        mOutdoorFirstLoadDone = sharedPref.getBoolean(getString(R.string.key_first_outdoor_load_complete), false);

        stationLoadExecutor = Executors.newSingleThreadExecutor();
        stationLoadScheduler = Schedulers.from(stationLoadExecutor);

        // A Handler built with no Looper binds to the current thread's Looper. onCreate runs on
        // the main thread, so every runnable posted through this handler runs on the UI thread.
        handler = new Handler();
        
        // The location event handler works on adapter, which is created later, in onCreateView.
        initLocationEventBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With no container the layout is inflated without a parent, so its root layout parameters
        // are not resolved against one.
        if (container == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_outdoor, null);
        } else {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_outdoor, container, false);

        }

        mOutdoorFirstLoadView = rootView.findViewById(R.id.outdoor_data_wait);
        coordLayout = (CoordinatorLayout) rootView.findViewById(R.id.coord_layout);

        fabAddStation = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
        Drawable fabDr = fabAddStation.getDrawable();
        // mutate() gives this drawable its own state, so the tint does not spread to other
        // drawables loaded from the same resource.
        ViewUtils.INSTANCE.tintDrawable(fabDr.mutate(), getResources().getColor(R.color.accent));

        addStationListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click can arrive after the fragment is detached, so both checks are made
                // before casting. The cast needs the host activity to be MainActivity.
                final Activity activity = OutdoorFragment.this.getActivity();
                if (isAdded() && activity != null) {
                    ((MainActivity) activity).addLocation();
                }
            }
        };
        fabAddStation.setOnClickListener(addStationListener);

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.outdoor_list_refresh);
        refreshLayout.setColorSchemeResources(R.color.accent, R.color.dark_blue);
        // Pull-to-refresh is turned off in demo mode.
        refreshLayout.setEnabled(!PreferenceHelper.isDemo());
        refreshLayout.setOnRefreshListener(() -> {
                    // The swipe spinner is dismissed at once and the shared loading indicator is
                    // shown instead. The indicator is hidden again by the receiver's
                    // progressFinally.
                    refreshLayout.setRefreshing(false);
                    LoadingIndicatorBus.getInstance().show(listView, true);
                    getOutdoorStationsForActiveUser(false);
                }
        );

        listView = (RecyclerView) rootView.findViewById(R.id.outdoor_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        final int vertSpace = getResources().getDimensionPixelSize(R.dimen.outdoor_list_vert_spacing);
        final int horSpace = getResources().getDimensionPixelSize(R.dimen.outdoor_list_hor_spacing);

        listView.addItemDecoration(new SpacesItemDecoration(horSpace, horSpace, vertSpace, vertSpace));
        adapter = new OutdoorListAdapter();
        listView.setAdapter(adapter);

        checkCurrentLocationEnabled();

        // Rows can be dragged up or down and swiped only to the left.
        ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                ItemTouchHelper.LEFT) {

            // mFrom keeps the first source position of a drag and mTo the latest target; both are
            // null between gestures. A drag from 3 through 4 to 5 leaves mFrom = 3 and mTo = 5,
            // and clearView commits it once.
            private Integer mFrom = null;
            private Integer mTo = null;

            private void onFullMove() {
                // Unboxing happens here, so this must only be called when both fields are set, as
                // clearView checks. reorderStation only compares the two positions for inequality.
                final int fromPos = mFrom;
                final int toPos = mTo;

                reorderStation(adapter.getStations(), fromPos, toPos);
            }

            @Override
            public float getSwipeVelocityThreshold(float defaultValue) {
                // A fling needs only one eighth of the default velocity to count as a swipe.
                return defaultValue / 8;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Rows that are not station rows, and the current-location station, return 0 and
                // so cannot be swiped.
                if (viewHolder instanceof StationSummaryHolder && !adapter.isCurrentLocationStation(viewHolder.getAdapterPosition())) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                } else {
                    return 0;
                }
            }

            @Override
            public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The same rule as swiping: only favourite station rows can be dragged.
                if (viewHolder instanceof StationSummaryHolder && !adapter.isCurrentLocationStation(viewHolder.getAdapterPosition())) {
                    return super.getDragDirs(recyclerView, viewHolder);
                } else {
                    return 0;
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                Log.d(LOG_TAG, "onMove");
                int itemViewType = source.getItemViewType();

                // Rows of different view types are never swapped, so a station cannot be dropped
                // onto a label row.
                if (itemViewType != target.getItemViewType()) {
                    return false;
                }

                // Both ends are clamped to the adapter's first movable position. If
                // minMovePosition is 2 and the target is at 1, mTo becomes 2.
                final int minMovePos = adapter.minMovePosition();

                if (mFrom == null) {
                    // Set only on the first onMove of a gesture, so later steps keep the original
                    // start.
                    mFrom = Math.max(minMovePos, source.getAdapterPosition());
                }
                mTo = Math.max(minMovePos, target.getAdapterPosition());

                // The notification is posted instead of being sent during the callback. The
                // positions are read again when the runnable runs, not when the move happens.
                handler.post(() -> adapter.notifyItemMoved(
                        Math.max(minMovePos, source.getAdapterPosition()),
                        Math.max(minMovePos, target.getAdapterPosition())));

                // true tells ItemTouchHelper the move is accepted, so it keeps tracking the drag.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {

                Log.d(LOG_TAG, "onSwiped");
                // Captured now, because the posted removal animation and the log in the delayed
                // task use it later.
                final int position = viewHolder.getAdapterPosition();

                if (!PreferenceHelper.isDemo()) {
                    //Delete the item (station)
                    StationSummaryHolder stationViewHolder = (StationSummaryHolder) viewHolder;
                    final BAStation station = stationViewHolder.station;
                    Log.d(LOG_TAG, "onSwiped: position = " + position + ", station = " + station);
                    // While the id is in delSet, onLoadFinished leaves the station out of the list
                    // it builds, until a load shows the row is gone from the database.
                    delSet.add(station.stationId);

                    handler.post(() -> {
                        Log.d(LOG_TAG, "onSwiped: handler->notifyItemRemoved");
                        final int stationIndex = adapter.convertPositionToStationIndex(position);
                        // The adapter still holds the swiped station, so a size of 1 means this
                        // swipe empties the list.
                        final boolean removesLastRemainingStation = stationIndex >= 0 && (adapter.getStations().size() - 1) == 0;
                        //Removing last element of the list will onScreen remove also the "general station section"
                        if (removesLastRemainingStation && adapter.isGeneralLocationLabelPosition(position - 1)) {
                            // When the last station goes, its label row above goes too. With the
                            // label at 2 and the station at 3, positions 2 and 3 are removed
                            // together.
                            adapter.notifyItemRangeRemoved(position - 1, 2);
                        } else {
                            adapter.notifyItemRemoved(position);
                        }
                    });
                    final Runnable removeStationTask = () -> {
                        removeStation(station);
                        Log.d(LOG_TAG, "remove station: position = " + position);
                    };
                    // The backend removal waits 2500 ms, which is the window in which Undo can
                    // cancel it.
                    handler.postDelayed(removeStationTask, 2500);
                    final Snackbar snackbar = Snackbar.make(coordLayout, "Removing station.", Snackbar.LENGTH_SHORT)
                            .setAction("Undo", v -> {
                                Log.d(LOG_TAG, "undo station remove");
                                delSet.remove(station.stationId);
                                handler.removeCallbacks(removeStationTask);
                                fabAddStation.setOnClickListener(addStationListener);
                                refresh(false);
                            });

                    View snackBarView = snackbar.getView();
                    TextView tv = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                    // Restyles the snackbar with a white background and dark blue text.
                    snackBarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
                    tv.setTextColor(getContext().getResources().getColor(R.color.dark_blue));
                    snackbar.show();

                    // While a removal is pending, tapping the FAB runs it at once and cancels the
                    // delayed copy, so it is not sent twice, before opening add-location.
                    fabAddStation.setOnClickListener(view -> {
                        handler.removeCallbacks(removeStationTask);
                        removeStation(station);
                        final Activity activity = getActivity();
                        if (isAdded() && activity != null) {
                            ((MainActivity) activity).addLocation();
                        }
                    });
                } else {
                    // In demo mode nothing is deleted. Rebinding the row brings the swiped view
                    // back, and a warning is shown.
                    adapter.notifyItemChanged(position);
                    SnackbarUtils.INSTANCE.showMessage(coordLayout, getContext(), getResources().getString(R.string.warn_demo_unsupported), false);
                }
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                // Swiping is turned off while the adapter has no data.
                return adapter.hasData();
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Long-press dragging is turned off under the same no-data condition.
                return adapter.hasData();
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // We only want the active item
                super.onSelectedChanged(viewHolder, actionState);
                // Any non-idle state, drag or swipe, marks the holder selected. clearView undoes
                // this through onItemClear.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    if (viewHolder instanceof ItemTouchHelperViewHolder) {
                        ItemTouchHelperViewHolder itemHolder = (ItemTouchHelperViewHolder) viewHolder;
                        itemHolder.onItemSelected();
                    }
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof StationSummaryHolder) {
                    // During a swipe only the foreground layout is translated by dX, so the swipe
                    // background under it stays in place and shows through.
                    if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                        View foregroundView = ((StationSummaryHolder) viewHolder).fgLayout;
                        drawBackground(viewHolder, dX, actionState);
                        getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                    } else {
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView,
                                        RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState,
                                        boolean isCurrentlyActive) {
                if (viewHolder instanceof StationSummaryHolder) {
                    View foregroundView = ((StationSummaryHolder) viewHolder).fgLayout;
                    // The draw-over pass uses the same split as onChildDraw. drawBackground hides
                    // the background whenever the action is not a swipe.
                    drawBackground(viewHolder, dX, actionState);
                    getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                } else {
                    super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof StationSummaryHolder) {
                    View foregroundView = ((StationSummaryHolder) viewHolder).fgLayout;

                    Log.d(LOG_TAG, "clearView: foregroundView.getX()" + foregroundView.getX());
                    // A negative X means the foreground was left swiped off. Only that layer is
                    // reset and the background is hidden; otherwise the default reset is applied.
                    if (foregroundView.getX() < 0) {
                        ((StationSummaryHolder) viewHolder).swipeLayout.setVisibility(View.INVISIBLE);
                        getDefaultUIUtil().clearView(foregroundView);
                    } else {
                        super.clearView(recyclerView, viewHolder);
                    }
                    // clearView runs once at the end of each gesture, so a drag is saved here only
                    // once. In demo mode the list is reloaded to undo the visual move.
                    if (null != mFrom && null != mTo) {
                        if (!PreferenceHelper.isDemo()) {
                            onFullMove();
                        } else {
                            refresh(false);
                            SnackbarUtils.INSTANCE.showMessage(coordLayout, getContext(), getResources().getString(R.string.warn_demo_unsupported), false);
                        }
                    }
                    // Reset so the next gesture starts its own from and to positions.
                    mFrom = mTo = null;

                    // This cast requires every StationSummaryHolder to implement
                    // ItemTouchHelperViewHolder.
                    final ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;

                    itemViewHolder.onItemClear();
                } else {
                    super.clearView(recyclerView, viewHolder);
                }
            }

            // Show the swipe background only while swiping
            private void drawBackground(RecyclerView.ViewHolder viewHolder, float dX, int actionState) {

                // The background is shown only for ACTION_STATE_SWIPE and hidden for drag or idle.
                View backgroundView = ((StationSummaryHolder) viewHolder).swipeLayout;
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    backgroundView.setVisibility(View.VISIBLE);
                } else {
                    backgroundView.setVisibility(View.INVISIBLE);
                }
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchHelperCallback);
        itemTouchHelper.attachToRecyclerView(listView);

        setViewsForEmpty(false);
        adjustOutdoorFirstLoadView();

        // In demo or logged-out mode no service fetch is expected, so the fetch counts as complete
        // from the start.
        stationsServiceFetchCompleted = PreferenceHelper.isDemo() || !PreferenceHelper.isLoggedIn();

        return rootView;
    }
    
    public void initMyLocationStation() {
        // Reads the device location. When showing it is allowed and a location exists, resolves a
        // station for it in the background and sets it as the adapter's current-location row.
        final GPSLocation gps = new GPSLocation(getContext());
        Log.d(LOG_TAG, "initMyLocationStation: gps = " + gps);
        if (gps == null) {
            return;
        }
        final Location currentUserLocation = gps.getLocation();
        Log.d(LOG_TAG, "initMyLocationStation: Current user location: " +
                (currentUserLocation != null ? currentUserLocation.getLatitude() + ", " + currentUserLocation.getLongitude() : ""));
        Log.d(LOG_TAG, "initMyLocationStation");
        boolean showMyLocationStationId = PreferenceHelper.isDemo() ||
                PreferenceHelper.getBool(getResources().getString(R.string.key_show_my_loc_station), true);
        Log.d(LOG_TAG, "initMyLocationStation: showMyLocationStationId = " + showMyLocationStationId);

        if (showMyLocationStationId && currentUserLocation != null) {
            final String localStationId = PreferenceHelper.getMyLocationStationId();
            Log.d(LOG_TAG, "initMyLocationStation: showMyLocationStationId = " +
                    showMyLocationStationId + ", localStationId = " + localStationId);
            // The service call stores a station for these coordinates and emits its id, which may
            // be null. A non-null id is then loaded back from the database.
            asyncSubcriptions.add(outdoorService.addLatestBreezometerStationToDbAsync(currentUserLocation.getLatitude(), currentUserLocation.getLongitude()).flatMap(stationId -> {
                if (stationId != null) {
                    return outdoorService.getBAStationFromDBAsync(stationId);
                } else {
                    // A null id is carried on as a null station, so the next step can fall back to
                    // the geocoded lookup.
                    return Single.fromCallable(() -> (BAStation) null);
                }
            }).map(station -> {
                if (station == null) {
                    Log.d(LOG_TAG, "No station found near user location: " + currentUserLocation.getLatitude() + " ; " + currentUserLocation.getLongitude());
                    //lookup the station for given lat/lng in the db (hopefully it exists)
                    station = outdoorService.getGeocodedStationForCountry(
                                    currentUserLocation.getLatitude(),
                                    currentUserLocation.getLongitude());
                } else {
                    Log.d(LOG_TAG, "Station " + station.stationId + " found near user");
                }
                return station;
            }).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread()).subscribe(station -> {

                Log.d(LOG_TAG, "initMyLocationStation success, station = " + station);
                // A null result leaves the adapter and the stored id unchanged.
                if (station != null) {
                    PreferenceHelper.setMyLocationStationId(station.stationId);
                    adapter.currentLocationStation = station;
                    Log.d(LOG_TAG, "initMyLocationStation: notifyDataSetChanged");
                    adapter.notifyDataSetChanged();
                }
            }, failure -> Log.e(LOG_TAG, "initMyLocationStation fail ", failure)));

        } else {
            // Clears the row but does not notify the adapter. The callers in this class that hide
            // the row notify the adapter themselves.
            adapter.currentLocationStation = null;
        }
    }

    private void checkCurrentLocationEnabled() {
        // When the preference is on but permission is missing, or the app is in demo mode, the
        // user is prompted and onRequestPermissionsResult takes over. Otherwise the station is
        // loaded now.
        if (PreferenceHelper.getCurrentLocationEnabled()) {
            if (!LocationUtils.INSTANCE.checkPermission(rootView.getContext()) || PreferenceHelper.isDemo()) {
                OutdoorFragment.this.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            } else {
                initMyLocationStation();
            }
        } else {
            // With current location turned off, the row is removed and the list redrawn.
            adapter.currentLocationStation = null;
            adapter.notifyDataSetChanged();
        }
    }
    
    private void enableLocationStation() {
        // Unlike checkCurrentLocationEnabled, this never prompts. Missing permission, or demo
        // mode, just hides the current-location row.
        if (!LocationUtils.INSTANCE.checkPermission(rootView.getContext()) || PreferenceHelper.isDemo()) {
            adapter.currentLocationStation = null;
            adapter.notifyDataSetChanged();
        } else {
            initMyLocationStation();
        }
    }

    //Utility function to animate opacity with Object animation
    private Animator fadeAnimation(boolean fadeIn, View v, long duration) {
        // Animates from the current alpha to 1 when fading in, or to 0 otherwise. The animator is
        // returned unstarted, so the caller must start it.
        final Animator fadeOut = ObjectAnimator.ofFloat(v, "alpha", fadeIn ? 1 : 0);
        fadeOut.setDuration(duration);
        return fadeOut;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_outdoor;
    }


    @Override
    public void onResume() {
        // Each resume re-reads the first-load flag, resubscribes the pager bus, updates the
        // location row, registers the receiver and the buses, and then fetches and reloads.
        super.onResume();

        adjustOutdoorFirstLoadView();
        initAsyncs();
        enableLocationStation();

        MainOutdoorBroadcastReceiver.registerReceiver(getContext(), mOutdoorDataLoadReceiver);

        subscribeEventBusses();

        if (PreferenceHelper.isLoggedIn()) {
            // The fetch result is only logged. The receiver's progressFinally is what marks the
            // fetch complete and reloads the list.
            getOutdoorStationsForActiveUser(false);
            if (!stationsServiceFetchCompleted) {
                // The loading indicator is shown only until the first service fetch has finished.
                LoadingIndicatorBus.getInstance().show(listView, true);
            }
        }

        // force = true restarts an existing loader, so the list is queried again from the database
        // on every resume.
        refresh(true);
    }


    @Override
    public void onPause() {
        // Cancels subscribed work. Delayed removal tasks posted to the handler are not cancelled
        // here.
        asyncSubcriptions.clear();
        serviceRequestSubscriptions.clear();
        // Clearing delSet makes rows hidden for pending removal visible again at the next load.
        delSet.clear();
        super.onPause();
    }


    @Override
    public void onStop() {
        // Unregistered in onStop rather than onPause, so a broadcast that arrives while the
        // fragment is paused but still visible is still handled.
        MainOutdoorBroadcastReceiver.unregisterReceiver(getContext(), mOutdoorDataLoadReceiver);
        super.onStop();
    }
    
    @Override
    public void onDestroy() {
        // Hides the indicator, ends the location subscription and shuts down the parsing executor.
        // shutdown lets queued tasks finish but rejects new ones.
        LoadingIndicatorBus.getInstance().hide(false);
        locationSubscription.clear();
        stationLoadExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_LAST_TAB, mLastTabPosition);
        super.onSaveInstanceState(outState);
    }


    private void adjustOutdoorFirstLoadView() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The flag is read from preferences on every call, so a change written after onCreate is
        // picked up.
        mOutdoorFirstLoadDone = sharedPref.getBoolean(getString(R.string.key_first_outdoor_load_complete), false);
        // The waiting view shows until the first outdoor load is done, and never in demo mode.
        if (!mOutdoorFirstLoadDone && !PreferenceHelper.isDemo()) {
            mOutdoorFirstLoadView.setVisibility(View.VISIBLE);
        } else {
            mOutdoorFirstLoadView.setVisibility(View.GONE);
        }
    }

    private void setLastTabPositionFromId() {
        Log.d(LOG_TAG, "setLastTabPositionFromId " + selectedItemIdRequested);

        if (selectedItemIdRequested != null) {
        }
    }

    private void updatePositionForNew() {
        Log.d(LOG_TAG, "updatePositionForNew lastTabPosition: " + mLastTabPosition);
    }

    private void setViewsForEmpty(boolean addVisible) {
        //no empty state with a general location so pretty much useless
        if (adapter.getItemCount() == 0) {
        }
    }

    private void initAsyncs() {
        // Each station selection from the adapter opens a detail dialog. Any pager dialog already
        // shown is removed first, so only one is open at a time.
        asyncSubcriptions.add(adapter.showStationDataPagerBus.asObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(selectedStationId -> {
                    Log.d(LOG_TAG, "ShowStationDataPagerBus success, selectedStationId = "
                            + selectedStationId + ", myLocationId = " + PreferenceHelper.getMyLocationStationId());

                    //  Show the fragment as a dialog.
                    final FragmentManager manager = OutdoorFragment.this.getActivity().getSupportFragmentManager();
                    if (manager != null) {

                        // DialogFragment.show() will take care of adding the fragment
                        // in a transaction.  We also want to remove any currently showing
                        // dialog, so make our own transaction and take care of that here.
                        final Fragment prev = manager.findFragmentByTag(StationPagerFragment.TAG);
                        if (prev != null) {
                            manager.beginTransaction().remove(prev).commit();
                        }
                        // A null id leads to the no-data dialog for the current-location station's
                        // city. This branch relies on adapter.currentLocationStation being set.
                        if (selectedStationId == null) {
                            Log.d(LOG_TAG, "Selected station has no ID - currentLocationStation: " + adapter.currentLocationStation.getCityName(getContext()));
                            NoStationDataFragment.newInstance(adapter.currentLocationStation.getCityName(getContext())).show(manager, NoStationDataFragment.TAG);
                        } else {
                            StationPagerFragment fragment;
                            // The stored current-location id opens a pager holding only that
                            // station. Any other id opens a pager over all favourites, positioned
                            // at the selected id.
                            if (selectedStationId.equals(PreferenceHelper.getMyLocationStationId()) && adapter.currentLocationStation != null) {
                                analyticsService.evtOpenCurrentLocationDetailView();
                                final List<BAStation> stationList = new ArrayList<>();
                                stationList.add(adapter.currentLocationStation);
                                fragment = StationPagerFragment.newInstance(stationList, selectedStationId);
                            } else {
                                if (adapter.currentLocationStation == null) {
                                    Log.e(LOG_TAG, "Current location station is null and could not be opened");
                                }
                                fragment = StationPagerFragment.newInstance(adapter.getStations(), selectedStationId);
                            }
                            fragment.show(manager, StationPagerFragment.TAG);
                        }
                    }


                }, failure -> {
                    Log.e(LOG_TAG, "fetchMarkerForStation failed", failure);
                })
        );
    }
    
    private void initLocationEventBus() {
        // Observed on the main thread, because the handler changes adapter state.
        locationSubscription.add(LocationEnabledDataBus.getInstance().listen().observeOn(AndroidSchedulers.mainThread())
        .subscribe(locationEnabled -> {
            Log.d(LOG_TAG, "Is location enabled: " + locationEnabled);
            // Enabled and not in demo mode loads the current-location station; any other value
            // hides its row.
            if (locationEnabled && !PreferenceHelper.isDemo()) {
                Log.d(LOG_TAG, "Init location station");
                initMyLocationStation();
            } else {
                adapter.currentLocationStation = null;
                adapter.notifyDataSetChanged();
            }
        }, t -> Log.e(LOG_TAG, "Location not enabled or permissions not received: " + t.getMessage())));
        
    }
    
    private void getOutdoorStationsForActiveUser(boolean showIndicator) {

        // The profiler span is closed only on success.
        SimpleProfiler.start("fetchFavouriteStationsForActiveUserAsync");

        // Runs on the computation scheduler with no main-thread step, because the callbacks only
        // log.
        asyncSubcriptions.add(outdoorService.fetchFavouriteStationsForActiveUserAsync()
                .subscribeOn(Schedulers.computation())
                .subscribe(success -> {
                         SimpleProfiler.end("fetchFavouriteStationsForActiveUserAsync");
                         Log.d(LOG_TAG, "fetchFavouriteStationsForActiveUserAsync success = " + success);
                },
                failure -> Log.e(LOG_TAG, "fetchFavouriteStationsForActiveUserAsync failed", failure)));

    }

    private void subscribeEventBusses() {
        // Each station id requested on this bus starts a data fetch for that station. The fetch is
        // added to asyncSubcriptions, so pausing cancels it.
        serviceRequestSubscriptions.add(FetchStationDataBus.getInstance().getRequestsAsync().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(stationId -> {
                            
                            Log.d(LOG_TAG, "getOutdoorStationDataForLast(" + stationId + ")" );

                            asyncSubcriptions.add(outdoorService.getOutdoorStationDataForLastAsync(stationId)
                                            .subscribeOn(Schedulers.computation())
                                            .subscribe(
                                                    results -> Log.d(LOG_TAG, "getOutdoorStationDataForLastAsync success"),
                                                    failure -> Log.e(LOG_TAG, "getOutdoorStationDataForLastAsync fail", failure)
                                            )
                            );
                        }, failure -> Log.w(LOG_TAG, "getOutdoorStationDataForLast() failed"))
        );

        // Adding or removing a favourite forces a reload of the list from the database.
        serviceRequestSubscriptions.add(UserStationAddedBus.getInstance().listen().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(o -> refresh(true), e -> Log.e(LOG_TAG, "UserStationAddedBus error", e))
         );
        serviceRequestSubscriptions.add(UserStationRemovedBus.getInstance().listen().observeOn(AndroidSchedulers.mainThread())
                        .subscribe(o -> refresh(true), e -> Log.e(LOG_TAG, "UserStationRemovedBus error", e))
        );
    }

    private void initLoader(boolean force) {
        Log.d(LOG_TAG, "initLoader: mOutdoorFirstLoadDone = " + mOutdoorFirstLoadDone + ", force = " + force);
        
        // Nothing is loaded until the first outdoor load has completed.
        if (mOutdoorFirstLoadDone) {
            LoaderManager supportLoaderManager = getActivity().getSupportLoaderManager();
            
            // force restarts an existing loader so it queries again. Without force, or with no
            // loader yet, initLoader creates one or reuses the existing loader as it is.
            if (force && supportLoaderManager.getLoader(LOADER_ID) != null) {
                supportLoaderManager.restartLoader(LOADER_ID, null, this);
            } else {
                supportLoaderManager.initLoader(LOADER_ID, null, this);
            }
        }

    }

    /**
     * Called after each handled load, so the next initLoader builds a new loader that runs a fresh
     * query.
     */
    private void destroyLoader() {
        if (isAdded()) {
            getActivity().getSupportLoaderManager().destroyLoader(LOADER_ID);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //Load all station data for the user
        int userDbKey = PreferenceHelper.getUserDbKey();

        Log.d(LOG_TAG, "onCreateLoader, userDbKey = " + userDbKey);

        Uri userForLocationsUri = ZalravexContract.UserEntry.buildUriWithLocations(userDbKey);
        return new CursorLoader(
                getContext(),
                userForLocationsUri,
                STATION_LIST_COLUMNS,
                null,
                null,
                "display_order ASC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results arriving after detach are ignored.
        if (isAdded()) {
            Log.d(LOG_TAG, "onLoadFinished: size = " + (data != null ? data.getCount() : 0));
            //  Store local variable for async thread
            final List<BAStation> oldStations = adapter.getStations();
            //  Retrieve station items from cursor asynchronously

            Observable.fromCallable(() -> {

                final int oldStationsN = oldStations != null ? oldStations.size() : 0;
                // With no removals pending, a different row count already means a change: 3 old
                // stations against 4 rows is changed. With removals pending, the count includes
                // hidden rows and is not compared.
                boolean changed = delSet.isEmpty() ?  oldStationsN != data.getCount() : false;
                // stations pending deletion on backend
                final Set<String> delSuccessSet = new HashSet<>(delSet);
                final Set<String> delPendingSet = new HashSet<>();

                final List<BAStation> stations = new ArrayList<>();

                int i = 0;
                if (data.moveToFirst()) {
                    do {
                        final BAStation station = BAStation.populateFromCursor(data);


                        // Rows pending removal are left out of the list.
                        if (delSet.contains(station.stationId)) {
                            //do not add stations that are pending deletion.
                            delPendingSet.add(station.stationId);
                            Log.d(LOG_TAG, "do not add pending deletion station " + station.stationId);
                        } else {
                            if (station != null) {
                                stations.add(station);
                            }
                            // Compares new and old lists by position, using equals. The first
                            // mismatch, or a row past the old list's end, marks a change. i counts
                            // only kept rows, so it lines up with the new list.
                            if (!changed) {
                                if (i >= oldStationsN) {
                                    changed = true;
                                } else if (!oldStations.get(i).equals(station)) {
                                    changed = true;
                                }
                            }
                            i++;
                        }

                    } while (data.moveToNext());
                }
                // station deletions successful
                delSuccessSet.removeAll(delPendingSet);

                delSet.removeAll(delSuccessSet);
                Log.d(LOG_TAG, "delSet after load = " + delSet);


                // Catches a new list that matches the start of the old one but is shorter. Old [A,
                // B, C] against new [A, B] has no mismatch, but 3 ≠ 2 marks a change.
                if (!changed) {
                    changed = oldStationsN != stations.size();
                }
                return new StationsWrapper(stations, changed);
            }).subscribeOn(stationLoadScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(stationsWrapper -> {

                        Log.d(LOG_TAG, "onLoadFinished onSubscribe: changed = " + stationsWrapper.changed + ", isWaitingForStations = " + adapter.isWaitingForStations() + ", stationsServiceFetchCompleted = " + stationsServiceFetchCompleted);
                        // An unchanged list is still applied when the adapter is waiting and the
                        // service fetch has finished, so the adapter leaves its waiting state.
                        if (stationsWrapper.changed || (adapter.isWaitingForStations() && stationsServiceFetchCompleted)) {
                            updateList(stationsWrapper.stations);
                        }

                        // Destroyed only after a successful parse. A failure instead empties the
                        // list.
                        destroyLoader();
                    },
                    failure -> {
                        Log.w(LOG_TAG, "parse outdoor result failed", failure);
                        updateList(null);
                    });
        }
    }

    private void updateList(final List<BAStation> stations) {
        // Both counts are taken before posting. The adapter's list is replaced inside the posted
        // runnable, next to the notifications that describe the change.
        final int nOldStations = adapter.getStationCount();
        final int nNewStations = stations != null ? stations.size() : 0;

        Log.d(LOG_TAG, "updateList, old size = " + nOldStations + ", new Size " + nNewStations + ", stations.stations = " + stations);

        handler.post(() -> {
                    // The second argument is true while the service fetch is still pending.
                    adapter.setStations(stations, !stationsServiceFetchCompleted);
                    int startPos;
                    // If either count is 0, the adapter is fully reset. Otherwise the changed,
                    // removed or inserted ranges are notified so rows animate.
                    if (nOldStations == 0 || nNewStations == 0) {
                        Log.d(LOG_TAG, "updateList: nOldStations == 0 OR nNewStations == 0");
                        adapter.notifyDataSetChanged();
                    } else if (nNewStations == nOldStations) {
                        Log.d(LOG_TAG, "updateList: new == old");
                        if (nNewStations > 0) {
                            // convertStationIndexToPosition maps a list index to an adapter
                            // position, allowing for any rows above the stations.
                            startPos = adapter.convertStationIndexToPosition(0);
                            adapter.notifyItemRangeChanged(startPos, nNewStations);
                        }
                    } else if (nNewStations < nOldStations) {
                        if (nNewStations > 0) {
                            Log.d(LOG_TAG, "updateList: new < old, notifyItemRangeChanged");
                            startPos = adapter.convertStationIndexToPosition(0);
                            adapter.notifyItemRangeChanged(startPos, nNewStations);
                        }
                        Log.d(LOG_TAG, "updateList: new < old, notifyItemRangeRemoved");
                        // Old 5 and new 3: the first 3 rows are marked changed, and 2 rows are
                        // removed starting at the position of station index 3.
                        startPos = adapter.convertStationIndexToPosition(nNewStations);
                        adapter.notifyItemRangeRemoved(startPos, nOldStations - nNewStations);
                    } else if (nNewStations > nOldStations) {
                        if (nOldStations > 0) {
                            startPos = adapter.convertStationIndexToPosition(0);
                            int itemCount = nOldStations;
                            Log.d(LOG_TAG, "updateList: new > old, notifyItemRangeChanged: start = " + startPos + " count = " + itemCount + " items");
                            adapter.notifyItemRangeChanged(startPos, itemCount);
                        }
                        // Old 2 and new 4: the first 2 rows are marked changed, and 2 rows are
                        // inserted starting at the position of station index 2.
                        startPos = adapter.convertStationIndexToPosition(nOldStations);
                        int itemCount = nNewStations - nOldStations;
                        Log.d(LOG_TAG, "updateList: new > old, notifyItemRangeInserted, start = " + startPos + ", count = " + itemCount);
                        adapter.notifyItemRangeInserted(startPos, itemCount);
                    }
                }
        );

        // These calls run right away, before the posted adapter update.
        setLastTabPositionFromId();
        updatePositionForNew();
        setViewsForEmpty(true);

    }


    final void removeStation(BAStation station) {
        Log.d(LOG_TAG, "removeFavouriteStationFromActiveUser(" + station.stationId + ")");

        // Runs on the computation scheduler with a 30-second timeout. The call is not added to any
        // composite subscription, so onPause does not cancel it, and its result is only logged.
        outdoorService.removeFavouriteStationFromActiveUserAsync(station.stationId)
            .timeout(30, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.computation()).subscribe(
                () -> Log.d(LOG_TAG, "removeFavouriteStationFromActiveUserAsync success"),
                failure -> Log.e(LOG_TAG, "removeFavouriteStationFromActiveUserAsync fail", failure)
        );


    }

    final void reorderStation(final List<BAStation> stations, final int fromPos, final int toPos) {
        Log.d(LOG_TAG, "reorderStation: fromPos = " + fromPos + ", toPos = " + toPos
                + ", stations = " + stations);

        
        // A drag that ends where it started sends nothing.
        if (fromPos != toPos) {
            Map<String, Integer> stationOrder = new ArrayMap<>();

            // Each station's index in the given list becomes its order value, and the whole order
            // is sent in one call.
            for (int i = 0; i < stations.size(); i++) {
                BAStation station = stations.get(i);
                //  Map each station id to its position in the list
                stationOrder.put(station.stationId, i);
            }
            Log.d(LOG_TAG, "setOutdoorStationOrder(" + stationOrder + ")");

            asyncSubcriptions.add(outdoorService.setOutdoorStationOrderAsync(stationOrder)
                            .subscribeOn(Schedulers.computation())
                            .subscribe(
                                    () -> Log.d(LOG_TAG, "setOutdoorStationOrderAsync success"),
                                    failure -> Log.e(LOG_TAG, "setOutdoorStationOrderAsync fail", failure)
                            )
            );
        }
    }



    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void refresh(boolean force) {
        // Requires the fragment to be attached, because initLoader uses getActivity().
        Log.d(LOG_TAG, "refresh, force = " + force);

        if (!isAdded()) {
            
            //fragment not attached yet
            return;
        }
        initLoader(force);

    }

    @Override
    public int size() {
        // Counts every adapter row, not only station rows, and returns 0 before the adapter
        // exists.
        return adapter != null? adapter.getItemCount() : 0;
    }

    //  Set the id to be shown after last refresh
    @Override
    public void showSensor(String sensorId) {
        // Stored even when detached, and applied at once only while attached.
        selectedItemIdRequested = sensorId;

        if (isAdded()) {
            setLastTabPositionFromId();
            updatePositionForNew();
        }
    }

    @Override
    public View getMessagingContainer() {
        return coordLayout;
    }

    @Override
    public void onServiceFail(String message) {
        //  Clear delSet
        delSet.clear();
        Log.d(LOG_TAG, "onServiceFail delSet cleared");
    }

    @Override
    public boolean onBackPressedIntercept() {
        return false;
    }

    private class MainOutdoorBroadcastReceiver extends OutdoorListLoadBroadcastReceiver {
        @Override
        protected void progressFinally(boolean updated) {
            Log.d(LOG_TAG, ": finally, stationsServiceFetchCompleted = " + stationsServiceFetchCompleted);
            // The previous value is kept, so the very first completion always reloads, even when
            // the fetch reports no update.
            boolean wasServiceFetchCompleted = stationsServiceFetchCompleted;
            stationsServiceFetchCompleted = true;

            // Fetch state is recorded even when detached. The UI is updated only while attached,
            // and the loading indicator is hidden in both cases.
            if (isAdded()) {
                adjustOutdoorFirstLoadView();

                //  If updated was successful, or this is the first time we launched service
                if (updated || !wasServiceFetchCompleted) {
                    refresh(true);
                }
            }
            LoadingIndicatorBus.getInstance().hide(true);
        }

        @Override
        protected void progressFail() {
            Log.d(LOG_TAG, "MainOutdoorBroadcastReceiver: progressFail");
        }

        @Override
        protected void progressSuccess() {
            Log.d(LOG_TAG, "MainOutdoorBroadcastReceiver: progressSuccess");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            //  Permissions for ACCESS_FINE_LOCATION
            case REQUEST_LOCATION_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && !PreferenceHelper.isDemo()) {

                    // permission was granted outside demo mode
                    PreferenceHelper.setCurrentLocationEnabled(true);
                    // Permission granted outside demo mode turns the preference on and loads the
                    // station right away.
                    Log.d(LOG_TAG, "REQUEST PERMISSIONS SUCCESS INIT");
                    //Init current location station
                    initMyLocationStation();

                } else {
                    // Denial, cancellation or demo mode turns the preference off. The
                    // current-location row is not cleared here.
                    PreferenceHelper.setCurrentLocationEnabled(false);

                }
                return;
            }
        }
    }
}
