package com.mivorio.dev842139.app999799;

final class Audio557104$17 implements MetadataListener {

    final Audio557104 outer;
	final AudioItem item;

    Audio557104$17(Audio557104 audio557104, AudioItem audioitem) {
        outer = audio557104;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio557104.access$5300(outer);
        outer.infoTitle = item.title;
        if(trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
		outer.infoUrl = item.url;
        Audio557104.access$5100(outer);
        // Set before showDialog(2) so the flag is already true when dialog 2 opens.
        outer.infoDialogShown = true;
        Audio557104.access$5500(outer);
        outer.showDialog(2);
    }
}
