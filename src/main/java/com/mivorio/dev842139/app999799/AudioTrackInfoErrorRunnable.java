/*
 * Closes the owner's dialog 3 and shows the unable_to_get_track_info string as a long toast, using
 * the owner as its Context.
 */
package com.mivorio.dev842139.app999799;

import android.widget.Toast;

final class AudioTrackInfoErrorRunnable implements Runnable {
	final Audio557078 owner;
	
	AudioTrackInfoErrorRunnable(Audio557078 a_owner) {
		this.owner = a_owner;
	}

	
	@Override
	public final void run() {
		owner.removeDialog(3);
				
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();					
	}
}
