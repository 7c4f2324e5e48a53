/*
 * Shows the active user's indoor devices in a list that can be dragged to reorder and swiped left
 * to delete. retrieveDevices queries the device content provider on an IO thread. parseDevices
 * compares the rows with the adapter's current list, and updatelist posts the adapter change
 * notifications on the main handler. A refresh runs on resume, on pull-to-refresh, after the
 * device service fetch and on device events from the buses. refresh(false) reuses cachedDevices,
 * while refresh(true) queries again. A swiped device is hidden through delSet and removed by the
 * service after a 2500 ms undo window. onResume starts the timer and bus subscriptions, and
 * onPause stops them, so every onPause must follow an onResume.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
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
import com.zalravex.blueairandroid.device.DeviceUtils;
import com.zalravex.blueairandroid.event_busses.DeviceInfoUpdatedBus;
import com.zalravex.blueairandroid.event_busses.LoadingIndicatorBus;
import com.zalravex.blueairandroid.event_busses.UserDeviceAddedBus;
import com.zalravex.blueairandroid.event_busses.UserDeviceRemovedBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.models.BADevice;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.services.IndoorService;
import com.zalravex.blueairandroid.ui.activity.MainActivity;
import com.zalravex.blueairandroid.ui.adapter.IndoorListAdapter;
import com.zalravex.blueairandroid.ui.fragment.dialog.DeviceDataDialog;
import com.zalravex.blueairandroid.ui.timer.IndoorTimer;
import com.zalravex.blueairandroid.ui.view.SpacesItemDecoration;
import com.zalravex.blueairandroid.ui.viewholder.DeviceSummaryHolder;
import com.zalravex.blueairandroid.ui.viewholder.ItemTouchHelperViewHolder;
import com.zalravex.blueairandroid.utilities.ArrayUtils;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.CursorUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.MiscUtils;
import com.zalravex.blueairandroid.utilities.SimpleProfiler;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.github.salomonbrys.kodein.TypesKt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class IndoorFragment extends BaseServiceFragment implements SensorListPresenter {
    static final String LOG_TAG = IndoorFragment.class.getSimpleName();

    /**
     * Milliseconds between onResume and the first run of the IndoorTimer.
     */
    private static final int TIMER_START_DELAY = 500; //ms
    /**
     * Window for throttleFirst on showDeviceDataBus: only the first request in each 100 ms window
     * opens the device data dialog.
     */
    private static final int DEVICE_INFO_REQUEST_THROTTLE_SAMPLE_TIME = 100; //ms

    public static final String TAG = "IndoorFragment";

    /**
     * Created in onCreate, so it uses the looper of the thread onCreate runs on; adapter
     * notifications, the timer and the delayed removal are all posted through it.
     */
    Handler handler;
    IndoorListAdapter adapter;
    /**
     * The factory is keyed on the demo flag, which is read once when the fragment is instantiated,
     * so a change of demo mode only takes effect in a new fragment.
     */
    private IndoorService indoorService = Zalravex.getKodein()
            .Factory(TypesKt.TT(Boolean.class), TypesKt.TT(IndoorService.class), null).invoke(PreferenceHelper.isDemo());
    CoordinatorLayout coordLayout;
    private View rootView;

    private String selectedItemIdRequested;
    private FloatingActionButton fabAddDevice;

    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    private IndoorTimer indoorTimer;
    /**
     * Holds the bus subscriptions added in onResume; onPause clears them so repeated resumes do
     * not stack listeners.
     */
    private CompositeSubscription eventSubs = new CompositeSubscription();


    /**
     * Becomes true once the service fetch finishes, whether it succeeds or fails, or from the
     * start in demo mode. While it is false, updatelist keeps the adapter in its waiting state and
     * onResume shows the loading indicator.
     */
    boolean devicesServiceFetchCompleted = false;

    /**
     * Result of one parse: the visible devices in display order, whether they differ from the
     * adapter's previous list, and a map from each linked uuid to the uuids of the rows that link
     * to it.
     */
    static class DevicesWrapper {
        public final List<BADevice> devices;
        public final boolean changed;
        public final Map<String, List<String>> awareMappedToLinkedDevices;


        public DevicesWrapper(List<BADevice> devices, boolean changed, Map<String, List<String>> awareMappedToLinkedDevices) {
            this.devices = devices;
            this.changed = changed;
            // A null map is replaced by an empty one, so readers such as retrieveDevices can copy
            // it without a null check.
            this.awareMappedToLinkedDevices = awareMappedToLinkedDevices != null ? awareMappedToLinkedDevices : new HashMap<>();
        }

        public DevicesWrapper copy() {
            return new DevicesWrapper(devices != null ? new ArrayList<>(devices) : null, changed, awareMappedToLinkedDevices != null ? new HashMap<>(awareMappedToLinkedDevices) : null);
        }
    }

    /**
     * Key is a row's s_linked_device value and the value lists the uuids of rows pointing to it;
     * it is replaced after each parse and read by removeDevice to unlink those sources first.
     */
    private Map<String, List<String>> awareMappedToLinkedDevices = new HashMap<>();

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment IndoorFragment.
     */
    public static IndoorFragment newInstance() {
        IndoorFragment fragment = new IndoorFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public IndoorFragment() {

    }

    /**
     * Uuids swiped away whose removal is pending. The set is concurrent because parseDevices reads
     * and prunes it on an IO thread while swipe and undo change it on the main thread.
     */
    Set<String> delSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * Last freshly parsed result, reused by refresh(false); onPause sets it to null so the next
     * resume queries again.
     */
    private DevicesWrapper cachedDevices = null;


    /**
     * Walks the cursor and keeps only valid rows, dropping Joy devices unless the app config
     * allows them and dropping uuids in delSet. It sets changed when the kept list differs from
     * oldDevices by position or length, and it prunes delSet of ids no longer present.
     */
    private static DevicesWrapper parseDevices(Cursor data, List<BADevice> oldDevices, Set<String> delSet,
                                               AppConfigService appConfigService, Resources resources) {
        int oldDevicesN = oldDevices != null ? oldDevices.size() : 0;
        // With no pending deletion, a count mismatch marks a change at once. When delSet is not
        // empty, the cursor count still includes rows that will be hidden: 3 rows with 1 pending
        // yield a list of 2. The count check is therefore left to the size comparison after the
        // loop.
        boolean change = !delSet.isEmpty() ? false : oldDevicesN != data.getCount();

        Map<String, List<String>> awareMappedToLinkedDevices = new HashMap<>();

        // Both sets start from delSet and are reduced later. Example: delSet {A,B} with only A
        // still in the cursor gives delPendingSet {A} and delSuccessSet {B}, so delSet ends as
        // {A}.
        Set<String> delSuccessSet = new HashSet<>(delSet);
        Set<String> delPendingSet = new HashSet<>();

        boolean isDemo = PreferenceHelper.isDemo();
        // In demo mode, names are replaced from this array in cursor order; once the array runs
        // out, later rows keep their stored names.
        String[] demoDevices = isDemo ? resources.getStringArray(R.array.demo_device_array) : null;
        int demoPos = 0;

        List<BADevice> devices = new ArrayList<>();

        // Counts only devices actually added, so index i lines up with the shown list rather than
        // with cursor rows.
        int i = 0;
        if (data.moveToFirst()) {
            do {
                BADevice device = BADevice.populateFromCursor(data);
                if (isDemo && demoPos < demoDevices.length) {
                    Log.d(LOG_TAG, "NAME: " + device.deviceName + "   COMPATIBILITY: " + device.deviceCompatibility);
                    device = new BADevice(device.deviceDbId, device.deviceUuid, demoDevices[demoPos], device.deviceCompatibility, device.deviceFilter, device.aimSerialNumber, device.aimUpdateDate);
                    demoPos++;
                }
                Log.d(LOG_TAG, "Device: " + device + "Device uuid: " + device.deviceUuid + "device compat: " + device.deviceCompatibility);
                if (device != null && device.isValid()) {
                    if (!DeviceUtils.INSTANCE.isJoy(device.getDeviceCompatibilityCode()) ||
                            appConfigService.isJoyAllowed()) {
                        if (delSet.contains(device.deviceUuid)) {
                            // still in the database, so its deletion is pending
                            delPendingSet.add(device.deviceUuid);
                            Log.d(LOG_TAG, "do not add pending deletion device " + device.deviceUuid);
                        } else {
                            // Read from the extra column that retrieveDevices appends to the
                            // projection.
                            String linkedUuid = CursorUtils.getString("s_linked_device", data);
                            Log.d(LOG_TAG, "onLoadFinished: device = " + device + ", linkedUuid = " + linkedUuid);

                            devices.add(device);

                            // Null, empty and the CursorUtils error marker mean the row links to
                            // nothing, so it is not added to the map.
                            if (linkedUuid != null && !linkedUuid.isEmpty() && !MiscUtils.equals(linkedUuid, CursorUtils.getHACKY_ERROR_STRING())) {
                                List<String> linkSources = awareMappedToLinkedDevices.get(linkedUuid);
                                if (linkSources == null) {
                                    linkSources = new ArrayList<>();
                                    awareMappedToLinkedDevices.put(linkedUuid, linkSources);
                                }
                                linkSources.add(device.deviceUuid);
                            }

                            // Position-by-position check: the first differing device, or an index
                            // past the end of the old list, marks a change. After that, further
                            // comparisons are skipped.
                            if (!change) {
                                if (i >= oldDevicesN) {
                                    change = true;
                                } else {
                                    BADevice oldDevice = oldDevices.get(i);
                                    if (!oldDevice.equals(device)) {
                                        change = true;
                                    }
                                }
                            }
                            i++;
                        }
                    }
                } else {
                    Log.w(LOG_TAG, "ignoring device " + device + " for indoor list since data not valid");
                }
            } while (data.moveToNext());
        }

        delSuccessSet.removeAll(delPendingSet);

        delSet.removeAll(delSuccessSet); // remove ids that have been removed (or not exist)
        Log.d(LOG_TAG, "delSet after load =  " + delSet);

        // Catches a shorter new list, which the loop cannot detect. Example: old [A,B,C] and new
        // [A,B] match at every index, but sizes 3 and 2 differ, so changed becomes true.
        if (!change) {
            change = oldDevicesN != devices.size();
        }

        return new DevicesWrapper(devices, change, awareMappedToLinkedDevices);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container, the layout is inflated without a parent.
        if (container == null) {
            rootView = inflater.inflate(R.layout.fragment_indoor, null);

        } else {
            rootView = inflater.inflate(R.layout.fragment_indoor, container, false);
        }

        coordLayout = (CoordinatorLayout) rootView.findViewById(R.id.coord_layout);

        fabAddDevice = (FloatingActionButton) rootView.findViewById(R.id.fab_add);
        fabAddDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Demo mode only shows a warning; adding a device needs the hosting MainActivity,
                // which is cast without a type check.
                if (PreferenceHelper.isDemo()) {
                    SnackbarUtils.INSTANCE.showMessage(view, view.getContext(), getResources().getString(R.string.warn_demo_unsupported), SnackbarUtils.INSTANCE.getINDOOR());
                } else {
                    Activity activity = getActivity();
                    if (isAdded() && activity != null) {
                        ((MainActivity) activity).addDevice();
                    }
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.indoor_list_refresh);
        refreshLayout.setColorSchemeResources(R.color.accent, R.color.dark_blue);
        // Pull-to-refresh is enabled only for a logged-in, non-demo user, and this is decided once
        // when the view is created.
        refreshLayout.setEnabled(PreferenceHelper.isLoggedIn() && !PreferenceHelper.isDemo());
        refreshLayout.setOnRefreshListener(() -> {
            Log.d(LOG_TAG, "PULL REFRESH");
            // The swipe spinner stops at once; the LoadingIndicatorBus indicator is shown instead
            // until fetchUserDevices hides it on success or error.
            refreshLayout.setRefreshing(false);

            LoadingIndicatorBus.getInstance().show(listView, true);
            fetchUserDevices();
        });

        listView = (RecyclerView) rootView.findViewById(R.id.indoor_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        int vertSpace = getResources().getDimensionPixelSize(R.dimen.outdoor_list_vert_spacing);
        int horSpace = getResources().getDimensionPixelSize(R.dimen.outdoor_list_hor_spacing);
        RecyclerView.ItemDecoration verticalSpacing = new SpacesItemDecoration(horSpace, horSpace, vertSpace, vertSpace);
        listView.addItemDecoration(verticalSpacing);
        adapter = new IndoorListAdapter();
        listView.setAdapter(adapter);

        // Vertical drag reorders rows and a left swipe deletes one; both are disabled while the
        // adapter has no data.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT) {
            // mFrom keeps the first position of a drag and mTo the latest target. clearView resets
            // both, and a non-null pair there means a move took place.
            private Integer mFrom = null;
            private Integer mTo = null;

            @Override
            public boolean isLongPressDragEnabled() {
                return adapter.hasData();
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return adapter.hasData();
            }

            @Override
            public float getSwipeVelocityThreshold(float defaultValue) {
                // Lowering the fling threshold to one eighth of the default lets a slower fling
                // count as a swipe.
                return defaultValue / 8f;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                Log.d(LOG_TAG, "onMove");

                // Rows of different view types are never swapped.
                if (source.getItemViewType() != target.getItemViewType()) {
                    return false;
                }

                if (mFrom == null) mFrom = source.getAdapterPosition();
                mTo = target.getAdapterPosition();

                // The move notification is posted to the handler rather than issued inside the
                // callback; positions are read when the runnable runs.
                handler.post(() -> adapter.notifyItemMoved(source.getAdapterPosition(), target.getAdapterPosition()));
                return true;
            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                drawBackground(viewHolder, x, getMovementFlags(recyclerView, viewHolder));
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Tells the holder it was picked up when a drag or swipe starts; the matching
                // onItemClear call is in clearView.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    if (viewHolder instanceof ItemTouchHelperViewHolder) {
                        ItemTouchHelperViewHolder itemHolder = (ItemTouchHelperViewHolder) viewHolder;
                        itemHolder.onItemSelected();
                    }
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The position is captured now because the holder's adapter position is no longer
                // valid after notifyItemRemoved; the posted notification and the log both use this
                // value.
                final int position = viewHolder.getAdapterPosition();

                DeviceSummaryHolder deviceViewHolder = (DeviceSummaryHolder) viewHolder;
                final BADevice device = adapter.getDevice(deviceViewHolder.getDeviceUuid());
                if (!PreferenceHelper.isDemo()) {
                    // The uuid is added before anything else so that any refresh during the undo
                    // window keeps the device hidden, since parseDevices skips uuids in delSet.
                    if (device != null) delSet.add(device.deviceUuid);
                    handler.post(() -> adapter.notifyItemRemoved(position));

                    final Runnable removeDeviceTask = () -> {
                        if (device != null) {
                            removeDevice(device);
                        } else {
                            Log.w(LOG_TAG, "device is null in onSwiped");
                            SnackbarUtils.INSTANCE.showError(coordLayout, getContext(),
                                    getResources().getString(R.string.device_remove_failure), false);
                        }
                        Log.d(LOG_TAG, "remove device: position = " + position);
                    };

                    // Undo window: the service removal runs 2500 ms later unless Undo removes this
                    // callback from the handler first.
                    int deleteDelay = 2500;
                    handler.postDelayed(removeDeviceTask, deleteDelay);

                    Snackbar snackbar = Snackbar.make(coordLayout, "Removing device.", Snackbar.LENGTH_SHORT)
                            .setAction("Undo", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d(LOG_TAG, "undo device remove");

                                    // Undo makes the device visible to parseDevices again, cancels
                                    // the pending removal, and redraws from the cached parse
                                    // result instead of querying.
                                    if (device != null) delSet.remove(device.deviceUuid);
                                    handler.removeCallbacks(removeDeviceTask);
                                    refresh(false);
                                }
                            });

                    // Colours the snackbar background, message and action with the app's primary
                    // and white colours.
                    View snackBarView = snackbar.getView();
                    TextView tv = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                    snackBarView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
                    tv.setTextColor(getContext().getResources().getColor(R.color.white));
                    TextView action = (TextView) snackBarView.findViewById(R.id.snackbar_action);
                    action.setTextColor(getContext().getResources().getColor(R.color.white));

                    snackbar.show();
                } else {
                    // In demo mode, rebinding the row brings it back after the swipe, and nothing
                    // is deleted.
                    adapter.notifyItemChanged(position);
                    SnackbarUtils.INSTANCE.showMessage(coordLayout, getContext(), getResources().getString(R.string.warn_demo_unsupported), true);
                }
            }


            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // During a swipe only the foreground is translated, and the swipe background stays
                // visible underneath.
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    // move only the foreground view, the swipe background stays in place
                    DeviceSummaryHolder deviceViewHolder = (DeviceSummaryHolder) viewHolder;
                    View foregroundView = deviceViewHolder.fgLayout;
                    drawBackground(viewHolder, dX, actionState);
                    getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                } else {
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                if (viewHolder instanceof DeviceSummaryHolder) {
                    // draw only the foreground view over the swipe background
                    DeviceSummaryHolder itemViewHolder = (DeviceSummaryHolder) viewHolder;
                    View foregroundView = itemViewHolder.fgLayout;
                    drawBackground(viewHolder, dX, actionState);
                    getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
                } else {
                    super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (viewHolder instanceof DeviceSummaryHolder) {
                    DeviceSummaryHolder itemViewHolder = (DeviceSummaryHolder) viewHolder;
                    View foregroundView = itemViewHolder.fgLayout;
                    Log.d(LOG_TAG, "clearView: foregroundView.getX()" + foregroundView.getX());

                    // A foreground left of zero means the row was swiped off to the left, so only
                    // the background is hidden and the foreground reset; otherwise the default
                    // clear runs.
                    if (foregroundView.getX() < 0) {
                        itemViewHolder.swipeLayout.setVisibility(View.INVISIBLE);
                        getDefaultUIUtil().clearView(foregroundView);
                    } else {
                        super.clearView(recyclerView, viewHolder);
                    }

                    // A finished drag is saved to the service. In demo mode the order is reverted
                    // by refresh(false) and a warning is shown.
                    if (mFrom != null && mTo != null) {
                        if (!PreferenceHelper.isDemo()) onFullMove();
                        else {
                            refresh(false);
                            SnackbarUtils.INSTANCE.showMessage(coordLayout,
                                    getContext(), getResources().getString(R.string.warn_demo_unsupported), true);
                        }
                    }
                    mFrom = null;
                    mTo = null;

                    // DeviceSummaryHolder must implement ItemTouchHelperViewHolder, or this cast
                    // throws ClassCastException.
                    ItemTouchHelperViewHolder touchViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                    touchViewHolder.onItemClear();
                } else {
                    super.clearView(recyclerView, viewHolder);
                }
            }

            // The order sent is taken from the adapter's current list; fromPos and toPos are only
            // logged by reorderDevice.
            private void onFullMove() {
                int fromPos = mFrom;
                int toPos = mTo;
                reorderDevice(adapter.getDevices(), fromPos, toPos);
            }

            // Shows the swipe background only while the given state is ACTION_STATE_SWIPE and
            // hides it otherwise.
            private void drawBackground(RecyclerView.ViewHolder viewHolder, float dX, int actionState) {
                DeviceSummaryHolder itemViewHolder = (DeviceSummaryHolder) viewHolder;
                View backgroundView = itemViewHolder.swipeLayout;
                if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    backgroundView.setVisibility(View.VISIBLE);
                } else {
                    backgroundView.setVisibility(View.INVISIBLE);
                }
            }
        });
        itemTouchHelper.attachToRecyclerView(listView);


        // Demo mode makes no service fetch, so the fetch counts as finished from the start and the
        // adapter leaves its waiting state on the first parse.
        devicesServiceFetchCompleted = PreferenceHelper.isDemo();
        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_indoor;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new timer is built on each resume from the adapter's request notifiers and started
        // after TIMER_START_DELAY; onPause stops it and drops it.
        indoorTimer = new IndoorTimer(handler, adapter.statusRequestNotifier, adapter.dataRequestNotifier);
        handler.postDelayed(indoorTimer, TIMER_START_DELAY);

        // Removal, addition and device-info events all use refresh(true), because the cached parse
        // would be stale after such a change.
        eventSubs.add(UserDeviceRemovedBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deviceId -> {
                    Log.d(LOG_TAG, "UserDeviceRemovedBus success + " + deviceId);
                    refresh(true);
                }, t -> {
                    Log.e(LOG_TAG, "UserDeviceRemovedBus failed", t);
                }));

        eventSubs.add(UserDeviceAddedBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(deviceId -> {
                    Log.d(LOG_TAG, "UserDeviceAddedBus success + " + deviceId);
                    refresh(true);
                }, t -> {
                    Log.e(LOG_TAG, "UserDeviceAddedBus failed", t);
                }));

        eventSubs.add(adapter.showDeviceDataBus.asObservable()
                .throttleFirst(DEVICE_INFO_REQUEST_THROTTLE_SAMPLE_TIME, TimeUnit.MILLISECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(device -> {
                    FragmentManager manager = getActivity().getSupportFragmentManager();

                    if (manager != null && confirmAttached() && !getActivity().isFinishing()) {
                        // Any dialog already shown under the same tag is removed before the new
                        // one is shown, so only one device data dialog stays open.
                        Fragment prev = manager.findFragmentByTag(DeviceDataDialog.TAG);
                        if (prev != null) {
                            manager.beginTransaction().remove(prev).commit();
                        }
                        DeviceDataDialog newFragment = DeviceDataDialog.newInstance(device);
                        newFragment.show(manager, DeviceDataDialog.TAG);
                    }
                }, t -> {
                    Log.e(LOG_TAG, "showDeviceDataBus error", t);
                }));

        eventSubs.add(DeviceInfoUpdatedBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dev -> {
                    Log.d(LOG_TAG, "DeviceInfoUpdatedBus success");
                    refresh(true);
                }, t -> {
                    Log.e(LOG_TAG, "DeviceInfoUpdatedBus failed", t);
                }));

        // adapter.onResume runs before the first refresh of this resume.
        if (adapter != null) adapter.onResume();

        // Forced on each resume because onPause cleared cachedDevices.
        refresh(true);

        // The loading indicator is shown only until the first service fetch completes; later
        // resumes fetch again without it.
        if (PreferenceHelper.isLoggedIn() && !PreferenceHelper.isDemo()) {
            if (!devicesServiceFetchCompleted) {
                LoadingIndicatorBus.getInstance().show(listView, true);
            }
            fetchUserDevices();
        }


        // The calibration UI flag is read from the app config again on each resume.
        adapter.setIsCalibrationUIAllowed(appConfigService.isExtraCalibrationUIAllowed());
    }

    @Override
    public void onPause() {
        // Clearing delSet means the next parse shows every device still in the database; removal
        // tasks already posted to the handler are not cancelled here.
        cachedDevices = null;

        eventSubs.clear();

        delSet.clear();

        // indoorTimer is only set in onResume, so this requires onResume to have run first.
        indoorTimer.stop();
        indoorTimer = null;

        if (adapter != null) adapter.onPause();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Hides the loading indicator so it does not stay on screen after the fragment is
        // destroyed.
        LoadingIndicatorBus.getInstance().hide(false);

        super.onDestroy();
    }

    /**
     * Asks the service to sync the user's device list. On completion it forces a refresh when the
     * sync reports success or when this is the first completion. Example: a first result of false
     * still refreshes, because the flag changes from false to true, which lets the adapter leave
     * its waiting state; a later false does not refresh. On error, the flag is set and the
     * indicator hidden without a refresh.
     */
    private void fetchUserDevices() {
        SimpleProfiler.start("getDeviceListForActiveUserAsync");

        lifecycleSubs.add(indoorService.getDeviceListForActiveUserAsync()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((success) -> {
                    SimpleProfiler.end("getDeviceListForActiveUserAsync");
                    SimpleProfiler.start("getDeviceListForActiveUserAsync mainthread");

                    boolean oldDevicesServiceFetchCompleted = devicesServiceFetchCompleted;
                    devicesServiceFetchCompleted = true;
                    Log.d(LOG_TAG, "getDeviceListForActiveUserAsync done, success = " + success +
                            ", devicesServiceFetchCompleted = " + devicesServiceFetchCompleted);
                    if (success || oldDevicesServiceFetchCompleted != devicesServiceFetchCompleted)
                        refresh(true);
                    LoadingIndicatorBus.getInstance().hide(true);

                    SimpleProfiler.end("getDeviceListForActiveUserAsync mainthread");
                }, t -> {
                    Log.e(LOG_TAG, "getDeviceListForActiveUserAsync failed", t);
                    devicesServiceFetchCompleted = true;
                    LoadingIndicatorBus.getInstance().hide(true);
                }));
    }

    /**
     * Replaces the adapter's list and sends range notifications by comparing the old and new
     * counts. Example: old 5 and new 3 give changed 0..3 and removed 2 from 3; old 2 and new 4
     * give changed 0..2 and inserted 2 at 2. A null list keeps the adapter's rows and only rebinds
     * them.
     */
    private void updatelist(List<BADevice> devices) {
        // The old count is read before the post, while setDevices runs inside the posted runnable,
        // so both use the counts from before the replacement.
        int nOldDevices = adapter.getItemCount();

        int size = devices != null ? devices.size() : nOldDevices;
        Log.d(LOG_TAG, "updatelist, old size = " + nOldDevices + ", new Size " + size + ", devices = " + devices);


        handler.post(() -> {

            // true while the service fetch is still pending keeps the adapter in its waiting
            // state.
            if (devices != null) adapter.setDevices(devices, !devicesServiceFetchCompleted);

            if (size == nOldDevices) {
                Log.d(LOG_TAG, "updatelist: new == old");
                // When both lists are empty there is no range to notify, so a full data set change
                // is sent instead.
                if (size > 0) adapter.notifyItemRangeChanged(0, size);
                else adapter.notifyDataSetChanged();
            } else if (size < nOldDevices) {
                if (size > 0) {
                    Log.d(LOG_TAG, "updatelist: new < old, notifyItemRangeChanged");
                    adapter.notifyItemRangeChanged(0, size);
                }
                Log.d(LOG_TAG, "updatelist: new < old, notifyItemRangeRemoved");
                adapter.notifyItemRangeRemoved(size, nOldDevices - size);
            } else if (size > nOldDevices) {
                if (nOldDevices > 0) {
                    Log.d(LOG_TAG, "updatelist: new > old, notifyItemRangeChanged");
                    adapter.notifyItemRangeChanged(0, nOldDevices);
                }
                Log.d(LOG_TAG, "updatelist: new > old, notifyItemRangeInserted, start = " + nOldDevices + ", count = " + (size - nOldDevices));
                adapter.notifyItemRangeInserted(nOldDevices, size - nOldDevices);
            }
        });

    }

    /**
     * Removes the map entry for this uuid, asks the service to unlink each device that points to
     * it, then asks the service to remove the device. These calls are independent, so their order
     * of completion is not fixed. They are not added to lifecycleSubs, so they continue after the
     * fragment pauses.
     */
    final void removeDevice(BADevice device) {
        List<String> linkSources = awareMappedToLinkedDevices.remove(device.deviceUuid);
        if (linkSources != null)
            for (String linkSourceUuid : linkSources) {
                indoorService.unlinkAwareFromDeviceAsync(linkSourceUuid, device.deviceUuid)
                        .subscribeOn(Schedulers.computation())
                        .timeout(60, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                        .subscribe(() -> {
                            Log.d(LOG_TAG, "unlinkAwareFromDeviceAsync success");
                        }, t -> {
                            Log.e(LOG_TAG, "unlinkAwareFromDeviceAsync failed", t);
                        });
            }
        indoorService.removeDeviceForActiveUserAsync(device.deviceUuid)
                .subscribeOn(Schedulers.computation())
                .subscribe(() -> {
                    Log.d(LOG_TAG, "removeDeviceForActiveUserAsync success");
                }, t -> {
                    Log.e(LOG_TAG, "removeDeviceForActiveUserAsync fail", t);
                });
    }

    /**
     * Item has been dragged and dropped; ask the server to store the new ordering
     */
    final void reorderDevice(List<BADevice> devices, int fromPos, int toPos) {
        Log.d(LOG_TAG, "reorderStation: fromPos = " + fromPos + ", toPos = " + toPos + ", devices = " + devices);

        Map<String, Integer> deviceOrder = new ArrayMap<>();
        for (int i = 0; i < devices.size(); i++) {
            BADevice device = devices.get(i);

            deviceOrder.put(device.deviceUuid, Integer.valueOf(i));
        }

        indoorService.setDeviceOrderAsync(deviceOrder)
                .subscribeOn(Schedulers.computation())
                .subscribe(() -> {
                    Log.d(LOG_TAG, "setDeviceOrderAsync success");
                }, t -> {
                    Log.e(LOG_TAG, "setDeviceOrderAsync failed", t);
                });
    }


    /**
     * A non-null argument skips the database query and reuses that parse result. oldDevices is
     * captured on the main thread before the work moves to the IO scheduler.
     */
    private void retrieveDevices(DevicesWrapper cachedResultToBeReused) {
        final List<BADevice> oldDevices = adapter.getDevices();

        lifecycleSubs.add(Single.fromCallable(() -> {
            DevicesWrapper cachedResult = cachedResultToBeReused;

            Log.d(LOG_TAG, "retrieveDevices, forwarding cached results = " + (cachedResult != null));

            SimpleProfiler.start("retrieveDevices");

            Cursor cursor = null;
            try {
                if (cachedResult == null) {
                    // Rows are sorted by display_order so that index-by-index comparison and the
                    // shown order follow the saved ordering; s_linked_device is appended for
                    // parseDevices.
                    cursor = getActivity().getContentResolver().query(
                            ZalravexContract.DeviceEntry.getContentStaticUri(),
                            ArrayUtils.addAll(BADevice.PROJECTION, new String[]{"s_linked_device"}),
                            null,
                            null,
                            "display_order ASC");

                    cachedResult = parseDevices(cursor, oldDevices,
                            delSet, appConfigService, getActivity().getResources());
                }

                return cachedResult;
            } finally {
                // The cursor is closed even when parsing throws.
                if (cursor != null) cursor.close();

                SimpleProfiler.end("retrieveDevices");
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((devicesWrapper) -> {
            // Only a freshly parsed result is cached, so the cache is not replaced by itself.
            if (cachedResultToBeReused == null) {
                cachedDevices = devicesWrapper;
            }

            Log.d(LOG_TAG, "onLoadFinished onSubscribe: changed = " + devicesWrapper.changed + ", isWaitingForStations = " + adapter.isWaitingForDevices() + ", devicesServiceFetchCompleted = " + devicesServiceFetchCompleted);

            // A copy is stored, so later edits by removeDevice do not change the map inside the
            // cached wrapper.
            awareMappedToLinkedDevices = new HashMap<>(devicesWrapper.awareMappedToLinkedDevices);

            // Updates when the list changed, or when the adapter is still waiting and the service
            // fetch has finished, so the waiting state is cleared even if the list is unchanged.
            if (devicesWrapper.changed || (adapter.isWaitingForDevices() && devicesServiceFetchCompleted)) {
                updatelist(devicesWrapper.devices);
            }

        }, t -> {
            Log.w(LOG_TAG, "parse device result failed", t);
            // On a failed parse, updatelist(null) rebinds the existing rows without replacing
            // them.
            updatelist(null);
        }));
    }


    @Override
    public void refresh(boolean force) {
        // Ignored while the fragment is not added; force skips cachedDevices and queries the
        // database again.
        if (isAdded()) retrieveDevices(force ? null : cachedDevices);
    }

    @Override
    public int size() {
        // Reports 0 before the adapter exists.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    @Override
    public void showSensor(String sensorId) {
        // Stores the requested id in selectedItemIdRequested.
        selectedItemIdRequested = sensorId;
    }

    @Override
    public View getMessagingContainer() {
        return coordLayout;
    }

    @Override
    public void onServiceFail(String message) {
        // Clearing delSet lets devices whose removal was pending appear again on the next parse.
        delSet.clear();
        Log.d(LOG_TAG, "onServiceFail delSet cleared");
    }

    @Override
    public boolean onBackPressedIntercept() {
        return false;
    }
}
