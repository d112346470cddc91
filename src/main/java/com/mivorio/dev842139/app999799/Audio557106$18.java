package com.mivorio.dev842139.app999799;

final class Audio557106$18 implements Runnable {
    final Audio557106 owner;
    final AudioItem val$item;

    Audio557106$18(Audio557106 this$0, AudioItem audioitem) {
        owner = this$0;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio557106.access$5300(owner);
        Audio557106.access$5500(owner);
        owner.detailsTitle = val$item.title;
        owner.detailsArtist = "";
        owner.detailsAlbum = "";
        owner.detailsGenre = "";
        owner.detailsComment = "";
        owner.detailsDescription = val$item.description;
        Audio557106.access$5100(owner);
        owner.showingDetails = true;
        owner.showDialog(2);
    }
}
