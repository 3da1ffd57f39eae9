/*
 * Handles one intent at a time on IntentService's worker thread. setSound picks the shared folder
 * from the sound type, opens the source audio, and finds or creates a MediaStore row, by display
 * name and relative path from Android 10 on and by absolute file path before that. It then
 * overwrites the row's content and hands the row's uri to RingtoneManager. Every failure,
 * including a missing item, ends in the ERROR broadcast, and the input stream is closed on every
 * path.
 */
package com.alvolio.suaratokekmp3;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track's audio (an asset under the playlist's folder, or a file) to the shared storage
 * folder of the requested sound type, makes the copy that type's default sound, and broadcasts
 * RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.alvolio.suaratokekmp3.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = "com.alvolio.suaratokekmp3.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.alvolio.suaratokekmp3.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item leads to a NullPointerException in setSound, which is caught as a
        // RuntimeException and reported as ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR so that any exception before the next assignment leaves the failure
        // action in place.
        String action = ACTION_ERROR;
        try {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, setSound(item, folder, type));
            action = ACTION_RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // Every category of an intent must appear in a receiver's filter, so listeners must
        // declare CATEGORY_DEFAULT to get this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Copies the audio into a MediaStore row of the type's shared folder, reusing the row that the
     * same file name got before, and returns the row's uri.
     */
    private Uri setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, such as TYPE_ALL, goes to the ringtones
        // folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        InputStream in;
        String name;
        // Asset paths are relative to the playlist folder: folder
        // "Audio178818/playlist_653313_245788_178818" with uri "song.mp3" opens that folder's
        // song.mp3, and the name is "song.mp3".
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            in = getAssets().open(path);
            name = new File(path).getName();
        } else {
            // A non-asset uri is read as a local file path, so it must point to a readable file.
            String path = Uri.parse(item.uri).getPath();
            in = new FileInputStream(path);
            name = new File(path).getName();
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true when the type is ringtone, notification or
            // alarm; for any other type the folder is ringtones but all three are false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            String selection;
            String[] args;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, MediaStore owns the shared folders and places the file itself.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // Matching on name and folder lets a second request for the same file reuse its
                // row instead of adding a duplicate.
                selection = MediaStore.MediaColumns.DISPLAY_NAME + "=? AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
                args = new String[]{name, directory + "/"};
            } else {
                // Before Android 10 the absolute path is the row's key and tells the provider
                // where the file lives; the folder is created if absent.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                selection = MediaStore.MediaColumns.DATA + "=?";
                args = new String[]{path};
            }
            Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri = null;
            // A row found here keeps its existing column values; only its content is rewritten
            // below.
            Cursor cursor = getContentResolver().query(media, new String[]{MediaStore.MediaColumns._ID}, selection, args, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(media, cursor.getLong(0));
                }
                cursor.close();
            }
            if (uri == null) {
                uri = getContentResolver().insert(media, values);
            }
            // Mode "wt" truncates, so a shorter new file leaves none of the old file's bytes at
            // its end.
            OutputStream out = getContentResolver().openOutputStream(uri, "wt");
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            return uri;
        } finally {
            // Closes the source stream whether or not the copy succeeded, including when the
            // query, the insert or opening the output failed.
            in.close();
        }
    }
}
