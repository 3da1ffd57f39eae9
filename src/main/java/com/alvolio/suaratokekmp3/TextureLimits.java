/*
 * Static holders for the largest texture size; both are 0 until something assigns them.
 */
package com.alvolio.suaratokekmp3;

/**
 * The largest bitmap the GPU takes, as MaxTextureSizeLinearLayout reads it on its first hardware draw.
 */
public class TextureLimits {
    static int maxWidth;
    static int maxHeight;
}
