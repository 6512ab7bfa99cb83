package com.Zendanex.turkeymusic;

/**
 * How the player takes remote tracks.
 */
public enum PlayerStreamType
{
	STREAM
}
