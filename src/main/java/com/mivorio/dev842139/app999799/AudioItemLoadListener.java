/*
 * Routes CacheLookupTask results for one AudioItem to its owner, where a successful lookup shows
 * that item's track info.
 */
package com.mivorio.dev842139.app999799;

/**
 * Passes CacheLookupTask results for one item back to its owner.
 */
final class AudioItemLoadListener implements CacheLookupTask.ItemLoadListener {
	final Audio557078 owner;
	final AudioItem item;
	
	AudioItemLoadListener(Audio557078 a_owner, AudioItem a_item) {
		this.owner = a_owner;
		this.item = a_item;
	}
	
	
	@Override
	public final void onLoaded(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}


	@Override
	public final void onError(String error_detail, int error_code) {
		// Only error codes -3 and -1 store their detail in lastBadHtml; any other error is
		// dropped.
		if ( error_code == -3
				|| error_code == -1 ) {
			owner.lastBadHtml = error_detail;
		}
	}
}
