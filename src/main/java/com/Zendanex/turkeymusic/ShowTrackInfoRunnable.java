/*
 * Shows the track info dialog from the item alone: drops the progress dialog and blinking, keeps
 * the item's title and description, blanks artist, album, year and shoutcast, then marks info as
 * showing and opens it.
 */
package com.Zendanex.turkeymusic;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio569214 owner;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio569214 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(Audio569214.DIALOG_GET_TRACK_INFO);
    this.owner.stopBlink();
    this.owner.refreshTrackInfoView();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.finishTrackInfoFetch();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(Audio569214.DIALOG_TRACK_INFO);
  }
}
