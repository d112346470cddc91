package com.mivorio.dev842139.app999799;

final class Audio557104$17 implements MetadataListener {

    final Audio557078 outer;
	final AudioItem item;

    Audio557104$17(Audio557078 audio557104, AudioItem audioitem) {
        outer = audio557104;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio557078.access$5300(outer);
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
        outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
        Audio557078.access$5100(outer);
        // Set before showDialog(2) so the flag is already true when dialog 2 opens.
        outer.showingTrackInfo = true;
        Audio557078.access$5500(outer);
        outer.showDialog(2);
    }
}
