package com.Zendanex.turkeymusic;

/**
 * Failure path: opens the same dialog 2 as a successful load, but with only title and description.
 * Unlike Audio569208TrackInfoCallback, beforeShowTrackInfoDialog runs before the fields are set.
 */
final class Audio569208ShowTrackInfoRunnable implements Runnable {
  final Audio569208 screen;
  
  final AudioItem item;
  
  Audio569208ShowTrackInfoRunnable(Audio569208 screen, AudioItem item) {
    this.screen = screen;
    this.item = item;
  }
  
  @Override
  public final void run() {
    screen.removeDialog(3);
    screen.finishTrackInfoFetch();
    screen.beforeShowTrackInfoDialog();
    screen.trackInfoTitle = item.title;
    screen.trackInfoArtist = "";
    screen.trackInfoAlbum = "";
    screen.trackInfoYear = "";
    screen.trackInfoShoutcast = "";
    screen.trackInfoDescription = item.description;
    screen.onTrackInfoFieldsSet();
    screen.showingTrackInfo = true;
    screen.showDialog(2);
  }
}
