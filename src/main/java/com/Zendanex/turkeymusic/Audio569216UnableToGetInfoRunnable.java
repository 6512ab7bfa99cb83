/*
 * Removes dialog 3 on the owner and shows a long toast saying track info could not be fetched.
 */
package com.Zendanex.turkeymusic;

import android.widget.Toast;

final class Audio569216UnableToGetInfoRunnable implements Runnable {
	final Audio569216 owner;

	Audio569216UnableToGetInfoRunnable(Audio569216 audioScreen) {
		owner = audioScreen;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
