/*
 * Base for the app's activities: it fetches analytics, screensaver and STOMP services from the
 * Kodein container at construction and ties them to the lifecycle. onResume reports the screen
 * name, restarts the screensaver timer with a subscription that shows the screensaver, and
 * reconnects STOMP; onPause undoes each of these. Flags record whether the activity is in the
 * foreground, whether instance state has not yet been saved, and whether it is destroyed.
 * Subclasses supply a screen name resource and may turn the screensaver off or STOMP on.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.helpers.ApplicationVisible;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.services.ScreensaverService;
import com.zalravex.blueairandroid.services.StompService;
import com.zalravex.blueairandroid.utilities.Log;
import com.github.salomonbrys.kodein.TypesKt;

import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String LOG_TAG = BaseActivity.class.getSimpleName();

    private boolean destroyedCompat = false;
    private boolean inForeground = false;
    /**
     * True from onCreate and from onResumeFragments until onSaveInstanceState or onPause clears
     * it.
     */
    private boolean stateGuaranteed = false;

    /**
     * Holds the screensaver subscription; onPause clears it, so each resume adds exactly one new
     * subscription.
     */
    private CompositeSubscription navSubs = new CompositeSubscription();

    protected Handler handler;

    protected AnalyticsService analyticsService;
    protected ScreensaverService screensaverService;
    protected StompService stompService;

    /**
     * Services resolve in the constructor, before onCreate, so every lifecycle callback below can
     * use them.
     */
    public BaseActivity() {
        analyticsService = Zalravex.getKodein()
                .Instance(TypesKt.TT(AnalyticsService.class), null);
        screensaverService = Zalravex.getKodein()
                .Instance(TypesKt.TT(ScreensaverService.class), null);
        stompService = Zalravex.getKodein()
                .Instance(TypesKt.TT(StompService.class), null);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets Calligraphy apply its fonts to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
    }

    protected abstract int getScreenNameRes();

    protected String getScreenName() {
        // A resource id of 0 means the subclass has no screen name, and null is then passed on to
        // analytics.
        return getScreenNameRes() != 0 ? getResources().getString(getScreenNameRes()) : null;
    }

    protected boolean supportScreensaver() {
        return true;
    }

    protected boolean supportStomp() { return false; }

    protected boolean isInForeground() {
        return inForeground;
    }

    protected boolean isStateGuaranteed() {
        return stateGuaranteed;
    }

    protected boolean inForegroundAndStateGuaranteed() {
        return isInForeground() && isStateGuaranteed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        destroyedCompat = false;
        stateGuaranteed = true;
        handler = new Handler();
    }

    @Override
    protected void onResume() {
        super.onResume();

        inForeground = true;
        ApplicationVisible.activityResumed();
        analyticsService.screen(this, getScreenName());
        if (supportScreensaver()) {
            screensaverService.resumeTimer();
            // Emissions are moved to the main thread before showScreensaver is called with this
            // activity.
            navSubs.add(screensaverService.getObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            v -> screensaverService.showScreensaver(this),
                            t -> Log.e(LOG_TAG, "ScreensaverService sub failed", t)));
        }
        // re-init STOMP
        if (supportStomp() && PreferenceHelper.isLoggedIn() && !PreferenceHelper.isDemo()) {
            // onPause checks the same three conditions before it destroys the client.
            stompService.reInitStompIfRequired();
        }
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        stateGuaranteed = true;
    }

    @Override
    protected void onPause() {
        // Teardown runs before super.onPause and reverses what onResume set up.
        ApplicationVisible.activityPaused();
        if (supportScreensaver()) {
            screensaverService.pauseTimer();
        }
        navSubs.clear();
        inForeground = false;
        stateGuaranteed = false;
        // Destroy STOMP
        if (supportStomp() && PreferenceHelper.isLoggedIn() && !PreferenceHelper.isDemo()) {
            stompService.destroySTOMPClient();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before the superclass saves, so isStateGuaranteed reads false from the moment
        // saving begins.
        stateGuaranteed = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        destroyedCompat = true;
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each user interaction pings the screensaver timer, even when supportScreensaver returns
        // false.
        screensaverService.pingTimer();
    }

    public boolean isBasicallyDestroyedCompat() {
        // True once onDestroy has begun or the activity is finishing, which covers the gap before
        // onDestroy arrives.
        return destroyedCompat || isFinishing();
    }
}
