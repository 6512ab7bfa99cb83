package com.Zendanex.turkeymusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the artist, album and year tags of a bundled asset and hands them, or null on failure, to
 * the listener on the UI thread.
 */
public class AssetInfoLoader extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
	private final TrackInfoListener listener;

	public AssetInfoLoader(TrackInfoListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... fds)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// An asset is a slice of the APK, so the retriever gets the offset and length too.
			retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
			return TrackInfoLoader.readTags(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			TrackInfoLoader.release(retriever);
			try
			{
				fds[0].close();
			}
			catch (Exception e)
			{
				// nothing more to do with it
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		listener.onTrackInfo(info);
	}
}
