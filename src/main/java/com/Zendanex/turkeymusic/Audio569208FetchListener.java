package com.Zendanex.turkeymusic;

/**
 * Fetch callback that hands results for one item back to the activity.
 */
final class Audio569208FetchListener implements ItemLoader.FetchListener {
  Audio569208FetchListener(Audio569208 assoc, AudioItem item) {
    this.assoc = assoc;
    this.item = item;
  }
  final Audio569208 assoc;
  
  final AudioItem item;

  @Override
  public final void onFetched(final FetchResult fetchResult) {
    assoc.showTrackInfo(item,  fetchResult);
  }

  @Override
  public final void onFetchFailed(final String html, final int contentPlaylistTypeBadContent ) {
    // Only codes -3 and -1 keep the HTML; any other code is ignored.
    switch (contentPlaylistTypeBadContent)
    {
      case -3:
      case -1:
        assoc.lastBadHtml = html;
        break;
    }
  }

}
