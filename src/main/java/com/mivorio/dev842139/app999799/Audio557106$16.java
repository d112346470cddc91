package com.mivorio.dev842139.app999799;

/**
 * Passes the loaded result of an AudioItem back to the activity and keeps the message of
 * certain errors. */
final class Audio557106$16 implements CacheLookupTask.ItemLoadListener {
    final Audio557078 owner;
    final AudioItem val$item;

    Audio557106$16(Audio557078 this$0, AudioItem audioitem) {
        owner = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata result) {
        Audio557078.access$3300(owner, val$item, result);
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
