/*
 * Extends the base activity with a loading overlay and two event-bus subscriptions. The
 * LoadingUiManager is built in onCreate with this activity as its parent, and it draws its
 * inflater, resources and context from the interface methods here. Between onResume and onPause
 * the activity listens on LoadingIndicatorBus to show or hide the overlay and on LogoutUserBus to
 * log the user out. onDestroy hides any overlay still showing.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.event_busses.LoadingIndicatorBus;
import com.zalravex.blueairandroid.event_busses.LogoutUserBus;
import com.zalravex.blueairandroid.services.AuthService;
import com.zalravex.blueairandroid.services.LocationService;
import com.zalravex.blueairandroid.ui.view.LoadingUiManager;
import com.zalravex.blueairandroid.ui.view.LoadingUiManagerParent;
import com.zalravex.blueairandroid.utilities.Log;
import com.github.salomonbrys.kodein.TypesKt;

import org.jetbrains.annotations.NotNull;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseServiceActivity extends BaseActivity implements LoadingUiManagerParent {

    private static final String LOG_TAG = BaseServiceActivity.class.getSimpleName();

    /**
     * Null until onCreate, so the show and hide helpers must not run earlier.
     */
    LoadingUiManager loaderManager;
    /**
     * Filled on each onResume and emptied on each onPause.
     */
    protected final CompositeSubscription lifecycleSubs = new CompositeSubscription();

    protected final AuthService authService;

    protected LocationService locationService;

    public BaseServiceActivity() {
        authService = Zalravex.getKodein()
                .Instance(TypesKt.TT(AuthService.class), null);
        locationService = Zalravex.getKodein()
                .Instance(TypesKt.TT(LocationService.class), null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loaderManager = new LoadingUiManager(this);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each event carries a show flag, a parent view and an animate flag, and it is handled on
        // the main thread.
        lifecycleSubs.add(LoadingIndicatorBus.getInstance().listen()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        ui -> {
                            Log.d(LOG_TAG, "LoadingIndicatorBus success, viewId = " + ui);
                            if (ui.show) {
                                showLoading(ui.parentView, ui.animate);
                            } else {
                                hideLoading(ui.animate);
                            }
                        },
                        t -> Log.e(LOG_TAG, "LoadingIndicatorBus failed", t)));

        // Logout runs on the computation scheduler, off the main thread.
        lifecycleSubs.add(LogoutUserBus.getObservable()
                .observeOn(Schedulers.computation())
                .subscribe(
                        value -> {
                            Log.d(LOG_TAG, "LogoutUserBus received");
                            authService.logoutActiveUser();
                        },
                        t -> Log.e(LOG_TAG, "LogoutUserBus failed", t)));
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "onStop");

        // Unlike unsubscribe, clear keeps the composite open so the next onResume can add to it
        // again.
        lifecycleSubs.clear();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Hides the overlay without animation, since the activity is being torn down.
        hideLoading(false);
        super.onDestroy();
    }

    /**
     * The single-argument helpers default to animating.
     */
    protected void showLoading(View parentView) {
        showLoading(parentView, true);
    }

    protected void showLoading(View parentView, boolean animate) {
        Log.d(LOG_TAG, "showLoading, animate = " + animate);
        loaderManager.show(parentView, animate);
    }

    protected void hideLoading() {
        hideLoading(true);
    }

    protected void hideLoading(boolean animate) {
        Log.d(LOG_TAG, "hideLoading, animate = " + animate);
        loaderManager.hide(animate);
    }

    protected boolean isLoading() {
        return loaderManager.isLoading();
    }

    @NotNull
    @Override
    public LayoutInflater getLoadingInflator() {
        return LayoutInflater.from(this);
    }

    @NotNull
    @Override
    public Resources getLoadingResources() {
        return getResources();
    }

    @NotNull
    @Override
    public Context getLoadingContext() {
        return this;
    }

    @Override
    public boolean loadingIsImpossible() {
        // The manager is told loading is impossible once the activity is destroyed or finishing.
        return isBasicallyDestroyedCompat();
    }
}
