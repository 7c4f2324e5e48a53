/*
 * Runs the account registration form. A submit click first checks for a VPN and may show a dialog.
 * It then hides the submit button, shows loading and runs Saripaar validation; success leads to
 * doSignup and the authService request. The final outcome arrives as a local user-management
 * broadcast handled by SignUpBroadcastReceiver, and every failure path ends in signupDone, which
 * restores the button. A network receiver, active only while resumed, keeps mConnected and an
 * offline snackbar current, and doSignup refuses to send while offline.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.notifiers.NetworkStateReceiver;
import com.zalravex.blueairandroid.notifiers.UserManagementBroadcastNotifier;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.services.PushService;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.NetworkUtilities;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.zalravex.blueairandroid.utilities.validation.Phone;
import com.github.salomonbrys.kodein.TypesKt;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Checked;
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;
import com.mobsandgeeks.saripaar.annotation.Password;

import java.util.List;
import java.util.Locale;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SignUpActivity extends BaseServiceActivity implements Validator.ValidationListener {

    private static final String LOG_TAG = SignUpActivity.class.getSimpleName();

    /**
     * Saripaar reads these annotations from the fields of this object, so setupUi must bind the
     * views before validate() runs. onValidationFailed replaces the password and phone messages
     * with string resources.
     */
    @NotEmpty EditText ba_edit_name;
    @NotEmpty EditText ba_edit_surname;
    @Email @NotEmpty EditText ba_edit_email;
    @Phone EditText ba_edit_phone;
    @NotEmpty @Password(min = 6) EditText ba_edit_password;
    @ConfirmPassword @NotEmpty EditText ba_edit_confirm;
    /**
     * The "required" text is not shown; onValidationFailed shows the age_validation snackbar for
     * the checkbox instead.
     */
    @Checked(message = "required") CheckBox age_confirm;
    protected FrameLayout submit_password;
    TextView ba_terms;

    private AnalyticsService analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
    private String country;
    private String language;

    private Validator mValidator;

    /**
     * Registered in onCreate and unregistered in onDestroy, so results are still received while
     * the activity is paused.
     */
    SignUpBroadcastReceiver mSignupBroadcastReceiver = new SignUpBroadcastReceiver();
    /**
     * Starts true and is updated by adjustNetworkConnectedSnackbar on resume and on each network
     * change; doSignup reads it.
     */
    private boolean mConnected = true;
    private NetworkStateReceiver mNetworkStateReceiver = new NetworkBroadcastReceiver();

    private final PushService pushService = Zalravex.getKodein().Instance(TypesKt.TT(PushService.class), null);

    /**
     * doSignup fills these from the form just before sending the request.
     */
    String firstName = "";
    String surname = "";
    String phoneNumber = "";
    String email = "";
    String password = "";
    /**
     * Set by the dialog's negative button; once true, later submits skip the VPN check.
     */
    boolean ignoreVpn = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_signup);

        analyticsService.screen(this, getResources().getString(getScreenNameRes()));

        setupUi();

        LocalBroadcastManager.getInstance(this);
        LocalBroadcastManager.getInstance(this).registerReceiver((mSignupBroadcastReceiver),
                new IntentFilter(UserManagementBroadcastNotifier.kBroadcastAction));

        mValidator = new Validator(this);
        mValidator.setValidationListener(this);

        // country and language are sent with the signup request together with the form values.
        country = locationService.getCountry();
        language = Locale.getDefault().getLanguage();

        Log.d(LOG_TAG, "User country: " + country);
        Log.d(LOG_TAG, "User language: " + language);
    }

    private void setupUi() {
        ba_edit_name = (EditText) findViewById(R.id.ba_edit_name);
        ba_edit_surname = (EditText) findViewById(R.id.ba_edit_surname);
        ba_edit_email = (EditText) findViewById(R.id.ba_edit_email);
        ba_edit_phone = (EditText) findViewById(R.id.ba_edit_phone);
        ba_edit_password = (EditText) findViewById(R.id.ba_edit_password);
        ba_edit_confirm = (EditText) findViewById(R.id.ba_edit_confirm);
        ba_terms = (TextView) findViewById(R.id.ba_terms);
        age_confirm = (CheckBox) findViewById(R.id.age_check);
        submit_password = (FrameLayout) findViewById(R.id.submit_password);

        // Each view is used only if the layout has it. LinkMovementMethod makes links in the terms
        // text clickable.
        if (ba_terms != null) {
            ba_terms.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (submit_password != null) {
            submit_password.setOnClickListener(view -> onSubmitPasswordClicked());
        }
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_register;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSignupBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Going back opens WelcomeActivity, then super.onBackPressed() finishes this screen.
        Intent returnIntent = new Intent(this, WelcomeActivity.class);
        startActivity(returnIntent);
        super.onBackPressed();
    }

    void onSubmitPasswordClicked() {

        // setCancelable(false) forces a choice. The positive button opens system settings without
        // submitting. The negative button sets ignoreVpn and calls this method again, which then
        // takes the else branch.
        if (!ignoreVpn && NetworkUtilities.INSTANCE.checkVPN(this)) {

            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.vpn_dialog_title))
                    .setMessage(getResources().getString(R.string.vpn_dialog_message))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.vpn_dialog_positive),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.vpn_dialog_negative),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ignoreVpn = true;
                                    onSubmitPasswordClicked();
                                }
                            })
                    .show();

        } else {
            // The button is hidden for the whole validate-and-signup round, which blocks a second
            // submit until signupDone shows it again.
            submit_password.setEnabled(false);
            submit_password.setClickable(false);
            submit_password.setVisibility(View.GONE);

            showLoading(ba_edit_name);

            // Leads to onValidationSucceeded (then doSignup) or onValidationFailed (then
            // signupDone).
            mValidator.validate();
        }
    }

    private void doSignup() {
        // While offline no request is sent and the form is restored straight away.
        if (mConnected) {

            firstName = ba_edit_name.getText().toString();
            surname = ba_edit_surname.getText().toString();
            phoneNumber = ba_edit_phone.getText().toString();
            email = ba_edit_email.getText().toString();
            password = ba_edit_password.getText().toString();

            // The request runs on the computation scheduler and its callbacks run on the main
            // thread. Success is only logged, because finishing and re-enabling come through the
            // broadcast receiver; the error path restores the form itself.
            authService.signupUserAsync(
                    email, password, language, firstName, surname, phoneNumber, country)
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            () -> Log.d(LOG_TAG, "signupUserAsync success"),
                            throwable -> {
                                Log.e(LOG_TAG, "signupUserAsync failed", throwable);
                                signupDone();
                            });
        } else {
            Log.e(LOG_TAG, "No network or ZalravexClientService is not bounded.");
            signupDone();
        }
    }

    @Override
    public void onValidationSucceeded() {
        doSignup();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        // checkFlag gives focus only to the first invalid EditText. Example: errors for email then
        // password focus email, and password only gets its error text. A checkbox error always
        // takes focus.
        boolean checkFlag = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);

            if (view instanceof EditText) {
                if(checkFlag) {
                    view.requestFocus();
                    checkFlag = false;
                }
                // The password and phone fields get fixed resource messages instead of the message
                // collated from the rule.
                if(view.getId() == R.id.ba_edit_password){
                    ((EditText) view).setError(getResources().getString(R.string.password_length));
                }else if (view.getId() == R.id.ba_edit_phone){
                    ((EditText) view).setError(getResources().getString(R.string.enter_valid_phone_number));
                } else {
                    ((EditText) view).setError(message);
                }
            } else if (view instanceof CheckBox) {
                view.requestFocus();
                checkFlag = false;
                SnackbarUtils.INSTANCE.showError(age_confirm, this,
                        getResources().getString(R.string.age_validation), !SnackbarUtils.INSTANCE.getINDEFINITE());
            } else {
                SnackbarUtils.INSTANCE.showError(ba_edit_email, this,
                        message, !SnackbarUtils.INSTANCE.getINDEFINITE());
            }
        }
        // Any validation failure brings the submit button back.
        signupDone();
    }

    /**
     * Reached from the validation-failure, offline, request-error, CREATE_USER-failure and DONE
     * paths. It re-shows the submit button, hides loading and starts push registration.
     */
    private void signupDone() {
        submit_password.setEnabled(true);
        submit_password.setClickable(true);
        submit_password.setVisibility(View.VISIBLE);

        hideLoading();

        registerPush(this);
    }

    /**
     * Registration is fire-and-forget, with a timeout of 60 in AsyncUtils.DEFAULT_TIMEOUT_UNIT.
     * With no observeOn, the callbacks run off the main thread; only errors are logged.
     */
    private void registerPush(Context context) {
        pushService.registerForPushAsync()
                .subscribeOn(Schedulers.computation())
                .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .subscribe(
                        success -> {
                            // result is ignored
                        },
                        throwable -> Log.e(LOG_TAG, "registerForPushAsync failed", throwable));
    }

    /**
     * Logs the broadcast message and shows it in a snackbar anchored on the email field.
     */
    private void notifyUserOfFailure(Context ctx, String message) {
        Log.e(LOG_TAG, message);
        SnackbarUtils.INSTANCE.showError(ba_edit_email, ctx,
                message, !SnackbarUtils.INSTANCE.getINDEFINITE());
    }

    public class SignUpBroadcastReceiver extends BroadcastReceiver {
        private final String LOG_TAG = SignUpBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(LOG_TAG, "Received a user management result broadcast.");
            UserManagementBroadcastNotifier.Type type = (UserManagementBroadcastNotifier.Type) intent
                    .getSerializableExtra(UserManagementBroadcastNotifier.kBroadcastExtendedDataType);
            UserManagementBroadcastNotifier.Status status = (UserManagementBroadcastNotifier.Status) intent
                    .getSerializableExtra(UserManagementBroadcastNotifier.kBroadcastExtendedDataStatus);
            String message = intent.getStringExtra(UserManagementBroadcastNotifier.kBroadcastExtendedDataMessage);
            // Only Status.SUCCESS counts as success; any other or absent status is treated as
            // failure.
            boolean success = (status == UserManagementBroadcastNotifier.Status.SUCCESS);

            // Broadcasts of other types are ignored.
            if (type == UserManagementBroadcastNotifier.Type.SIGNUP) {
                UserManagementBroadcastNotifier.SignupPhase phase = (UserManagementBroadcastNotifier.SignupPhase) intent
                        .getSerializableExtra(UserManagementBroadcastNotifier.kBroadcastExtendedDataPhase);
                // A successful CREATE_USER does nothing and waits for DONE. DONE always restores
                // the form, then either finishes or shows the message.
                switch (phase) {
                    case CREATE_USER:
                        if (!success) {
                            notifyUserOfFailure(context, message);
                            signupDone();
                        }
                        break;
                    case DONE:
                        signupDone();

                        if (success) {
                            // Set before finish() so that RESULT_OK is the result this activity
                            // returns.
                            SignUpActivity.this.setResult(RESULT_OK, null);

                            finish();
                        } else {
                            notifyUserOfFailure(context, message);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Changes that happened while paused were missed, so the current state is applied right
        // after registering.
        NetworkBroadcastReceiver.registerReceiver(this, mNetworkStateReceiver);

        adjustNetworkConnectedSnackbar(NetworkUtilities.INSTANCE.isNetworkConnected(this));
    }

    @Override
    protected void onPause() {
        super.onPause();

        NetworkBroadcastReceiver.unregisterReceiver(this, mNetworkStateReceiver);
    }

    /**
     * mConnected follows every change. The indefinite offline snackbar is skipped in demo mode or
     * when the email view is missing.
     */
    private void adjustNetworkConnectedSnackbar(boolean connected) {
        if (connected) {
            mConnected = true;
            SnackbarUtils.INSTANCE.dismissError();
        } else {
            mConnected = false;
            if (ba_edit_email != null && !PreferenceHelper.isDemo()) {
                SnackbarUtils.INSTANCE.showError(ba_edit_email, this, getResources().getString(R.string.offline_error), SnackbarUtils.INSTANCE.getINDEFINITE());
            }
        }
    }

    /**
     * Feeds each connectivity change into adjustNetworkConnectedSnackbar after the base receiver
     * has handled it.
     */
    private class NetworkBroadcastReceiver extends NetworkStateReceiver {
        @Override
        protected void connected(Context context, Intent intent, boolean connected) {
            super.connected(context, intent, connected);
            adjustNetworkConnectedSnackbar(connected);
        }
    }
}
