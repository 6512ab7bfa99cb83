package com.Zendanex.turkeymusic;

/**
 * Shows the track dialog with the item's own title and description only. Fields from any earlier
 * fetch are cleared.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  final Audio569214 owner;
  final AudioItem item;
  
  ShowTrackInfoRunnable(Audio569214 paramAudio569214, AudioItem paramAudioItem)
  {
    this.owner = paramAudio569214;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.stopTitleBlink();
    this.owner.refreshTrackInfoView();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
