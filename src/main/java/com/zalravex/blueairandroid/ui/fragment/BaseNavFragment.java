/*
 * Requires the host activity to implement OnNavigationRequest and holds that reference only
 * between onAttach and onDetach.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.content.Context;

import com.zalravex.blueairandroid.listeners.OnNavigationRequest;

public class BaseNavFragment extends BaseServiceFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host without the interface fails at attach with a message naming the context.
            mActivityNav = (OnNavigationRequest) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement  OnNavigationRequest");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivityNav = null;
    }

    protected OnNavigationRequest mActivityNav;
}
