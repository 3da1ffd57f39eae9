// Stand-in for the support library's PreferenceFragmentCompat (shrunk a() = onCreatePreferences) on the framework PreferenceFragment.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a();
    }

    public abstract void a();
}
