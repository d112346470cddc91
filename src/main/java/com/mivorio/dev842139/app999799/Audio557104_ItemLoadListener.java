/*
 * Connects a cache lookup for one item to the activity. The loaded metadata goes to showTrackInfo
 * along with the captured item, while errors can only set lastBadHtml. Both fields are fixed at
 * construction.
 */
package com.mivorio.dev842139.app999799;

/**
 * Passes the load result for its item back to Audio557078.
 */
final class Audio557104_ItemLoadListener implements CacheLookupTask.ItemLoadListener { // Call back for CacheLookupTask.

    final Audio557078 outer;
	final AudioItem item;

    Audio557104_ItemLoadListener(Audio557078 audio557078, AudioItem audioitem) {
        outer = audio557078;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackMetadata loadresult) {
        outer.showTrackInfo(item, loadresult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message; other codes are ignored.
        if(code == -3 || code == -1)
            outer.lastBadHtml = message;
    }
}
