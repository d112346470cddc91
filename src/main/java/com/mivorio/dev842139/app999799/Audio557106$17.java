package com.mivorio.dev842139.app999799;

/**
   * Fills the details of an AudioItem from the received TrackInfo and shows the details dialog. */
final class Audio557106$17 implements MetadataListener {
    final Audio557106 owner;
    final AudioItem val$item;

    Audio557106$17(Audio557106 this$0, AudioItem val$audioitem) {
           owner = this$0;
           val$item = val$audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown with the details.
        owner.removeDialog(3);
        Audio557106.access$5300(owner);
        owner.detailsTitle = val$item.title;
        if (trackinfo != null) {
            owner.detailsArtist = trackinfo.artist;
            owner.detailsAlbum = trackinfo.album;
            owner.detailsGenre = trackinfo.genre;
        } else {
            owner.detailsArtist = "";
            owner.detailsAlbum = "";
            owner.detailsGenre = "";
        }
        // The comment is always blank, whether or not track info arrived.
        owner.detailsComment = "";
        owner.detailsDescription = val$item.description;
        Audio557106.access$5100(owner);
        owner.showingDetails = true;
        Audio557106.access$5500(owner);
        owner.showDialog(2);
    }
}
