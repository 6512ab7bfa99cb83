package com.Zendanex.turkeymusic;

final class Audio569216TrackInfoCallback implements TrackInfoListener {
	final Audio569216 outer;
	final AudioItem item;

	Audio569216TrackInfoCallback(Audio569216 audio569216OuterClass, AudioItem audio) {
		outer = audio569216OuterClass;
		item = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 opens.
		outer.removeDialog(3);
		outer.clearDetailTask();

		outer.detailTitle = item.title;
		// A null info blanks artist, album and year, so values from an earlier track are never
		// shown.
		if (info != null) {
			outer.detailArtist = info.artist;
			outer.detailAlbum = info.album;
			outer.detailYear = info.year;
		} else {
			outer.detailArtist = "";
			outer.detailAlbum = "";
			outer.detailYear = "";
		}
		outer.detailComment = "";
		outer.detailPath = item.description;

		outer.resetDetailScroll();

		outer.showingDetails = true;
		outer.clearDetailItem();
		outer.showDialog(2);
	}
}
