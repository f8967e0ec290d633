/*
 * Fetches the stream server's status page /7.html on a background thread and parses its
 * comma-separated body into a TrackInfo, then reports on the main thread. Any failure records a
 * code in failure and returns null. onPostExecute then calls onTrackFailed with the URL and that
 * code, and still calls onTrackResolved, with an empty TrackInfo.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTCAST status page /7.html:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> implements TrackResolver
{
	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final TrackCallback callback;
	private String url;
	private int failure;

	public StreamInfoTask(TrackCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		url = urls[0];
		String page;
		try
		{
			URL statusUrl = new URL(new URL(url), "/7.html");
			if (!statusUrl.getProtocol().startsWith("http"))
				throw new MalformedURLException(url);
			HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
			// SHOUTCAST answers a browser with the page, a player with the stream
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return fail(NOT_SHOUTCAST);
				page = Playlist.readText(connection.getInputStream());
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (MalformedURLException e)
		{
			return fail(BAD_URL);
		}
		catch (IOException e)
		{
			return fail(NETWORK_ERROR);
		}
		Matcher body = BODY.matcher(page);
		// The limit of 7 keeps any commas inside the song title: 5,1,9,100,4,128,Artist, Title
		// yields the title "Artist, Title".
		String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
		if (values.length < 7)
			return fail(NOT_SHOUTCAST);
		int[] numbers = new int[6];
		try
		{
			// Only the first six fields must be integers; a non-numeric one means the page is not
			// a status page.
			for (int i = 0; i < numbers.length; i++)
				numbers[i] = Integer.parseInt(values[i].trim());
		}
		catch (NumberFormatException e)
		{
			return fail(NOT_SHOUTCAST);
		}
		TrackInfo info = new TrackInfo();
		info.currentListeners = numbers[0];
		info.status = numbers[1];
		info.peakListeners = numbers[2];
		info.maxListeners = numbers[3];
		info.uniqueListeners = numbers[4];
		info.bitrate = numbers[5];
		info.streamTitle = values[6].trim();
		return info;
	}

	private TrackInfo fail(int code)
	{
		failure = code;
		return null;
	}

	@Override
	protected void onPostExecute(TrackInfo trackInfo)
	{
		if (trackInfo == null)
		{
			callback.onTrackFailed(url, failure);
			trackInfo = TrackInfo.empty();
		}
		callback.onTrackResolved(trackInfo);
	}
}
