/*
 * Reads a URL's artist, album and year tags on a background thread and hands them to the listener
 * on the main thread; null means the file has no tags or the read failed.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file.
 */
public class UriTagInfoTask extends TrackInfoTask<String, TrackDetails>
{
	private final TrackDetailsListener listener;

	public UriTagInfoTask(TrackDetailsListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Runs after either return, so the retriever is released on success and on failure.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackDetails trackDetails)
	{
		listener.onTrackDetailsLoaded(trackDetails);
	}
}
