/*
 * Runs the settings screen, which shows one preference fragment at a time in R.id.container, each
 * on the fragment back stack. A stack of toolbar titles is kept in step with that back stack: each
 * sub-screen method replaces the fragment and pushes a title, and back navigation pops both
 * together. Fragments ask for sub-screens by sending integer codes on the PublishSubject from
 * getSettingsEventBus(). The activity listens to it only between onResume and onPause, and saves
 * the title stack so onCreate can rebuild it after recreation.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.ui.fragment.preference.LocationPreferenceFragment;
import com.zalravex.blueairandroid.ui.fragment.preference.PreferencesFragment;
import com.zalravex.blueairandroid.ui.fragment.preference.SaverPreferenceFragment;
import com.zalravex.blueairandroid.utilities.Log;

import java.util.ArrayList;
import java.util.Stack;

import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsActivity extends CoreActivity {
    /**
     * Event codes sent on the settings bus. The onResume handler acts on SHOW_SAVER_PREF,
     * TEST_SAVER and LOCATION_PREF; any other value is only logged.
     */
    public static final int SHOW_NOTIF_PREF = 0;
    public static final int UPDATE_NOTIF_FLAGS = 1;
    public static final int SHOW_SAVER_PREF = 2;
    public static final int TEST_SAVER = 3;
    public static final int LOCATION_PREF = 4;
    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();
    private static final String KEY_TITLE_STACK = "settings_title_stack";
    /**
     * Holds the bus subscription made in onResume. onPause calls clear(), which in RxJava 1
     * unsubscribes but leaves the composite usable for the next onResume.
     */
    private CompositeSubscription eventSubs = new CompositeSubscription();
    /**
     * A PublishSubject emits only to current subscribers, so events sent while the activity is
     * paused are dropped.
     */
    private final PublishSubject<Integer> settingsEventBus = PublishSubject.create();

    /**
     * One title per shown screen, with the root title at the bottom; a size of 1 means the root
     * preferences are showing.
     */
    private final Stack<String> titleStack = new Stack<>();

    @Override
    protected int getContentViewRes() {
        return R.layout.activity_settings;
    }

    @Override
    protected void initToolbar() {
        toolbar.inflateMenu(R.menu.menu_settings);
    }

    @Override
    protected boolean supportScreensaver() {
        return false;
    }

    /**
     * The navigation icon changes only on the step from one title to two, where the drawer
     * indicator is swapped for the up arrow; deeper pushes leave it as is.
     */
    private void pushTitle(String title) {
        titleStack.push(title);
        getSupportActionBar().setTitle(title);
        if (titleStack.size() == 2) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Needs at least two entries, or peek() on the emptied stack throws EmptyStackException; the
     * caller ensures this by checking the fragment back stack first. Returning to one entry brings
     * the drawer indicator back.
     */
    private void popTitle() {
        titleStack.pop();
        getSupportActionBar().setTitle(titleStack.peek());
        if (titleStack.size() == 1) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the FragmentManager restores fragments and the back stack itself, so
        // adding the root again would stack a duplicate. The root is also put on the back stack,
        // so at the root the entry count is 1.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, PreferencesFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        }

        // The saved list starts with this same root title, so the loop starts at index 1. Example:
        // saved [Settings, Saver settings] pushes only "Saver settings", giving size 2 and the up
        // arrow.
        pushTitle(getString(getScreenNameRes()));
        // The restored back stack may be deeper than the root, so restore the matching titles.
        if (savedInstanceState != null) {
            ArrayList<String> titles = savedInstanceState.getStringArrayList(KEY_TITLE_STACK);
            if (titles != null) {
                for (int i = 1; i < titles.size(); i++) {
                    pushTitle(titles.get(i));
                }
            }
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On a sub-screen, or with the drawer open, the navigation icon acts as back; only
                // at the root with the drawer closed does it open the drawer.
                if (drawerLayout.isDrawerOpen(Gravity.START) || titleStack.size() != 1) {
                    onBackPressedDrawerIntercept();
                } else {
                    drawerLayout.openDrawer(Gravity.START);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // observeOn moves the handling to the main thread, so fragment transactions and toolbar
        // changes run there whatever thread calls onNext.
        eventSubs.add(getSettingsEventBus().asObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        evt -> {
                            Log.d(LOG_TAG, "on settings event = " + evt);
                            switch (evt) {
                                case SHOW_SAVER_PREF:
                                    showSaverPrefs();
                                    break;
                                case TEST_SAVER:
                                    screensaverService.showScreensaver(this);
                                    break;
                                case LOCATION_PREF:
                                    showLocationSelectFrag();
                                    break;
                            }
                        },
                        throwable -> Log.e(LOG_TAG, "Settings event bus failed.", throwable)
                ));
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause() so that no bus event is handled once pausing has begun.
        eventSubs.clear();
        super.onPause();
    }

    @Override
    protected boolean onBackPressedDrawerIntercept() {
        // The base class handles the press first only at the root. On a sub-screen it is skipped,
        // and back goes straight to popping the sub-screen.
        if (titleStack.size() <= 1) {
            if (super.onBackPressedDrawerIntercept()) {
                return true;
            }
        }
        FragmentManager fm = getSupportFragmentManager();
        // Because the root fragment is itself a back stack entry, a count above 1 means a
        // sub-screen is showing. The title and the fragment are popped together to keep the two
        // stacks aligned; at the root, false reports the press as not consumed.
        if (fm.getBackStackEntryCount() > 1) {
            popTitle();
            getSupportFragmentManager().popBackStack();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stack iterates from bottom to top, so the list starts with the root title, which is the
        // order onCreate expects.
        outState.putStringArrayList(KEY_TITLE_STACK, new ArrayList<>(titleStack));
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_settings;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private @interface SettingsEvents {
    }

    public PublishSubject<Integer> getSettingsEventBus() {
        return settingsEventBus;
    }

    /**
     * Replacing the fragment, adding a back stack entry and pushing a title must happen together,
     * or popTitle and popBackStack fall out of step.
     */
    private void showSaverPrefs() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, SaverPreferenceFragment.newInstance())
                .addToBackStack(null)
                .commit();

        pushTitle(getString(R.string.saver_settings));
    }

    private void showLocationSelectFrag() {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, LocationPreferenceFragment.newInstance())
                .addToBackStack(null)
                .commit();

        pushTitle(getString(R.string.settings_location_title));
    }
}
