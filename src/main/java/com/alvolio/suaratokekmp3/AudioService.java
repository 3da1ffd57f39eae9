package com.alvolio.suaratokekmp3;

public class AudioService extends android.app.Service { public enum PlaybackState { Preparing, Stopped, Playing, Paused } public android.os.IBinder onBind(android.content.Intent i) { return null; } }
