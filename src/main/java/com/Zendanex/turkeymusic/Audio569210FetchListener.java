package com.Zendanex.turkeymusic;

final class Audio569210FetchListener
  implements ItemLoader.FetchListener
{
  final Audio569210 audio;
  final AudioItem item;

  Audio569210FetchListener(Audio569210 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onFetched(FetchResult result)
  {
    Audio569210.showTrackInfo(this.audio, this.item, result);
  }

  @Override
  public final void onFetchFailed(String url, int code)
  {
    // Only NOT_STATUS and NOT_HTML record the stream URL
    switch (code)
    {
    default:
      return;
    case ItemLoader.NOT_STATUS:
    case ItemLoader.NOT_HTML:
    }
    // Reached only by falling through from NOT_STATUS and NOT_HTML; any other failure code returns
    // and leaves lastBadUrl as it was.
    this.audio.lastBadUrl = url;
  }
}
