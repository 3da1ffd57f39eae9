// Stand-in for the AirBop push service's Application base: plain, it registers for no push.
package com.alvolio.suaratokekmp3;

import android.app.Application;
import android.content.Context;

public class AirBopApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
