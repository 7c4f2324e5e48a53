/*
 * Shows a switch and a country list for choosing a location. The switch controls whether the list
 * is visible, and the list's choice is written through PreferenceHelper as the country code.
 * Turning the switch off also sets the stored country code to an empty string, so together the two
 * listeners keep the saved code empty whenever the switch is off.
 */
package com.zalravex.blueairandroid.ui.fragment.preference;

import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.zalravex.blueairandroid.R;
import com.zalravex.blueairandroid.helpers.PreferenceHelper;

public class LocationPreferenceFragment extends PreferenceFragmentCompat {
    private static final String LOG_TAG = LocationPreferenceFragment.class.getSimpleName();
    ListPreference countryList;
    SwitchPreferenceCompat countrySwitch;

    public static LocationPreferenceFragment newInstance() {
        LocationPreferenceFragment fragment = new LocationPreferenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_location);

        // Both preferences are looked up before any listener is attached, because the switch
        // listener reads the countryList field when it fires.
        countryList = (ListPreference) findPreference(getString(R.string.key_location_list));
        countrySwitch = (SwitchPreferenceCompat) findPreference(getString(R.string.key_location_enabled));
        countrySwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.equals(false)) {
                    PreferenceHelper.setCountryCodePref(String.valueOf(""));
                    countryList.setVisible(false);
                } else {
                    countryList.setVisible(true);
                }
                return true;
            }
        });

        countryList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The chosen entry value is stored in its string form. Returning true lets the
                // list keep the new selection.
                PreferenceHelper.setCountryCodePref(String.valueOf(newValue));

                return true;
            }
        });

    }
}
