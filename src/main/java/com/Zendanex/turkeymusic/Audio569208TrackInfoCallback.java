package com.Zendanex.turkeymusic;

/**
 * Replaces dialog 3 with dialog 2 showing the fetched track info. The html is rebuilt only after
 * every field is set.
 */
final class Audio569208TrackInfoCallback implements TrackInfoListener {
  final Audio569208 assoc;

  final AudioItem item;

  Audio569208TrackInfoCallback(Audio569208 assoc, AudioItem item) {
    this.assoc = assoc;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    assoc.removeDialog(3);

    assoc.resetShowingTrackInfo();
    assoc.trackInfoTitle = item.title;

    // A null result still opens the dialog, with only title and description filled.
    if (trackInfo != null) {
      assoc.trackInfoArtist = trackInfo.artist;
      assoc.trackInfoAlbum = trackInfo.album;
      assoc.trackInfoYear = trackInfo.year;
    }
    else {
      assoc.trackInfoArtist = "";
      assoc.trackInfoAlbum = "";
      assoc.trackInfoYear = "";
    }
    assoc.trackInfoShoutcast = "";
    assoc.trackInfoDescription = item.description;
    assoc.updateTrackInfoHtml();
    assoc.showingTrackInfo = true;
    assoc.setTrackInfoDialogButtons();   
    assoc.showDialog(2);
  }
}
