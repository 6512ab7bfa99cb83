package com.Zendanex.turkeymusic;

import android.widget.Toast;

final class Audio569216UnableToGetInfoRunnable implements Runnable {
	final Audio569216 outer;

	Audio569216UnableToGetInfoRunnable(Audio569216 audio569216OuterClass) {
		outer = audio569216OuterClass;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed first so it does not stay open behind the toast.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
