package com.Zendanex.turkeymusic;

/**
 * Receives the tags of a track on the UI thread; null when they could not be read.
 */
public interface TrackInfoListener
{
	void onTrackInfo(TrackInfo infoOrNull);
}
