/*
 * Moves the outcome of a metadata probe for one item into the activity and opens dialog 2. Title
 * and description always come from the item. A null info leaves artist, album and year as empty
 * strings rather than null.
 */
package com.mivorio.dev842139.app999799;

/**
   * Fills the details of an AudioItem from the received TrackInfo and shows the details dialog. */
final class Audio557106_MetadataListener implements MetadataListener {
    final Audio557078 owner;
    final AudioItem item;

    Audio557106_MetadataListener(Audio557078 audio557078, AudioItem audioitem) {
           owner = audio557078;
           item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the details.
        owner.removeDialog(3);
        // pendingTask is cleared here and pendingItem just before the dialog opens.
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The comment is always blank, whether or not track info arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each new item opens scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
