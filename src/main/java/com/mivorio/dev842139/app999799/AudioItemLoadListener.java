package com.mivorio.dev842139.app999799;

/**
 * Passes TrackLoader results for one item back to its owner.
 */
final class AudioItemLoadListener implements TrackLoader.ItemLoadListener {
	final Audio557099 owner;
	final AudioItem item;
	
	AudioItemLoadListener(Audio557099 a_owner, AudioItem a_item) {
		this.owner = a_owner;
		this.item = a_item;
	}
	
	
	@Override
	public final void onLoaded(LoadResult result) {
		Audio557099.access$3300(owner, item, result);
	}


	@Override
	public final void onError(String error_detail, int error_code) {
		// Only error codes -3 and -1 record the detail; other codes are ignored.
		if ( error_code == -3
				|| error_code == -1 ) {
			owner.errorDetail = error_detail;
		}
	}
}
