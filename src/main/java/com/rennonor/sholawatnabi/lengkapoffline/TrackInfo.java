package com.rennonor.sholawatnabi.lengkapoffline;

/**
 * The status of a SHOUTCAST stream, read from its server's /7.html.
 */
public class TrackInfo
{
	private static final TrackInfo EMPTY = new TrackInfo();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String streamTitle = "";

	public static TrackInfo empty()
	{
		return EMPTY;
	}

	public String getStreamTitle()
	{
		return streamTitle;
	}
}
