/*
 * Routes fetch callbacks for one item: a successful fetch passes its result and the stored item to
 * showTrackInfo.
 */
package com.Zendanex.turkeymusic;

final class Audio569218FetchListener implements ItemLoader.FetchListener {
	final Audio569218 outer;
	final AudioItem item;

	Audio569218FetchListener(final Audio569218 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(final FetchResult data) {
		Audio569218.showTrackInfo(this.outer, item, data);
	}

	@Override public final void onFetchFailed(final String url, final int error) {
		// Only codes -3 and -1 record the url in lastBadUrl; other codes are ignored.
		switch (error) {
			case -3:
			case -1:
				this.outer.lastBadUrl = url;
				break;
		}
	}
}
