// Stand-in for the support library's PreferenceFragmentCompat on the framework PreferenceFragment.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    /**
     * Nothing here calls this, whereas the library calls it from onCreate.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
