/*
 * Fills the owner's track-info fields when a TrackInfo lookup completes, then shows dialog 2.
 * Title and description come from the item; artist, album and year come from the TrackInfo, or
 * become empty strings when it is null, and shoutcast is always cleared.
 */
package com.Zendanex.turkeymusic;

final class Audio569215TrackInfoCallback implements TrackInfoListener
{
  Audio569215TrackInfoCallback(Audio569215 audioScreen, AudioItem item)
  {
    this.item = item;
    this.owner = audioScreen;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.finishTrackInfoTask();
    this.owner.trackInfoTitle = this.item.title;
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
    // All fields are set before resetTrackInfoScroll runs and dialog 2 is shown.
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    this.owner.clearPendingItem();
    this.owner.showDialog(2);
  }
  
  final Audio569215 owner;
  
  final AudioItem item;
}
