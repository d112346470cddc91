package com.mivorio.dev842139.app999799;

/**
 * When metadata arrives, this removes dialog 3, fills the outer activity's track info fields and
 * shows dialog 2.
 */
final class Audio557084$17 implements MetadataListener {
    final Audio557078 this$0;
    final AudioItem val$track;

    Audio557084$17(Audio557078 audio557084, AudioItem audioItem) {
        this.this$0 = audio557084;
        this.val$track = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo track_info) {
        this.this$0.removeDialog(3);
        Audio557078.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$track.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings
        // rather than null.
        if (track_info != null) {
            this.this$0.trackInfoArtist = track_info.artist;
            this.this$0.trackInfoAlbum = track_info.album;
            this.this$0.trackInfoYear = track_info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$track.description;
        Audio557078.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio557078.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
