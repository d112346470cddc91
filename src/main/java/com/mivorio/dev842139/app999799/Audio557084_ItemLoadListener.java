/*
 * Returns one track's cache lookup result to Audio557078. Success calls showTrackInfo with the
 * track captured at construction. Errors show nothing and only store their text in lastBadHtml for
 * the two codes matched below, whose cases fall through to one assignment.
 */
package com.mivorio.dev842139.app999799;

/**
 * Receives the cached metadata lookup for one track of the outer activity.
 */
final class Audio557084_ItemLoadListener implements CacheLookupTask.ItemLoadListener {
    final Audio557078 owner;
    final AudioItem track;

    Audio557084_ItemLoadListener(Audio557078 audio557078, AudioItem audioItem) {
        this.owner = audio557078;
        this.track = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata track_metadata) {
        this.owner.showTrackInfo(this.track, track_metadata);
    }

    @Override
    public final void onError(String result, int statusCode) {
        // Only status codes -3 and -1 keep the response text in lastBadHtml; every other error is
        // dropped.
        switch (statusCode) {
            case -3:
            case -1:
                this.owner.lastBadHtml = result;
        }
    }
}
