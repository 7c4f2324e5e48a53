/*
 * Shows a loading popup centred over a parent view and hides it again, either at once or with an
 * animation. show() and hide() both set busyLoading first and cancel any posted show or hide task,
 * so only the latest request takes effect. An animated show is posted to run on a later pass of
 * the handler's thread. An animated hide waits 350 ms and then plays a circular conceal animation
 * before dismissing. popup, parentViewHash and concealAnimator are shared by all paths, and
 * clearPopupLoader() resets the first two together.
 */
package com.zalravex.blueairandroid.ui.view;

import android.animation.Animator;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.ViewUtils;

public class LoadingUiManager {
    static final String LOG_TAG = LoadingUiManager.class.getSimpleName();

    /**
     * Built with no arguments, so it posts to the looper of the thread that constructs this
     * manager.
     */
    Handler uiHandler = new Handler();

    PopupWindow popup = null;
    /**
     * Hash of the parent view the current popup was created for; 0 means no popup is tracked.
     */
    private int parentViewHash = 0;

    Runnable showAnimatedTask;
    Runnable hideAnimatedTask;
    /**
     * The conceal animation of a hide in progress, kept so that a later show() can cancel it.
     */
    private Animator concealAnimator;

    /**
     * Holds the latest request, not whether the popup is visible; posted tasks check it so that a
     * stale show or hide does nothing.
     */
    boolean busyLoading = false;
    LoadingUiManagerParent lmp;

    public LoadingUiManager(LoadingUiManagerParent lmp) {
        this.lmp = lmp;
    }

    private static PopupWindow createPopupLoader(LoadingUiManagerParent lmp) {
        View content = lmp.getLoadingInflator().inflate(R.layout.loader, null);

        int size = lmp.getLoadingResources().getDimensionPixelSize(R.dimen.loader_dimen);
        PopupWindow p = new PopupWindow(size, size);
        p.setContentView(content);
        return p;
    }

    public boolean isLoading() {
        return busyLoading;
    }

    private boolean isPopupShowing() {
        return popup != null && popup.isShowing();
    }

    private void clearPopupLoader() {
        parentViewHash = 0;
        popup = null;
    }

    /**
     * Any exception from dismiss() is only logged, and the references are cleared even when the
     * popup was never showing.
     */
    final void dismissPopupLoader() {
        if (isPopupShowing()) {
            try {
                popup.dismiss();
            } catch (Throwable t)  {
                Log.w(LOG_TAG, "dismissPopupLoader error", t);
            }
        }
        clearPopupLoader();
    }

    private void showPopupLoader(View parentView) {
        Log.d(LOG_TAG, "showPopupLoader: busyLoading = "
            + busyLoading
            + ", (popup != null) = "
            + (popup != null)
            + ", isDestroyed() = "
            + lmp.loadingIsImpossible()
            + ", isAttached() = "
            + ViewUtils.INSTANCE.isAttachedToWindow(parentView)
        );

        // If any condition fails, nothing is shown, but the popup stays assigned; hide() later
        // finds it not showing and just clears it.
        if (busyLoading && popup != null && !lmp.loadingIsImpossible() && ViewUtils.INSTANCE.isAttachedToWindow(parentView)) {
            Log.d(LOG_TAG, "showPopupLoader: popup.showAtLocation");
            try {
                popup.showAtLocation(parentView, Gravity.CENTER, 0, 0);
            } catch (Throwable t)  {
                Log.w(LOG_TAG, "showPopupLoader: showAtLocation failed.", t);
            }
        }
    }

    public void show(@NonNull View parentView, boolean animate) {

        Log.d(LOG_TAG, "show: animate = " + animate);

        // Set before the null check, so isLoading() reports true even when there is no parent view
        // to show over.
        busyLoading = true;

        if (parentView == null)
            return;

        if (showAnimatedTask != null) {
            uiHandler.removeCallbacks(showAnimatedTask);
            showAnimatedTask = null;
        }

        if (hideAnimatedTask != null) {
            uiHandler.removeCallbacks(hideAnimatedTask);
            hideAnimatedTask = null;
        }

        // The field is nulled before cancel(), so the listener's end callback does not treat this
        // animator as current. The half-concealed popup is then dismissed so that a fresh one is
        // created below.
        if (concealAnimator != null) {
            Animator running = concealAnimator;
            concealAnimator = null;
            running.cancel();
            dismissPopupLoader();
        }

        int newParentViewHash = parentView.hashCode();

        // A repeated show() for the same visible parent keeps the existing popup.
        if (isPopupShowing() && parentViewHash == newParentViewHash) {
            Log.d(LOG_TAG, "ignore show() for same parentView");
            return;
        }

        // Moving to a new parent dismisses the old popup and skips animation, so the loader
        // reappears at once.
        if (popup != null && parentViewHash != newParentViewHash) {
            Log.d(LOG_TAG, "dismiss and reshow loader since different parentView");
            animate = false;
            dismissPopupLoader();
        }

        popup = createPopupLoader(lmp);
        parentViewHash = newParentViewHash;

        if (animate) {
            popup.setAnimationStyle(R.style.LoaderAnim);

            final View parentViewFinal = parentView;

            showAnimatedTask = () -> {
                // The task clears its own field first, so a later cancel does not target a task
                // that has already run.
                showAnimatedTask = null;
                showPopupLoader(parentViewFinal);
            };

            uiHandler.post(showAnimatedTask);
        }
        else
            showPopupLoader(parentView);
    }

    public void hide(boolean animate) {

        Log.d(LOG_TAG, "hide: animate = " + animate);

        // Cleared before the null check, so a pending animated show sees the change even if no
        // popup exists yet.
        busyLoading = false;

        if (popup == null)
            return;

        if (showAnimatedTask != null) {
            uiHandler.removeCallbacks(showAnimatedTask);
            showAnimatedTask = null;
        }

        if (hideAnimatedTask != null) {
            uiHandler.removeCallbacks(hideAnimatedTask);
            hideAnimatedTask = null;
        }

        // The popup was created but never shown (for example, the parent was detached), so the
        // references are simply dropped.
        if (!isPopupShowing()) {
            clearPopupLoader();
            return;
        }

        if (animate) {

            hideAnimatedTask = () -> {
                hideAnimatedTask = null;

                // A show() that arrived during the 350 ms delay wins, and the popup is left as it
                // is.
                if (busyLoading)
                    return;

                View content = isPopupShowing() ? popup.getContentView() : null;
                if (content == null || !ViewUtils.INSTANCE.isAttachedToWindow(content)) {
                    clearPopupLoader();
                    return;
                }

                // On API levels up to ICE_CREAM_SANDWICH_MR1, the popup is dismissed without the
                // conceal animation.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    dismissPopupLoader();
                } else {
                    final View loader = content.findViewById(R.id.loader);

                    Animator anim = ViewUtils.INSTANCE.circularConceal(loader, lmp.getLoadingContext());
                    // Captured so that the callbacks dismiss only this popup and not one that a
                    // later show() created.
                    final PopupWindow concealedPopup = popup;

                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The field is cleared only if it still refers to this animator.
                            if (concealAnimator == animation)
                                concealAnimator = null;
                            if (popup == concealedPopup)
                                dismissPopupLoader();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            if (popup == concealedPopup)
                                dismissPopupLoader();

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }
                    });
                    concealAnimator = anim;
                    anim.start();
                }
            };

            uiHandler.postDelayed(hideAnimatedTask, 350L);
        }
        else
            dismissPopupLoader();
    }

}
