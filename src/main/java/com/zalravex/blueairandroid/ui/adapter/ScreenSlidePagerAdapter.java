/*
 * Supplies the help pages to a view pager. Each page is a new help fragment for its position,
 * wired to the shared displayHelpBus, and the page count is recomputed from the app configuration
 * on every call.
 */
package com.zalravex.blueairandroid.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.ui.fragment.DeviceHelpPageFragment;

import rx.subjects.PublishSubject;

/**
 * Pager adapter for help
 */

public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Static, so every instance shares the count last written by getCount.
     */
    private static int NUM_PAGES = 5;

    AppConfigService appConfigService;
    Context context;

    public PublishSubject<Integer> displayHelpBus = PublishSubject.create();

    public ScreenSlidePagerAdapter(FragmentManager fm, AppConfigService appConfigService, Context context) {
        super(fm);
        this.appConfigService = appConfigService;
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {

        DeviceHelpPageFragment fragment = DeviceHelpPageFragment.getInstance(position);
        // Every page gets the same subject, so a subscriber to this adapter's bus hears from all
        // pages.
        fragment.setDisplayHelpBus(displayHelpBus);

        return fragment;

    }

    @Override
    public int getCount() {

        // Five pages when the configuration allows it, otherwise four, so the last page drops out.
        if (appConfigService.isJoyAllowed()) {
            NUM_PAGES = 5;
        } else {
            NUM_PAGES = 4;
        }

        return NUM_PAGES;
    }
}
