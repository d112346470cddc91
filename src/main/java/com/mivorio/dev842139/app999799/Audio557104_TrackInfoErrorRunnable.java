/*
 * Reports a failed info lookup by removing dialog 3 and showing a long toast; the pending fields
 * stay as they were.
 */
package com.mivorio.dev842139.app999799;

import android.widget.Toast;

final class Audio557104_TrackInfoErrorRunnable implements Runnable {
    final Audio557078 outer;

    Audio557104_TrackInfoErrorRunnable(Audio557078 audio557078) {
        outer = audio557078;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
