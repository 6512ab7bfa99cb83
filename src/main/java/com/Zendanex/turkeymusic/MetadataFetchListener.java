package com.Zendanex.turkeymusic;

/**
 * Forwards a metadata fetch outcome for one item to the owning Audio569214.
 */
final class MetadataFetchListener
  implements ItemLoader.FetchListener
{
  final Audio569214 owner;
  final AudioItem item;
  
  MetadataFetchListener(Audio569214 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onFetched(FetchResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onFetchFailed(String url, int errorCode)
  {
    // Only NOT_STATUS and NOT_HTML keep the stream URL. Any other code is ignored.
    if ((errorCode == ItemLoader.NOT_STATUS) || (errorCode == ItemLoader.NOT_HTML)) {
      this.owner.lastBadUrl = url;
    }
  }
}
