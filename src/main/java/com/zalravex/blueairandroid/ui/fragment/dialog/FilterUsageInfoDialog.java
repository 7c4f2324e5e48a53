package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.zalravex.blueairandroid.R;

/**
 * Explains how the filter usage is counted. All of its content comes from the layout.
 */
public class FilterUsageInfoDialog extends DialogFragment {

    @NonNull
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity(), R.style.alert_theme)
                .setView(R.layout.fragment_filter_usage_dialog)
                .create();
    }
}
