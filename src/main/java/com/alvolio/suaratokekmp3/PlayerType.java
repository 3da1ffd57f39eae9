/*
 * Holds only STREAM, the one value a player-type check can yield.
 */
package com.alvolio.suaratokekmp3;

/**
 * How the audio screens play a track.
 */
public enum PlayerType {
    STREAM
}
