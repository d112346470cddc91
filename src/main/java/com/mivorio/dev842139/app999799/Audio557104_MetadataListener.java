/*
 * Applies a probe's TrackInfo for one item to the activity's track info fields and opens dialog 2
 * after removing dialog 3. A null info leaves artist, album and year as empty strings. Title and
 * description always come from the item, and both pending fields are cleared.
 */
package com.mivorio.dev842139.app999799;

final class Audio557104_MetadataListener implements MetadataListener {

    final Audio557078 outer;
	final AudioItem item;

    Audio557104_MetadataListener(Audio557078 audio557078, AudioItem audioitem) {
        outer = audio557078;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.pendingTask = null;
        outer.trackInfoTitle = item.title;
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.genre;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Reset on every call, so no earlier track's value shows.
        outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        // Set before showDialog(2) so the flag is already true when dialog 2 opens.
        outer.showingTrackInfo = true;
        outer.pendingItem = null;
        outer.showDialog(2);
    }
}
