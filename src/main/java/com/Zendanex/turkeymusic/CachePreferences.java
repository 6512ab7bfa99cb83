package com.Zendanex.turkeymusic;

/**
 * The cache switches of this build: caching and re-queuing of queued downloads are both on.
 */
public final class CachePreferences
{
	private CachePreferences()
	{
	}

	public static boolean isCacheEnabled()
	{
		return true;
	}

	public static boolean isAutoDownloadEnabled()
	{
		return true;
	}
}
