/*
 * Reports a failed lookup by removing dialog 3 and showing a long toast. pendingTask and
 * pendingItem are left untouched, and dialog 2 is not opened.
 */
package com.mivorio.dev842139.app999799;

import android.widget.Toast;

/**
   * Closes the dialog and tells the user that the track info could not be retrieved. */
final class Audio557106_TrackInfoErrorRunnable implements Runnable {
   Audio557106_TrackInfoErrorRunnable(Audio557078 audio557078) {
       owner = audio557078;
   }

    final Audio557078 owner;

    @Override
    public final void run() {
       owner.removeDialog(3);
       Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
