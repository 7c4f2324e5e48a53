/*
 * Lets the user request a password-reset email. forgotClick hides the keyboard and submit button,
 * shows a loader, checks the address with Android's email pattern, then calls
 * UserService.forgottenPasswordAsync with a timeout. A successful call only logs. The user sees
 * the outcome when a progress broadcast reaches the receiver registered in onCreate, whose success
 * and failure hooks restore the button and show a snackbar. A CountingIdlingResource counts
 * requests in flight so Espresso tests can wait for them.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.test.espresso.Espresso;
import android.support.test.espresso.idling.CountingIdlingResource;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.notifiers.ProgressBroadcastReceiver;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.services.UserService;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.github.salomonbrys.kodein.TypesKt;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PasswordActivity extends BaseServiceActivity {
  private static final String LOG_TAG = PasswordActivity.class.getSimpleName();

  private EditText emailAddress;
  private FrameLayout submitPwd;
  private TextView forgotLabel;
  /**
   * Both services are taken from the dependency container when the activity is constructed.
   */
  private AnalyticsService analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
  private PasswordProgressBroadcastReceiver mPasswordBroadcastReceiver = new PasswordProgressBroadcastReceiver();
  private UserService userService = Zalravex.getKodein().Instance(TypesKt.TT(UserService.class), null);

  private String email;

  private View passwordView;


  /**
   * Registered with Espresso in onCreate and unregistered in onDestroy. It is incremented when a
   * request starts and decremented on error or when a broadcast result is shown.
   */
  CountingIdlingResource idlingResources = new CountingIdlingResource("PASSWORD_RESOURCES");

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_password);

    analyticsService.screen(this, getResources().getString(getScreenNameRes()));

    Espresso.registerIdlingResources(idlingResources);

    emailAddress = (EditText) findViewById(R.id.ba_edit_email);
    submitPwd = (FrameLayout) findViewById(R.id.submit_forgot_password);
    forgotLabel = (TextView) findViewById(R.id.ba_label_password);

    // Registration goes through a static helper on the base receiver class, and the same helper
    // unregisters it in onDestroy.
    PasswordProgressBroadcastReceiver.registerReceiver(this, mPasswordBroadcastReceiver);
  }

  @Override
  protected int getScreenNameRes() {
    return R.string.screen_forgot_password;
  }

  @Override
  protected void onDestroy() {
    Espresso.unregisterIdlingResources(idlingResources);

    PasswordProgressBroadcastReceiver.unregisterReceiver(this, mPasswordBroadcastReceiver);

    super.onDestroy();
  }

  /**
   * Maps the base receiver's outcome hooks to the two snackbars; the finally hook has nothing
   * extra to do.
   */
  private class PasswordProgressBroadcastReceiver
    extends ProgressBroadcastReceiver {

    @Override
    protected void progressSuccess() {
      successSnack();
    }

    @Override
    protected void progressFail() {
      failureSnack();
    }

    @Override
    protected void progressFinally() { }
  }

  public void forgotClick(View view) {

    hideSoftKeyboard(this);
    // Stored so the snackbar can anchor to the tapped view; successSnack and failureSnack show
    // nothing until this is set.
    passwordView = view;
    submitPwd.setVisibility(View.GONE);
    showLoading(emailAddress);
    email = emailAddress.getText().toString();
    // A null address, or one without the user@domain shape such as a string with no "@", takes the
    // else branch without starting a request.
    if (isValidEmail(email)) {
      idlingResources.increment();

      userService.forgottenPasswordAsync(email)
          .subscribeOn(Schedulers.computation())
          .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(() -> {
              Log.d(LOG_TAG, "forgottenPasswordAsync success");
            }
          , throwable -> {
              // On error the button and loader are restored and the counter drops here, because no
              // broadcast result will do it.
              Log.e(LOG_TAG, "forgottenPasswordAsync failed", throwable);
              submitPwd.setVisibility(View.VISIBLE);
              hideLoading();
              idlingResources.decrement();
          });

    } else {

      // The counter was never incremented on this path, so it is not decremented either.
      submitPwd.setVisibility(View.VISIBLE);
      hideLoading();

      SnackbarUtils.INSTANCE.showError(forgotLabel, this, getResources().getString(R.string.login_invalid_email), false);
    }

  }

  /**
   * Null is rejected before the matcher is called.
   */
  public static final boolean isValidEmail(CharSequence eTarget) {
    if (eTarget == null) {
      return false;
    }else {
      return Patterns.EMAIL_ADDRESS.matcher(eTarget).matches();
    }
  }

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wraps the base context with Calligraphy so views inflated by this activity get its custom
    // fonts.
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

  }

  public void hideSoftKeyboard(Activity activity) {
    InputMethodManager inputMethodManager =
      (InputMethodManager) activity.getSystemService(
        Activity.INPUT_METHOD_SERVICE);
    View focus = activity.getCurrentFocus();
    // With no focused view there is no window token to close the keyboard from, so nothing
    // happens.
    if (focus != null) {
      inputMethodManager.hideSoftInputFromWindow(
        activity.getCurrentFocus().getWindowToken(), 0);
    }
  }

  private void successSnack() {
      submitPwd.setVisibility(View.VISIBLE);
      hideLoading();
      // The counter is decremented only when passwordView was set, which happens in forgotClick
      // before each request.
      if (passwordView != null) {
        SnackbarUtils.INSTANCE.showMessage(passwordView, getBaseContext(), getString(R.string.login_forgot_password) + " " + email, true);
        idlingResources.decrement();
      }
  }

  private void failureSnack() {
      submitPwd.setVisibility(View.VISIBLE);
      hideLoading();
      if (passwordView != null) {
        SnackbarUtils.INSTANCE.showError(passwordView, getBaseContext(), getString(R.string.login_nonexistent_email) + " " + email, true);
        idlingResources.decrement();
      }
  }
}
