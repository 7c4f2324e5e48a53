/*
 * Non-cancelable dialog that shows a filter message for one device, named by uuid. Its Done button
 * closes the dialog and asks the host PushDialogActivity to open that device's info screen.
 * showInstance removes any dialog already under TAG before showing a new one. onStart puts its own
 * click handler on Done, so a click runs updateFilter.
 */
package com.zalravex.blueairandroid.ui.fragment.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.ui.activity.PushDialogActivity;
import com.zalravex.blueairandroid.utilities.Log;

public class FilterResetDialog extends BaseDialogFragment {

  private static final String UUID_KEY = "uuid";
  private static final String FILTER_MESSAGE = "filter_message";

  public static final String TAG = FilterResetDialog.class.getSimpleName();
  public static final String LOG_TAG = TAG;
  private String message;

  private String uuid;

  /**
   * uuid and message go into the arguments, so they are still there when the system recreates the
   * fragment.
   */
  public static FilterResetDialog createInstance(@NonNull String uuid, String message) {
    FilterResetDialog fragmentFirst = new FilterResetDialog();
    Bundle args = new Bundle();
    args.putString(UUID_KEY, uuid);
    args.putString(FILTER_MESSAGE, message);
    fragmentFirst.setArguments(args);
    return fragmentFirst;
  }

  public static void showInstance(FragmentManager fragmentManager, String uuid, String message) {

    Fragment temp = fragmentManager.findFragmentByTag(TAG);

    if (temp != null) {
      // commit is asynchronous, but this removal and the show that follows are both queued on the
      // same manager and run in that order.
      fragmentManager.beginTransaction().remove(temp).commit();
    }

    FilterResetDialog filterResetDialog = FilterResetDialog.createInstance(uuid, message);
    filterResetDialog.show(fragmentManager, TAG);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    uuid = getArguments().getString(UUID_KEY);
    message = getArguments().getString(FILTER_MESSAGE);

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
    View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_push_dialog, null);
    TextView dialogMessage = (TextView) dialogView.findViewById(R.id.push_dialog_message);
    // A null or empty message leaves the text the layout already has.
    if (message != null && !message.isEmpty()) {
      dialogMessage.setText(message);
    }

    // This empty listener never runs a click: onStart sets the button's own OnClickListener, which
    // takes the place of the alert's handling, including its automatic dismiss.
    dialogBuilder.setView(dialogView).setCancelable(false).setPositiveButton(R.string.btn_done,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {

          }
        });


    // The fragment's own flag must be false as well, because DialogFragment applies it to the
    // dialog when it sets the dialog up and would undo the builder's setting.
    setCancelable(false);
    return dialogBuilder.create();

  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    Log.d(LOG_TAG, "Actvity calling activity: " + activity.getCallingActivity() + "activity " +
        "calling package: " + activity.getCallingPackage() + "local class name" + activity
        .getLocalClassName() + activity.getParentActivityIntent());
  }

  @Override
  public void onStart() {
    super.onStart();
    // Once this listener is set, the button no longer closes the dialog by itself, so updateFilter
    // calls dismiss explicitly.
    Button doneButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateFilter();
      }
    });
  }

  @Override
  protected int getScreenNameRes() {
    return R.string.screen_replace_filter;
  }

  private void updateFilter() {
    // Closes the dialog first, then opens the device screen. The cast needs the host to be
    // PushDialogActivity; any other host throws ClassCastException.
    dismiss();
    ((PushDialogActivity) getActivity()).openDeviceInfoFragment(this.uuid);
  }
}
