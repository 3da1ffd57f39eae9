/*
 * Application class that installs multidex support first, then keeps the application context and
 * resources in static fields and forces a few app-wide singletons to initialize at startup.
 */
package com.alvolio.suaratokekmp3;

import android.content.Context;
import android.content.res.Resources;

public class AndromoApplication extends AirBopApplication {
    private static Context context;
    private static Resources resources;
    private com.squareup.a.a sharedInstance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can load during startup.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sharedInstance = com.squareup.a.a.a;
        AndromoApplication.resources = getResources();
        AndromoApplication.context = getApplicationContext();

        // force initialize singleton classes
        AppSettings appSettings = AppSettings.Holder.INSTANCE;
        InterstitialLoader.init();
        TrackingManager trackingManager = TrackingManager.Holder.INSTANCE;
    }
}
