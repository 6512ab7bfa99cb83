/*
 * Takes the result of a track-info lookup for one item and fills the owner's info fields, then
 * opens dialog 2. Title and description come from the item; artist, album and year come from the
 * info.
 */
package com.Zendanex.turkeymusic;

final class Audio569218TrackInfoCallback implements TrackInfoListener {
	final Audio569218 outer;
	final AudioItem item;

	Audio569218TrackInfoCallback(final Audio569218 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.outer.removeDialog(3);
		this.outer.resetTrackInfoDialog();

		this.outer.infoTitle = this.item.title;

		if (info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoYear = info.year;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}

		// Always cleared for this path.
		this.outer.infoShoutcast = "";

		this.outer.infoDescription = item.description;

		this.outer.updateInfoViews();

		this.outer.showingTrackInfo = true;
		// This path prepares the dialog after the fields and views are set.
		this.outer.prepareInfoDialog();
		this.outer.showDialog(2);
	}
}
