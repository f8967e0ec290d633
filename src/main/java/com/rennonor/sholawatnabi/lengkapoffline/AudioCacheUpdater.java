/*
 * Handles only the SET_DOWNLOADED action: it marks KEY as downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME and saves that file. It uses the registered map when
 * AudioCacheService.findCache has one. Otherwise it loads the file into a temporary map of the
 * default size, so the record is written even when no service holds that cache. The outcome goes
 * out as a local broadcast ending in SAVED, CANCELLED or ERROR, carrying all the incoming extras.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to when that is not the current one.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.rennonor.sholawatnabi.lengkapoffline.extra.";
	private LocalBroadcastManager localBroadcastManager;
	private final CancelSignal cancelSignal = new SimpleCancelSignal();

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		AudioCacheSaver.showForeground(this);
	}

	@Override
	public void onDestroy()
	{
		cancelSignal.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.rennonor.sholawatnabi.lengkapoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";
		try
		{
			AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);
			if (cacheMap == null)
			{
				// This map has no delete callback, so files evicted while loading or updating are
				// deleted without being reported.
				cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try
				{
					cacheMap.load(this, fileName, cancelSignal);
				}
				catch (FileNotFoundException e)
				{
					// a new cache file
				}
			}
			// The path, the flag and the status are all set before the single save. A temporary
			// map has no statusListener, so no status event is sent from it.
			cacheMap.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			cacheMap.setDownloaded(key, true);
			cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			cacheMap.save(this, fileName, cancelSignal);
			result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		Intent i = new Intent("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheUpdater.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtras(intent.getExtras());
		localBroadcastManager.sendBroadcast(i);
	}
}
