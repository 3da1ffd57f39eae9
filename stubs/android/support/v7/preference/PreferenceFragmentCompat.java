// Stand-in for the support library's PreferenceFragmentCompat (shrunk a() = onCreatePreferences) on the framework PreferenceFragment.
package android.support.v7.preference;

import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    public abstract void a();
}
