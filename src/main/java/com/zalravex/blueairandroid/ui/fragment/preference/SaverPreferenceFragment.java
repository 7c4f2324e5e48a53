/*
 * Edits the screensaver settings. A URL and a timer in minutes are checked and written to
 * ScreensaverService, a reset entry restores the service defaults, and a test entry notifies the
 * SettingsActivity event bus. The service holds the values: showAdvancedVals copies them into the
 * text fields when the screen is built and again after a reset.
 */
package com.zalravex.blueairandroid.ui.fragment.preference;

import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.zalravex.blueairandroid.Zalravex;
import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.services.ScreensaverService;
import com.zalravex.blueairandroid.ui.activity.SettingsActivity;
import com.zalravex.blueairandroid.utilities.Log;
import com.zalravex.blueairandroid.utilities.SnackbarUtils;
import com.zalravex.blueairandroid.utilities.StringUtils;
import com.github.salomonbrys.kodein.TypesKt;
import com.takisoft.fix.support.v7.preference.EditTextPreference;
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

public class  SaverPreferenceFragment extends PreferenceFragmentCompat {
    private static final String LOG_TAG = SaverPreferenceFragment.class.getSimpleName();
    EditTextPreference urlPref;
    EditTextPreference timerPref;
    private ScreensaverService screensaverService = Zalravex.getKodein().Instance(TypesKt.TT(ScreensaverService.class), null);

    public static SaverPreferenceFragment newInstance() {
        SaverPreferenceFragment fragment = new SaverPreferenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_saver);

        urlPref = (EditTextPreference) findPreference(getString(R.string.key_saver_url));
        urlPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                Log.d(LOG_TAG, "urlPref onPreferenceChange = " + newValue);

                String url = (String) newValue;
                // Empty input is refused by returning false, so the field keeps its previous text
                // and the service is not updated.
                if (StringUtils.isNonEmpty(url)) {
                    screensaverService.setScreensaverUrl(url);
                    return true;
                } else {
                    return false;
                }
            }
        });

        timerPref = (EditTextPreference) findPreference(getString(R.string.key_saver_timer));
        timerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {
                Log.d(LOG_TAG, "timerPref onPreferenceChange = " + newValue);

                try {
                    String s = (String) newValue;
                    // Accepts only positive whole numbers. "15" is stored; "0" or "-3" fall
                    // through to false; "abc" or a number beyond int range throws, is logged and
                    // also returns false. The service receives the original string, not the parsed
                    // int.
                    int minutes = Integer.parseInt(s);
                    if (minutes > 0) {
                        screensaverService.setScreenSaverTimerMinutes(s);
                        return true;
                    }
                } catch (Throwable t) {
                    Log.w(LOG_TAG, "parse changed screensaver timer failed", t);
                }

                return false;
            }
        });

        final Preference resetPref = findPreference(getString(R.string.key_saver_reset));
        resetPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // The service defaults are restored even when the fragment is detached. Refreshing
                // the fields and showing the snackbar need an attached fragment.
                screensaverService.resetToDefaults();
                if (isAdded()) {
                    showAdvancedVals();

                    SnackbarUtils.INSTANCE.showMessage(getView(),
                            getActivity(),
                            getString(R.string.saver_settings_reset_msg),
                            SnackbarUtils.INSTANCE.getINDOOR());
                }

                return false;
            }
        });

        final Preference testPref = findPreference(getString(R.string.key_saver_test));
        testPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // Pushes the value 3 onto the SettingsActivity event bus while the fragment is
                // attached.
                if (isAdded()) {
                    ((SettingsActivity) getActivity()).getSettingsEventBus()
                            .onNext(3);
                }

                return false;
            }
        });

        showAdvancedVals();
    }

    private void showAdvancedVals() {
        // Each field's listener is removed around setText and then put back, so writing the
        // service value into the field is kept apart from the checking and saving done in the
        // listeners.
        Preference.OnPreferenceChangeListener l = urlPref.getOnPreferenceChangeListener();
        urlPref.setOnPreferenceChangeListener(null);
        urlPref.setText(screensaverService.getScreensaverUrl());
        urlPref.setOnPreferenceChangeListener(l);

        l = timerPref.getOnPreferenceChangeListener();
        timerPref.setOnPreferenceChangeListener(null);
        // The timer value is turned into text by string concatenation, because the field holds a
        // string.
        timerPref.setText("" + screensaverService.getScreensaverTimerMinutes());
        timerPref.setOnPreferenceChangeListener(l);
    }
}
