package com.mivorio.dev842139.app999799;

final class Audio557104$18 implements Runnable {

    final Audio557078 outer;
	final AudioItem item;

    Audio557104$18(Audio557078 audio557104, AudioItem audioitem) {
        outer = audio557104;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio557078.access$5300(outer);
        Audio557078.access$5500(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio557078.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
