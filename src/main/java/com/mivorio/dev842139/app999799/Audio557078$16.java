package com.mivorio.dev842139.app999799;

/**
 * Receives the cached metadata lookup for one track of the outer activity.
 */
final class Audio557078$16 implements CacheLookupTask.ItemLoadListener {
    final Audio557078 this$0;
    final AudioItem val$track;

    Audio557078$16(Audio557078 audio557078, AudioItem audioItem) {
        this.this$0 = audio557078;
        this.val$track = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata track_metadata) {
        Audio557078.access$3300(this.this$0, this.val$track, track_metadata);
    }

    @Override
    public final void onError(String result, int statusCode) {
        // Only status codes -3 and -1 keep the result (the stream's uri) in lastBadHtml; every
        // other error is dropped.
        switch (statusCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = result;
        }
    }
}
