/*
 * Opens a bundled asset's descriptor in a MediaMetadataRetriever on a background thread and reads
 * its tags. The result, or null on failure, goes to the listener on the main thread.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled file.
 */
public class AssetTagInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails>
{
	private final TrackDetailsListener listener;

	public AssetTagInfoTask(TrackDetailsListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected TrackDetails doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor afd = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length limit reading to this asset inside the packed file. A
			// RuntimeException from an unreadable file yields null, and the finally block still
			// releases the retriever and closes the descriptor.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			release(retriever);
			try
			{
				afd.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackDetails trackDetails)
	{
		listener.onTrackDetailsLoaded(trackDetails);
	}
}
