package com.Zendanex.turkeymusic;

final class Audio569216ShowTrackInfoRunnable implements Runnable {
	final Audio569216 owner;
	final AudioItem item;

	Audio569216ShowTrackInfoRunnable(Audio569216 audioScreen, AudioItem audioItem) {
		owner = audioScreen;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoTask();
		owner.clearPendingItem();

		// Track info comes from the item alone. The other fields are blanked so no earlier track's
		// values remain.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
