/*
 * A path counts as deleted when its file is gone afterwards. The callback, if there is one, gets
 * the combined result on the main thread.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	public interface FileDeleteCallback
	{
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File file = new File(path);
			// One failure makes the result false, but the later paths are still tried; an empty
			// list of paths gives true.
			success &= !file.exists() || file.delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
		{
			callback.onComplete(success);
		}
	}
}
