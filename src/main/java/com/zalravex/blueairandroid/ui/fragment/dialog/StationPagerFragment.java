/*
 * A full-screen-style dialog that pages through a list of stations, one child fragment per
 * station, moved only by its circle indicator because finger swiping is turned off. Each page
 * selection refreshes the toolbar's city and station name and starts an asynchronous query that
 * shows the favourite icon only for a favourite station. Tapping that icon opens a map activity
 * for result, and a MapActivity result either dismisses this dialog or swaps in the edited
 * station. Between onResume and onPause a progress broadcast receiver shows snackbars, and onPause
 * also drops any favourite query still pending.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.models.BAStation;
import com.zalravex.blueairandroid.notifiers.ProgressBroadcastReceiver;
import com.zalravex.blueairandroid.services.OutdoorService;
import com.zalravex.blueairandroid.ui.activity.MapActivity;
import com.zalravex.blueairandroid.ui.activity.MapBoxActivity;
import com.zalravex.blueairandroid.ui.adapter.StationDataFragmentPagerAdapter;
import com.zalravex.blueairandroid.ui.view.NoPageViewPager;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.github.salomonbrys.kodein.TypesKt;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class StationPagerFragment extends BaseNavDialogFragment {
    public static final String TAG = "StationPagerFragment";

    static final String LOG_TAG = "StationPagerFragment";
    static final String SELECTED_STATION_KEY = "selected_station";
    static final String STATION_LIST_KEY = "station_list";

    /**
     * Longer names are cut to 24 characters plus an ellipsis, so the shown text is at most 25
     * characters.
     */
    private static final int STATION_NAME_MAX_LENGTH = 25;

    private ViewGroup rootView;
    private Toolbar toolbar;
    private TextView cityName;
    private TextView stationName;
    private NoPageViewPager pager;
    private CirclePageIndicator indicator;
    private ImageView toggleFavItem;
    private TextView toggleFavText;
    private StationDataFragmentPagerAdapter adapter;

    /**
     * Read from the arguments in onCreate and used once in onCreateView to pick the starting page;
     * null when no id was passed.
     */
    private String origSelectedStationId = null;
    /**
     * Holds the result of the most recent favourite query.
     */
    private boolean selectedStationIsFav = false;
    private OutdoorService outdoorService;
    /**
     * Collects the favourite-status subscriptions so that onPause can drop them together.
     */
    private CompositeSubscription asyncScriptions;
    private StationPagerProgressBroadcastReceiver progressBroadcastReceiver;

    public StationPagerFragment() {
        // The Kodein factory is keyed on a Boolean and is called with the demo flag at
        // construction time, so a later change to that flag does not change this instance's
        // service.
        outdoorService = Zalravex.getKodein().Factory(TypesKt.TT(Boolean.class), TypesKt.TT(OutdoorService.class), null).invoke(PreferenceHelper.isDemo());
        asyncScriptions = new CompositeSubscription();
        progressBroadcastReceiver = new StationPagerProgressBroadcastReceiver();
    }

    /**
     * Either argument may be null, and its key is then left out of the bundle. A non-null list
     * must really be an ArrayList, or the cast throws ClassCastException.
     */
    public static StationPagerFragment newInstance(List<BAStation> stations, String selectedStationId) {
        StationPagerFragment fragment = new StationPagerFragment();
        Bundle args = new Bundle();
        if (selectedStationId != null)
            args.putString(SELECTED_STATION_KEY, selectedStationId);
        if (stations != null)
            args.putParcelableArrayList(STATION_LIST_KEY, (ArrayList<? extends Parcelable>) stations);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle must run before the dialog is built, which happens after onCreate, so it is
        // placed here.
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);

        if (getArguments() != null && getArguments().containsKey(SELECTED_STATION_KEY))
            origSelectedStationId = getArguments().getString(SELECTED_STATION_KEY);
        Log.d(LOG_TAG, "onCreate: origSelectedStationId = " + origSelectedStationId);
    }

    @Override
    protected int getScreenNameRes() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so progress snackbars only appear while the
        // dialog is resumed.
        StationPagerProgressBroadcastReceiver.registerReceiver(getContext(), progressBroadcastReceiver);
    }

    @Override
    public void onPause() {
        // clear() unsubscribes the pending favourite queries but leaves the composite usable, so
        // queries started after the next resume are still tracked.
        asyncScriptions.clear();
        StationPagerProgressBroadcastReceiver.unregisterReceiver(getContext(), progressBroadcastReceiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // When shown as a dialog there is no container, so the layout is inflated without a
        // parent.
        if (container == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_station_pager, null);
        } else {
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_station_pager, container, false);
        }

        // Station Toolbar

        toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24px);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss(), so any cancel listener on the dialog also runs.
                getDialog().cancel();
            }
        });

        toggleFavItem = rootView.findViewById(R.id.save_icon_detail);
        toggleFavItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.save_icon_detail) {
                    // In demo mode the map screen is not opened and a warning snackbar is shown
                    // instead.
                    if (!PreferenceHelper.isDemo()) {
                        // Favorite Icon
                        BAStation station = getSelectedStation();

                        // Only the MapActivity branch uses MapActivity's request code and station
                        // extra, and those are the values onActivityResult checks.
                        if (appConfigService.useMapBox()){
                            Intent mapIntent = new Intent(getActivity(), MapBoxActivity.class);
                            mapIntent.putExtra(MapBoxActivity.Companion.getKEY_BASTATION(), station);
                            startActivityForResult(mapIntent, MapBoxActivity.Companion.getREQUEST_CODE_UPDATE_STATION());
                        }
                        else {
                            Intent mapIntent = new Intent(getActivity(), MapActivity.class);
                            mapIntent.putExtra(MapActivity.KEY_BASTATION, station);
                            startActivityForResult(mapIntent, MapActivity.REQUEST_CODE_UPDATE_STATION);
                        }
                    } else {
                        SnackbarUtils.INSTANCE.showMessage(rootView, getContext(), getResources().getString(R.string.warn_demo_unsupported), false);
                    }
                }
            }
        });

        cityName = toolbar.findViewById(R.id.station_city_name);
        stationName = toolbar.findViewById(R.id.station_name);

        // Pager

        List<BAStation> stations = null;
        if (getArguments() != null && getArguments().containsKey(STATION_LIST_KEY))
            stations = getArguments().getParcelableArrayList(STATION_LIST_KEY);
        // The child fragment manager makes the station pages belong to this dialog, so they go
        // away along with it.
        adapter = new StationDataFragmentPagerAdapter(getChildFragmentManager());
        adapter.setStations(stations);

        pager = rootView.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // disable paging by finger swiping
        pager.setPagingEnabled(false);

        indicator = rootView.findViewById(R.id.indicator);
        indicator.setViewPager(pager);

        // The listener is set on the indicator, not the pager, because setViewPager makes the
        // indicator the pager's listener, and it then forwards page events here.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(LOG_TAG, "onPageSelected " + position);
                BAStation station = adapter.getStation(position);
                updateToolbar(station);
                updateStationFavStatus(station != null ? station.stationId : null);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Choosing the first page: for a position above zero, setCurrentItem fires onPageSelected
        // through the listener. For position 0 the pager is already there, so no event would fire,
        // and onPageSelected(0) is called directly to fill the toolbar and favourite state.
        // Example: the id at index 3 gives setCurrentItem(3), and the toolbar then shows station
        // 3. Any negative position leaves the toolbar empty until the user moves the indicator.
        int selectedPos = adapter.getStationPosition(origSelectedStationId);
        if (selectedPos > 0)
            indicator.setCurrentItem(selectedPos);
        else if (selectedPos == 0)
            indicator.onPageSelected(0);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(LOG_TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + data);
        if (requestCode == MapActivity.REQUEST_CODE_UPDATE_STATION) {
            // RESULT_CODE_FOCUSED_REMOVED closes this whole dialog. RESULT_CODE_FOCUSED_UPDATED returns an edited station, which
            // replaces the one on the current page.
            if (resultCode == MapActivity.RESULT_CODE_FOCUSED_REMOVED) {
                dismiss();
            } else if (resultCode == MapActivity.RESULT_CODE_FOCUSED_UPDATED) {
                // The edited station replaces the entry at the current page only when that page
                // index is inside the list, so an empty list is left as it is.
                if (data.hasExtra(MapActivity.KEY_BASTATION)) {
                    BAStation station = data.getParcelableExtra(MapActivity.KEY_BASTATION);
                    if (station != null) {
                        Log.d(LOG_TAG, "onActivityResult: station = " + station);
                        updateToolbar(station);
                        int pos = pager.getCurrentItem();
                        List<BAStation> stations = adapter.getStations();
                        if (pos >= 0 && pos < stations.size()) {
                            stations.set(pos, station);
                            // The list is passed back and notifyDataSetChanged is called so the
                            // pager rebuilds the current page with the new data.
                            adapter.setStations(stations);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    private BAStation getSelectedStation() {
        // Returns whatever the adapter holds for the current page. Callers check for null before
        // using it.
        return adapter.getStation(pager.getCurrentItem());
    }

    private void updateToolbar(BAStation station) {
        cityName.setText(station != null ? station.getCityName(rootView.getContext().getApplicationContext()) : "");
        // Example: a 30-character name becomes its first 24 characters plus the ellipsis. A null
        // station blanks both the city and the name.
        if (station != null && station.stationName.length() > STATION_NAME_MAX_LENGTH) {
            String maxStation = station.stationName.substring(0, STATION_NAME_MAX_LENGTH - 1) + "…";
            stationName.setText(maxStation);
        } else {
            stationName.setText(station != null ? station.stationName : "");
        }
    }

    /**
     * Only an explicit TRUE shows the icon. False, or null after a failed query, hides it.
     * isAdded() stops a late callback from touching the views once the fragment has left its
     * activity.
     */
    private void updateMenu(Boolean isFav) {
        if (isAdded()) {
            if (Boolean.TRUE.equals(isFav)) {
                toggleFavItem.setVisibility(View.VISIBLE);
            } else {
                toggleFavItem.setVisibility(View.GONE);
            }
        }
    }

    private void updateStationFavStatus(String stationId) {
        // The icon is hidden first so that the previous station's icon does not stay visible while
        // the new query runs. The query runs on the computation scheduler and its result is
        // handled on the main thread.
        toggleFavItem.setVisibility(View.GONE);
        if (stationId != null) {
            asyncScriptions.add(
                    outdoorService
                            .isFavouriteStationOfActiveUserAsync(stationId)
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    isFav -> {
                                        Log.d(LOG_TAG, "updateStationFavStatus: isFavoriteStation(" + stationId + ")" + " = " + isFav);
                                        selectedStationIsFav = isFav;
                                        updateMenu(isFav);
                                    }
                                    ,
                                    t -> {
                                        Log.e(LOG_TAG, "isFavoriteStation failed", t);
                                        updateMenu(null);
                                    }));
        }
    }

    /**
     * Uses the message field of its ProgressBroadcastReceiver base class. On failure it shows an
     * error and queries the favourite status of the current station again, so the icon matches the
     * stored state. On success it only shows the message. Both handlers do nothing once the
     * fragment is no longer added.
     */
    private class StationPagerProgressBroadcastReceiver extends ProgressBroadcastReceiver {
        @Override
        protected void progressFail() {
            if (isAdded()) {
                SnackbarUtils.INSTANCE.showError(toolbar, getContext(), message , !SnackbarUtils.INSTANCE.getINDEFINITE());
                BAStation station = getSelectedStation();
                if (station != null)
                    updateStationFavStatus(station.stationId);
            }
        }

        @Override
        protected void progressSuccess() {
            if (isAdded()) {
                SnackbarUtils.INSTANCE.showMessage(toolbar, getContext(), message  , !SnackbarUtils.INSTANCE.getINDOOR());
            }
        }

        @Override
        protected void progressFinally() {
        }
    }
}
