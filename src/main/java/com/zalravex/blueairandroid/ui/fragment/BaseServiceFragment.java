/*
 * Enables options menus for subclasses and routes back presses: the static helper asks each
 * visible fragment of this type, in manager order, to consume the press.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class BaseServiceFragment extends BaseFragment {
    private static final String LOG_TAG = BaseServiceFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    // Returns true as soon as a visible BaseServiceFragment consumes the back press.
    public static boolean handleBackPressed(FragmentManager fm) {
        // The list and its entries may be null, so both are checked.
        if (fm.getFragments() != null) {
            for (Fragment frag : fm.getFragments()) {
                if (frag != null && frag.isVisible()) {
                    if (frag instanceof BaseServiceFragment) {
                        if (((BaseServiceFragment) frag).onBackPressed())
                            return true;
                    }
                }
            }
        }
        return false;
    }

    protected boolean onBackPressed() {
        FragmentManager fm = getFragmentManager();
        // The default pops the back stack and always consumes the press; override it to return
        // false and let the caller handle the press.
        fm.popBackStack();
        return true;
    }

}
