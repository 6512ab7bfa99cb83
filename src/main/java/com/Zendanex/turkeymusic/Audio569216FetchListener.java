package com.Zendanex.turkeymusic;

final class Audio569216FetchListener implements ItemLoader.FetchListener {
	final Audio569216 owner;
	final AudioItem item;

	Audio569216FetchListener(Audio569216 audioScreen, AudioItem audioItem) {
		owner = audioScreen;
		item = audioItem;
	}

	@Override
	public final void onFetched(FetchResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onFetchFailed(String url, int failCode) {
		// Only codes NOT_STATUS and NOT_HTML store the URL. Every other code is dropped.
		switch (failCode) {
		case ItemLoader.NOT_STATUS:
		case ItemLoader.NOT_HTML:
			owner.lastBadUrl = url;
			break;
		default:
			break;
		}
	}
}
