// Stand-in for the takisoft preference fix's PreferenceFragmentCompat (not served): preference-v7's
// fragment whose preferences are made in onCreatePreferencesFix. The theme must set preferenceTheme.
package com.takisoft.fix.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends android.support.v7.preference.PreferenceFragmentCompat {
    public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }
}
