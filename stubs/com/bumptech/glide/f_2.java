// Stand-in for Glide 3's GlideBuilder (shrunk): holds the decode format modules set.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    public DecodeFormat g;
}
