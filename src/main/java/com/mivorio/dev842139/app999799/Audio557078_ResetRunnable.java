/*
 * Shows the info dialog for one track without looked-up metadata. Like the metadata listener, it
 * removes dialog 3 first and clears pendingTask and pendingItem, but artist, album and year are
 * always empty strings here.
 */
package com.mivorio.dev842139.app999799;

/**
 * Opens dialog 2 with only the track's title and description; every other info field is left
 * empty.
 */
final class Audio557078_ResetRunnable implements Runnable {
    final Audio557078 owner;
    final AudioItem track;

    Audio557078_ResetRunnable(Audio557078 audio557078, AudioItem audioItem) {
        this.owner = audio557078;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.pendingItem = null;
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        // The scroll goes back to the top so the dialog does not open at an earlier track's
        // offset.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
