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
  public final void onFetchFailed(String html, int code)
  {
    // Only the -3 and -1 codes keep the received page
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    // Reached only by falling through from -3 and -1; any other failure code returns and leaves
    // lastBadHtml as it was.
    this.audio.lastBadHtml = html;
  }
}
