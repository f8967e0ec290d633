/*
 * Lets a bound client switch cache files, start downloads and record download state, so its
 * setters are all keyed by the source URI.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.PendingIntent;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheApi
{
	void selectCache(String fileName);

	void mergeAndDelete(String fileName);

	boolean download(String fromUri, boolean force, boolean autoplay, PendingIntent toPlay);

	String getDirectory();

	void setDownloaded(String fromUri, boolean downloaded);

	void setStatus(String fromUri, CacheItem.CacheStatus status);

	void setStatusAt(String fromUri, int index, CacheItem.CacheStatus status);

	void setItemIndex(String fromUri, int index);
}
