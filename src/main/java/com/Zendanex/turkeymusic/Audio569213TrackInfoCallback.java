package com.Zendanex.turkeymusic;

/**
 * This class receives track info and shows the Track Info dialog.
 */
final class Audio569213TrackInfoCallback implements TrackInfoListener {
  /**
   * Audio569213 container.
   */
  final com.Zendanex.turkeymusic.Audio569213 outer;
  
  /**
   * Item to get info for.
   */
  final AudioItem item;
  
  /**
   * Constructor. Initializes instance variables.
   *
   * @param outer Audio569213 container.
   * @param item The AudioItem to show info for.
   */
  Audio569213TrackInfoCallback(com.Zendanex.turkeymusic.Audio569213 outer, AudioItem item) {
    this.outer = outer;
    this.item  = item;
  }
  
  /**
   * Called with the retrieved track info.
   *
   * @param info The retrieved track info, or null.
   */
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Removes dialog 3 before dialog 2 is filled in and shown.
    outer.removeDialog(3);
    outer.clearPendingFetch();
    
    // Set the values.
    outer.trackInfoTitle       = item.title;
    
    if (info != null) {
      outer.trackInfoArtist    = info.artist;
      outer.trackInfoAlbum     = info.album;
      outer.trackInfoYear      = info.year;
    } else {
      // Without info these fields become empty strings, not null, before dialog 2 reads them.
      outer.trackInfoArtist    = "";
      outer.trackInfoAlbum     = "";
      outer.trackInfoYear      = "";
    }
    
    // Always cleared, so a value left from an earlier item doesn't appear.
    outer.trackInfoShoutcast   = "";
    
    outer.trackInfoDescription = item.description;
    
    // the dialog opens at its top
    outer.resetTrackInfoScroll();
    
    // show the dialog
    outer.showingTrackInfo = true;
    // showingTrackInfo is set before showDialog(2) is called.
    outer.setTrackInfoDialogButtons();
    outer.showDialog(2);
  }
}
