/*
 * Shows the track info dialog for an item from its own title and description alone: it removes
 * dialog 3, ends the pending track-info task, blanks artist, album, year and shoutcast, and then
 * shows dialog 2.
 */
package com.Zendanex.turkeymusic;

final class Audio569215ShowTrackInfoRunnable implements Runnable
{
  Audio569215ShowTrackInfoRunnable(Audio569215 audioScreen, AudioItem item)
  {
    this.item = item;
    this.owner = audioScreen;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Unlike Audio569215TrackInfoCallback, clearPendingItem runs here before the fields are filled.
    this.owner.finishTrackInfoTask();
    this.owner.clearPendingItem();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
  
  final Audio569215 owner;
  
  final AudioItem item;
}
