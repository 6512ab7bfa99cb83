package com.Zendanex.turkeymusic;

import android.content.Context;

/**
 * Player settings of the screens.
 */
public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/** Remote tracks are streamed; this build offers no other mode. */
	public static PlayerStreamType getPlaybackMode(Context context)
	{
		return PlayerStreamType.STREAM;
	}
}
