package com.Zendanex.turkeymusic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name inside the playlist folder, a URL, or a live
 * stream URL, as its type says.
 */
public class AudioItem implements Parcelable
{
	/**
	 * The kinds of track that the *_track_types arrays name. A PODCAST entry is a feed; expanding
	 * the playlist replaces it with one URL item per episode.
	 */
	public enum Type
	{
		ASSET, URL, LIVE_STREAM, PODCAST;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(Type.URL, "", "", "");

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(Type type, String uri, String title, String description)
	{
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public boolean matches(AudioItem other)
	{
		return other != null && type == other.type && uri != null && uri.equals(other.uri);
	}

	public static boolean same(AudioItem a, AudioItem b)
	{
		return (a == null) ? (b == null) : a.matches(b);
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean isDownloadable()
	{
		return type == Type.URL;
	}

	public boolean hasShareableUri()
	{
		return type == Type.URL || type == Type.LIVE_STREAM;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(),
					in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
