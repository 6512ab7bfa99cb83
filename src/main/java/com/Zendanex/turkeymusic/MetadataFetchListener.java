package com.Zendanex.turkeymusic;

/**
 * Forwards a metadata fetch outcome for one item to the owning Audio569214.
 */
final class MetadataFetchListener
  implements ItemLoader.FetchListener
{
  final Audio569214 owner;
  final AudioItem item;
  
  MetadataFetchListener(Audio569214 paramAudio569214, AudioItem paramAudioItem)
  {
    this.owner = paramAudio569214;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onFetched(FetchResult paramFetchResult)
  {
    this.owner.showTrackInfo(this.item, paramFetchResult);
  }
  
  @Override
  public final void onFetchFailed(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text. Any other code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.owner.lastBadHtml = paramString;
    }
  }
}
