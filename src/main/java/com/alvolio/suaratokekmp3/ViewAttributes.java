package com.alvolio.suaratokekmp3;

/**
 * Attribute sets of the custom views.
 */
public class ViewAttributes {

    static class Styleables {
        // Indices: 0 aspectAdjust, 1 aspectParent, 2 aspectRatioX, 3 aspectRatioY.
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
