/*
 * Shows one AudioItem's track info from only its own title and description, with no looked-up
 * metadata, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev842139.app999799;

final class AudioResetRunnable implements Runnable {
	final Audio557078 owner;
	final AudioItem item;
	
	AudioResetRunnable(Audio557078 a_owner, AudioItem a_item) {
		this.owner = a_owner;
		this.item = a_item;
	}

	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.pendingTask = null;
		owner.pendingItem = null;
		
		owner.trackInfoTitle = item.title;
		// Fields the item cannot supply become empty, so no earlier item's values remain.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
