package com.mivorio.dev842139.app999799;

/**
 * Passes the loaded result of an AudioItem back to the activity and keeps the message of
 * certain errors. */
final class Audio557106$16 implements ItemLoader.ItemLoadListener {
    final Audio557106 owner;
    final AudioItem val$item;

    Audio557106$16(Audio557106 this$0, AudioItem audioitem) {
        owner = this$0;
        val$item = audioitem;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audio557106.access$3300(owner, val$item, result);
    }

    @Override
    public final void onError(String base, int code) {
        // Only codes -3 and -1 keep the message in errorMessage. Other error codes are ignored
        // here.
        if (code == -3 || code == -1) {
            owner.errorMessage = base;
        }
    }
}
