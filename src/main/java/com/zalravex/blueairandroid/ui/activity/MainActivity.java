/*
 * Hosts the main screen, switching between an indoor and an outdoor sensor-list fragment and
 * keeping the toolbar title, drawer checks and options menu in step with the current mode. The
 * mode is read from saved state or, failing that, from launch intent extras, and it changes
 * through setMode, which rebuilds the fragment with updatePresenter before refreshing the title,
 * menu and drawer. The presenter field holds the fragment that updatePresenter last chose, and
 * results from the add-device, add-location and settings screens are passed to it through
 * showSensor. While the activity is resumed, two broadcast receivers drive snackbars for
 * connectivity and background progress, and onPause unregisters them. Each resume may also check a
 * remote feed for a newer app version.
 */
package com.zalravex.blueairandroid.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalravex.blueairandroid.BuildConfig;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.listeners.OnNavigationRequest;
import com.zalravex.blueairandroid.notifiers.NetworkStateReceiver;
import com.zalravex.blueairandroid.notifiers.ProgressBroadcastReceiver;
import com.zalravex.blueairandroid.ui.fragment.IndoorFragment;
import com.zalravex.blueairandroid.ui.fragment.IndoorUnregisteredFragment;
import com.zalravex.blueairandroid.ui.fragment.OutdoorFragment;
import com.zalravex.blueairandroid.ui.fragment.SensorListPresenter;
import com.zalravex.blueairandroid.ui.fragment.dialog.AlertDialogFragment;
import com.zalravex.blueairandroid.ui.fragment.dialog.BreezoPromoDialog;
import com.zalravex.blueairandroid.ui.fragment.dialog.UpdateAppDialog;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.NetworkUtilities;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.zalravex.blueairandroid.utilities.StringUtils;
import com.zalravex.blueairandroid.utilities.ViewUtils;
import com.github.javiersantos.appupdater.AppUpdaterUtils;
import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import me.pushy.sdk.Pushy;

public class MainActivity extends CoreActivity implements OnNavigationRequest {

    protected static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * These are the only two values mMode takes; handleIntent maps any other integer extra to
     * MODE_INDOOR.
     */
    public static final int MODE_INDOOR = 0;
    public static final int MODE_OUTDOOR = 1;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the ones
     * used as switch cases there must stay distinct from each other and from REQUEST_WELCOME, or
     * the switch will not compile.
     */
    public static final int REQUEST_ADD_LOCATION = 202;
    public static final int REQUEST_ADD_DEVICE = 201;

    private static final int REQUEST_DEVICE_GRID = 204;
    private static final int REQUEST_LOCATION_GRID = 205;

    private static final int REQUEST_BIG_TUT_OUTDOOR = 206;
    private static final int REQUEST_BIG_TUT_INDOOR_AWARE = 207;
    private static final int REQUEST_BIG_TUT_INDOOR_SENSE = 208;
    private static final int REQUEST_BIG_TUT_INDOOR_CLASSIC = 209;
    private static final int REQUEST_LOGIN_SIGNUP = 210;

    public static final int REQUEST_SETTINGS_DEVICE = 203;

    /**
     * Result extra read when the settings screen returns RESULT_OK; its non-empty value is the
     * sensor id passed to presenter.showSensor.
     */
    public static final String PARAM_LAST_DEVICE = "param_last_device";

    /**
     * Used both as an intent extra and as the saved-instance-state key for the mode.
     */
    public static final String KEY_MODE = "key_mode";

    /**
     * Result extra from the map screens that carries the chosen station id.
     */
    public static final String PARAM_SELECTED_STATION = "SELECTED_STATION";

    /**
     * The presence of this intent extra, whatever its value, makes handleIntent open the welcome
     * screen.
     */
    public static final String KEY_WELCOME = 		"key_welcome";

    /**
     * Lint-checked marker that limits annotated ints to MODE_INDOOR or MODE_OUTDOOR.
     */
    @IntDef({MODE_INDOOR, MODE_OUTDOOR})
    public @interface Mode {
    }

    /**
     * Stays indoor when neither saved state nor the intent supplies a mode.
     */
    @Mode
    private int mMode = MODE_INDOOR;


    /**
     * Created once per activity instance, registered in onResume and unregistered in onPause, so
     * the same object is reused across resume cycles.
     */
    NetworkBroadcastReceiver mNetworkStateReceiver = new NetworkBroadcastReceiver();
    private CityGridProgressBroadcastReceiver mProgressBroadcastReceiver = new CityGridProgressBroadcastReceiver();
    /**
     * Set only after the update dialog is actually shown, so a failed or skipped check runs again
     * on the next onResume; it is not written to instance state, so a recreated activity checks
     * again.
     */
    private boolean hasShownUpdateDialog = false;

    // Fragment currently presenting the sensor list
    SensorListPresenter presenter;

    /**
     * Its id is the container for every fragment add in updatePresenter; it must be assigned in
     * onCreate before updatePresenter first runs.
     */
    private ViewGroup contentLayout;

    @Override
    protected int getScreenNameRes() {
        return 0;
    }

    @Override
    protected int getContentViewRes() {
        return R.layout.activity_main;
    }

    @Override
    protected void initToolbar() {
        setActionBarTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so it is in effect when views are inflated.
        setTheme(R.style.AppCompatTheme);
        super.onCreate(savedInstanceState);

        // Start listening for notifications via Pushy
        Pushy.listen(this);

        // Starts analytics and crash reporting for the whole application.
        AppCenter.start(getApplication(), "APP_CENTER_APP_SECRET",
                Analytics.class, Crashes.class);

        Log.d(LOG_TAG, "onCreate, extras = " + (getIntent() != null ? getIntent().getExtras() : null));
        contentLayout = findViewById(R.id.content_layout);

        // Saved state takes priority over the intent, so a recreated activity keeps the mode the
        // user chose; in that case the intent's welcome extra is not acted on either.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_MODE)) {
            mMode = savedInstanceState.getInt(KEY_MODE, MODE_INDOOR);
            Log.d(LOG_TAG, "onCreate: mMode from savedInstanceState, mMode = " + mMode);
        } else if (getIntent() != null) {
            handleIntent(getIntent());
        }

        // A logged-out user gets the welcome screen, and no sensor fragment is added here.
        if (PreferenceHelper.isLoggedIn()) {
            updatePresenter();
        } else {
            showWelcomeScreen();
        }
    }

    @Override
    protected boolean supportStomp() {
        return true;
    }

    /**
     * Called from onCreate and onNewIntent. The mode extra defaults to the current mode, and any
     * value other than MODE_OUTDOOR becomes indoor; for example, an extra of 5 gives MODE_INDOOR.
     * setMode runs only on a real change, so repeating the current mode does not rebuild the
     * fragment. When this runs from onCreate, updatePresenter is called again afterwards, and it
     * finds the fragment just added by tag instead of adding a second one.
     */
    private void handleIntent(Intent intent) {

        if (intent != null) {
            if (intent.hasExtra(KEY_MODE)) {
                int modeInt = intent.getIntExtra(KEY_MODE, mMode);
                int mode = modeInt == MODE_OUTDOOR ? MODE_OUTDOOR : MODE_INDOOR;
                if (mode != mMode) {
                    setMode(mode);
                }
            }
            if (intent.hasExtra(KEY_WELCOME)) {
                showWelcomeScreen();
            }
        }
    }

    /**
     * The running instance receives the new extras here; setIntent is not called, so getIntent
     * still returns the original launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(LOG_TAG, "onNewIntent");
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both dialog checks run on every resume, and their own flags stop them from repeating.
        showUpdateAppDialogIfRequired();
        showBreezoDialogIfRequired();

        // After registering, the snackbar is set from the current connectivity directly rather
        // than waiting for a broadcast.
        NetworkBroadcastReceiver.registerReceiver(this, mNetworkStateReceiver);
        adjustNetworkConnectedSnackbar(NetworkUtilities.INSTANCE.isNetworkConnected(this));
        CityGridProgressBroadcastReceiver.registerReceiver(this, mProgressBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each unregister has its own try block, so an IllegalArgumentException from the first
        // does not stop the second from running.
        try {
            NetworkBroadcastReceiver.unregisterReceiver(this, mNetworkStateReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        try {
            CityGridProgressBroadcastReceiver.unregisterReceiver(this, mProgressBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Sets both the action bar and toolbar titles, and does nothing until both exist.
     */
    private void setActionBarTitle() {
        if (getSupportActionBar() != null && toolbar != null) {
            if (mMode == MODE_INDOOR) {
                getSupportActionBar().setTitle(R.string.indoor_data);
                toolbar.setTitle(R.string.indoor_data);
            } else {
                getSupportActionBar().setTitle(R.string.outdoor_data);
                toolbar.setTitle(R.string.outdoor_data);
            }
        }
    }

    @Override
    protected void initDrawer() {
        super.initDrawer();
        // Passes false so the navigation view is not refreshed during drawer setup; mode changes
        // use the no-argument overload, which refreshes.
        updateDrawerMode(false);
    }

    protected void updateDrawerMode() {
        updateDrawerMode(true);
    }

    /**
     * Items MENU_ID_INDOOR and MENU_ID_OUTDOOR are the indoor and outdoor entries handled in onNavigationItemSelected.
     * The current mode's item is checked and disabled so it cannot be picked again. If either item
     * is missing, nothing changes.
     */
    protected void updateDrawerMode(boolean refresh) {

        Menu menu = drawerNavView.getMenu();
        MenuItem indoor = menu.findItem(MENU_ID_INDOOR);
        MenuItem outdoor = menu.findItem(MENU_ID_OUTDOOR);

        if (indoor != null && outdoor != null) {
            indoor.setCheckable(mMode == MODE_INDOOR);
            indoor.setChecked(mMode == MODE_INDOOR);
            indoor.setEnabled(mMode != MODE_INDOOR);
            outdoor.setCheckable(mMode == MODE_OUTDOOR);
            outdoor.setChecked(mMode == MODE_OUTDOOR);
            outdoor.setEnabled(mMode != MODE_OUTDOOR);

            if (refresh)
                ViewUtils.INSTANCE.updateNavigationView(drawerNavView);
        }
    }

    private void resetPresenter() {
        updatePresenter(true);
    }

    private void updatePresenter() {
        updatePresenter(false);
    }

    /**
     * Makes sure the fragment wanted for the current mode and login state is in contentLayout,
     * removes the other tagged fragments, and points presenter at it. An existing wanted fragment
     * is kept unless reset is true, in which case it is removed and a new instance is added.
     * Example: indoor mode, logged in, with an OutdoorFragment present: the outdoor fragment is
     * removed and, if no IndoorFragment is found, a new one is added under IndoorFragment.TAG.
     */
    private void updatePresenter(boolean reset) {
        Log.d(LOG_TAG, "updatePresenter (presenter != null) = " + (presenter != null));

        FragmentManager manager = getSupportFragmentManager();

        // Queued commits are run first so fragments added by an earlier call are found by tag;
        // without this, a second call before those commits ran would add a duplicate.
        manager.executePendingTransactions();
        Fragment outdoor = manager.findFragmentByTag(OutdoorFragment.TAG);
        Fragment indoor = manager.findFragmentByTag(IndoorFragment.TAG);
        Fragment unregisteredIndoor = manager.findFragmentByTag(IndoorUnregisteredFragment.TAG);

        // Indoor mode picks the registered or unregistered variant based on login; outdoor mode
        // ignores login.
        if (mMode == MODE_INDOOR) {

            if (outdoor != null) {
                manager.beginTransaction().remove(outdoor).commit();
            }

            if (PreferenceHelper.isLoggedIn()) {

                if (unregisteredIndoor != null) {
                    manager.beginTransaction().remove(unregisteredIndoor).commit();
                }

                if (indoor != null && reset) {
                    manager.beginTransaction().remove(indoor).commit();
                    indoor = null;
                }

                Log.d(LOG_TAG, "normal indoor");

                if (indoor == null) {
                    Log.d(LOG_TAG, "add indoor fragment");
                    indoor = IndoorFragment.newInstance();
                    manager.beginTransaction().add(contentLayout.getId(), indoor, IndoorFragment.TAG).commit();
                }

                // This cast, and the two like it below, need each of the three fragment classes to
                // implement SensorListPresenter.
                presenter = (SensorListPresenter) indoor;

            } else {

                if (indoor != null) {
                    manager.beginTransaction().remove(indoor).commit();
                }

                if (unregisteredIndoor != null && reset) {
                    manager.beginTransaction().remove(unregisteredIndoor).commit();
                    unregisteredIndoor = null;
                }

                Log.d(LOG_TAG, "unregistered");

                if (unregisteredIndoor == null) {
                    Log.d(LOG_TAG, "add unregistered fragment");
                    unregisteredIndoor = IndoorUnregisteredFragment.newInstance();
                    manager.beginTransaction().add(contentLayout.getId(), unregisteredIndoor, IndoorUnregisteredFragment.TAG).commit();
                }

                presenter = (SensorListPresenter) unregisteredIndoor;
            }

        } else {

            if (indoor != null) {
                manager.beginTransaction().remove(indoor).commit();
            }

            if (unregisteredIndoor != null) {
                manager.beginTransaction().remove(unregisteredIndoor).commit();
            }

            if (outdoor != null && reset) {
                manager.beginTransaction().remove(outdoor).commit();
                outdoor = null;
            }

            if (outdoor == null) {
                Log.d(LOG_TAG, "add outdoor fragment");
                outdoor = OutdoorFragment.newInstance();
                manager.beginTransaction().add(contentLayout.getId(), outdoor, OutdoorFragment.TAG).commit();
            }

            presenter = (SensorListPresenter) outdoor;

        }
    }

    /**
     * Removes whichever of the three tagged fragments exist; presenter is not changed here.
     */
    private void removePresenter() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment[] components = {
                manager.findFragmentByTag(OutdoorFragment.TAG),
                manager.findFragmentByTag(IndoorFragment.TAG),
                manager.findFragmentByTag(IndoorUnregisteredFragment.TAG),
        };
        for (Fragment fragment : components) {
            if (fragment != null) {
                manager.beginTransaction().remove(fragment).commit();
            }
        }
    }

    /**
     * The menu key opens the action bar's options menu and consumes the event; other keys go to
     * the default handler.
     */
    @Override
    public boolean onKeyUp(int keycode, KeyEvent e) {
        boolean handled = false;
        switch (keycode) {
            case KeyEvent.KEYCODE_MENU:
                if (getSupportActionBar() != null) {
                    getSupportActionBar().openOptionsMenu();
                    handled = true;
                    break;
                }
                // no action bar: let the default handling run
            default:
                handled = super.onKeyUp(keycode, e);
                break;
        }

        return handled;
    }

    /**
     * The parent logout runs first, then the sensor fragments are removed from the content area.
     */
    @Override
    protected void doLogout() {
        super.doLogout();
        removePresenter();
    }

    /**
     * mMode is assigned first because every later step reads it; the promo dialog check comes last
     * and only acts on a switch to outdoor.
     */
    private void setMode(@Mode int newMode) {
        mMode = newMode;
        updatePresenter();
        setActionBarTitle();
        invalidateOptionsMenu();
        updateDrawerMode();
        showBreezoDialogIfRequired();
    }

    /**
     * Check the update feed for a new app version. A dialog will be showed to the user if there is an update available
     */
    private void showUpdateAppDialogIfRequired() {

        // Only the prod build flavor checks, and only until a dialog has been shown by this
        // activity instance.
        if (BuildConfig.FLAVOR.equals("prod") && !hasShownUpdateDialog) {
            Log.d(LOG_TAG, "Doing PROD update version check");
            updateAppCheck();
        }
    }

    private void updateAppCheck() {

        // Reads the JSON feed named by R.string.url_update_feed; the listener is called when the
        // check finishes.
        AppUpdaterUtils appUpdaterUtils = new AppUpdaterUtils(this);
        appUpdaterUtils.setUpdateFrom(UpdateFrom.JSON)
                .setUpdateJSON(getString(R.string.url_update_feed))
                .withListener(new AppUpdaterUtils.UpdateListener() {
                    @Override
                    public void onSuccess(final Update update, Boolean isUpdateAvailable) {
                        Log.d(LOG_TAG, "Update available = " + isUpdateAvailable + "\n"
                                + "Latest Version = " + update.getLatestVersion() + "\n"
                                + "Current Version = " + BuildConfig.VERSION_NAME);

                        if (isUpdateAvailable) {
                            FragmentManager fm = getSupportFragmentManager();

                            // An existing dialog is looked up by tag so a repeated check does not
                            // stack a second dialog.
                            Fragment frag = fm.findFragmentByTag(UpdateAppDialog.Companion.getTAG());

                            if (frag == null) {
                                // show throws IllegalStateException if state has already been
                                // saved; the error is logged, the flag stays false and the next
                                // resume tries again.
                                try {
                                    UpdateAppDialog.Companion.newInstance(update.getLatestVersion(),
                                            BuildConfig.VERSION_NAME).show(fm, UpdateAppDialog.Companion.getTAG());
                                    hasShownUpdateDialog = true;
                                }
                                catch (IllegalStateException e) {
                                    Log.w(LOG_TAG, "Show UpdateAppDialog - " + e);
                                }
                            }
                        }
                        // stop is called after every success result, whether or not an update was
                        // found; onFailed does not call it.
                        appUpdaterUtils.stop();
                    }

                    @Override
                    public void onFailed(AppUpdaterError error) {
                        Log.e(LOG_TAG, "AppUpdateError = " + error.toString());
                    }
                });
        appUpdaterUtils.start();
    }

    private boolean isBreezoDialogShown() {
        return PreferenceHelper.getBreezoDialogShown();
    }

    /**
     * when outdoor mode is first selected
     */
    private void showBreezoDialogIfRequired() {
        // The shown flag is read from and written to PreferenceHelper rather than a field, so it
        // outlives this activity instance.
        if (mMode == MODE_OUTDOOR && !isBreezoDialogShown()) {
            showBreezoDialog();
        }
    }

    private void showBreezoDialog() {

        // Skipped when isBasicallyDestroyedCompat returns true; the flag then stays unset, so a
        // later check tries again.
        if (!isBasicallyDestroyedCompat()) {
            // Create an instance of the dialog fragment and show it
            FragmentManager fm = getSupportFragmentManager();
            BreezoPromoDialog dialog = new BreezoPromoDialog();
            dialog.show(fm, "fragment_disclaimer");
            PreferenceHelper.setBreezoDialogShown(true);
        }
    }

    /**
     * The View parameter lets this be bound as a click handler; the view itself is ignored.
     */
    public void addDevice(View altButton) {
        addDevice();
    }

    @Override
    public void addLocation() {
        // Demo accounts cannot add locations and get a warning snackbar instead.
        if (PreferenceHelper.isDemo()) {
            SnackbarUtils.INSTANCE.showMessage(getMessagingContainer(), this,
                    getResources().getString(R.string.warn_demo_unsupported), !SnackbarUtils.INSTANCE.getINDOOR());
        } else {
            // MapActivity is used only when Play services report SUCCESS and the config does not
            // ask for MapBox; any other result code, or the MapBox setting, leads to
            // MapBoxActivity. Both return through REQUEST_ADD_LOCATION.
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.getBaseContext());
            if (resultCode == ConnectionResult.SUCCESS && !appConfigService.useMapBox()) {
                startActivityForResult(new Intent(this, MapActivity.class), REQUEST_ADD_LOCATION);
            } else {
                startActivityForResult(new Intent(this, MapBoxActivity.class), REQUEST_ADD_LOCATION);
            }
        }
    }

    @Override
    public void addDevice() {
        startActivityForResult(new Intent(this, AddDeviceActivity.class), REQUEST_ADD_DEVICE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Storing mMode lets onCreate restore it instead of rereading the launch intent.
        outState.putInt(KEY_MODE, mMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean onBackPressedContentIntercept() {
        // The presenter gets the back press first; the parent is asked only when there is no
        // presenter or it declines, because || short-circuits.
        return (presenter != null && presenter.onBackPressedIntercept() || super.onBackPressedContentIntercept());
    }

    @Override
    @SuppressLint("SwitchIntDef")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Unknown request codes match no case and only reach super and the drawer rebuild below.
        switch (requestCode) {
            case REQUEST_LOGIN_SIGNUP:
                // Cancelling login or the welcome screen finishes this activity.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            case REQUEST_WELCOME: {
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else if (resultCode == RESULT_OK) {

                    // The work is posted to the handler so it runs after onActivityResult returns,
                    // since fragment commits made before the activity resumes can fail with a
                    // state-loss error. Logged in leads to indoor mode and logged out to outdoor
                    // mode; when the mode is already right, resetPresenter swaps in a fresh
                    // fragment.
                    handler.post(() -> {
                        if (PreferenceHelper.isLoggedIn() && mMode != MODE_INDOOR) {
                            setMode(MODE_INDOOR);
                        } else if (!PreferenceHelper.isLoggedIn() && mMode != MODE_OUTDOOR) {
                            setMode(MODE_OUTDOOR);
                        } else {
                            resetPresenter();
                        }
                    });
                }
                break;
            }
            case REQUEST_ADD_DEVICE: {
                // Needs RESULT_OK, a non-null intent and the extra; a null or empty id is ignored.
                if (resultCode == RESULT_OK && data != null && data.hasExtra(AddDeviceActivity.SELECTED_DEVICE)) {

                    String deviceID = data.getStringExtra(AddDeviceActivity.SELECTED_DEVICE);
                    if (StringUtils.isNonEmpty(deviceID)) {
                        Log.d(LOG_TAG, "Device  added: " + deviceID);
                        if (presenter != null) {
                            presenter.showSensor(deviceID);
                        }
                    }
                }
                break;
            }
            case REQUEST_ADD_LOCATION: {

                if (resultCode == RESULT_OK) {

                    /*
                     * Get the selected station from the intent result.
                     */
                    String stationID = data.getStringExtra(PARAM_SELECTED_STATION);

                    // TextUtils.isEmpty is true for null as well as "", so a result without the
                    // extra is ignored.
                    if (!TextUtils.isEmpty(stationID)) {
                        Log.d(LOG_TAG, "StationId added: " + stationID);
                        if (presenter != null) {
                            presenter.showSensor(stationID);
                        }
                    }
                }
                break;
            }
            case REQUEST_SETTINGS_DEVICE: {
                if (resultCode == RESULT_OK) {
                    String sensorId = data.getStringExtra(PARAM_LAST_DEVICE);

                    if (!TextUtils.isEmpty(sensorId)) {
                        if (presenter != null) {
                            presenter.showSensor(sensorId);
                        }
                        Log.d(LOG_TAG, "Device  settings changed: " + sensorId);
                    }

                }
                break;
            }
        }

        // super runs after the local handling; initDrawer then rebuilds the drawer, which also
        // reapplies the mode checks through updateDrawerMode(false).
        super.onActivityResult(requestCode, resultCode, data);

        initDrawer();
    }

    private View getMessagingContainer() {
        // Snackbars attach to the presenter's container when it gives one, and otherwise to the
        // toolbar, which may itself be null.
        return presenter != null && presenter.getMessagingContainer() != null ? presenter.getMessagingContainer() : toolbar;
    }

    @Override
    public void showAlertDialog(AlertDialogFragment dialog) {
        FragmentManager fm = getSupportFragmentManager();
        dialog.show(fm, "alert_dialog");
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // The parent handles other items first; indoor and outdoor are handled here only when it
        // returns false. The item for the active mode is disabled by updateDrawerMode, so it
        // cannot be picked again.
        boolean resolved = super.onNavigationItemSelected(item);

        if (!resolved) {
            switch (item.getItemId()) {

                case MENU_ID_INDOOR:
                    setMode(MODE_INDOOR);
                    break;
                case MENU_ID_OUTDOOR:
                    setMode(MODE_OUTDOOR);
                    break;
            }
        }

        return true;
    }

    /**
     * Adjust visibility of snackbar that we are offline
     *
     * @param isConnected true if we are connected
     */
    private void adjustNetworkConnectedSnackbar(boolean isConnected) {

        // No offline message is shown in demo mode or before the toolbar exists; the INDEFINITE
        // duration keeps it until a later connected state dismisses it.
        if (isConnected) {
            SnackbarUtils.INSTANCE.dismissError();
        } else {
            if (toolbar != null && !PreferenceHelper.isDemo()) {
                SnackbarUtils.INSTANCE.showError(getMessagingContainer(), this,
                        getResources().getString(R.string.offline_error), SnackbarUtils.INSTANCE.getINDEFINITE());
            }
        }

        Log.d(LOG_TAG, "show or hide the message that we don't have a connection");
    }

    /**
     * Turns background progress broadcasts into snackbars; message comes from the base receiver.
     */
    private class CityGridProgressBroadcastReceiver extends ProgressBroadcastReceiver {

        @Override
        protected void progressFinally() {
        }

        @Override
        protected void progressFail() {
            // A failure appears as an error snackbar with a limited duration and is also passed to
            // the presenter.
            SnackbarUtils.INSTANCE.showError(getMessagingContainer(), getBaseContext(), message,
                    !SnackbarUtils.INSTANCE.getINDEFINITE());
            if (presenter != null) {
                presenter.onServiceFail(message);
            }
        }

        @Override
        protected void progressSuccess() {

            // Success messages are shown except the four reorder and removal confirmations, which
            // are matched by comparing against string resources.
            if (message != null
                    && !getResources().getString(R.string.station_reorder_success).equals(message)
                    && !getResources().getString(R.string.station_removed_success).equals(message)
                    && !getResources().getString(R.string.device_reorder_success).equals(message)
                    && !getResources().getString(R.string.device_removed_success).equals(message)
                ) {
                SnackbarUtils.INSTANCE.showMessage(getMessagingContainer(), getBaseContext(), message,
                        !SnackbarUtils.INSTANCE.getINDOOR());
            } // else we don't notify this message
        }
    }

    private class NetworkBroadcastReceiver extends NetworkStateReceiver {

        @Override
        protected void connected(Context context, Intent intent, boolean isConnected) {

            // The base class handles the event first, then the offline snackbar is matched to the
            // reported state.
            super.connected(context, intent, isConnected);
            adjustNetworkConnectedSnackbar(isConnected);
        }
    }
}
