// Stand-in for the support library's MultiDex: the platform (API 21+) loads every dex file itself.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    /**
     * Empty at every API level; the library copies secondary dex files itself below API 21.
     */
    public static void install(Context context) {
    }
}
