/*
 * Runs when track info arrives for one item: it closes dialog 3, fills the screen's track-info
 * fields from the result and opens dialog 2.
 */
package com.Zendanex.turkeymusic;

/**
 * Replaces dialog 3 with dialog 2 showing the fetched track info. onTrackInfoFieldsSet runs only
 * after every field is set.
 */
final class Audio569208TrackInfoCallback implements TrackInfoListener {
  final Audio569208 screen;

  final AudioItem item;

  Audio569208TrackInfoCallback(Audio569208 screen, AudioItem item) {
    this.screen = screen;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    screen.removeDialog(3);

    screen.finishTrackInfoFetch();
    screen.trackInfoTitle = item.title;

    // A null result still opens the dialog, with artist, album and year blanked so no value from
    // an earlier item stays on screen.
    if (trackInfo != null) {
      screen.trackInfoArtist = trackInfo.artist;
      screen.trackInfoAlbum = trackInfo.album;
      screen.trackInfoYear = trackInfo.year;
    }
    else {
      screen.trackInfoArtist = "";
      screen.trackInfoAlbum = "";
      screen.trackInfoYear = "";
    }
    screen.trackInfoShoutcast = "";
    screen.trackInfoDescription = item.description;
    screen.onTrackInfoFieldsSet();
    screen.showingTrackInfo = true;
    screen.beforeShowTrackInfoDialog();   
    screen.showDialog(2);
  }
}
