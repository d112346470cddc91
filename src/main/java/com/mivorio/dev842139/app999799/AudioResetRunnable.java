package com.mivorio.dev842139.app999799;

final class AudioResetRunnable implements Runnable {
	final Audio557099 owner;
	final AudioItem item;
	
	AudioResetRunnable(Audio557099 a_owner, AudioItem a_item) {
		this.owner = a_owner;
		this.item = a_item;
	}

	
	@Override
	public final void run() {
		// Like AudioMetadataListener, but every tag is blanked so values from an earlier item do
		// not carry over.
		owner.removeDialog(3);
		Audio557099.access$5300(owner);
		Audio557099.access$5500(owner);
		
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audio557099.access$5100(owner);

		owner.showingInfo = true;
		owner.showDialog(2);
	}
}
