/*
 * Preference fragment whose final, empty onCreatePreferences adds no preferences and cannot be
 * overridden by subclasses.
 */
package com.alvolio.suaratokekmp3;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
