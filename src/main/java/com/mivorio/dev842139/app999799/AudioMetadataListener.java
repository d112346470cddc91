/*
 * Takes track info for one AudioItem, clears the owner's pending task and item, fills the owner's
 * trackInfo fields, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev842139.app999799;

final class AudioMetadataListener implements MetadataListener {
	final Audio557078 owner;
	final AudioItem item;
	
	AudioMetadataListener(Audio557078 a_owner, AudioItem a_item) {
		this.owner = a_owner;
		this.item = a_item;
    }


	@Override
	public final void onInfo(TrackInfo result) {
		owner.removeDialog(3);
		owner.pendingTask = null;
			
		owner.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, not null, while title and
		// description always come from the item.
		if ( result != null ) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.genre;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
