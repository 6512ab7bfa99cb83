/*
 * Listener that receives a TrackInfo result for one AudioItem and shows it. It removes dialog 3
 * and finishes the task, copies artist, album and year from the result (or empty strings when
 * there is none), adds the item's title and description, and opens dialog 2.
 */
package com.Zendanex.turkeymusic;

final class Audio569212TrackInfoCallback
  implements TrackInfoListener
{
  final Audio569212 audio;
  final AudioItem item;

  Audio569212TrackInfoCallback(Audio569212 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio569212.finishTrackInfoTask(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result is not treated as an error: dialog 2 still opens, with the three fields blank.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Every field is assigned before resetTrackInfoScroll runs and before dialog 2 is shown.
    Audio569212.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    Audio569212.refreshTrackInfoView(this.audio);
    this.audio.showDialog(2);
  }
}
