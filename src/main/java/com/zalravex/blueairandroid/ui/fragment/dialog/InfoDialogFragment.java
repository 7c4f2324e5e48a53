/*
 * Shows any layout resource in an alert with no buttons. The layout id goes through the arguments,
 * so a recreated dialog shows the same content.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.app.AppCompatDialogFragment;

public class InfoDialogFragment extends AppCompatDialogFragment {
    public static final String ARG_LAYOUT = "layout";
    /**
     * Fixed tag that callers can pass to show and to findFragmentByTag to find an open dialog.
     */
    public static final String TAG = "info_dialog";

    public InfoDialogFragment() {
        // Required empty public constructor
    }

    public static InfoDialogFragment newInstance(@LayoutRes int layout) {
        InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layout);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull @Override public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        // Expects creation through newInstance: an instance made with only the constructor has no
        // arguments, and getArguments returns null.
        int layout = getArguments().getInt(ARG_LAYOUT);
        return new AlertDialog.Builder(getActivity())
                .setView(layout)
                .create();
    }
}
