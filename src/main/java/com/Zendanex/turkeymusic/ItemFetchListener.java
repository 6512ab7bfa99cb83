package com.Zendanex.turkeymusic;

/**
 * Passes fetched results back to its screen for the item given at construction.
 */
final class ItemFetchListener implements ItemLoader.FetchListener
{
  ItemFetchListener(Audio569215 audioScreen, AudioItem item)
  {
    this.item = item;
    this.owner = audioScreen;
  }

  @Override
  public final void onFetched(FetchResult fetchResult)
  {
    this.owner.showTrackInfo(this.item, fetchResult);
  }

  @Override
  public final void onFetchFailed(String url, int failCode)
  {
    // Only codes NOT_STATUS and NOT_HTML record the URL on the owner; any other error is dropped.
    if ((failCode == ItemLoader.NOT_STATUS) || (failCode == ItemLoader.NOT_HTML)) {
      this.owner.lastBadUrl = url;
    }
  }
  
  final Audio569215 owner;
  
  final AudioItem item;
}
