package com.mivorio.dev842139.app999799;

/**
 * Passes the load result for its item back to Audio557078.
 */
final class Audio557104$16 implements CacheLookupTask.ItemLoadListener { // Call back for CacheLookupTask.

    final Audio557078 outer;
	final AudioItem item;

    Audio557104$16(Audio557078 audio557104, AudioItem audioitem) {
        outer = audio557104;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata loadresult) {
        Audio557078.access$3300(outer, item, loadresult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 record the message; other codes are ignored.
        if(i == -3 || i == -1)
            outer.lastBadHtml = s;
    }
}
