/*
 * Connects one item's cache lookup to the activity. A loaded result is passed on with the captured
 * item to showTrackInfo. An error never shows anything here and only updates lastBadHtml.
 */
package com.mivorio.dev842139.app999799;

/**
 * Passes the loaded result of an AudioItem back to the activity and keeps the message of
 * certain errors. */
final class Audio557106_ItemLoadListener implements CacheLookupTask.ItemLoadListener {
    final Audio557078 owner;
    final AudioItem item;

    Audio557106_ItemLoadListener(Audio557078 audio557078, AudioItem audioitem) {
        owner = audio557078;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String base, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml. Other error codes are ignored
        // here.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = base;
        }
    }
}
