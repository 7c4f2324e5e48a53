/*
 * Runs the welcome screen. After the first resume, a breathing splash animation scales a copy of
 * the logo, slides it onto the real logo's position, and then reveals the login, sign-up, demo and
 * continue buttons. Login and sign-up open their own activities for a result; a successful login
 * result records that the welcome screen is done and finishes with RESULT_OK. Demo and continue
 * call authService directly, and a local broadcast handled by LoginBroadcastReceiver also finishes
 * the activity with RESULT_OK. In the prod flavor, each resume checks a JSON update feed until an
 * update dialog has been shown.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.zalravex.blueairandroid.BuildConfig;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.notifiers.UserManagementBroadcastNotifier;
import com.zalravex.blueairandroid.ui.fragment.dialog.UpdateAppDialog;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

import rx.schedulers.Schedulers;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class WelcomeActivity extends BaseServiceActivity {
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reacts while this activity
     * exists.
     */
    public class LoginBroadcastReceiver extends BroadcastReceiver {
        private final String LOG_TAG = LoginBroadcastReceiver.class.getSimpleName();

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "do demo mode login");
            // The result is set before finish so that the caller receives RESULT_OK, with no data,
            // when this activity closes.
            WelcomeActivity.this.setResult(Activity.RESULT_OK, null);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Stores the first-outdoor-load flag as true; apply writes it asynchronously, and
            // finish does not wait for the write.
            editor.putBoolean(getString(R.string.key_first_outdoor_load_complete), true);
            editor.apply();
            finish();
        }
    }

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on REQUEST_LOGIN, so
     * the sign-up result is ignored.
     */
    private static final int REQUEST_LOGIN = 0;
    private static final int REQUEST_SIGNUP = 1;

    private static final int TUTSCREEN_ACTIVITY = 0;
    private static final String LOG_TAG = WelcomeActivity.class.toString();

    private TextView welcomeText;
    private Button btnLogin;
    private Button btnSignup;
    private Button btnDemo;
    private Button btnContinue;

    // Animation related constants
    private static final float LOGO_XL_SCALE = 1.8f;
    /**
     * Scale steps for the splash: the logo breathes between XL and L, returns to M while moving,
     * then dips to S and back to M in logoAnim.
     */
    private static final float LOGO_L_SCALE = 1.5f;
    private static final float LOGO_M_SCALE = 1.0f;
    private static final float LOGO_S_SCALE = 0.75f;
    /**
     * Durations in milliseconds. The splash chain lasts 2000 + 2×(1000 + 550) + 300 = 5400 ms and
     * starts ANIM_WAIT_DURATION (250 ms) after the first resume.
     */
    private static final int LOGO_ANIM_DURATION = 300;
    private static final int BIG_BREATH_IN_DURATION = 2000;
    private static final int SMALL_BREATH_IN_DURATION = 550;
    private static final int SMALL_BREATH_OUT_DURATION = 1000;
    private static final int TRANSLATE_DURATION = 300;
    private static final int ANIM_WAIT_DURATION = 250;

    private View animLogoIcon;
    private View targetLogoIcon;
    private View logoLabel;
    /**
     * Cleared on the first onResume so the splash runs only once per activity instance; returning
     * from login or sign-up does not replay it.
     */
    private boolean firstResume = true;

    /**
     * Set only after an update dialog has been shown successfully; while it is false, every
     * prod-flavor resume checks the feed again.
     */
    private boolean hasShownUpdateDialog = false;

    private final LoginBroadcastReceiver mLoginBroadcastReceiver = new LoginBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(com.zalravex.blueairandroid.R.style.AppCompatTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        // The receiver listens on the local broadcast manager only, for the action named by
        // UserManagementBroadcastNotifier.kBroadcastAction.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginBroadcastReceiver,
                new IntentFilter(UserManagementBroadcastNotifier.kBroadcastAction));

        welcomeText = (TextView) findViewById(R.id.welcome_text);
        btnLogin = (Button) findViewById(R.id.btn_login);
        btnSignup = (Button) findViewById(R.id.btn_signup);
        btnDemo = (Button)findViewById(R.id.btn_demo);
        btnContinue = (Button)findViewById(R.id.btn_continue);

        // Login and sign-up open separate activities; only a RESULT_OK from login finishes this
        // screen through onActivityResult.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivityForResult(myIntent, REQUEST_LOGIN);
            }
        });

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent myIntent = new Intent(WelcomeActivity.this, SignUpActivity.class);
                startActivityForResult(myIntent, REQUEST_SIGNUP);
            }
        });

        btnDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is logged before the login call starts.
                analyticsService.evtDemoMode();

                // Demo mode logs in with AuthService.DEMO_USER and the password "demo".
                loginUser(com.zalravex.blueairandroid.services.AuthService.DEMO_USER, "demo");
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analyticsService.evtRegisterLater();

                // Continuing without an account passes null for both username and password.
                loginUser(null, null);
            }
        });

        // initViews must run here, because splashAnim and logoAnim use the logo views it looks up.
        initViews();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_welcome, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(LOG_TAG, "WelcomeActivity.onOptionsItemSelected");
        return super.onOptionsItemSelected(item);
    }

    /**
     * Subscribes on the computation scheduler and times out after 60 units of
     * AsyncUtils.DEFAULT_TIMEOUT_UNIT. Success and failure are only logged, and this subscription
     * never finishes the activity itself.
     */
    private void loginUser(String username, String password) {
        authService.loginUserAsync(username, password)
                .subscribeOn(Schedulers.computation())
                .timeout(60, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .subscribe(() -> Log.d(LOG_TAG, "loginUserAsync success"),
                        throwable -> Log.e(LOG_TAG, "loginUserAsync fail", throwable));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On a successful login, the welcome screen is marked as not to be shown again, and the
        // result is passed back with RESULT_OK.
        if (requestCode == REQUEST_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(this.getString(R.string.key_show_welcome), false);
                editor.apply();
                setResult(Activity.RESULT_OK,null);

                finish();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so that views inflated in this activity get its
        // font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so that a failed or declined check is tried
        // again later.
        showUpdateAppDialogIfRequired();

        if (firstResume) {
            firstResume = false;

            // splashAnim reads the target logo's on-screen position, so it is posted on the main
            // thread 250 ms after the first resume instead of running inside onResume.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    splashAnim();
                }
            }, ANIM_WAIT_DURATION);
        }
    }

    @Override
    protected int getScreenNameRes() {
        return R.string.screen_welcome;
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");
        super.onStop();
    }

    void initViews() {
        animLogoIcon = findViewById(R.id.logo_icon_anim);
        targetLogoIcon = findViewById(R.id.logo_icon);
        logoLabel = findViewById(R.id.logo_text);
    }

    // The logo starts from a big scale and then when the app is about to load it will shrink
    // to a small scale and at the same time translate to the position of the target logo
    // icon.
    void splashAnim() {
        // One accelerate and one decelerate interpolator are shared: breath-ins speed up and
        // breath-outs slow down.
        AccelerateInterpolator accInterpolator = new AccelerateInterpolator();
        DecelerateInterpolator decInterpoltor = new DecelerateInterpolator();

        // Each step is a separate scale animation of the same view; the sequence is XL, L, XL, L,
        // XL, and then M while moving.
        AnimatorSet bigBreathIn = ViewUtils.INSTANCE.scaleAnimation(animLogoIcon, LOGO_XL_SCALE, LOGO_XL_SCALE);
        bigBreathIn.setDuration(BIG_BREATH_IN_DURATION);
        bigBreathIn.setInterpolator(accInterpolator);

        AnimatorSet smallBreathOut1 = ViewUtils.INSTANCE.scaleAnimation(animLogoIcon, LOGO_L_SCALE, LOGO_L_SCALE);
        smallBreathOut1.setDuration(SMALL_BREATH_OUT_DURATION);
        smallBreathOut1.setInterpolator(decInterpoltor);

        AnimatorSet smallBreathIn1 = ViewUtils.INSTANCE.scaleAnimation(animLogoIcon, LOGO_XL_SCALE, LOGO_XL_SCALE);
        smallBreathIn1.setDuration(SMALL_BREATH_IN_DURATION);
        smallBreathIn1.setInterpolator(accInterpolator);

        AnimatorSet smallBreathOut2 = ViewUtils.INSTANCE.scaleAnimation(animLogoIcon, LOGO_L_SCALE, LOGO_L_SCALE);
        smallBreathOut2.setDuration(SMALL_BREATH_OUT_DURATION);
        smallBreathOut2.setInterpolator(decInterpoltor);

        AnimatorSet smallBreathIn2 = ViewUtils.INSTANCE.scaleAnimation(animLogoIcon, LOGO_XL_SCALE, LOGO_XL_SCALE);
        smallBreathIn2.setDuration(SMALL_BREATH_IN_DURATION);
        smallBreathIn2.setInterpolator(accInterpolator);

        AnimatorSet bigBreathOut = ViewUtils.INSTANCE.scaleAnimation(animLogoIcon, LOGO_M_SCALE, LOGO_M_SCALE);

        // Get the position of the target view on screen and move the animated logo there.
        int[] targetLoc = ViewUtils.INSTANCE.getAbsoluteLocationOnScreen(targetLogoIcon);
        ObjectAnimator xTransAnim = ObjectAnimator.ofFloat(animLogoIcon, "x", targetLoc[0]);
        ObjectAnimator yTransAnim = ObjectAnimator.ofFloat(animLogoIcon, "y", targetLoc[1]);

        // The duration set on this AnimatorSet overrides its children's durations, so the
        // scale-down to M and both moves run together for 300 ms.
        AnimatorSet transBigBreathOutAnim = new AnimatorSet();
        transBigBreathOutAnim.setInterpolator(accInterpolator);
        transBigBreathOutAnim.setDuration(TRANSLATE_DURATION);
        transBigBreathOutAnim.play(bigBreathOut).with(xTransAnim).with(yTransAnim);

        // Each play().before() links one step to the next, giving a strict sequence of six steps;
        // the last play() only adds the final step, which is already in the chain.
        AnimatorSet s = new AnimatorSet();
        s.play(bigBreathIn).before(smallBreathOut1);
        s.play(smallBreathOut1).before(smallBreathIn1);
        s.play(smallBreathIn1).before(smallBreathOut2);
        s.play(smallBreathOut2).before(smallBreathIn2);
        s.play(smallBreathIn2).before(transBigBreathOutAnim);
        s.play(transBigBreathOutAnim);

        // onAnimationEnd fires once the whole set has finished, and it hands off to logoAnim for
        // the final dip and the reveal of the buttons.
        s.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                logoAnim();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        s.setTarget(animLogoIcon);
        s.start();
    }

    // The logo shrinks to initial size and target logo icon becomes visible while animated
    // logo becomes invisible.
    //
    private void logoAnim() {
        // A 50 ms dip to 0.75 followed by a 50 ms return to 1.0, so this pulse takes about 100 ms.
        AnimatorSet smallBreathOut = ViewUtils.INSTANCE.scaleAnimation(animLogoIcon, LOGO_S_SCALE, LOGO_S_SCALE);
        smallBreathOut.setDuration(50);
        AnimatorSet smallBreathIn = ViewUtils.INSTANCE.scaleAnimation(animLogoIcon, LOGO_M_SCALE, LOGO_M_SCALE);
        smallBreathIn.setDuration(50);

        // Connect all anims
        AnimatorSet logoIconAnim = new AnimatorSet();
        logoIconAnim.play(smallBreathOut).before(smallBreathIn);
        logoIconAnim.play(smallBreathIn);
        logoIconAnim.start();

        // When the pulse ends, the real logo replaces the animated copy and the buttons and
        // welcome text appear, so they stay hidden throughout the splash.
        logoIconAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                targetLogoIcon.setVisibility(View.VISIBLE);
                animLogoIcon.setVisibility(View.GONE);

                btnContinue.setVisibility(View.VISIBLE);
                btnLogin.setVisibility(View.VISIBLE);
                btnSignup.setVisibility(View.VISIBLE);
                btnDemo.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });


        // Fade in the logo description.
        logoLabel.setAlpha(0.0f);
        // Alpha is set to zero before the view is made visible, so the label does not flash at
        // full opacity before fading in.
        logoLabel.setVisibility(View.VISIBLE);
        // The 300 ms fade starts at the same time as the 100 ms pulse instead of waiting for it.
        ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(logoLabel, "alpha", 1.0f);
        fadeInAnim.setDuration(LOGO_ANIM_DURATION);
        fadeInAnim.start();
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing at once; only the positive button finishes
        // the activity.
        confirmExitDialog();
    }

    private void confirmExitDialog() {
        String ok = getResources().getString(R.string.snackbar_ok);
        String cancel = getResources().getString(R.string.btn_cancel);
        String exitMessage = getResources().getString(R.string.exit_message);

        new AlertDialog.Builder(this)
                .setMessage(exitMessage)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only closes the dialog and leaves the welcome screen open.
                        dialog.cancel();
                    }
                })
                .setIcon(R.drawable.ic_info)
                .show();
    }

    private void showUpdateAppDialogIfRequired() {
        // Only the production flavor checks for updates.
        if ("prod".equals(BuildConfig.FLAVOR) && hasShownUpdateDialog == false) {
            Log.d(LOG_TAG, "Doing PROD update version check");
            updateAppCheck();
        }
    }

    // Check if newer version of app is present on remote server
    private void updateAppCheck() {
        // A new AppUpdaterUtils is created on each check and stopped in onSuccess.
        final AppUpdaterUtils appUpdaterUtils = new AppUpdaterUtils(this);

        // The latest version is read from a JSON feed whose URL comes from a string resource.
        appUpdaterUtils.setUpdateFrom(UpdateFrom.JSON)
                .setUpdateJSON(getString(R.string.url_update_feed))
                .withListener(new AppUpdaterUtils.UpdateListener() {
                    @Override
                    public void onSuccess(Update update, Boolean isUpdateAvailable) {
                        Log.d(LOG_TAG, "Update available = " + isUpdateAvailable + "\n" +
                                "Latest Version = " + update.getLatestVersion() + "\n" +
                                "Current Version = 2.6.4");

                        if (isUpdateAvailable) {
                            FragmentManager fm = getSupportFragmentManager();

                            // No dialog is shown when one already exists under the same tag, so
                            // overlapping checks from repeated resumes do not stack dialogs.
                            if (fm.findFragmentByTag(UpdateAppDialog.Companion.getTAG()) == null) {
                                // Showing a dialog after the activity has saved its state throws
                                // IllegalStateException; this is caught so the listener still
                                // reaches stop.
                                try {
                                    UpdateAppDialog
                                            .Companion
                                            .newInstance(update.getLatestVersion(), BuildConfig.VERSION_NAME)
                                            .show(fm, UpdateAppDialog.Companion.getTAG());
                                    // Set only after show returns, so a failed show leaves the
                                    // flag false and the next resume checks again.
                                    hasShownUpdateDialog = true;
                                }
                                catch (IllegalStateException e) {
                                    Log.w(LOG_TAG, "Show UpdateAppDialog - " + e);
                                }
                            }
                        }

                        // The updater is stopped after each successful check, whether or not an
                        // update was found.
                        appUpdaterUtils.stop();
                    }

                    @Override
                    public void onFailed(AppUpdaterError appUpdaterError) {
                        // Failures are only logged; hasShownUpdateDialog stays false, so the next
                        // prod-flavor resume checks again.
                        Log.e(LOG_TAG, "AppUpdateError = " + appUpdaterError.toString());
                    }
                });
        appUpdaterUtils.start();
    }

}
