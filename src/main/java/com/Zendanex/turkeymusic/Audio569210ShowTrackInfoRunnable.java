/*
 * Runnable that swaps dialog 3 for dialog 2 for one AudioItem, taking the title and description
 * from the item and leaving artist, album, year and shoutcast text empty.
 */
package com.Zendanex.turkeymusic;

final class Audio569210ShowTrackInfoRunnable
  implements Runnable
{
  final Audio569210 audio;
  final AudioItem item;

  Audio569210ShowTrackInfoRunnable(Audio569210 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio569210.endTrackInfoFetch(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The fields are set before showDialog(2), whose onPrepareDialog reads them.
    Audio569210.resetTrackInfoScroll(this.audio);
    // The flag is set before refreshTrackInfoView and showDialog(2), so both run with it already
    // true.
    this.audio.showingTrackInfo = true;
    Audio569210.refreshTrackInfoView(this.audio);
    this.audio.showDialog(2);
  }
}
