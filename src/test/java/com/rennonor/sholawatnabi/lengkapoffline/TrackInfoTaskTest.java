/*
 * Tests three background tasks that each report to a callback recorded in the shared calls list.
 * StreamInfoTask reads a stream server's status page and parses listener counts, bitrate and
 * title, or reports a failure code and then empty info. AssetTagInfoTask and UriTagInfoTask read
 * artist, album and year through Robolectric's shadow MediaMetadataRetriever, which the test fills
 * in beforehand.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{
	private final List<Object> calls = new ArrayList<>();
	private String page;

	private void stream(String url) throws Exception
	{
		// get() waits for the background work, and idling the main looper then runs the callbacks,
		// so calls is complete when stream returns.
		new StreamInfoTask(new TrackResolver.TrackCallback()
		{
			public void onTrackResolved(TrackInfo info)
			{
				calls.add(info);
			}

			public void onTrackFailed(String failedUrl, int code)
			{
				calls.add(failedUrl + " " + code);
			}
		}).execute(url).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// serves page at /7.html only
	private String server(List<HttpServer> started) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = page.getBytes("UTF-8");
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		started.add(server);
		// The URL points at "/;stream.mp3", but only /7.html answers 200; any other path gets the
		// same body with a 404.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	@Test
	public void streamStatsFromStatusPage() throws Exception
	{
		List<HttpServer> started = new ArrayList<>();
		String url = server(started);
		// The first six comma-separated numbers fill currentListeners, status, peakListeners,
		// maxListeners, uniqueListeners and bitrate in that order. Everything after them,
		// including the comma in "Ya Nabi, Salam", is the title.
		page = "<html><body>12,1,40,100,9,128,Habib Syech - Ya Nabi, Salam</body></html>";
		stream(url);
		started.get(0).stop(0);
		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners, info.status,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
		assertEquals("Habib Syech - Ya Nabi, Salam", info.getStreamTitle());
	}

	@Test
	public void failuresGiveCodeThenEmptyInfo() throws Exception
	{
		List<HttpServer> started = new ArrayList<>();
		String url = server(started);
		page = "<html><body>It works!</body></html>";
		stream(url);
		started.get(0).stop(0);
		stream(url);
		stream("rtsp://127.0.0.1/live");
		TrackInfo empty = TrackInfo.empty();
		// Each failure sends its code first and then an info equal to TrackInfo.empty(). A page
		// without the numbers gives -3, a stopped server -2, and an rtsp URL -1.
		assertEquals(Arrays.asList(url + " -3", empty, url + " -2", empty, "rtsp://127.0.0.1/live -1", empty), calls);
		assertEquals("", empty.getStreamTitle());
	}

	@Test
	public void tagsOfBundledAndRemoteFiles() throws Exception
	{
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("sholawat_badar.wav");
		// The source is built from the asset's descriptor, offset and length, the same values the
		// task gets from the AssetFileDescriptor, so the metadata registered here is the metadata
		// the task sees.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Habib Syech");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Sholawat");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2015");
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.mp3", METADATA_KEY_YEAR, "2019");
		TrackDetailsListener listener = calls::add;
		new AssetTagInfoTask(listener).execute(afd).get();
		// No metadata is registered for sholawat_burdah.wav, and the listener receives null for
		// it.
		new AssetTagInfoTask(listener).execute(RuntimeEnvironment.getApplication().getAssets().openFd("sholawat_burdah.wav")).get();
		new UriTagInfoTask(listener).execute("http://127.0.0.1/a.mp3").get();
		shadowOf(Looper.getMainLooper()).idle();
		TrackDetails tags = (TrackDetails) calls.get(0), remote = (TrackDetails) calls.get(2);
		assertEquals(Arrays.asList("Habib Syech", "Sholawat", "2015"), Arrays.asList(tags.artist, tags.album, tags.year));
		assertNull(calls.get(1));
		// Only the year was registered for the remote URL, so artist and album come back null.
		assertEquals(Arrays.asList(null, null, "2019"), Arrays.asList(remote.artist, remote.album, remote.year));
	}
}
