// Stand-in for the AirBop push service's Application base: plain, it registers for no push.
package com.alvolio.suaratokekmp3;

import android.app.Application;

public class AirBopApplication extends Application {
}
