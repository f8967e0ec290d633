/*
 * Tests SetRingtoneService by handing it an AudioItem taken from a bundled asset or from an HTTP
 * URL, together with a folder and a ringtone type. set runs the service and returns the local
 * broadcasts it sent. media then follows the system default URI for that type into the content
 * resolver and reads back the row's folder, names, flags and byte count. Failing cases must send
 * ERROR and leave the defaults unset.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/**
	 * Prefix shared by the service's extras and its broadcast actions; set strips it, so a success
	 * reads "[RINGTONE_SET]".
	 */
	private static final String P = "com.rennonor.sholawatnabi.lengkapoffline.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Each call registers a new receiver with its own list, so the result holds only the
	 * broadcasts sent during this call.
	 */
	private String set(String uri, String folder, int type)
	{
		List<String> actions = new ArrayList<>();
		IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			public void onReceive(Context context, Intent intent)
			{
				actions.add(intent.getAction());
			}
		}, filter);
		// The track type follows the URI: anything starting with "http" is URL, anything else
		// ASSET.
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", new AudioItem("Badar", "", uri, AudioItem.TrackType.valueOf(uri.startsWith("http") ? "URL" : "ASSET")))
				.putExtra(P + "AUDIO_FOLDER", folder).putExtra(P + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return actions.toString().replace(P, "");
	}

	// the media row the default sound points at: its folder, its flags, the size of its file
	private String media(int type) throws Exception
	{
		Uri uri = getActualDefaultRingtoneUri(app, type);
		ContentResolver resolver = app.getContentResolver();
		// The columns are read in this order; the int flag columns come back as "1" or "0", giving
		// e.g. "Ringtones/ sholawat_badar.wav Badar 1 0 0 <size>".
		Cursor row = resolver.query(uri, new String[] { MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME,
				MediaColumns.TITLE, Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM }, null, null, null);
		assertTrue(row.moveToFirst());
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < row.getColumnCount(); i++)
			text.append(row.getString(i)).append(' ');
		InputStream in = resolver.openInputStream(uri);
		long size = 0;
		// The stream is counted byte by byte, so the size is whatever the resolver serves for the
		// URI, not a stored column.
		while (in.read() != -1)
			size++;
		return text.append(size).toString();
	}

	@Test
	public void bundledFileBecomesDefaultRingtoneThenAlarm() throws Exception
	{
		long size = app.getAssets().openFd("sholawat_badar.wav").getLength();
		assertEquals("[RINGTONE_SET]", set("sholawat_badar.wav", "", TYPE_RINGTONE));
		String ringtone = media(TYPE_RINGTONE);
		// An empty folder with TYPE_RINGTONE lands in Ringtones/ with only IS_RINGTONE set.
		assertEquals("Ringtones/ sholawat_badar.wav Badar 1 0 0 " + size, ringtone);
		// A null folder is also accepted; with TYPE_ALARM the file goes to Alarms/ with only
		// IS_ALARM set.
		assertEquals("[RINGTONE_SET]", set("sholawat_badar.wav", null, TYPE_ALARM));
		assertEquals("Alarms/ sholawat_badar.wav Badar 0 0 1 " + size, media(TYPE_ALARM));
		// Setting the alarm must leave the earlier ringtone row untouched.
		assertEquals(ringtone, media(TYPE_RINGTONE));
	}

	@Test
	public void remoteFileBecomesDefaultNotification() throws Exception
	{
		// Port 0 picks a free port. Any path gets the same 4-byte body, so the stored file must be
		// 4 bytes long.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("RIFF".getBytes());
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/s/badar.mp3";
		assertEquals("[RINGTONE_SET]", set(url, "", TYPE_NOTIFICATION));
		server.stop(0);
		// The display name is the last path segment of the URL, badar.mp3.
		assertEquals("Notifications/ badar.mp3 Badar 0 1 0 4", media(TYPE_NOTIFICATION));
	}

	@Test
	public void unreadableTrackGivesError()
	{
		assertEquals("[ERROR]", set("missing.wav", "", TYPE_RINGTONE));
		// With the folder "sounds" and TYPE_NOTIFICATION the bundled file also ends in ERROR.
		assertEquals("[ERROR]", set("sholawat_badar.wav", "sounds", TYPE_NOTIFICATION));
		assertNull(getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
		assertNull(getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
	}
}
