/*
 * Asks the user to confirm turning on auto mode. onCreateDialog builds an alert from a layout with
 * accept and deny buttons, and accept runs the callback set through setOnEnableAutoMode. onStart
 * then colors both buttons.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.zalravex.blueairandroid.R;

public class AutoModeConfirmDialog extends DialogFragment {
    private static final String LOG_TAG = AutoModeConfirmDialog.class.getSimpleName();
    public static String TAG = LOG_TAG;
    /**
     * Kept only in this instance, not in the arguments, so a fragment that the system rebuilds
     * starts with it null until setOnEnableAutoMode is called again.
     */
    private OnEnableAutoMode onEnableAutoMode;

    public AutoModeConfirmDialog() {
    }

    public static AutoModeConfirmDialog newInstance() {
        AutoModeConfirmDialog frag = new AutoModeConfirmDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }

    @NonNull
    @Override
    public AppCompatDialog onCreateDialog(Bundle savedInstanceState) {
        String accept = getString(R.string.automode_confirm);
        String deny = getString(R.string.automode_deny);

        AppCompatDialog dialog = new AlertDialog.Builder(getActivity(), R.style.alert_theme)
                .setView(R.layout.automode_dialog)
                .setPositiveButton(accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // With no callback set, accept only closes the dialog, as the alert does
                        // after any button click.
                        if (onEnableAutoMode != null) {
                            onEnableAutoMode.run();
                        }
                    }
                }).setNegativeButton(deny, new DialogInterface.OnClickListener() {
                    // Deny does nothing itself; the alert closes the dialog after the click.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .setCancelable(true).create();

        return dialog;
    }

    @Override
    public void onStart() {
        // An alert's buttons exist only once the dialog has been shown, and by onStart it has
        // been, so the recoloring is done here and not in onCreateDialog.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.accent));
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.accent));
    }

    public void setOnEnableAutoMode(OnEnableAutoMode onEnableAutoMode) {
        this.onEnableAutoMode = onEnableAutoMode;
    }

    public interface OnEnableAutoMode {
        void run();
    }
}
