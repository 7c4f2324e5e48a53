/*
 * Builds the main settings screen from pref_general and connects each entry to PreferenceHelper,
 * an injected service or the SettingsActivity event bus. onCreatePreferencesFix looks up the
 * preferences and attaches the listeners, and onActivityCreated applies the temperature unit
 * stored locally. onResume then refreshes the screensaver entry and the version summary, and
 * fetches the temperature unit from UserService. The temperature switch saves its choice and also
 * sends it to the user service, and the current-location switch may start a runtime permission
 * request whose answer arrives in onRequestPermissionsResult. A quick series of taps on the
 * version entry unlocks the screensaver settings.
 */
package com.zalravex.blueairandroid.ui.fragment.preference;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.zalravex.blueairandroid.BuildConfig;
import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.event_busses.LocationEnabledDataBus;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;
import com.zalravex.blueairandroid.services.AnalyticsService;
import com.zalravex.blueairandroid.services.LocationService;
import com.zalravex.blueairandroid.services.ScreensaverService;
import com.zalravex.blueairandroid.services.UserService;
import com.zalravex.blueairandroid.ui.activity.SettingsActivity;
import com.zalravex.blueairandroid.utilities.AsyncUtils;
import com.zalravex.blueairandroid.utilities.LocationUtils;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.github.salomonbrys.kodein.TypesKt;
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult to
     * recognise the answer to the location request.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 111;
    /**
     * The screensaver unlocks once the tap count goes above this value, which happens on the sixth
     * quick tap.
     */
    private static final int SAVER_VERSION_CLICK_REQUIREMENT = 5;
    /**
     * Window in milliseconds, measured from the first tap of a series, within which version taps
     * count together.
     */
    private static final long VERSION_CLICK_THRESH = 2000;
    private static final String LOG_TAG = PreferencesFragment.class.getSimpleName();
    /**
     * Services are resolved from the Kodein container when the fragment object is constructed,
     * before any lifecycle callback runs.
     */
    private AnalyticsService analyticsService = Zalravex.getKodein().Instance(TypesKt.TT(AnalyticsService.class), null);
    private UserService userService = Zalravex.getKodein().Instance(TypesKt.TT(UserService.class), null);
    private SwitchPreferenceCompat currentLocationPreference;
    private Preference saverPref;
    private Preference countryPref;
    private Preference versionPref;
    private int versionClickCount;
    /**
     * Starts at zero, so the first tap is always past the threshold and begins a new series.
     */
    private long versionClickStart = 0;
    private boolean firstTime = false;
    private SwitchPreferenceCompat fahrenheitPreference;
    private ScreensaverService screensaverService = Zalravex.getKodein().Instance(TypesKt.TT(ScreensaverService.class), null);
    private LocationService locationService = Zalravex.getKodein().Instance(TypesKt.TT(LocationService.class), null);

    public static PreferencesFragment newInstance() {
        PreferencesFragment fragment = new PreferencesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.pref_general);

        // The summary combines the fixed build label, " dev " for the dev flavor, and the
        // upper-cased country from LocationService. onResume rebuilds the same text, so a changed
        // country shows when the user returns to this screen.
        String versionString = "2.6.4_135";
        versionString += BuildConfig.FLAVOR.equalsIgnoreCase("dev") ? " dev " : "";
        versionString += " (" + locationService.getCountry().toUpperCase() + ")";

        versionPref = findPreference(getString(R.string.key_pref_version));
        versionPref.setSummary(versionString);
        versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                final long now = System.currentTimeMillis();

                // Example: taps at 0, 400, 800, 1200, 1600 and 1900 ms all fall within 2000 ms of
                // the first tap, so the count reaches 6 and enableScreensaver runs. A tap at 2100
                // ms would instead start a new series at 1. Later taps in a series don't move
                // versionClickStart, so the whole series must fit inside one window.
                if (now - versionClickStart > VERSION_CLICK_THRESH) {
                    versionClickStart = now;
                    versionClickCount = 1;
                } else {
                    versionClickCount++;
                    if (versionClickCount > SAVER_VERSION_CLICK_REQUIREMENT) {
                        enableScreensaver();
                    }
                }

                // Returning false leaves the click unconsumed, so the library's default click
                // handling still runs.
                return false;
            }
        });

        versionPref.setEnabled(true);

        final Preference baiduPreference = findPreference(getString(R.string.key_pref_baidu));
        final Preference classicRegionFreePreference = findPreference(getString(R.string.key_pref_classic_region_free));
        final Preference backendPreference = findPreference(getString(R.string.key_backend_uat));

        currentLocationPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.key_show_my_loc_station));

        saverPref = findPreference(getResources().getString(R.string.key_saver_prefs));
        // The screensaver entry stays hidden until the screensaver has been enabled, either
        // earlier or by the version-tap series.
        saverPref.setVisible(screensaverService.isScreensaverEnabled());

        countryPref = findPreference(getString(R.string.key_choose_location));

        //screen for production build
        if ("prod".equals(BuildConfig.FLAVOR)) {
            // The four entries looked up above are removed from the screen and disabled. Their
            // references were fetched before removal, so the listeners attached later in this
            // method still get non-null objects.
            final PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(baiduPreference);
            baiduPreference.setEnabled(false);
            baiduPreference.setShouldDisableView(true);
            screen.removePreference(classicRegionFreePreference);
            classicRegionFreePreference.setEnabled(false);
            classicRegionFreePreference.setShouldDisableView(true);
            screen.removePreference(backendPreference);
            backendPreference.setEnabled(false);
            backendPreference.setShouldDisableView(true);
            screen.removePreference(countryPref);
            countryPref.setEnabled(false);
            countryPref.setShouldDisableView(true);
        }

        fahrenheitPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.key_pref_fahrenheit));
        fahrenheitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                Log.d(LOG_TAG, "fahrenheitPreference onPreferenceChange: title = " + preference.getTitle() +
                        ", val = " + newValue + ", pref = " + PreferenceHelper.isFahrenheit());
                // Only a Boolean true counts as Fahrenheit. Any other value selects Celsius.
                setUserTempPref(preference, Boolean.valueOf(true).equals(newValue));
                return true;
            }
        });

        // On the first visit the switch is forced on, the enabled state is saved and the
        // first-time flag is updated through PreferenceHelper. Otherwise the switch shows the
        // stored enabled state.
        firstTime = PreferenceHelper.getCurrentLocationFirstTime();
        boolean isCurrentLocationEnabled = PreferenceHelper.getCurrentLocationEnabled();
        if (firstTime) {
            currentLocationPreference.setChecked(true);
            PreferenceHelper.setCurrentLocationEnabled(true);
            PreferenceHelper.setCurrentLocationFirstTime();
        } else {
            Log.d(LOG_TAG, "is current location enabled: " + isCurrentLocationEnabled);
            currentLocationPreference.setChecked(isCurrentLocationEnabled);
        }
        currentLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                Log.d(LOG_TAG, "CURRENT LOCATION TURNED ON: " + (Boolean) newValue);
                analyticsService.evtSettingToggleCurrentLocation((Boolean) newValue);
                // Turning the switch on without location permission requests both fine and coarse
                // location. The switch still accepts the new value at once, and a denial is
                // handled later in onRequestPermissionsResult.
                if ((Boolean)newValue == true &&
                        !LocationUtils.INSTANCE.checkPermission(preference.getContext())) {
                    PreferencesFragment.this.requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_LOCATION_PERMISSION);
                }

                // Only turning the switch off is broadcast on LocationEnabledDataBus; turning it
                // on sends nothing here.
                if ((Boolean)newValue == false) {
                    LocationEnabledDataBus.getInstance().sendLocationEnabled(false);
                }

                // The new value is saved in both directions, after any permission request has been
                // started.
                PreferenceHelper.setCurrentLocationEnabled((Boolean) newValue);
                return true;
            }
        });

        baiduPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                PreferenceHelper.setMapboxMap((Boolean) newValue);
                return true;
            }
        });

        classicRegionFreePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                // Resources come from the hosting activity, so the fragment must be attached when
                // this switch changes.
                PreferenceHelper.setClassicRegionFree(getActivity().getResources(), (Boolean) newValue);
                return true;
            }
        });

        backendPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, final Object newValue) {
                PreferenceHelper.setUatBackend(getActivity().getResources(), (Boolean) newValue);

                SnackbarUtils.INSTANCE.showMessage(getView(),
                        getActivity(),
                        getString(R.string.backend_settings_toggled_msg),
                        SnackbarUtils.INSTANCE.getINDOOR());

                return true;
            }
        });

        saverPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Pushes the value 2 onto the SettingsActivity event bus, but only while the
                // fragment is attached, because the host activity is cast to SettingsActivity.
                if (isAdded()) {
                    ((SettingsActivity) getActivity()).getSettingsEventBus()
                            .onNext(2);
                }

                return false;
            }
        });

        // Tapping the country entry pushes the value 4 onto the same SettingsActivity event bus.
        countryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                ((SettingsActivity) getActivity()).getSettingsEventBus()
                            .onNext(4);

                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies the locally stored unit first. onResume later replaces it with the fetched value
        // once that arrives.
        updateTempUi(PreferenceHelper.isFahrenheit());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Visibility is read again on every resume, so the entry appears if the screensaver was
        // enabled while this screen was not in front.
        saverPref.setVisible(screensaverService.isScreensaverEnabled());

        String versionString = "2.6.4_135";
        versionString += BuildConfig.FLAVOR.equalsIgnoreCase("dev") ? " dev " : "";
        versionString += " (" + locationService.getCountry().toUpperCase() + ")";

        versionPref = findPreference(getString(R.string.key_pref_version));
        versionPref.setSummary(versionString);

        fetchLatestUserTemperaturePreference();
    }

    private void enableScreensaver() {
        // Does nothing when the fragment is detached, because getView, getActivity and getString
        // below need an attached fragment.
        if (!isAdded()) return;

        // Acts only once: after the sixth tap, any further quick tap finds the screensaver already
        // enabled and changes nothing.
        if (!screensaverService.isScreensaverEnabled()) {
            screensaverService.setEnableScreenSaver(true);

            saverPref.setVisible(true);
            SnackbarUtils.INSTANCE.showMessage(getView(),
                    getActivity(),
                    getString(R.string.saver_settings_enabled_msg),
                    SnackbarUtils.INSTANCE.getINDOOR());
        }

    }

    private void fetchLatestUserTemperaturePreference() {
        // The request runs on the computation scheduler and times out after 60 units of
        // AsyncUtils.DEFAULT_TIMEOUT_UNIT. Results come back on the main thread because
        // updateTempUi changes the preference. A failure or timeout is only logged, and the switch
        // keeps its current state.
        userService.getUserTemperaturePreferenceAsync()
                .subscribeOn(Schedulers.computation())
                .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        (tempType) -> {
                            Log.d(LOG_TAG, "get temp attribute success: " + tempType);
                            // When logged out, the server result is ignored in favour of the local
                            // setting.
                            if (!PreferenceHelper.isLoggedIn()) {
                                updateTempUi(PreferenceHelper.getTemperaturePreference());
                            } else {
                                updateTempUi(tempType);
                            }
                        },
                        t -> Log.e(LOG_TAG, "get temp attribute failed", t));
    }


    private void updateTempUi(boolean doFahrenheit) {
        Log.d(LOG_TAG, "doFahrenheit " + doFahrenheit);
        // An async result can arrive after the user has left the screen, and getResources needs an
        // attached fragment, so the method returns early in that case.
        if (!isAdded() || isDetached()) return;
        fahrenheitPreference.setTitle(getResources().getString(doFahrenheit ? R.string.temperature_fahrenheit : R.string.temperature_celsius));
        // setChecked is skipped when the switch already shows the requested state.
        if (fahrenheitPreference.isChecked() != doFahrenheit){
            fahrenheitPreference.setChecked(doFahrenheit);
        }
    }

    private void updateTempUi(String tempType) {
        // Compares case-insensitively with the Fahrenheit constant. Any other string, including
        // null, means Celsius.
        updateTempUi(UserService.getFAHRENHEIT().equalsIgnoreCase(tempType));
    }

    private void setUserTempPref(final Preference preference, final boolean chooseFahrenheit) {
        // The title changes at once, before the server call finishes, so the label follows the
        // switch whether or not the upload succeeds.
        String title = getResources().getString(chooseFahrenheit ? R.string.temperature_fahrenheit : R.string.temperature_celsius);
        preference.setTitle(title);

        // There is no observeOn, so both callbacks, which only log, may run on the computation
        // thread. An error or timeout does not change the switch back.
        userService.setUserTemperaturePreferenceAsync(chooseFahrenheit ? UserService.getFAHRENHEIT() : UserService.getCELCIUS())
                .subscribeOn(Schedulers.computation())
                .timeout(60L, AsyncUtils.DEFAULT_TIMEOUT_UNIT)
                .subscribe(
                        () -> Log.d(LOG_TAG, "set temp " + title + " attribute success"),
                        t -> Log.e(LOG_TAG, "set temp " + title + " attribute failed", t));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // If request is cancelled, the result arrays are empty.

        switch (requestCode) {
            case REQUEST_LOCATION_PERMISSION: {
                // Only the first result, which belongs to the first permission requested (fine
                // location), is checked. An empty array, as on a cancelled request, leaves the
                // switch checked.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {

                    // permission denied, boo! Disable the
                    // functionality that depends on this permission.
                    currentLocationPreference.setChecked(false);
                }
            }
        }
    }
}
