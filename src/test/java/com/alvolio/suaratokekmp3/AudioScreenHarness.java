/*
 * A screen test opens the screen with open() and drives it with click, menu, tick and contextItem.
 * Each of these ends in flush(), so services the screen started are created and given their
 * commands before any assertion runs. setUp must run first: it fakes media length and tags,
 * creates the two bound services and starts recording the playlist manager's broadcasts. The
 * manager tests skip the screen and call onHandleIntent directly through handle(). They read the
 * result from the manager's STATUS preference and the recorded broadcasts.
 */
package com.alvolio.suaratokekmp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The jobs of one audio screen, opened from the launcher as a user opens it, with the shipped
 * playlist and the real services behind it: binds reach AudioService and AudioCacheService, and
 * every started service is handed to its real class. Robolectric's media player is told that each
 * source lasts DURATION ms, and its retriever the tags of the first track. Each screen's test
 * extends this class with the screen's names.
 */
public abstract class AudioScreenHarness {
    /**
     * Every source reports this length, so a whole track shows as "1:30" in time_total.
     */
    static final int DURATION = 90000;

    private final String name;
    private final Class<? extends Activity> screenClass;
    private final Class<? extends IntentService> managerClass;
    /**
     * Position of this screen's entry in the launcher list; open() clicks that row and checks that
     * the started activity is screenClass.
     */
    private final int launcherRow;

    Application app;
    /**
     * controller and screen are replaced by each open() and by rotation, so a test that reopens or
     * rotates must use the newest pair.
     */
    ActivityController<? extends Activity> controller;
    Activity screen;
    /**
     * The same instance whose binder the screen receives, so tests can query playback state on it
     * directly.
     */
    AudioService audio;
    /**
     * Keyed by class and reused across flush() calls, so repeated start commands reach one
     * instance, as the platform keeps one instance per running service.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
    /**
     * Filled by the receiver registered in setUp; handle() clears it before each intent, so
     * broadcasts() lists only what that intent caused.
     */
    private final List<Intent> managerBroadcasts = new ArrayList<Intent>();
    /**
     * Pre-incremented, so start ids run from 1 upward across the whole test.
     */
    private int startId;
    /**
     * Kept so that flush() can recognise these binds in the started-service queue and skip them.
     */
    private Intent audioBind;
    private Intent cacheBind;

    AudioScreenHarness(String name, Class<? extends Activity> screenClass,
            Class<? extends IntentService> managerClass, int launcherRow) {
        this.name = name;
        this.screenClass = screenClass;
        this.managerClass = managerClass;
        this.launcherRow = launcherRow;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every data source reports DURATION ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        // Each openFd gives a new descriptor; the asset's offset in the package names it instead.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        // Only the first shipped track gets tags. Its DataSource is keyed through the transform
        // above, so a descriptor opened on that asset later matches these four entries, and every
        // other track reads as untagged.
        AssetFileDescriptor afd = app.getAssets().openFd(folder() + "/" + files()[0]);
        DataSource first = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tagged album");
        ShadowMediaMetadataRetriever.addMetadata(first, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        afd.close();

        // Both services exist before any screen does, so binds made during open() resolve to these
        // instances.
        ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
        ServiceController<AudioCacheService> cacheController = Robolectric.buildService(AudioCacheService.class).create();
        audio = audioController.get();
        services.put(AudioService.class, audioController);
        services.put(AudioCacheService.class, cacheController);
        audioBind = new Intent("com.alvolio.suaratokekmp3.audio.action.START", null, app, AudioService.class);
        cacheBind = new Intent(app, AudioCacheService.class);
        // A bind equal to audioBind or cacheBind is answered with the binder of an already-created
        // service, so the screen and the test share one AudioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioBind,
                new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cacheController.get().onBind(null));

        // Only this screen's five manager broadcasts are recorded. Adding the DEFAULT category
        // still lets an intent that carries that category match.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix() + ".broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerBroadcasts.add(intent);
            }
        }, filter);
    }

    // ---- helpers ----

    String prefix() {
        // For name "Audio178818" this gives
        // "com.alvolio.suaratokekmp3.Audio178818.PlaylistManager", the base of the manager's
        // actions, broadcasts and preferences file name.
        return "com.alvolio.suaratokekmp3." + name + ".PlaylistManager";
    }

    String folder() {
        // substring(5) drops the first five characters, "Audio", so "Audio178818" gives
        // "Audio178818/playlist_653313_245788_178818".
        return name + "/playlist_653313_245788_" + name.substring(5);
    }

    String[] array(String suffix) {
        // Looks the array up by name, such as "Audio178818_track_files". An unknown name gives id
        // 0, and getStringArray then throws Resources.NotFoundException.
        return app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_" + suffix, "array", app.getPackageName()));
    }

    String[] files() {
        return array("track_files");
    }

    /** Runs the main looper and hands each started service to its real class until none is left. */
    @SuppressWarnings("unchecked")
    void flush() throws Exception {
        // Idling first lets posted work, which may start services, run before the queue is read.
        shadowOf(getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // The started intent must name a component; an implicit one would throw
            // NullPointerException here.
            Class<?> type = Class.forName(started.getComponent().getClassName());
            if (started.filterEquals(audioBind) || started.filterEquals(cacheBind)) {
                continue; // Robolectric lists a bind among the started services
            }
            // An IntentService is built fresh for each intent, and handleIntent runs
            // onHandleIntent on this thread. Its work is therefore done before flush continues,
            // and it is never kept in services.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<IntentService>) type, started).create().handleIntent();
            }
            else {
                ServiceController<?> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService((Class<Service>) type).create();
                    services.put(type, service);
                }
                // Any other service gets onStartCommand with the next start id on the shared
                // instance.
                service.withIntent(started).startCommand(0, ++startId);
            }
            // Idling after each start lets services started by a service join the queue before the
            // loop checks it again.
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Waits for an AsyncTask's background part and runs what it posts back. */
    void await(Condition condition) throws Exception {
        // Up to 1000 rounds of a 5 ms sleep, about 5 s of sleeping, each followed by flush() so
        // results posted back from the background thread run. The final assert fails the test if
        // the condition never holds.
        for (int i = 0; i < 1000 && !condition.met(); i++) {
            Thread.sleep(5);
            flush();
        }
        assertTrue(condition.met());
    }

    /**
     * A check that await re-evaluates after every flush.
     */
    interface Condition {
        boolean met();
    }

    void open() throws Exception {
        // The launcher is made visible so its list has row views to click. performItemClick on
        // launcherRow only records the started intent.
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        ListView list = (ListView) launcher.findViewById(R.id.launcher_list);
        list.performItemClick(list.getChildAt(launcherRow), launcherRow, launcherRow);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        // The screen is built from the launcher's own intent, so it receives the same extras a
        // real start would.
        controller = Robolectric.buildActivity(screenClass, intent).setup().visible();
        screen = controller.get();
        // Hands over the services the screen started during setup and runs their commands.
        flush();
    }

    ListView list() {
        // getChildAt on the result covers only rows that are currently laid out, not rows scrolled
        // out of view.
        return (ListView) screen.findViewById(R.id.recycler);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        // The assert requires a click listener to have handled the click; flush() then lets any
        // service work the click started finish.
        assertTrue(screen.findViewById(id).performClick());
        flush();
    }

    void menu(int id) throws Exception {
        // clickMenuItem goes through the activity's options item handling with that id.
        shadowOf(screen).clickMenuItem(id);
        flush();
    }

    Menu optionsMenu() {
        // Invalidating and idling rebuild the menu, so its items and checked states reflect the
        // screen's current state.
        screen.invalidateOptionsMenu();
        shadowOf(getMainLooper()).idle();
        return shadowOf(screen).getOptionsMenu();
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    void contextItem(int row, int titleRes) throws Exception {
        // The long press must be consumed. The latest dialog is then expected to be an
        // AlertDialog, whose list rows are compared by text with the wanted title.
        assertTrue(list().getChildAt(row).performLongClick());
        shadowOf(getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(screen.getString(titleRes))) {
                // A null view still reaches the list's item click listener, which then acts on
                // position i.
                items.performItemClick(null, i, i);
                flush();
                return;
            }
        }
        // A missing entry fails the test and names the title that was looked for.
        throw new AssertionError("no context entry " + screen.getString(titleRes));
    }

    void tick(int ms) throws Exception {
        // Advances the main looper's clock by ms and runs the delayed messages that fall due, then
        // flushes started services.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
        flush();
    }

    Intent sharedText() {
        // Takes the next started activity, so each share must be read once and in order. With no
        // started activity, getAction throws NullPointerException.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    Dialog trackInfoDialog() {
        // The latest dialog counts only when it is showing and has an artist_text view, so any
        // other dialog gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.artist_text) != null ? dialog : null;
    }

    String dialogText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // A field the dialog hides reads as null, so a tag the dialog leaves out can be told apart
        // from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    String prefs(String key) {
        // Reads a saved screen setting such as PLAYLIST_MODE or REPEAT_MODE as a string; null when
        // it was never written.
        return app.getSharedPreferences("com.alvolio.suaratokekmp3.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    void allowWriteSettings(int mode) {
        // Sets the app-op for writing system settings for this app's uid: the ringtone test sets
        // MODE_ERRORED before the settings page and MODE_ALLOWED after it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    int iconRes(int id) {
        // Compares icons by the resource id the drawable was created from, so it works only for
        // drawables set from a resource.
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    Intent manager(String action) {
        // An explicit intent to the manager class with the action prefix() + ".action." + action,
        // such as ".action.SAVE", and this screen's playlist file name as an extra.
        Intent intent = new Intent(prefix() + ".action." + action, null, app, managerClass);
        intent.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.FILENAME", name + "_playlist.json");
        return intent;
    }

    /** The manager's status after the intent, plus the broadcasts it sent, e.g. "SAVED [PLAYLIST_SAVED]". */
    String handle(IntentService service, Intent intent) throws Exception {
        managerBroadcasts.clear();
        // onHandleIntent is not public, so it is called by reflection and runs synchronously.
        // getDeclaredMethod finds it only if managerClass declares it itself.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // The idle delivers the manager's broadcasts to the receiver before they are listed.
        shadowOf(getMainLooper()).idle();
        return status() + " " + broadcasts();
    }

    String handle(Intent intent) throws Exception {
        // Builds a fresh service for every call; the cancel test uses the two-argument form to
        // keep one instance across several intents.
        return handle(Robolectric.buildIntentService(managerClass, intent).create().get(), intent);
    }

    String status() {
        // Null until the manager has written STATUS to its preferences file.
        return app.getSharedPreferences(prefix(), Context.MODE_PRIVATE).getString("STATUS", null);
    }

    String broadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : managerBroadcasts) {
            String action = intent.getAction();
            // Only the text after the last dot is kept, so ".broadcast.PLAYLIST_SAVED" shows as
            // PLAYLIST_SAVED; the list is in arrival order.
            actions.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return actions.toString();
    }

    Intent expandIntent() {
        Intent expand = manager("EXPAND");
        String[] kinds = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] arrays = {"track_files", "track_titles", "track_descriptions", "track_types"};
        // kinds and arrays are paired by index, so FILES_RES_ID carries the id of the screen's
        // track_files array, and so on for the other three.
        for (int i = 0; i < kinds.length; i++) {
            expand.putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra." + kinds[i] + "_RES_ID",
                    app.getResources().getIdentifier(name + "_" + arrays[i], "array", app.getPackageName()));
        }
        return expand;
    }

    /** The seed the screen hands the manager before EXPAND: the playlist's id, no tracks. */
    Playlist seed() {
        // The expander sets only the id, to folder(); an EXPAND intent is what fills in the
        // tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.playlistId = folder();
        return expander.build();
    }

    /**
     * Abstract because each screen's manager keeps its current playlist behind its own static
     * accessors.
     */
    abstract void setCurrentPlaylist(Playlist p);

    abstract Playlist getCurrentPlaylist();

    // ---- the jobs ----

    @Test
    public void listShowsTheShippedTracksAndNoRefresh() throws Exception {
        open();
        String[] titles = array("track_titles");
        // Rows are compared with the shipped titles by position through getChildAt, so every row
        // must be laid out on screen.
        assertEquals(titles.length, list().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        Menu menu = optionsMenu();
        assertNotNull(menu.findItem(R.id.share));
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void tapPlaysWithTitleAndTimesThenPauseResumeNextPreviousAndSeek() throws Exception {
        open();
        String[] titles = array("track_titles");
        list().getChildAt(0).performClick();
        flush();
        assertTrue(audio.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
        // DURATION of 90000 ms is 90 s, which shows as 1:30.
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // After 3500 ms the bar only has to reach 2000, while the text must show 3 whole seconds.
        tick(3500);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals("0:03", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        int position = audio.getPosition();
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // Resuming must continue within 100 ms of the paused position rather than start the track
        // again.
        assertTrue(Math.abs(audio.getPosition() - position) < 100);

        click(R.id.next);
        // Next and previous are checked by the playing uri against the shipped file array, so
        // playback order follows the array order.
        assertEquals(files()[1], audio.getCurrentItem().uri);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(files()[0], audio.getCurrentItem().uri);

        // The listener is called directly with fromUser true, as a drag would call it; 61000 ms
        // shows as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        flush();
        assertEquals(61000, audio.getPosition());
        assertEquals("1:01", text(R.id.time_current));
    }

    @Test
    public void elapsedTimeBlinksOnlyWhilePaused() throws Exception {
        open();
        list().getChildAt(0).performClick();
        flush();
        View time = screen.findViewById(R.id.time_current);
        // Four 250 ms ticks cover one second; while the track plays, the time must be visible at
        // every check.
        for (int i = 0; i < 4; i++) {
            tick(250);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        click(R.id.pause);
        boolean hidden = false;
        // While paused, at least one of the four checks in that second must find the time hidden.
        for (int i = 0; i < 4; i++) {
            tick(250);
            hidden |= time.getVisibility() != View.VISIBLE;
        }
        assertTrue(hidden);
        click(R.id.play);
        // Play shows the time again at once, even if the blink had just hidden it.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAfterARestart() throws Exception {
        open();
        // The off filter is captured first, so the on state is checked only as different from it,
        // not as a fixed colour.
        ColorFilter off = ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
        click(R.id.indicator_shuffle);
        assertNotEquals(off, ((ImageButton) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
        menu(R.id.shuffle_mode_on);

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconRes(R.id.indicator_repeat));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        assertEquals(R.drawable.ic_repeat_black_24dp, iconRes(R.id.indicator_repeat));

        // Trace before the restart: the button turns shuffle on, the menu turns it off and then on
        // again, ending at SHUFFLE. The button sets repeat-one, then the menu sets ALL_TRACKS.
        // After destroying and reopening, both modes must come back from preferences, first as
        // menu checks and then in the service once a track plays.
        controller.pause().stop().destroy();
        open();
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        list().getChildAt(0).performClick();
        flush();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void stopAndShareFromTheMenuAndShareOfOneTrack() throws Exception {
        open();
        String[] titles = array("track_titles");
        list().getChildAt(1).performClick();
        flush();
        menu(R.id.share);
        // The share text names the track tapped just before, row 1, through the listening_to
        // string.
        assertEquals(screen.getString(R.string.listening_to, titles[1]), sharedText().getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));

        // The context share on row 0 names row 0's title, not the track played before, even while
        // playback is stopped.
        contextItem(0, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, titles[0]), sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsAndRotationKeepsListModeAndDialog() throws Exception {
        open();
        // Repeat is switched first so that the rotation below can be shown to keep the repeat-one
        // icon.
        click(R.id.indicator_repeat);
        contextItem(0, R.string.audio_context_menu_track_info);
        // The tags are read in a background task, so await polls until the tag dialog is showing.
        await(new Condition() {
            @Override
            public boolean met() {
                return trackInfoDialog() != null;
            }
        });
        Dialog dialog = trackInfoDialog();
        assertEquals("Tagged artist", dialogText(dialog, R.id.artist_text));
        assertEquals("Tagged album", dialogText(dialog, R.id.album_text));
        assertEquals("1999", dialogText(dialog, R.id.year_text));
        // The description comes from the shipped array, not from the tags.
        assertEquals(array("track_descriptions")[0], dialogText(dialog, R.id.description_text));

        Configuration landscape = new Configuration(screen.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A configuration change can recreate the activity, so screen is taken from the controller
        // again before it is used.
        controller.configurationChange(landscape);
        screen = controller.get();
        flush();
        assertEquals(files().length, list().getCount());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconRes(R.id.indicator_repeat));
        dialog = trackInfoDialog();
        assertNotNull(dialog);
        assertEquals("Tagged artist", dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedRemovesTheProgressDialog() throws Exception {
        open();
        // The screen's private playlist field is reached by reflection, and its folder is pointed
        // at a missing path so the first asset cannot be opened.
        Field playlist = screenClass.getDeclaredField("playlist");
        playlist.setAccessible(true);
        ((Playlist) playlist.get(screen)).folder = "missing";
        contextItem(0, R.string.audio_context_menu_track_info);
        // Dialog 3 must be gone right after contextItem's flush, without await.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void ringtoneNotificationAndAlarmThroughThePermissionDialogs() throws Exception {
        // Mounted storage and a refused write-settings app-op make the first ringtone request go
        // through the settings page.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        open();
        // First the system settings page, then the storage permission, each asked for once.
        contextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        flush();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The app-op is allowed before the result comes back, as if the user had granted it on
        // that page.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        flush();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The screen's recorded request code is handed back with a grant, which completes the
        // storage permission step it asked for.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        flush();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both grants in place, later requests on row 1 set the default sound directly, with
        // no dialog.
        contextItem(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        contextItem(1, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void upReturnsToTheLauncherAndAboutOpens() throws Exception {
        open();
        // Both entries are checked through the next started activity, so they must be read in this
        // order.
        menu(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        menu(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cacheServiceIsBoundAndItsSyncMarksThePlayingTrack() throws Exception {
        open();
        list().getChildAt(0).performClick();
        flush();
        // Stopping and starting the screen while a track plays runs its stop and start paths. The
        // cache service must then mark file 0 as PLAYING, which may take background work, hence
        // await.
        controller.pause().stop();
        controller.start().resume();
        final AudioCacheService cache = (AudioCacheService) services.get(AudioCacheService.class).get();
        await(new Condition() {
            @Override
            public boolean met() {
                return cache.getItemStatus(files()[0]) == CacheItem.Status.PLAYING;
            }
        });
    }

    // ---- the playlist manager through its own intents ----

    @Test
    public void managerExpandsSavesAndLoadsOnTheNextStart() throws Exception {
        // The seed holds only the id. EXPAND fills the tracks from the resource arrays into the
        // manager's current playlist, and SAVE writes that playlist to the file.
        setCurrentPlaylist(seed());
        assertEquals("EXPANDED [PLAYLIST_EXPANDED]", handle(expandIntent()));
        Playlist expanded = getCurrentPlaylist();
        assertEquals(files().length, expanded.size());
        assertEquals(folder(), expanded.folder);
        assertEquals("SAVED [PLAYLIST_SAVED]", handle(manager("SAVE")));

        // Clearing the current playlist makes LOAD read the saved file, which must restore the id,
        // the size and the titles.
        setCurrentPlaylist(null);
        assertEquals("FRESH [PLAYLIST_LOADED]", handle(manager("LOAD")));
        Playlist loaded = getCurrentPlaylist();
        assertEquals(expanded.id, loaded.id);
        assertEquals(files().length, loaded.size());
        assertEquals(expanded.getItem(1).title, loaded.getItem(1).title);
    }

    @Test
    public void managerReportsStaleNotFoundErrorsAndCancel() throws Exception {
        setCurrentPlaylist(null);
        Intent missing = manager("LOAD");
        // With no file and no current playlist, every step fails and still broadcasts:
        // PLAYLIST_NOT_LOADED for the load, ERROR for the expand and the save.
        assertEquals("NOT_FOUND [PLAYLIST_NOT_LOADED]", handle(missing));
        assertEquals("ERROR_EXPANDING [ERROR]", handle(expandIntent()));
        assertEquals("ERROR_SAVING [ERROR]", handle(manager("SAVE")));

        setCurrentPlaylist(seed());
        handle(expandIntent());
        handle(manager("SAVE"));
        // The 5 ms sleep makes the saved file older than the 1 ms MAX_AGE, so LOAD reports STALE.
        Thread.sleep(5);
        Intent old = manager("LOAD").putExtra("com.alvolio.suaratokekmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L);
        assertEquals("STALE [PLAYLIST_NOT_LOADED]", handle(old));

        // A truncated JSON body replaces the file, and no MAX_AGE is set, so loading fails as
        // ERROR_LOADING.
        FileOutputStream out = app.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE);
        out.write("{\"timestamp\":".getBytes("UTF-8"));
        out.close();
        assertEquals("ERROR_LOADING [PLAYLIST_NOT_LOADED]", handle(manager("LOAD")));

        // CANCEL goes through onStartCommand on one kept instance, and that same instance then
        // handles EXPAND and LOAD, both of which must report cancelled.
        IntentService cancelled = Robolectric.buildIntentService(managerClass, null).create().get();
        cancelled.onStartCommand(manager("CANCEL"), 0, 1);
        assertEquals("CANCELLED_EXPANDING [ERROR]", handle(cancelled, expandIntent()));
        assertEquals("CANCELLED_LOADING [ERROR]", handle(cancelled, manager("LOAD")));
    }
}
