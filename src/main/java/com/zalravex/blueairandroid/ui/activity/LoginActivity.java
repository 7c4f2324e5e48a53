/*
 * Presents a login form whose email and password fields are checked by a Saripaar Validator before
 * a login starts. submitLogin bumps an Espresso counting idling resource and runs validation. Each
 * validation callback lowers the counter again, and success leads to attemptLogin, which hides the
 * submit button and starts the asynchronous login. Progress and the result come back as local
 * broadcasts to LoginBroadcastReceiver, which shows snackbars per login phase, restores the
 * button, requests push registration and, on the phases that close the screen, sets RESULT_OK and
 * finishes. A network receiver, registered from onResume to onPause, keeps an offline snackbar in
 * step with connectivity.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.test.espresso.idling.CountingIdlingResource;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.BuildConfig;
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
import com.github.salomonbrys.kodein.TypesKt;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mobsandgeeks.saripaar.ValidationError;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.NotEmpty;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Acts as its own Validator listener, so validate() reports back into onValidationSucceeded or
 * onValidationFailed on this activity.
 */
public class LoginActivity extends BaseServiceActivity implements Validator.ValidationListener {

    private static final String LOG_TAG = LoginActivity.class.getSimpleName();
    /**
     * The Validator reads these annotations from the fields, so the email must be non-empty and in
     * address form before any login starts.
     */
    protected @Email @NotEmpty
    EditText ba_edit_email;
    /**
     * Only emptiness is checked here; the error text shown for this field is replaced in
     * onValidationFailed.
     */
    protected @NotEmpty
    EditText ba_edit_password;
    /**
     * Serves as both the click target and the busy indicator: it is hidden while a login is
     * running and shown again by loginDone.
     */
    protected FrameLayout submit_password;
    /**
     * May be absent from the layout, which is why setupUi checks it for null before attaching a
     * listener.
     */
    protected View ba_txt_forgot_pass;
    private static final int REQUEST_WELCOME_SCREEN = 1;
    /**
     * Resolved from the Kodein container when the activity object is constructed, before onCreate
     * runs.
     */
    private AnalyticsService analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
    /**
     * One instance is registered in onCreate and unregistered in onDestroy; the error handler in
     * attemptLogin also calls its loginDone directly.
     */
    private final LoginBroadcastReceiver mLoginBroadcastReceiver = new LoginActivity.LoginBroadcastReceiver();
    private final PushService pushService = Zalravex.getKodein().Instance(TypesKt.TT(PushService.class), null);
    private Validator mValidator;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Counts a validation in progress: it is one between submitLogin and either validation
     * callback and zero otherwise, so Espresso tests wait only for validation, not for the network
     * login.
     */
    CountingIdlingResource idlingResource = new CountingIdlingResource("LOGIN_IDLE");

    /**
     * Declared as the base type but holds the inner subclass, whose connected callback updates the
     * offline snackbar.
     */
    private NetworkStateReceiver mNetworkStateReceiver = new NetworkBroadcastReceiver();

    /**
     * Subclasses can supply another layout, but it must contain the email, password and submit ids
     * that setupUi looks up; only the forgot-password view may be missing.
     */
    protected int contentLayoutResource() {
        return R.layout.activity_login;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(contentLayoutResource());

        // The screen name comes from getScreenNameRes, so a subclass that overrides it is reported
        // under its own name.
        analyticsService.screen(this, getResources().getString(getScreenNameRes()));
        // Set up the login form.

        setupUi();

        // Registered in onCreate rather than onResume, so results that arrive while the screen is
        // paused still reach the receiver until onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginBroadcastReceiver,
                new IntentFilter(UserManagementBroadcastNotifier.kBroadcastAction));
        // Saripaar finds the annotated fields by reflection, so they must already hold their views
        // (done by setupUi above) before validate() is called.
        mValidator = new Validator(this);
        mValidator.setValidationListener(this);
    }

    protected void setupUi() {
        ba_edit_email = (EditText) findViewById(R.id.ba_edit_email);
        ba_edit_password = (EditText) findViewById(R.id.ba_edit_password);
        submit_password = (FrameLayout) findViewById(R.id.submit_password);
        ba_txt_forgot_pass = findViewById(R.id.ba_txt_forgot_pass);
        submit_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });
        if (ba_txt_forgot_pass != null) {
            ba_txt_forgot_pass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    forgotPasswordClick();
                }
            });
        }
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_login;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver is no longer called once the
        // activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginBroadcastReceiver);
        super.onDestroy();
        finish();
    }

    /**
     * Reached from the button and, through performClick, from the Done key on the password field.
     */
    void submitLogin() {
        idlingResource.increment();
        mValidator.validate();
    }

    void forgotPasswordClick() {
        Intent intent = new Intent(this, PasswordActivity.class);
        startActivity(intent);
    }

    /**
     * Starts the login with the entered credentials; the outcome arrives
     * through the user management broadcast.
     */
    public void attemptLogin() {
        // Hides the soft keyboard first so it does not cover the loading indicator and snackbars.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        // The button is hidden and disabled so a second tap cannot start a parallel login. Only
        // loginDone or a failed validation brings it back. A timeout or error from the call below
        // is logged and also ends in loginDone.
        submit_password.setClickable(false);
        submit_password.setEnabled(false);
        submit_password.setVisibility(View.GONE);
        // The loading indicator is anchored on the email field; hideLoading in loginDone or
        // onValidationFailed removes it.
        showLoading(ba_edit_email);
        ba_edit_email.setError(null);
        ba_edit_email.setText(ba_edit_email.getText().toString().trim());

        // handle login in the background thread
        authService.loginUserAsync(ba_edit_email.getText().toString(), ba_edit_password.getText().toString())
                .subscribeOn(Schedulers.computation())
                .timeout(60, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action0() {
                               // A completed call only logs; the screen reacts solely to the user
                               // management broadcasts handled by LoginBroadcastReceiver.
                               @Override
                               public void call() {
                                   Log.d(LOG_TAG, "loginUserAsync success");
                               }
                           }, new Action1<Throwable>() {
                               @Override
                               public void call(Throwable throwable) {
                                   // Runs on the main thread because of observeOn, so loginDone
                                   // may touch the views here.
                                   Log.e(LOG_TAG, "loginUserAsync failed", throwable);
                                   mLoginBroadcastReceiver.loginDone();
                               }
                           }
                );
    }

    /**
     * Called only after a successful DONE phase, so only an email that logged in is remembered;
     * apply writes the preference asynchronously.
     */
    private void saveLoginDetails() {
        String email = ba_edit_email.getText().toString();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(getResources().getString(R.string.key_login_details), email);
        editor.apply();
    }

    /**
     * Falls back to an empty string when nothing is stored; since this runs on every resume, it
     * replaces whatever was typed in the email field before the pause.
     */
    private void fillLogin() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String email = sharedPref.getString(getResources().getString(R.string.key_login_details), "");
        ba_edit_email.setText(email);
    }

    @Override
    public void onValidationSucceeded() {
        // Lowered before attemptLogin so the idling counter is back to zero whether validation
        // passes or fails.
        idlingResource.decrement();
        attemptLogin();
    }

    @Override
    public void onValidationFailed(List<ValidationError> errors) {
        idlingResource.decrement();
        // Only the first EditText with an error takes focus; later errors set their message
        // without moving focus.
        boolean setFocus = true;
        for (ValidationError error : errors) {
            View view = error.getView();
            String message = error.getCollatedErrorMessage(this);
            // Display error messages
            if (view instanceof EditText) {
                if (setFocus) {
                    view.requestFocus();
                    setFocus = false;
                }
                // The password's only rule is NotEmpty, so a fixed message from resources is shown
                // in place of the collated one.
                if (view.getId() == R.id.ba_edit_password) {
                    ((EditText) view).setError(getResources().getString(R.string.login_empty_password));
                } else {
                    ((EditText) view).setError(message);
                }
            } else {
                // Errors on views that are not EditText have nowhere to show inline, so they go to
                // a snackbar.
                showErrorSnackbar(message);
            }
            submit_password.setEnabled(true);
            submit_password.setClickable(true);
            submit_password.setVisibility(View.VISIBLE);
            hideLoading();
        }
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(LOG_TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so connectivity changes are followed only while
        // the screen is in front.
        NetworkBroadcastReceiver.registerReceiver(this, mNetworkStateReceiver);
        // The offline snackbar stays until dismissed; demo mode skips the warning because it does
        // not need the network.
        if (!NetworkUtilities.INSTANCE.isNetworkConnected(this) && !PreferenceHelper.isDemo()) {
            SnackbarUtils.INSTANCE.showError(ba_edit_email, this, this.getResources().getString(R.string.offline_error), SnackbarUtils.INSTANCE.getINDEFINITE());
        } else {
            SnackbarUtils.INSTANCE.dismissError();
        }

        // Refills the stored email each time the screen comes back.
        fillLogin();
        ba_edit_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The Done key acts as a tap on the submit button, so it goes through the same
                // validation path.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    submit_password.performClick();
                    return true;
                }
                return false;
            }
        });
    }

    private void showErrorSnackbar(String message) {
        SnackbarUtils.INSTANCE.showError(ba_edit_email, this, message, !SnackbarUtils.INSTANCE.getINDEFINITE());
    }

    /**
     * Used for the progress steps reported during login.
     */
    private void showMessageSnackbar(String message) {
        SnackbarUtils.INSTANCE.showMessage(ba_edit_email, this, message, SnackbarUtils.INSTANCE.getINDOOR());
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause so no connectivity callbacks reach the screen while it
        // is paused.
        NetworkBroadcastReceiver.unregisterReceiver(this,
                mNetworkStateReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The tv flavour uses normal back handling; other flavours open the welcome screen and
        // close this one, so back leads to the welcome screen rather than what lay under login.
        if ("tv" .equalsIgnoreCase(BuildConfig.FLAVOR)) {
            super.onBackPressed();
        } else {
            Intent myIntent = new Intent(LoginActivity.this, WelcomeActivity.class);
            startActivityForResult(myIntent, REQUEST_WELCOME_SCREEN);
            finish();
        }
    }

    /**
     * Inner class so it can reach the email field and resources; it repeats the offline snackbar
     * logic of onResume for live connectivity changes.
     */
    private class NetworkBroadcastReceiver extends NetworkStateReceiver {


        @Override
        protected void connected(Context context, Intent intent,
                                 boolean hasConnectivity) {

            super.connected(context, intent, hasConnectivity);
            if (!hasConnectivity) {
                SnackbarUtils.INSTANCE.showError(ba_edit_email, context, getResources().getString(R.string.offline_error), SnackbarUtils.INSTANCE.getINDEFINITE());
            } else {
                SnackbarUtils.INSTANCE.dismissError();
            }
        }
    }

    /**
     * Reacts only to LOGIN broadcasts and walks the phases backend login, user information, and
     * then USER_CHECK or DONE.
     */
    public class LoginBroadcastReceiver extends BroadcastReceiver {

        /**
         * The tag for logger.
         */
        private final String LOG_TAG = LoginBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "Received a user management result broadcast.");
            //Retrieve information about the result from the broadcast.
            UserManagementBroadcastNotifier.Type type =
                    (UserManagementBroadcastNotifier.Type)intent.getSerializableExtra(
                            UserManagementBroadcastNotifier.kBroadcastExtendedDataType);
            UserManagementBroadcastNotifier.Status status =
                    (UserManagementBroadcastNotifier.Status)intent.getSerializableExtra(
                            UserManagementBroadcastNotifier.kBroadcastExtendedDataStatus);
            String message = intent.getStringExtra(
                    UserManagementBroadcastNotifier.kBroadcastExtendedDataMessage);
            // Any status other than SUCCESS, including a missing one, counts as a failure.
            final boolean didSucceed =
                    (status == UserManagementBroadcastNotifier.Status.SUCCESS ? true : false);

            // Broadcasts of other user management types are ignored here.
            if (type == UserManagementBroadcastNotifier.Type.LOGIN) {
                UserManagementBroadcastNotifier.LoginPhase loginPhase =
                        (UserManagementBroadcastNotifier.LoginPhase)intent.getSerializableExtra(
                                UserManagementBroadcastNotifier.kBroadcastExtendedDataPhase);
                switch(loginPhase) {
                    //The login at the backend finished.
                    case LOGIN_AT_BACKEND:
                        if (!didSucceed) {
                            notifyUserOfFailure(context, message);
                            loginDone();
                        } else {
                            // A successful step only shows progress; the button stays hidden until
                            // a later phase calls loginDone.
                            notifyUser(LoginActivity.this, R.string.fetching_user_info);
                        }
                        break;
                    //The getting of the user information from the backend finished.
                    case GET_USER_INFORMATION:
                        if (!didSucceed) {
                            notifyUserOfFailure(context, message);
                            loginDone();
                        } else {
                            notifyUser(LoginActivity.this, R.string.fetching_devices);
                        }
                        break;
                    // The login finished with a message for the user; the screen is closed anyway.
                    case USER_CHECK:
                        loginDone();
                        registerPush(context);
                        notifyUserOfFailure(context, message);
                        // Reports RESULT_OK to the caller as on a successful DONE, even though the
                        // message is shown as an error.
                        LoginActivity.this.setResult(RESULT_OK, null);
                        finish();
                        break;
                    //We are done with the login process whether it succeeds or not.
                    case DONE:
                        //Check whether the login succeeded.
                        loginDone();
                        // Push registration is requested on DONE whether or not the login
                        // succeeded.
                        registerPush(context);
                        if (didSucceed) {
                            saveLoginDetails();
                            LoginActivity.this.setResult(RESULT_OK, null);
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

        /**
         * Fire and forget: the result is ignored and errors are only logged. With no observeOn,
         * the callbacks run off the main thread, so they must not touch views.
         */
        private void registerPush(Context context) {
            pushService.registerForPushAsync()
                    .subscribeOn(Schedulers.computation())
                    .timeout(60, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean registered) {
                        }
                    }, new
                    Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Log.e(LOG_TAG, "registerForPushAsync failed", throwable);
                        }
                    });
        }

        /**
         * Reverses the button hiding done by attemptLogin and removes the loading indicator,
         * letting the user try again.
         */
        private void loginDone() {
            submit_password.setEnabled(true);
            submit_password.setClickable(true);
            submit_password.setVisibility(View.VISIBLE);
            hideLoading();
        }

        /**
         * Logs the server message and shows it in an error snackbar.
         */
        private void notifyUserOfFailure(Context context, String message) {
            Log.e(LOG_TAG, message);
            showErrorSnackbar(message);
        }

        /**
         * Resolves the resource once for the log and once for the snackbar through the outer
         * activity's getString.
         */
        private void notifyUser(Context context, int messageResource) {
            Log.d(LOG_TAG, getString(messageResource));
            showMessageSnackbar(getString(messageResource));
        }
    }

}
