/*
 * A blocking wait dialog that shows the info_wait_layout view and cannot be dismissed by the back
 * key or by touching outside it, so it stays up until code dismisses it.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.zalravex.blueairandroid.R;

public class LogoutDialogFragment extends DialogFragment {
    private static final String LOG_TAG = LogoutDialogFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = LogoutDialogFragment.class.getSimpleName();

    /**
     * The arguments bundle is empty, but setting it means getArguments() is non-null.
     */
    public static LogoutDialogFragment newInstance() {
        LogoutDialogFragment frag = new LogoutDialogFragment();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {

        // setCancelable(false) on the builder blocks the back key, and
        // setCanceledOnTouchOutside(false) below blocks outside touches.
        AppCompatDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(R.layout.info_wait_layout)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
