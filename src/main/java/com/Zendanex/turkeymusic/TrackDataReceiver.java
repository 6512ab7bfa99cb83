package com.Zendanex.turkeymusic;

/**
 * Receives the result of fetching track data for an AudioItem.
 */
final class TrackDataReceiver implements ItemLoader.FetchListener {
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
  TrackDataReceiver(com.Zendanex.turkeymusic.Audio569213 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onFetched(FetchResult trackData) {
    // Passes the item with its data so the shown info matches the item that was requested.
    outer.showTrackInfo(item, trackData);
  }
  
  @Override
  public final void onFetchFailed(String html, int errorCode) {
    // Only these error codes keep the returned text.
    switch (errorCode) {
      default:
        break;
      // Only codes -1 and -3 keep the returned text in lastBadHtml. Any other code drops it and
      // leaves the previous value in place.
      case -3:
      case -1:
        outer.lastBadHtml = html;
        break;
    }
  }
}
