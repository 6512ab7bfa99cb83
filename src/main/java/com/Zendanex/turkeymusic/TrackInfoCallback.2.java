package com.Zendanex.turkeymusic;

/**
 * Fills the owner's track info fields from a lookup result, then shows dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener
{
  TrackInfoCallback(Audio569215 audioScreen, AudioItem item)
  {
    this.item = item;
    this.owner = audioScreen;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio569215.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null result blanks artist, album and year so values from an earlier item never remain.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // All fields are set before access$5100 runs and dialog 2 is shown.
    Audio569215.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio569215.access$5500(this.owner);
    this.owner.showDialog(2);
  }
  
  final Audio569215 owner;
  
  final AudioItem item;
}
