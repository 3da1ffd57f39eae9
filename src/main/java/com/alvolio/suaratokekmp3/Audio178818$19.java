package com.alvolio.suaratokekmp3;

import android.widget.Toast;

/**
 * Failure path: drops dialog 3 and reports the failure with a long toast.
 */
final class Audio178818$19 implements Runnable {
    final Audio178818 this$0;

    Audio178818$19(Audio178818 audio178818) {
        this.this$0 = audio178818;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
