package com.mivorio.dev842139.app999799;

/**
   * Fills the details of an AudioItem from the received TrackInfo and shows the details dialog. */
final class Audio557106$17 implements MetadataListener {
    final Audio557078 owner;
    final AudioItem val$item;

    Audio557106$17(Audio557078 this$0, AudioItem val$audioitem) {
           owner = this$0;
           val$item = val$audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the details.
        owner.removeDialog(3);
        Audio557078.access$5300(owner);
        owner.trackInfoTitle = val$item.title;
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
        owner.trackInfoDescription = val$item.description;
        Audio557078.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio557078.access$5500(owner);
        owner.showDialog(2);
    }
}
