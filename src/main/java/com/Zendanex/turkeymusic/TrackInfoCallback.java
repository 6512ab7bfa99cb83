package com.Zendanex.turkeymusic;

final class TrackInfoCallback
  implements TrackInfoListener
{
  final Audio569214 owner;
  final AudioItem item;
  
  TrackInfoCallback(Audio569214 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  /**
   * All track fields are set before the info dialog is shown, so it reads the current item's
   * values. The progress dialog is removed first.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(Audio569214.DIALOG_GET_TRACK_INFO);
    this.owner.stopBlink();
    this.owner.trackInfoTitle = this.item.title;
    // Without fetched info, the fields are blanked so no values from a previous track remain.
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
    this.owner.finishTrackInfoFetch();
    this.owner.showingTrackInfo = true;
    this.owner.refreshTrackInfoView();
    this.owner.showDialog(Audio569214.DIALOG_TRACK_INFO);
  }
}
