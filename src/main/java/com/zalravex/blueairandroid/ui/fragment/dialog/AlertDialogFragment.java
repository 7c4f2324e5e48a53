package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.support.v4.app.DialogFragment;

/**
 * The dialog type a navigation host shows on request (OnNavigationRequest.showAlertDialog).
 */
public class AlertDialogFragment extends DialogFragment {
}
