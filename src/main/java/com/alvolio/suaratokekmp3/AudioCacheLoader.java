/*
 * Unbound service that loads the audio cache index on a worker thread. Each start reads the named
 * file through AtomicFile, parses it with AudioCacheMap.readFrom and broadcasts the result to this
 * package only. The reply always carries the file name back, so a receiver can match it to its
 * request. LOADED also carries the map as a parcelable extra.
 */
package com.alvolio.suaratokekmp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map from the app's file named FILENAME off the main thread and answers LOADED with it
 * (an empty map when there is no such file yet) or ERROR.
 */
public class AudioCacheLoader extends Service {

    public static final String BROADCAST_LOADED = "com.alvolio.suaratokekmp3.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_ERROR = "com.alvolio.suaratokekmp3.AudioCacheLoader.broadcast.ERROR";

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent reply = new Intent(BROADCAST_LOADED);
                try {
                    // AtomicFile.openRead falls back to the backup left by an interrupted write,
                    // so a half-written save is not read.
                    DataInputStream in = new DataInputStream(new AtomicFile(new File(getFilesDir(), filename)).openRead());
                    try {
                        reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.readFrom(in));
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException e) {
                    // FileNotFoundException is an IOException, so it must be caught first; a
                    // missing file counts as an empty index.
                    reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, new AudioCacheMap());
                } catch (IOException e) {
                    // On ERROR the reply has no map extra.
                    reply.setAction(BROADCAST_ERROR);
                }
                reply.setPackage(getPackageName());
                reply.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                sendBroadcast(reply);
                // stopSelf(startId) stops the service only if no later start has arrived, so
                // overlapping loads each finish.
                stopSelf(startId);
            }
        }).start();
        // If the process is killed, the system does not restart the service to redeliver this
        // request.
        return START_NOT_STICKY;
    }
}
