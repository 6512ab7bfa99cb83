/*
 * Fills the Audio569218 track info fields from the item's title and description, blanks the other
 * fields, then shows the dialog.
 */
package com.Zendanex.turkeymusic;

final class Audio569218ShowTrackInfoRunnable implements Runnable {
	final Audio569218 outer;
	final AudioItem item;

	Audio569218ShowTrackInfoRunnable(final Audio569218 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
        this.outer.resetTrackInfoDialog();
		this.outer.prepareInfoDialog();
		this.outer.infoTitle = item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoShoutcast = "";
		this.outer.infoDescription = item.description;
		// Views refresh only after every field is set, and showingTrackInfo is set before dialog 2
		// opens.
		this.outer.updateInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
