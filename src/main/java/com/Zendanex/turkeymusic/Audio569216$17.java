package com.Zendanex.turkeymusic;

final class Audio569216$17 implements TrackInfoListener {
	final Audio569216 outer;
	final AudioItem item;

	Audio569216$17(Audio569216 audio569216OuterClass, AudioItem audio) {
		outer = audio569216OuterClass;
		item = audio;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 opens.
		outer.removeDialog(3);
		Audio569216.access$5300(outer);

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
		outer.detailPath = item.path;

		Audio569216.access$5100(outer);

		outer.showingDetails = true;
		Audio569216.access$5500(outer);
		outer.showDialog(2);
	}
}
