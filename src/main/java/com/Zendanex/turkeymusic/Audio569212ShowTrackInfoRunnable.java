/*
 * Runnable that swaps dialog 3 for dialog 2 for one AudioItem, taking the title and description
 * from the item and leaving artist, album, year and shoutcast text empty.
 */
package com.Zendanex.turkeymusic;

final class Audio569212ShowTrackInfoRunnable
  implements Runnable
{
  final Audio569212 audio;
  final AudioItem item;

  Audio569212ShowTrackInfoRunnable(Audio569212 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio569212.finishTrackInfoTask(this.audio);
    // This refresh runs before the fields below are assigned, so it sees the values left over from
    // the previous display.
    Audio569212.refreshTrackInfoView(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The fields are set before resetTrackInfoScroll and showDialog(2).
    Audio569212.resetTrackInfoScroll(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
