package com.alvolio.suaratokekmp3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio178824Test {
    private static final int DURATION = 60000;
    private static final String FOLDER = "Audio178824/playlist_653313_245788_178824";
    private static final String PM = "com.alvolio.suaratokekmp3.Audio178824.PlaylistManager.";
    private static final String EXTRA = "com.alvolio.suaratokekmp3.PlaylistManager.extra.";
    private static final String FILE = "Audio178824_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> managerBroadcasts = new ArrayList<String>();
    private ServiceController<AudioService> audio;
    private ActivityController<Audio178824> controller;
    private String[] titles;

    @Before
    public void setUp() {
        // Robolectric's player knows no media: every source is told a length of DURATION ms.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        // Assets are told apart by where they start in the resource apk, whoever opens them.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        audio = Robolectric.buildService(AudioService.class).create();
        bind(new Intent("com.alvolio.suaratokekmp3.audio.action.START", null, app, AudioService.class), audio.get());
        bind(new Intent(app, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get());
        Audio178824_PlaylistManager.setCurrentPlaylist(null);
        titles = app.getResources().getStringArray(R.array.Audio178824_track_titles);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private void bind(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /** Opens the screen as a user does: the launcher first, then its Audio178824 entry. */
    private Audio178824 open() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().visible().get();
        ListView entries = (ListView) launcher.findViewById(R.id.launcher_list);
        entries.performItemClick(entries.getChildAt(4), 4, 4);
        controller = Robolectric.buildActivity(Audio178824.class, shadowOf(launcher).getNextStartedActivity())
                .setup().visible();
        pump();
        return controller.get();
    }

    /** Runs the main looper and hands the services the intents the screen started. */
    private void pump() {
        shadowOf(getMainLooper()).idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, 1);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            }
            shadowOf(getMainLooper()).idle();
        }
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        pump();
    }

    private void menu(int id) {
        shadowOf(controller.get()).clickMenuItem(id);
        pump();
    }

    private RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return text(controller.get().getWindow().getDecorView(), id);
    }

    /** Long-presses a row and picks an entry of the context menu that opens. */
    private void contextMenu(int row, int entry) {
        assertTrue(list().getChildAt(row).performLongClick());
        shadowOf(getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = controller.get().getString(entry);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                pump();
                return;
            }
        }
        throw new AssertionError("no context entry " + title);
    }

    private Intent sharedText() {
        Intent share = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    private int iconOf(int id) {
        return shadowOf(((ImageView) controller.get().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsTheShippedTracks() {
        open();
        assertEquals(titles.length, list().getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list().getChildAt(i), R.id.row_title));
        }
    }
    @Test
    public void tapPlaysTheTrackAndTheControlsPauseResumeSkipAndSeek() {
        open();
        AudioService service = audio.get();
        list().getChildAt(1).performClick();
        pump();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) controller.get().findViewById(R.id.seekbar);
        assertEquals(DURATION, seekBar.getMax());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(seekBar.getProgress() >= 2000 && seekBar.getProgress() < 2500);
        assertEquals("0:02", text(R.id.time_current));

        View time = controller.get().findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.play).getVisibility());
        // The elapsed time blinks while paused.
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(service.getPosition() >= position && service.getPosition() < position + 100);

        click(R.id.next);
        assertEquals(titles[2], service.getCurrentItem().title);
        assertEquals(titles[2], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[1], service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }
    @Test
    public void shuffleAndRepeatChangeFromButtonsAndMenuAndAreKeptAfterARestart() {
        open();
        ImageView shuffle = (ImageView) controller.get().findViewById(R.id.indicator_shuffle);
        Object shuffleOff = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        Object shuffleOn = shuffle.getColorFilter();
        assertNotEquals(shuffleOff, shuffleOn);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, iconOf(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());

        menu(R.id.shuffle_mode_off);
        assertEquals(shuffleOff, shuffle.getColorFilter());
        menu(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        menu(R.id.shuffle_mode_on);
        assertEquals(shuffleOn, shuffle.getColorFilter());

        controller.pause().stop().destroy();
        open();
        shuffle = (ImageView) controller.get().findViewById(R.id.indicator_shuffle);
        assertEquals(shuffleOn, shuffle.getColorFilter());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        Menu options = shadowOf(controller.get()).getOptionsMenu();
        controller.get().onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void stopAndShareFromTheMenuAndShareOfOneTrack() {
        open();
        list().getChildAt(0).performClick();
        pump();
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, titles[0]), sharedText().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        assertTrue(audio.get().isStopped());
        assertEquals("", text(R.id.track_title));

        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, titles[2]), sharedText().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/tone_2.mp3");
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2015");
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        Dialog info = awaitTrackInfo();
        assertEquals(titles[1], text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Artist", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("Album", text(info.getWindow().getDecorView(), R.id.album_text));
        assertEquals("2015", text(info.getWindow().getDecorView(), R.id.year_text));
    }

    /** The tags are read on a background thread; waits for the info dialog that follows. */
    private Dialog awaitTrackInfo() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.artist_text) != null) {
                return dialog;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no track info dialog");
    }

    @Test
    public void upReturnsToTheLauncherAndAboutOpens() {
        open();
        menu(R.id.about);
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        menu(android.R.id.home);
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void rotationKeepsTheListTheModeAndAnOpenInfoDialog() throws Exception {
        open();
        click(R.id.indicator_repeat);
        contextMenu(0, R.string.audio_context_menu_track_info);
        awaitTrackInfo();

        controller.recreate();
        pump();
        assertEquals(titles.length, list().getChildCount());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, iconOf(R.id.indicator_repeat));
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(titles[0], text(info.getWindow().getDecorView(), R.id.title_text));
    }
    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionDialogs() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowAppOpsManager appOps = shadowOf(app.getSystemService(AppOpsManager.class));
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio178824 screen = open();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        answer(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        pump();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        contextMenu(1, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    /** Says yes in the question dialog that shows the given text. */
    private void answer(int message) {
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals(app.getString(message), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
    }
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                managerBroadcasts.add(intent.getAction().substring(PM.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private Intent managerIntent(String action) {
        return new Intent(PM + "action." + action, null, app, Audio178824_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    /** EXPAND as the screen sends it, with its shipped arrays and a seed list in the manager. */
    private Intent expandIntent() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
        seed.playlistId = FOLDER;
        Audio178824_PlaylistManager.setCurrentPlaylist(seed.build());
        return managerIntent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio178824_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio178824_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio178824_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio178824_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Each call is a fresh start of the manager service. */
    private void handle(Intent intent) {
        Robolectric.buildIntentService(Audio178824_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void refreshIsHiddenForTheShippedListAndTheManagerExpandsSavesAndLoadsIt() {
        open();
        Menu options = shadowOf(controller.get()).getOptionsMenu();
        assertNull(options.findItem(R.id.refresh));
        assertNotNull(options.findItem(R.id.stop));
        controller.pause().stop().destroy();

        listen();
        handle(expandIntent());
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        Audio178824_PlaylistManager.setCurrentPlaylist(null);
        handle(managerIntent("LOAD"));
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(2));
        assertEquals(PlaylistStatus.FRESH, Audio178824_PlaylistManager.readStatus(app));
        Playlist loaded = Audio178824_PlaylistManager.getCurrentPlaylist();
        assertEquals(titles.length, loaded.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], loaded.getItem(i).title);
        }
    }

    @Test
    public void loadReportsNotFoundErrorAndStale() throws Exception {
        listen();
        handle(managerIntent("LOAD"));
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("{".getBytes("UTF-8"));
        out.close();
        handle(managerIntent("LOAD"));
        handle(expandIntent());
        Thread.sleep(5);
        handle(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_EXPANDED, "
                + "PLAYLIST_SAVED, PLAYLIST_NOT_LOADED STALE]", managerBroadcasts.toString());
    }

    @Test
    public void expandAndSaveErrorsAndCancelledLoadAndExpandAreReportedOnce() {
        listen();
        handle(managerIntent("EXPAND"));
        handle(managerIntent("SAVE"));
        Audio178824_PlaylistManager manager = Robolectric.buildIntentService(Audio178824_PlaylistManager.class)
                .create().get();
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        manager.onHandleIntent(expandIntent());
        manager.onHandleIntent(managerIntent("LOAD"));
        shadowOf(getMainLooper()).idle();
        assertEquals("[ERROR ERROR_EXPANDING, ERROR ERROR_SAVING, ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING]",
                managerBroadcasts.toString());
    }
}
