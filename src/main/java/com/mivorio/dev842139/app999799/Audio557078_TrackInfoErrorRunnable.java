/*
 * Ends a failed track info lookup. Unlike the reset and metadata paths, it leaves pendingTask and
 * pendingItem unchanged and opens no dialog.
 */
package com.mivorio.dev842139.app999799;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio557078_TrackInfoErrorRunnable implements Runnable {
    final Audio557078 owner;

    Audio557078_TrackInfoErrorRunnable(Audio557078 audio557078) {
        this.owner = audio557078;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
