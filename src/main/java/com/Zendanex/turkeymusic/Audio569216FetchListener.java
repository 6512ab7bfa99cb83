package com.Zendanex.turkeymusic;

final class Audio569216FetchListener implements ItemLoader.FetchListener {
	final Audio569216 outer;
	final AudioItem item;

	Audio569216FetchListener(Audio569216 audio569216OuterClass, AudioItem audio) {
		outer = audio569216OuterClass;
		item = audio;
	}

	@Override
	public final void onFetched(FetchResult result) {
		outer.showDetails(item, result);
	}

	@Override
	public final void onFetchFailed(String message, int messageResId) {
		// Only ids -3 and -1 store the message. Every other id is dropped.
		switch (messageResId) {
		case -3:
		case -1:
			outer.fetchMessage = message;
			break;
		default:
			break;
		}
	}
}
