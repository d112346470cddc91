package com.mivorio.dev842139.app999799;

import android.widget.Toast;

final class Audio557104$19 implements Runnable {
    final Audio557078 outer;

    Audio557104$19(Audio557078 audio557104) {
        outer = audio557104;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
