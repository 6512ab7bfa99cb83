package com.Zendanex.turkeymusic;

final class Audio569212FetchListener
  implements ItemLoader.FetchListener
{
  final Audio569212 audio;
  final AudioItem item;

  Audio569212FetchListener(Audio569212 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onFetched(FetchResult result)
  {
    Audio569212.showTrackInfo(this.audio, this.item, result);
  }

  @Override
  public final void onFetchFailed(String url, int code)
  {
    // Only the -3 and -1 codes keep the stream URL
    switch (code)
    {
    default:
      return;
    case ItemLoader.NOT_STATUS:
    case ItemLoader.NOT_HTML:
    }
    // Reached only by falling through from -3 and -1; any other failure code returns and leaves
    // lastBadUrl as it was.
    this.audio.lastBadUrl = url;
  }
}
