/*
 * Holds the one AppSettings instance, built when the nested Holder class is first initialised.
 */
package com.alvolio.suaratokekmp3;

/**
 * App-wide settings singleton, created when the application starts.
 */
public class AppSettings {

    static class Holder {
        static final AppSettings INSTANCE = new AppSettings();
    }
}
