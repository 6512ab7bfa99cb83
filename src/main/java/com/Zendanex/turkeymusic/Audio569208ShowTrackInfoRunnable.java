package com.Zendanex.turkeymusic;

/**
 * Failure path: opens the same dialog 2 as a successful load, but with only title and description.
 * Unlike the load action, buttons are set before the fields.
 */
final class Audio569208ShowTrackInfoRunnable implements Runnable {
  final Audio569208 assoc;
  
  final AudioItem item;
  
  Audio569208ShowTrackInfoRunnable(Audio569208 assoc, AudioItem item) {
    this.assoc = assoc;
    this.item = item;
  }
  
  @Override
  public final void run() {
    assoc.removeDialog(3);
    assoc.resetShowingTrackInfo();
    assoc.setTrackInfoDialogButtons();
    assoc.trackInfoTitle = item.title;
    assoc.trackInfoArtist = "";
    assoc.trackInfoAlbum = "";
    assoc.trackInfoYear = "";
    assoc.trackInfoShoutcast = "";
    assoc.trackInfoDescription = item.description;
    assoc.updateTrackInfoHtml();
    assoc.showingTrackInfo = true;
    assoc.showDialog(2);
  }
}
