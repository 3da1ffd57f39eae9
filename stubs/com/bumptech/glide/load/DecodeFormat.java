// Stand-in for Glide's DecodeFormat: the bitmap format Glide decodes to.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
