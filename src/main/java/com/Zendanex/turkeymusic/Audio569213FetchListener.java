package com.Zendanex.turkeymusic;

/**
 * Receives the stream status fetched for an AudioItem.
 */
final class Audio569213FetchListener implements ItemLoader.FetchListener {
  /**
   * Audio569213 container.
   */
  final com.Zendanex.turkeymusic.Audio569213 outer;
  
  /**
   * The AudioItem we're fetching track data for.
   */
  final AudioItem item;
  
  /**
   * Constructor. Initializes instance variables.
   *
   * @param outer Audio569213 container.
   * @param item The AudioItem we're searching for data.
   */
  Audio569213FetchListener(com.Zendanex.turkeymusic.Audio569213 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onFetched(FetchResult trackData) {
    // Passes the item with its data so the shown info matches the item that was requested.
    outer.showTrackInfo(item, trackData);
  }
  
  @Override
  public final void onFetchFailed(String url, int errorCode) {
    // Only these error codes keep the stream URL.
    switch (errorCode) {
      default:
        break;
      // Only NOT_HTML and NOT_STATUS keep the stream URL in lastBadUrl. Any other code drops it
      // and leaves the previous value in place.
      case ItemLoader.NOT_STATUS:
      case ItemLoader.NOT_HTML:
        outer.lastBadUrl = url;
        break;
    }
  }
}
