/*
 * Runs as a foreground IntentService that handles one intent at a time on its worker thread. For
 * each one it saves the AudioCacheMap that AudioCacheService.findCache returns for the FILENAME
 * extra. It then sends a local broadcast whose action ends in SAVED, CANCELLED or ERROR, with the
 * file name attached. Destroying the service sets the shared cancel signal, which stops a save in
 * progress.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap registered for FILENAME to that file.
 */
public class AudioCacheSaver extends IntentService
{
	private LocalBroadcastManager localBroadcastManager;
	private final CancelSignal cancelSignal = new SimpleCancelSignal();

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	// a service started by ContextCompat.startForegroundService must show itself in the foreground
	static void showForeground(Service service)
	{
		// The foreground call is made only from API 26; earlier versions skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
					.setContentTitle(service.getString(R.string.app_name))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		showForeground(this);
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
		String fileName = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.findCache(fileName);
		// ERROR stays when no map is registered for the name or when save throws.
		String result = "ERROR";
		if (cacheMap != null)
		{
			try
			{
				cacheMap.save(this, fileName, cancelSignal);
				// A cancelled save leaves the old file in place, so CANCELLED is reported rather
				// than SAVED.
				result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent i = new Intent("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(i);
	}
}
