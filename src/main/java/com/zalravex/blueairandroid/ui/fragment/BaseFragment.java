/*
 * Base fragment that re-emits each lifecycle callback as an integer event, logs a screen view on
 * resume when a subclass supplies a name resource, and clears subscriptions on pause. Start-up
 * events fire after the super call and teardown events before it, so observers see teardown while
 * the fragment is still in its previous state.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.services.LocationService;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.github.salomonbrys.kodein.TypesKt;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseFragment extends Fragment {

    /**
     * A PublishSubject does not replay, so subscribers only get events emitted after they
     * subscribe.
     */
    private final PublishSubject<Integer> lifecycleBus = PublishSubject.create();

    /**
     * Cleared on every onPause, so subscriptions added here must be re-added on resume or later.
     */
    protected final CompositeSubscription lifecycleSubs = new CompositeSubscription();

    /**
     * Each service is resolved from the Kodein container when the fragment instance is
     * constructed.
     */
    protected AnalyticsService analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
    protected AppConfigService appConfigService = Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null);
    protected LocationService loctionService = Zalravex.getKodein().Instance(TypesKt.TT(LocationService.class), null);

    /**
     * Zero means the screen is not tracked; subclasses return a string resource id to enable
     * tracking in onResume.
     */
    protected int getScreenNameRes() {
        return 0;
    }

    protected String getScreenName() {
        // With the default of 0 this returns null without touching resources.
        return getScreenNameRes() != 0 ? getResources().getString(getScreenNameRes()) : null;
    }

    public boolean confirmAttached() {
        return getActivity() != null && isAdded() && !isDetached();
    }

    public Observable<Integer> getLifecycleBus() {
        // asObservable hides the subject, so callers can listen but cannot emit.
        return lifecycleBus.asObservable();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleBus.onNext(ViewUtils.INSTANCE.getLC_CREATE());
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleBus.onNext(ViewUtils.INSTANCE.getLC_START());
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getScreenNameRes() != 0)
            analyticsService.screen(getActivity(), getScreenName());
        lifecycleBus.onNext(ViewUtils.INSTANCE.getLC_RESUME());
    }

    @Override
    public void onPause() {
        // Emitted before clearing, so subscriptions held in lifecycleSubs still receive the PAUSE
        // event.
        lifecycleBus.onNext(ViewUtils.INSTANCE.getLC_PAUSE());
        lifecycleSubs.clear();
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleBus.onNext(ViewUtils.INSTANCE.getLC_STOP());
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleBus.onNext(ViewUtils.INSTANCE.getLC_DESTROY_VIEW());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleBus.onNext(ViewUtils.INSTANCE.getLC_DESTROY());
        super.onDestroy();
    }
}
