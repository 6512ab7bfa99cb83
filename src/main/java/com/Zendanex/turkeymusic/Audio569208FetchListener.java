package com.Zendanex.turkeymusic;

/**
 * Fetch callback that hands a stream's status for one item back to the screen's track-info dialog.
 */
final class Audio569208FetchListener implements ItemLoader.FetchListener {
  Audio569208FetchListener(Audio569208 screen, AudioItem item) {
    this.screen = screen;
    this.item = item;
  }
  final Audio569208 screen;
  
  final AudioItem item;

  @Override
  public final void onFetched(final FetchResult fetchResult) {
    screen.showTrackInfo(item,  fetchResult);
  }

  @Override
  public final void onFetchFailed(final String url, final int code ) {
    // Only NOT_STATUS and NOT_HTML keep the stream URL; any other code is ignored.
    switch (code)
    {
      case ItemLoader.NOT_STATUS:
      case ItemLoader.NOT_HTML:
        screen.lastBadUrl = url;
        break;
    }
  }

}
