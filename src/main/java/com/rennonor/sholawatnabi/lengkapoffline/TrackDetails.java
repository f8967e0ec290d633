package com.rennonor.sholawatnabi.lengkapoffline;

/**
 * The tags of an audio file; a tag the file lacks is null.
 */
public class TrackDetails
{
	public final String artist;
	public final String album;
	public final String year;

	public TrackDetails(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
