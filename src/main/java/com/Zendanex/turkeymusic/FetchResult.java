package com.Zendanex.turkeymusic;

/**
 * Status of a live stream as read from its server's status page. The shared instance returned by
 * empty() means "no status" and is compared by reference.
 */
public class FetchResult
{
	private static final FetchResult EMPTY = new FetchResult("");

	private final String songTitle;

	/** Not 0 when the server reports the stream online. */
	public int streamStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;

	FetchResult(String songTitle)
	{
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	public static FetchResult empty()
	{
		return EMPTY;
	}

	/** The title now playing; "" when there is none. */
	public String getSongTitle()
	{
		return songTitle;
	}
}
