// Stand-in for Glide 3's GlideModule (shrunk): a module that sets options on the builder.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
