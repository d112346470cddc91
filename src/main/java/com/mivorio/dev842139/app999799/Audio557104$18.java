package com.mivorio.dev842139.app999799;

final class Audio557104$18 implements Runnable {

    final Audio557104 outer;
	final AudioItem item;

    Audio557104$18(Audio557104 audio557104, AudioItem audioitem) {
        outer = audio557104;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio557104.access$5300(outer);
        Audio557104.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio557104.access$5100(outer);
        outer.infoDialogShown = true;
        outer.showDialog(2);
    }
}
