/*
 * start() drives the whole walkthrough. relay() stands in for the system, handing started services
 * to their classes. show() and print() dump a screen as text and as a PNG picture. The services
 * map is shared by start and relay, so each service class is created only once and later start
 * commands reach the instance the binds already return. startId counts commands across the run.
 */
package com.alvolio.suaratokekmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start example: launches the manifest's launcher activity, makes it visible, prints what
 * the screen shows and writes a picture of it to target/start.png; then opens the first audio
 * screen from it, taps the first track and does the same (target/playing.png). It does the host's
 * part only: it hands the services that the app binds and starts to their classes, and tells
 * Robolectric's media player that each source lasts 90 s.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Keyed by service class. Entries created for the binds in start are reused by relay, so a
     * bound service and the same service given a start command are one object.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
    /**
     * Pre-incremented, so the first command gets id 1 and each later one the next number.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        // The launcher activity is read from the manifest rather than named in code, so the
        // walkthrough follows whatever the package declares as its launch entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view is laid out with real sizes before
        // show() draws it.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(activity, "start.png");

        Application app = RuntimeEnvironment.getApplication();
        // Every data source is given a length of 90000 ms and no preparation delay, so any track
        // the app plays prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(90000, 0);
            }
        });
        // Both services are created before the audio screen exists, so binds made while it opens
        // resolve to these instances.
        services.put(AudioService.class, Robolectric.buildService(AudioService.class).create());
        services.put(AudioCacheService.class, Robolectric.buildService(AudioCacheService.class).create());
        // Each bind intent is answered with the binder of the matching instance in services, so
        // the screen binds to the same objects that relay later sends commands to.
        for (Intent bind : new Intent[]{new Intent("com.alvolio.suaratokekmp3.audio.action.START", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class)}) {
            Class<?> type = Class.forName(bind.getComponent().getClassName());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                    ((Service) services.get(type).get()).onBind(bind));
        }

        ListView entries = (ListView) activity.findViewById(R.id.launcher_list);
        // The click only records the intent for the activity; getNextStartedActivity reads it
        // back, and the screen is then built from that intent with its extras.
        entries.performItemClick(entries.getChildAt(0), 0, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName())
                .asSubclass(Activity.class), open).setup().visible().get();
        // Hands over any service the screen started while it opened, before the track is tapped.
        relay(app);
        ListView tracks = (ListView) screen.findViewById(R.id.recycler);
        // performClick runs the row view's own click listener, not the list's item click path.
        tracks.getChildAt(0).performClick();
        // The tap may start a service with a command, so relay runs again. Then 3 s of looper time
        // let playback move on before the picture is taken.
        relay(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        show(screen, "playing.png");
    }

    /** Hands each service that the app started to its class, as Android would. */
    @SuppressWarnings("unchecked")
    private void relay(Application app) throws Exception {
        // Idling first runs posted work that may start services. The loop then drains the
        // started-service queue, idling after each one so that services started by a service are
        // picked up in the same call.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(started.getComponent().getClassName());
            // A class seen for the first time, such as one that is only ever started, is created
            // here and kept for later commands.
            if (!services.containsKey(type)) {
                services.put(type, Robolectric.buildService((Class<Service>) type).create());
            }
            // Only intents with an action are delivered as start commands; one without an action
            // at most creates its service.
            if (started.getAction() != null) {
                services.get(type).withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void show(Activity activity, String picture) throws Exception {
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getSimpleName() + " shows:");
        print(screen);

        // The decor view must already be laid out: a width or height of 0 makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target directory must already exist
        // there, or FileOutputStream throws FileNotFoundException.
        File png = new File("target", picture);
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with its whole subtree, so only text a
        // user could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped. Buttons and other TextView subclasses are printed too, since
        // the check is instanceof.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
