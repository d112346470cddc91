/*
 * Turns the result of a metadata probe for one track into the activity's track info fields and
 * opens the info dialog. The title and description always come from the captured AudioItem; only
 * artist, album and year depend on the info.
 */
package com.mivorio.dev842139.app999799;

/**
 * When metadata arrives, this removes dialog 3, fills the outer activity's track info fields and
 * shows dialog 2.
 */
final class Audio557078_MetadataListener implements MetadataListener {
    final Audio557078 owner;
    final AudioItem track;

    Audio557078_MetadataListener(Audio557078 audio557078, AudioItem audioItem) {
        this.owner = audio557078;
        this.track = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo track_info) {
        this.owner.removeDialog(3);
        this.owner.pendingTask = null;
        this.owner.trackInfoTitle = this.track.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (track_info != null) {
            this.owner.trackInfoArtist = track_info.artist;
            this.owner.trackInfoAlbum = track_info.album;
            this.owner.trackInfoYear = track_info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Cleared on every call, so nothing from an earlier track carries over.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.track.description;
        // Each newly shown track starts scrolled to the top.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.pendingItem = null;
        // Every field is written before showDialog(2), so the dialog is built from this track's
        // values.
        this.owner.showDialog(2);
    }
}
