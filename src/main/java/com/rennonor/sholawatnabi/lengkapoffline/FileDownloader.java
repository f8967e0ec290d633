/*
 * Handles two kinds of intent. A CANCEL intent is recorded in onStartCommand on the calling
 * thread, before it is queued, while every other intent is a download run in turn on the worker
 * thread. A download first checks the cancel times and skips an existing file unless OVERWRITE is
 * set. It then fetches FROM_URI, refuses non-2xx responses and listed MIME types, and streams into
 * TO_PATH plus .part before renaming that into place. Each step goes out as a local broadcast
 * (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR) carrying the request's extras.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, broadcasting its progress.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.rennonor.sholawatnabi.lengkapoffline.extra.";
	private static final String ACTION_CANCEL = "com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.action.CANCEL";

	// the time of the last cancel of each URI: downloads asked for before it are cancelled
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager localBroadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()) && (intent.getStringExtra(EXTRA + "FROM_URI") != null))
		{
			// A cancel without TIMESTAMP defaults to Long.MAX_VALUE and so cancels every download
			// of that URI. Recording it here rather than in onHandleIntent lets it reach a
			// download that is already running.
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String fromUri, long timestamp)
	{
		Long cancelTime = cancelTimes.get(fromUri);
		// A cancel at time 200 stops downloads with a timestamp of 200 or less, but not one
		// requested at 201.
		return (cancelTime != null) && (cancelTime >= timestamp);
	}

	// a broadcast of the action with the download's own extras (cache file name, autoplay) handed back
	private Intent result(Intent download, String action)
	{
		Intent intent = new Intent("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(download.getExtras());
		return intent;
	}

	private void broadcast(Intent download, String action)
	{
		localBroadcastManager.sendBroadcast(result(download, action));
	}

	private void broadcastError(Intent download, String message)
	{
		localBroadcastManager.sendBroadcast(result(download, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		// A download with no TIMESTAMP counts as requested at 0, so any recorded cancel for its
		// URI with a time of 0 or more stops it.
		long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
		if (isCancelled(fromUri, timestamp))
		{
			broadcast(intent, "CANCELLED");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// The DOWNLOADING broadcast comes before this check, so for a file already present
		// listeners see DOWNLOADING and then DOWNLOADED.
		if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false))
		{
			broadcast(intent, "DOWNLOADED");
			return;
		}
		File part = new File(file.getPath() + ".part");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// 200 and 206 pass, while 304 or 404 is broadcast as an error.
			if ((code / 100) != 2)
			{
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String mimeType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if ((mimeType != null) && (unacceptable != null)
					&& unacceptable.contains(mimeType.split(";")[0].trim().toLowerCase(Locale.US)))
			{
				broadcastError(intent, "Unacceptable type " + mimeType);
				return;
			}
			long totalBytes = connection.getContentLengthLong();
			long downloadedBytes = 0;
			long lastProgress = 0;
			boolean cancelled = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				byte[] buffer = new byte[8192];
				int n;
				// The cancel check runs before each read of up to 8192 bytes, so a cancel takes
				// effect between chunks.
				while (!(cancelled = isCancelled(fromUri, timestamp)) && ((n = in.read(buffer)) >= 0))
				{
					out.write(buffer, 0, n);
					downloadedBytes += n;
					// Progress is broadcast at most once per 500 ms. lastProgress starts at 0, so
					// the first chunk always reports, and TOTAL_BYTES is -1 when the server sends
					// no length.
					if (System.currentTimeMillis() - lastProgress >= 500)
					{
						lastProgress = System.currentTimeMillis();
						localBroadcastManager.sendBroadcast(result(intent, "PROGRESS")
								.putExtra(EXTRA + "PROGRESS_BYTES", downloadedBytes).putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
					}
				}
			}
			if (cancelled)
			{
				part.delete();
				broadcast(intent, "CANCELLED");
			}
			else if ((!file.exists() || file.delete()) && part.renameTo(file))
			{
				broadcast(intent, "DOWNLOADED");
			}
			else
			{
				// A failure to delete the old file or to rename the part becomes an IOException,
				// so the catch removes the part and broadcasts an error.
				throw new IOException("Unable to write " + file);
			}
		}
		catch (IOException e)
		{
			part.delete();
			broadcastError(intent, e.getMessage());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
