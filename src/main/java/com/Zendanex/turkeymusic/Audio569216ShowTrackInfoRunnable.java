package com.Zendanex.turkeymusic;

final class Audio569216ShowTrackInfoRunnable implements Runnable {
	final Audio569216 outer;
	final AudioItem item;

	Audio569216ShowTrackInfoRunnable(Audio569216 audio569216OuterClass, AudioItem audio) {
		outer = audio569216OuterClass;
		item = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearDetailTask();
		outer.clearDetailItem();

		// Details come from the item alone. The other fields are blanked so no earlier track's
		// values remain.
		outer.detailTitle = item.title;
		outer.detailArtist = "";
		outer.detailAlbum = "";
		outer.detailYear = "";
		outer.detailComment = "";
		outer.detailPath = item.description;

		outer.resetDetailScroll();

		outer.showingDetails = true;
		outer.showDialog(2);
	}
}
