package com.mivorio.dev842139.app999799;

import android.widget.Toast;

/**
   * Closes the dialog and tells the user that the track info could not be retrieved. */
final class Audio557106$19 implements Runnable {
   Audio557106$19(Audio557078 this$0) {
       owner = this$0;
   }

    final Audio557078 owner;

    @Override
    public final void run() {
       owner.removeDialog(3);
       // A duration of 1 is Toast.LENGTH_LONG.
       Toast.makeText(owner, com.mivorio.dev842139.app999799.R.string.unable_to_get_track_info, 1).show();
   }
}
