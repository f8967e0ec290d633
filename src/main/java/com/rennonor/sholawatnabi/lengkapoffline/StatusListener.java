/*
 * AudioCacheMap.setStatus calls this only when a key's status actually changes.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
