package com.Zendanex.turkeymusic;

/**
 * Shows dialog 2 with only the item's title and description; artist, album and year are always
 * blank here.
 */
final class ShowTrackInfoRunnable implements Runnable
{
  ShowTrackInfoRunnable(Audio569215 audioScreen, AudioItem item)
  {
    this.item = item;
    this.owner = audioScreen;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Unlike TrackInfoCallback, access$5500 runs here before the fields are filled.
    Audio569215.access$5300(this.owner);
    Audio569215.access$5500(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio569215.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
  
  final Audio569215 owner;
  
  final AudioItem item;
}
