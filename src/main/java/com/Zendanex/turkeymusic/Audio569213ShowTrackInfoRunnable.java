package com.Zendanex.turkeymusic;

/**
 * Shows the Track Info dialog with only the item's own title and description.
 */
final class Audio569213ShowTrackInfoRunnable implements Runnable {
  /**
   * Audio569213 container.
   */
  final Audio569213 outer;
  
  /**
   * Item to get info for.
   */
  final AudioItem item;
  
  /**
   * Constructor. Initializes instance variables.
   *
   * @param outer Audio569213 container.
   * @param item  The AudioItem to show info for.
   */
  Audio569213ShowTrackInfoRunnable(Audio569213 outer, AudioItem item) {
    this.outer = outer;
    this.item  = item;
  }
  
  @Override
  public void run() {
    outer.removeDialog(3);
    outer.clearPendingFetch();
    outer.setTrackInfoDialogButtons();
    
    // Set the values.
    outer.trackInfoTitle       = item.title;
    
    // No info was fetched, so these fields are cleared to keep values from an earlier item out of
    // the dialog.
    outer.trackInfoArtist      = "";
    outer.trackInfoAlbum       = "";
    outer.trackInfoYear        = "";
    outer.trackInfoShoutcast   = "";
    
    outer.trackInfoDescription = item.description;
    
    // the dialog opens scrolled to the top
    outer.resetTrackInfoScroll();
    // Set before showDialog(2).
    outer.showingTrackInfo = true;
    
    // show the dialog
    outer.showDialog(2);
  }
}
