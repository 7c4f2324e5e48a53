/*
 * Callbacks a host implements to start adding a device or location, or to show an alert dialog.
 */
package com.zalravex.blueairandroid.listeners;

import com.zalravex.blueairandroid.ui.fragment.dialog.AlertDialogFragment;

public interface OnNavigationRequest {
    void addDevice();
    void addLocation();
    void showAlertDialog(AlertDialogFragment fragment);
}
