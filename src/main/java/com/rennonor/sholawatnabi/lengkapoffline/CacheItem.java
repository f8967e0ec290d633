package com.rennonor.sholawatnabi.lengkapoffline;

/**
 * What the audio cache knows of one track: its downloaded file and its status.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public boolean cached;
	public CacheStatus status = CacheStatus.NONE;
	// the downloaded file's name inside the cache folder
	public String fileName = "";
	public int index;

	public static CacheItem empty()
	{
		return EMPTY;
	}
}
