package com.Zendanex.turkeymusic;

final class TrackInfoCallback
  implements TrackInfoListener
{
  final Audio569214 owner;
  final AudioItem item;
  
  TrackInfoCallback(Audio569214 paramAudio569214, AudioItem paramAudioItem)
  {
    this.owner = paramAudio569214;
    this.item = paramAudioItem;
  }
  
  /**
   * All track fields are set before showDialog(2), so the dialog reads the current item's values.
   * Dialog 3 is removed first.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.stopTitleBlink();
    this.owner.trackInfoTitle = this.item.title;
    // Without fetched info, the fields are blanked so no values from a previous track remain.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.refreshTrackInfoView();
    this.owner.showDialog(2);
  }
}
