package com.mivorio.dev842139.app999799;

final class Audio557106$18 implements Runnable {
    final Audio557078 owner;
    final AudioItem val$item;

    Audio557106$18(Audio557078 this$0, AudioItem audioitem) {
        owner = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio557078.access$5300(owner);
        Audio557078.access$5500(owner);
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        Audio557078.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
