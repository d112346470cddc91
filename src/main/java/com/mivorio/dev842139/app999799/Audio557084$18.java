package com.mivorio.dev842139.app999799;

/**
 * Opens dialog 2 with only the track's title and description; every other info field is left
 * empty.
 */
final class Audio557084$18 implements Runnable {
    final Audio557078 this$0;
    final AudioItem val$track;

    Audio557084$18(Audio557078 audio557084, AudioItem audioItem) {
        this.this$0 = audio557084;
        this.val$track = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio557078.access$5300(this.this$0);
        Audio557078.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Audio557078.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
