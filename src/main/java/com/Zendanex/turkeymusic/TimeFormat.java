package com.Zendanex.turkeymusic;

/**
 * Playback times as the controls show them.
 */
public final class TimeFormat
{
	private TimeFormat()
	{
	}

	/** 83000 ms gives "1:23". */
	public static String format(int ms)
	{
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
