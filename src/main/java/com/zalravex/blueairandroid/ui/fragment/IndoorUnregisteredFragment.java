/*
 * Hosts a ViewPager filled by ScreenSlidePagerAdapter. While resumed, it listens on the adapter's
 * displayHelpBus and jumps to whichever page index is emitted. Back presses return to the first
 * page before the host handles them. Among the SensorListPresenter methods, only size reports
 * anything: the adapter's page count.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.ui.adapter.ScreenSlidePagerAdapter;
import com.zalravex.blueairandroid.utilities.Log;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

public class IndoorUnregisteredFragment extends BaseFragment implements SensorListPresenter {
    public static final String TAG = "IndoorUnregisteredFragment";

    private static final String LOG_TAG = IndoorUnregisteredFragment.class.getSimpleName();

    private ViewPager mViewPager;
    private ScreenSlidePagerAdapter mAdapter;

    private View rootView;

    public static IndoorUnregisteredFragment newInstance() {
        IndoorUnregisteredFragment fragment = new IndoorUnregisteredFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Holds the bus subscription between onResume and onPause. clear() unsubscribes but leaves the
     * composite usable, so each resume adds exactly one fresh subscription.
     */
    private CompositeSubscription asyncSubcriptions = new CompositeSubscription();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if(container == null) {
            rootView = inflater.inflate(R.layout.fragment_indoor_unregistered, null);
        } else {
            rootView = inflater.inflate(R.layout.fragment_indoor_unregistered, container, false);
        }

        mViewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Created only here. onResume, size and onBackPressedIntercept rely on mAdapter and
        // mViewPager having been set by this method.
        mAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), appConfigService, getContext());
        mViewPager.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_indoor_brochure;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observed on the main thread because setCurrentItem changes views. The isAdded check
        // ignores emissions that arrive after the fragment is detached. The emitted number is used
        // directly as the page index, so 2 selects the third page.
        asyncSubcriptions.add(mAdapter.displayHelpBus.asObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(helpPosition -> {
                    Log.d(LOG_TAG, "displayHelpBus success" + helpPosition);
                    if (helpPosition != null && IndoorUnregisteredFragment.this.isAdded()) {
                        mViewPager.setCurrentItem(helpPosition);
                    }
                }, t -> {
                    Log.w(LOG_TAG, "displayHelpBus failed", t);
                }));
        // Rebuilds the pages on every resume so they pick up any changes made while paused.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause so no bus event can move the pager once the fragment is
        // paused.
        asyncSubcriptions.clear();
        super.onPause();
    }

    @Override
    public void refresh(boolean manual) {

    }

    @Override
    public int size() {
        // Reports 0 before onCreateView has created the adapter.
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    @Override
    public void showSensor(String sensorId) {

    }

    @Override
    public @Nullable View getMessagingContainer() {
        return null;
    }

    @Override
    public void onServiceFail(String errorMessage) {

    }

    @Override
    public boolean onBackPressedIntercept() {
        // On any page after the first, back returns to page 0 and consumes the event. On page 0 it
        // returns false so the host handles back normally.
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(0);
            return true;
        }
        return false;
    }
}
