package com.Zendanex.turkeymusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a track at a URL and hands them, or null on failure, to
 * the listener on the UI thread.
 */
public class TrackInfoLoader extends MetadataTask<String, TrackInfo>
{
	private final TrackInfoListener listener;

	public TrackInfoLoader(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The headers variant is the one that accepts http(s) URLs; the plain one takes paths.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}

	static TrackInfo readTags(MediaMetadataRetriever retriever)
	{
		return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
							 retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
							 retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	static void release(MediaMetadataRetriever retriever)
	{
		try
		{
			retriever.release();
		}
		catch (Exception e)
		{
			// release() declares IOException from API 29 on
		}
	}
}
