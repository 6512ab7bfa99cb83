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
  public final void onFetchFailed(String lastBadUrl, int statusCode)
  {
    // Only status codes -3 and -1 record the URL on the owner; any other error is dropped.
    if ((statusCode == -3) || (statusCode == -1)) {
      this.owner.lastBadUrl = lastBadUrl;
    }
  }
  
  final Audio569215 owner;
  
  final AudioItem item;
}
