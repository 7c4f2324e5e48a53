/*
 * A dialog that validates three password fields and asks UserService to change the password for
 * the email it was created with. Input is submitted from the submit button or the Done key on the
 * confirmation field. doSubmitAction hides the keyboard and then runs submitPassword, which checks
 * the fields and, if they pass, shows the spinner and starts the asynchronous call. The nested
 * receiver is registered in onCreate and unregistered in onDestroy. Between those two calls it
 * turns result broadcasts into spinner, snackbar and dismiss actions.
 */
package com.zalravex.blueairandroid.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.event_busses.LoadingIndicatorBus;
import com.zalravex.blueairandroid.notifiers.ProgressBroadcastReceiver;
import com.zalravex.blueairandroid.services.UserService;
import com.zalravex.blueairandroid.ui.fragment.dialog.BaseDialogFragment;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.github.salomonbrys.kodein.TypesKt;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Dialog for changing the password of the account whose email is passed to newInstance. The
 * request's outcome reaches the UI through ChangePwdProgressBroadcastReceiver. The Rx subscriber
 * only hides the spinner when the call fails or times out.
 */
public class NewPasswordFragment extends BaseDialogFragment {

    public static final String TAG = NewPasswordFragment.class.getSimpleName();

    private static final String LOG_TAG = NewPasswordFragment.class.getSimpleName();
    private static final String ARG_EMAIL = "email";
    private View rootView;
    private String email;
    private EditText editOldPassword;
    private EditText editNewPassword;
    private EditText editConfirmPassword;

    /**
     * Resolved from the app's Kodein container when the fragment object is constructed, before any
     * lifecycle method runs.
     */
    private UserService userService = Zalravex.getKodein().Instance(TypesKt.TT(UserService.class), null);
    /**
     * An inner class, so its callbacks reach this instance's rootView, getContext and
     * dismissAllowingStateLoss. The same object must be passed to both register and unregister.
     */
    private ChangePwdProgressBroadcastReceiver mChangePwdBroadCastReceiver = new ChangePwdProgressBroadcastReceiver();

    /**
     * The email goes into the arguments bundle rather than a field, so onCreate can still read it
     * after the system re-creates the fragment.
     */
    public static NewPasswordFragment newInstance(String email) {
        NewPasswordFragment newPasswordFragment = new NewPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        newPasswordFragment.setArguments(args);
        return newPasswordFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        // Requires creation through newInstance, because getArguments() is null for a fragment
        // built with no arguments.
        email = getArguments().getString(ARG_EMAIL);
        ChangePwdProgressBroadcastReceiver.registerReceiver(this.getContext(), mChangePwdBroadCastReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_change_password, container, false);
        Toolbar navToolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        navToolbar.setTitleTextColor(Color.WHITE);
        navToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24px);
        navToolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });

        editOldPassword = (EditText) rootView.findViewById(R.id.ba_old_password);
        editNewPassword = (EditText) rootView.findViewById(R.id.ba_new_password);
        editConfirmPassword = (EditText) rootView.findViewById(R.id.ba_confirm_password);
        FrameLayout submit = (FrameLayout) rootView.findViewById(R.id.submit_change_password);

        // Only IME_ACTION_DONE submits and is reported as handled. Any other action returns false,
        // so the editor's default handling still runs.
        editConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doSubmitAction();
                    handled = true;
                }

                return handled;
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSubmitAction();
            }
        });

        return rootView;
    }

    /**
     * The keyboard is hidden using whichever view has focus at the moment of submission.
     */
    private void doSubmitAction() {
        hideSoftKeyboard(getActivity());
        submitPassword();
    }

    @Override
    public void onDestroy() {
        // Make sure the loading spinner does not stay visible after the dialog is gone
        LoadingIndicatorBus.getInstance().hide(false);
        // Pairs with the registration in onCreate and uses the same receiver instance.
        ChangePwdProgressBroadcastReceiver.unregisterReceiver(this.getContext(), mChangePwdBroadCastReceiver);
        super.onDestroy();
    }

    /**
     * The checks run in a fixed order and stop at the first failure, which sets an error on that
     * field and moves focus to it. For example, old "abc", new "12345" and confirmation "x" shows
     * only the length error on the new-password field.
     */
    public void submitPassword() {
        String oldPassword = editOldPassword.getText().toString();
        String newPassword = editNewPassword.getText().toString();
        String newPasswordConfirmation = editConfirmPassword.getText().toString();
        if (! oldPassword.isEmpty()) {
            // Counts characters, so "abcdef" (6) passes and "abcde" (5) fails.
            if (newPassword.length() >= 6) {
                // An exact, case-sensitive comparison with no trimming, so "Secret1" and "Secret1
                // " do not match.
                if (newPassword.equals(newPasswordConfirmation)) {
                    // The spinner stays up until the receiver's progressFinally, the error path
                    // below or onDestroy hides it.
                    LoadingIndicatorBus.getInstance().show(rootView, true);
                    // A failure or a timeout after 60 units of AsyncUtils.DEFAULT_TIMEOUT_UNIT is
                    // logged and hides the spinner.
                    userService.changePasswordAsync(email, oldPassword, newPassword)
                            .subscribeOn(Schedulers.computation())
                            .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                    () -> Log.d(LOG_TAG, "changePasswordAsync success"),
                                    error -> {
                                        Log.e(LOG_TAG, "changePasswordAsync failed");
                                        // Runs on the main thread because of
                                        // observeOn(mainThread()), so it can touch the loading
                                        // indicator directly.
                                        LoadingIndicatorBus.getInstance().hide(true);
                                    }
                            );
                } else {
                    editConfirmPassword.setError(getResources().getString(R.string.error_password));
                    editConfirmPassword.requestFocus();
                }
            } else {
                editNewPassword.setError(getResources().getString(R.string.password_length));
                editNewPassword.requestFocus();
            }
        } else {
            // Only an empty string is rejected; a value of spaces alone passes this check.
            editOldPassword.setError(getResources().getString(R.string.login_empty_password));
            editOldPassword.requestFocus();
        }
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_change_password;
    }

    /**
     * When no view in the activity has focus there is no window token to use, and nothing is
     * hidden.
     */
    public void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus != null) {
            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
    }

    /**
     * progressFinally hides the spinner whatever the outcome, so the fail and success hooks handle
     * only the message and the dismissal.
     */
    private class ChangePwdProgressBroadcastReceiver extends ProgressBroadcastReceiver {

        @Override
        protected void progressFinally() {
            LoadingIndicatorBus.getInstance().hide(true);
        }

        @Override
        protected void progressFail() {
            // Shows the receiver's message field in a snackbar anchored on this dialog's rootView.
            SnackbarUtils.INSTANCE.showError(rootView, getContext(), message, !SnackbarUtils.INSTANCE.getINDEFINITE());
        }

        @Override
        protected void progressSuccess() {
            // Success closes the dialog, even when it comes after the activity saved its state. A
            // failure leaves it open and shows a snackbar instead.
            dismissAllowingStateLoss();
        }
    }

}
