package com.mivorio.dev842139.app999799;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio557084$19 implements Runnable {
    final Audio557078 this$0;

    Audio557084$19(Audio557078 audio557084) {
        this.this$0 = audio557084;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
