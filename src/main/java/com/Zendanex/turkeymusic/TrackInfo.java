package com.Zendanex.turkeymusic;

/**
 * Tags read from a track; a tag the track lacks is null.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
