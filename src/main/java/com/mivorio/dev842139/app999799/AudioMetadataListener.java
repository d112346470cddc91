package com.mivorio.dev842139.app999799;

final class AudioMetadataListener implements MetadataListener {
	final Audio557099 owner;
	final AudioItem item;
	
	AudioMetadataListener(Audio557099 a_owner, AudioItem a_item) {
		this.owner = a_owner;
		this.item = a_item;
    }


	@Override
	public final void onMetadata(TrackInfo result) {
		owner.removeDialog(3);
		Audio557099.access$5300(owner);
			
		owner.infoTitle = item.title;
		// A null result clears artist, album and genre to empty strings, not null.
		if ( result != null ) {
			owner.infoArtist = result.artist;
			owner.infoAlbum = result.album;
			owner.infoGenre = result.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		// The comment is always cleared, whatever the metadata holds.
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audio557099.access$5100(owner);

		owner.showingInfo = true;
		Audio557099.access$5500(owner);
		owner.showDialog(2);
	}
}
