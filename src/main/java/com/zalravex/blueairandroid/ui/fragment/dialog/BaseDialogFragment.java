/*
 * Base for dialog fragments that gets the analytics, screensaver and app-config services from the
 * Kodein container when constructed, and reports the screen to analytics on each resume.
 * stateGuaranteed becomes true in onCreate and onResume and false in onSaveInstanceState, so
 * subclasses can check it before they change fragment state. On each resume the dialog window's
 * callback is wrapped in one that forwards every call to the callback it replaced. Its only added
 * step is pinging the screensaver service's timer on each touch event, so touches inside a dialog
 * reach that service too.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.DialogFragment;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.services.AppConfigService;
import com.zalravex.blueairandroid.services.ScreensaverService;
import com.github.salomonbrys.kodein.TypesKt;

public abstract class BaseDialogFragment extends DialogFragment {
    protected AnalyticsService analyticsService;
    private ScreensaverService screensaverService;
    protected AppConfigService appConfigService;
    /**
     * True from onCreate or onResume until the next onSaveInstanceState. Committing a fragment
     * transaction after state is saved throws IllegalStateException, so this tells subclasses when
     * a commit is allowed.
     */
    protected boolean stateGuaranteed = false;

    protected String getScreenName() {
        // An id of 0 means no screen name, so null is passed to analytics and getString is never
        // called with an id that isn't valid.
        return getScreenNameRes() == 0 ? null : getResources().getString(getScreenNameRes());
    }

    protected abstract int getScreenNameRes();

    public BaseDialogFragment() {
        super();
        // Looked up in the constructor, so the services are ready before onAttach. This also runs
        // when the system recreates the fragment through the empty constructor.
        analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
        screensaverService = Zalravex.getKodein().Instance(TypesKt.TT(ScreensaverService.class), null);
        appConfigService = Zalravex.getKodein().Instance(TypesKt.TT(AppConfigService.class), null);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        stateGuaranteed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set again here because onSaveInstanceState may have cleared it while the fragment was
        // stopped, and after a resume state changes are allowed again.
        stateGuaranteed = true;
        analyticsService.screen(getActivity(), getScreenName());

        final Window window = getDialog().getWindow();
        // The callback installed on the window at this moment is captured, so the wrapper below
        // can forward each call to it.
        final Window.Callback origCallback = window.getCallback();
        // When origCallback is null, the dispatch methods fall back to the window's superDispatch
        // methods so input still reaches the view tree. The other methods return false or null,
        // meaning not handled, or do nothing.
        getDialog().getWindow().setCallback(new Window.Callback() {
            @Override
            public boolean dispatchKeyEvent(KeyEvent keyEvent) {
                return origCallback != null
                        ? origCallback.dispatchKeyEvent(keyEvent)
                        : window.superDispatchKeyEvent(keyEvent);
            }

            @Override
            public boolean dispatchKeyShortcutEvent(KeyEvent keyEvent) {
                return origCallback != null
                        ? origCallback.dispatchKeyShortcutEvent(keyEvent)
                        : window.superDispatchKeyShortcutEvent(keyEvent);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent motionEvent) {
                // The ping comes before forwarding, so it happens for every touch event (down,
                // move and up alike) whether or not a view in the dialog consumes it.
                screensaverService.pingTimer();
                return origCallback != null
                        ? origCallback.dispatchTouchEvent(motionEvent)
                        : window.superDispatchTouchEvent(motionEvent);
            }

            @Override
            public boolean dispatchTrackballEvent(MotionEvent motionEvent) {
                return origCallback != null
                        ? origCallback.dispatchTrackballEvent(motionEvent)
                        : window.superDispatchTrackballEvent(motionEvent);
            }

            @Override
            public boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
                return origCallback != null
                        ? origCallback.dispatchGenericMotionEvent(motionEvent)
                        : window.superDispatchGenericMotionEvent(motionEvent);
            }

            @Override
            public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
                // Window has no superDispatch method for accessibility events, so with no original
                // callback the event is reported as not populated.
                return origCallback != null
                        ? origCallback.dispatchPopulateAccessibilityEvent(accessibilityEvent)
                        : false;
            }

            @Nullable
            @Override
            public View onCreatePanelView(int i) {
                // Returning null lets the framework build the default panel view.
                return origCallback != null
                        ? origCallback.onCreatePanelView(i)
                        : null;
            }

            @Override
            public boolean onCreatePanelMenu(int i, Menu menu) {
                return origCallback != null
                        ? origCallback.onCreatePanelMenu(i, menu)
                        : false;
            }

            @Override
            public boolean onPreparePanel(int i, View view, Menu menu) {
                return origCallback != null
                        ? origCallback.onPreparePanel(i, view, menu)
                        : false;
            }

            @Override
            public boolean onMenuOpened(int i, Menu menu) {
                return origCallback != null
                        ? origCallback.onMenuOpened(i, menu)
                        : false;
            }

            @Override
            public boolean onMenuItemSelected(int i, MenuItem menuItem) {
                return origCallback != null
                        ? origCallback.onMenuItemSelected(i, menuItem)
                        : false;
            }

            @Override
            public void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
                // Callbacks that return nothing are skipped when there is no original callback.
                if (origCallback != null) {
                    origCallback.onWindowAttributesChanged(layoutParams);
                }
            }

            @Override
            public void onContentChanged() {
                if (origCallback != null) {
                    origCallback.onContentChanged();
                }
            }

            @Override
            public void onWindowFocusChanged(boolean b) {
                if (origCallback != null) {
                    origCallback.onWindowFocusChanged(b);
                }
            }

            @Override
            public void onAttachedToWindow() {
                if (origCallback != null) {
                    origCallback.onAttachedToWindow();
                }
            }

            @Override
            public void onDetachedFromWindow() {
                if (origCallback != null) {
                    origCallback.onDetachedFromWindow();
                }
            }

            @Override
            public void onPanelClosed(int i, Menu menu) {
                if (origCallback != null) {
                    origCallback.onPanelClosed(i, menu);
                }
            }

            @Override
            public boolean onSearchRequested() {
                return origCallback != null ?
                        origCallback.onSearchRequested() : false;
            }

            // SearchEvent exists only from API 23. The system calls this overload there, and the
            // one-argument version serves older releases.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public boolean onSearchRequested(SearchEvent searchEvent) {
                return origCallback != null ?
                        origCallback.onSearchRequested(searchEvent) : false;
            }

            @Nullable
            @Override
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
                return origCallback != null ?
                        origCallback.onWindowStartingActionMode(callback) : null;
            }

            // The overload with an action mode type also exists only from API 23; older releases
            // call the one-argument version above.
            @Nullable
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int i) {
                return origCallback != null ?
                        origCallback.onWindowStartingActionMode(callback, i) : null;
            }

            @Override
            public void onActionModeStarted(ActionMode actionMode) {
                if (origCallback != null) {
                    origCallback.onActionModeStarted(actionMode);
                }
            }

            @Override
            public void onActionModeFinished(ActionMode actionMode) {
                if (origCallback != null) {
                    origCallback.onActionModeFinished(actionMode);
                }
            }
        });

    }

    @Override
    public void onPause() {
        // Nothing is cleared on pause; stateGuaranteed stays true until onSaveInstanceState runs.
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Cleared before super saves the state, since from here on a transaction commit can throw.
        stateGuaranteed = false;
        super.onSaveInstanceState(outState);
    }
}
