/*
 * Tells the user with a long toast that track info could not be fetched for the owner screen.
 */
package com.Zendanex.turkeymusic;

import android.widget.Toast;

final class Audio569218UnableToGetInfoRunnable implements Runnable {
	final Audio569218 outer;

	Audio569218UnableToGetInfoRunnable(final Audio569218 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		// Removes dialog 3 before the long toast is shown.
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
