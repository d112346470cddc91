/*
 * Opens dialog 2 for one item with no probed metadata. Dialog 3 is removed, both pending fields
 * are cleared and the title and description come from the item. Every other text field is set to
 * an empty string, with the scroll at zero.
 */
package com.mivorio.dev842139.app999799;

final class Audio557104_ResetRunnable implements Runnable {

    final Audio557078 outer;
	final AudioItem item;

    Audio557104_ResetRunnable(Audio557078 audio557078, AudioItem audioitem) {
        outer = audio557078;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.pendingItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
