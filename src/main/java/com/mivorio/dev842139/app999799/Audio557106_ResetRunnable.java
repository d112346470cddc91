/*
 * Shows dialog 2 for one item without probed metadata. After removing dialog 3 and clearing both
 * pending fields, it copies only the title and description. It blanks the other info fields and
 * resets the scroll to zero.
 */
package com.mivorio.dev842139.app999799;

final class Audio557106_ResetRunnable implements Runnable {
    final Audio557078 owner;
    final AudioItem item;

    Audio557106_ResetRunnable(Audio557078 audio557078, AudioItem audioitem) {
        owner = audio557078;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
