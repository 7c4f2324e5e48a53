/*
 * Base for bottom-sheet dialogs that sends each lifecycle step as an integer event to subscribers
 * and reports the screen to analytics on every resume. Subclasses give a screen-name string
 * resource. getScreenName turns it into text, and onResume passes that text to the analytics
 * service, which is looked up in the constructor.
 */
package com.zalravex.blueairandroid.ui.fragment.bottomSheet;

import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.github.salomonbrys.kodein.TypesKt;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class BaseSheet extends BottomSheetDialogFragment {

    /**
     * A PublishSubject delivers only the events sent after a subscription, so a subscriber added
     * after onCreate never sees the create event.
     */
    private final PublishSubject<Integer> lifecycleBus = PublishSubject.create();

    protected AnalyticsService analyticsService;

    public BaseSheet() {
        super();
        analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
    }

    protected String getScreenName() {
        // A resource id of 0 means the screen has no name, so null is reported and getString is
        // never called with an id that isn't valid.
        return getScreenNameRes() == 0 ? null : getResources().getString(getScreenNameRes());
    }

    protected abstract int getScreenNameRes();

    public boolean confirmAttached() {
        return (getActivity() != null &&
                isAdded() && !isDetached());
    }

    public Observable<Integer> getLifecycleBus() {
        // asObservable hides the subject, so callers can subscribe but cannot push their own
        // events.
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
        analyticsService.screen(getActivity(), getScreenName());
        lifecycleBus.onNext(ViewUtils.INSTANCE.getLC_RESUME());
    }

    @Override
    public void onPause() {
        // Teardown events go out before the super call, so subscribers react while the fragment is
        // still in its current state. Setup events go out after super has finished.
        lifecycleBus.onNext(ViewUtils.INSTANCE.getLC_PAUSE());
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
