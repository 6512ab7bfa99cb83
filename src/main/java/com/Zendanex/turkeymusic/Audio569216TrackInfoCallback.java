/*
 * Receives track info for one item and opens dialog 2 after removing dialog 3. Title and
 * description come from the item, and artist, album and year come from info.
 */
package com.Zendanex.turkeymusic;

final class Audio569216TrackInfoCallback implements TrackInfoListener {
	final Audio569216 owner;
	final AudioItem item;

	Audio569216TrackInfoCallback(Audio569216 audioScreen, AudioItem audioItem) {
		owner = audioScreen;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.finishTrackInfoTask();

		owner.trackInfoTitle = item.title;
		// A null info blanks artist, album and year so no earlier track's values remain.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
