package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder of its sound type, adds it to the MediaStore and makes
 * it the default ringtone, notification or alarm sound; broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.rennonor.sholawatnabi.lengkapoffline.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Any type other than alarm or notification goes to the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Starts as ERROR and turns into RINGTONE_SET only once a MediaStore row exists, so each
		// handled intent broadcasts one result.
		Intent result = new Intent(PREFIX + "ERROR");
		String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.uri).getLastPathSegment();
		// Asset tracks are read from the folder given in the intent; other tracks are fetched from
		// their uri.
		String path = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
		try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream())
		{
			ContentResolver resolver = getContentResolver();
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file name's extension; it can be null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			// Marks the row only for the chosen sound list, and never as music.
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			Uri media;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// scoped storage: the MediaStore makes the file in the shared folder
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName + "/");
				media = resolver.insert(table, values);
				try
				{
					// A failed insert leaves media null; copy then only closes the input, and
					// ERROR is sent.
					copy(in, media != null ? resolver.openOutputStream(media) : null);
				}
				catch (IOException e)
				{
					// the row made for the file goes with it
					resolver.delete(media, null, null);
					throw e;
				}
			}
			else
			{
				File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
				file.getParentFile().mkdirs();
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				// the row of a file set before is replaced (a path is in the MediaStore once)
				resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
				media = resolver.insert(table, values);
			}
			if (media != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, media);
				result.setAction(PREFIX + "RINGTONE_SET");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	// copies in to out (none when out is null) and closes both
	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			// With no output the loop ends at once, and the input is still closed.
			for (int n; out != null && (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
		}
		finally
		{
			in.close();
			if (out != null)
				out.close();
		}
	}
}
