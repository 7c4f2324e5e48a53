/*
 * Dialog fragment base that requires its host activity to implement OnNavigationRequest, and keeps
 * that activity in mActivityNav while attached.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.content.Context;

import com.zalravex.blueairandroid.listeners.OnNavigationRequest;

public abstract class BaseNavDialogFragment extends BaseDialogFragment {
    protected OnNavigationRequest mActivityNav;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mActivityNav = (OnNavigationRequest) context;
        } catch (ClassCastException e) {
            // Thrown again with the host's description, so the error names the activity that lacks
            // the interface.
            throw new ClassCastException(context.toString()
                    + " must implement  OnNavigationRequest");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment drops the activity; subclasses must check for null
        // outside the attached period.
        mActivityNav = null;
    }
}
