/*
 * Unbound service that persists an AudioCacheMap passed in the start intent. A worker thread
 * writes it through AtomicFile with AudioCacheMap.writeTo and broadcasts SAVED or ERROR, with the
 * file name, to this package only. Each start gets its own thread, so several saves can run at
 * once.
 */
package com.alvolio.suaratokekmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app's file named FILENAME off the main thread and answers
 * SAVED or ERROR.
 */
public class AudioCacheSaver extends Service {

    public static final String BROADCAST_SAVED = "com.alvolio.suaratokekmp3.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.alvolio.suaratokekmp3.AudioCacheSaver.broadcast.ERROR";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        new Thread(new Runnable() {
            @Override
            public void run() {
                AtomicFile file = new AtomicFile(new File(getFilesDir(), filename));
                FileOutputStream out = null;
                String result = BROADCAST_SAVED;
                try {
                    // startWrite keeps the current file as a backup until finishWrite, so a reader
                    // never sees a partial file.
                    out = file.startWrite();
                    DataOutputStream data = new DataOutputStream(out);
                    map.writeTo(data);
                    data.flush();
                    // finishWrite syncs and closes the stream, commits the new file and drops the
                    // backup.
                    file.finishWrite(out);
                } catch (IOException e) {
                    // failWrite discards the partial write and restores the backup, leaving the
                    // previous index in place.
                    file.failWrite(out);
                    result = BROADCAST_ERROR;
                }
                Intent reply = new Intent(result);
                reply.setPackage(getPackageName());
                reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                sendBroadcast(reply);
                // Stops the service only when this is the most recent start.
                stopSelf(startId);
            }
        }).start();
        // Not restarted after a kill, so an interrupted save is lost.
        return START_NOT_STICKY;
    }
}
