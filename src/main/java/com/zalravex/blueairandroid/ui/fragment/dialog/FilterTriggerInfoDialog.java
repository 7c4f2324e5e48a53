/*
 * Shows a fixed informational alert built from the filter trigger layout, with no buttons and no
 * arguments.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.zalravex.blueairandroid.R;

public class FilterTriggerInfoDialog extends DialogFragment {

    public FilterTriggerInfoDialog() {
    }

    /**
     * No arguments are stored; all of the content comes from the layout, so a recreated instance
     * looks the same.
     */
    public static FilterTriggerInfoDialog newInstance() {
        FilterTriggerInfoDialog frag = new FilterTriggerInfoDialog();
        return frag;
    }

    @NonNull
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        AppCompatDialog dialog = new AlertDialog.Builder(getActivity(), R.style.alert_theme)
                .setView(R.layout.fragment_filter_trigger_dialog)
                .create();
        dialog.show();
        return dialog;
    }

}
