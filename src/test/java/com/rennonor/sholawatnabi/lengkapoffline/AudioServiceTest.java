/*
 * Tests the playback service directly: intents sent through onStartCommand drive a playlist built
 * from the main screen's three-track resource arrays, and the local broadcasts the service sends
 * are logged in got. Every media source is faked as a one-second track, so advancing the main
 * looper past a second ends a track. send clears the log before each command and idles the looper
 * afterwards, so got holds only that command's broadcasts. Further cases cover repeat and shuffle
 * order, an unplayable asset, a play that must wait for its playlist, and expanding remote M3U and
 * PLS lists.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.rennonor.sholawatnabi.lengkapoffline.AudioService.State;
import com.rennonor.sholawatnabi.lengkapoffline.Playlist.RepeatMode;
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String P = "com.rennonor.sholawatnabi.lengkapoffline.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> got = new ArrayList<String>();
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// the host's MediaPlayer: every source is a 1 s track
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String b : new String[] { "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(P + "broadcast." + b);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String text = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
				String state = intent.getStringExtra(P + "extra.STATE");
				// P plus "broadcast." is P.length() + 10 characters, leaving names like
				// STATE_CHANGED; the text and state extras are appended only when present.
				got.add(intent.getAction().substring(P.length() + 10) + (text != null ? " " + text : "")
						+ (state != null ? " " + state : ""));
			}
		}, filter);
		service = Robolectric.buildService(AudioService.class).create().get();
		// These are the main screen's arrays, so index 0 is Sholawat Badar, 1 Sholawat Nariyah and
		// 2 Sholawat Thibbil Qulub.
		playlist = new Playlist.PlaylistExpander("p", "P").fromResources(app, R.array.Audio622105_track_files,
				R.array.Audio622105_track_titles, R.array.Audio622105_track_descriptions, R.array.Audio622105_track_types).build();
		service.setPlaylist(playlist);
	}

	private void send(String action, int index)
	{
		got.clear();
		// An index of -1 is sent for commands that take no track.
		service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(getMainLooper()).idle();
	}

	private void assertPlaying(State state, int index)
	{
		assertEquals(state, service.getState());
		assertEquals(index, playlist.getCurrentIndex());
	}

	@Test
	public void playPauseResumeNextPrevious()
	{
		send("PLAY", 1);
		// A new track broadcasts the change and its title before the state goes Preparing and then
		// Playing.
		assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Sholawat Nariyah", "STATE_CHANGED Preparing",
				"STATE_CHANGED Playing"), got);
		assertPlaying(State.Playing, 1);
		send("PAUSE", -1);
		// Two seconds pass while paused, more than the track's length, yet it stays paused on the
		// same track.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertPlaying(State.Paused, 1);
		send("PLAY", 1);
		// Resuming the paused track broadcasts only the state change.
		assertEquals(asList("STATE_CHANGED Playing"), got);
		send("NEXT", -1);
		assertPlaying(State.Playing, 2);
		send("PREV", -1);
		assertPlaying(State.Playing, 1);
		assertEquals("Sholawat Nariyah", service.getNowPlayingText());
		send("STOP", -1);
		// While stopped, NEXT moves the index to 2 but starts no playback.
		send("NEXT", -1);
		assertPlaying(State.Stopped, 2);
	}

	// at the last track's end: ALL_TRACKS starts over, ONE_TRACK repeats it, OFF stops
	@Test
	public void trackEndFollowsRepeatMode()
	{
		send("PLAY", 2);
		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		// 1100 ms is past the 1000 ms track, so the end of the track is handled exactly once.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertPlaying(State.Playing, 0);
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertPlaying(State.Playing, 0);
		service.setRepeatMode(RepeatMode.OFF);
		// Track 2 is played again so OFF is checked at the last track.
		send("PLAY", 2);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertPlaying(State.Stopped, 2);
	}

	// a bundled track the player cannot open fails, and its file is closed
	@Test
	public void unplayableTrackFailsAndClosesItsFile() throws Exception
	{
		List<FileDescriptor> opened = new ArrayList<FileDescriptor>();
		// The transform records each opened descriptor and names the data source by its offset, so
		// the exception below matches the badar asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			opened.add(fd);
			return "asset@" + offset;
		});
		ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + app.getAssets().openFd("sholawat_badar.wav").getStartOffset()),
				new IOException("unreadable"));
		send("PLAY", 0);
		assertEquals("ERROR", got.get(got.size() - 1));
		assertPlaying(State.Stopped, 0);
		// The first descriptor opened is no longer valid, which shows it was closed.
		assertFalse(opened.get(0).valid());
	}

	// shuffled, every track plays once from the current one; OFF stops after the last
	@Test
	public void shuffleKeepsEveryItem()
	{
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(1);
		// Index 1 is current before moving, so it starts in the set; moveNext then walks the rest
		// until it returns false.
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>(asList(1));
		while (playlist.moveNext(Playlist.AdvanceMode.MANUAL))
			assertEquals(true, played.add(playlist.getCurrentIndex()));
		assertEquals(new HashSet<Integer>(asList(0, 1, 2)), played);
	}

	// a PLAY for a playlist the player lacks loads it first, then plays once it is handed over
	@Test
	public void playWaitsForItsPlaylist()
	{
		service.setPlaylist(null);
		Intent load = Audio622105_PlaylistManager.createLoadIntent(app, "p.json");
		// a load that can no longer be sent ends the request with an error
		PendingIntent cancelled = PendingIntent.getService(app, 2, load, 0);
		cancelled.cancel();
		got.clear();
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "p").putExtra(P + "extra.PLAYLIST_LOAD_INTENT", cancelled), 0, 1);
		shadowOf(getMainLooper()).idle();
		// The failed send yields a single ERROR broadcast.
		assertEquals(asList("ERROR"), got);
		AudioService.notifyPlaylistLoaded(playlist);
		shadowOf(getMainLooper()).idle();
		// After the failed request a playlist that arrives is not taken up.
		assertNull(service.getPlaylist());
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2)
				.putExtra(P + "extra.PLAYLIST_ID", "p").putExtra(P + "extra.TITLE", "Thibbil")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)), 0, 1);
		// The load pending intent is sent, starting the load service, while the title passed in is
		// shown at once.
		assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
		assertEquals("Thibbil", service.getNowPlayingText());
		AudioService.notifyPlaylistLoaded(new Playlist.PlaylistExpander("q", "Q").fromResources(app,
				R.array.Audio622098_track_files, R.array.Audio622098_track_titles,
				R.array.Audio622098_track_descriptions, R.array.Audio622098_track_types).build());
		shadowOf(getMainLooper()).idle();
		// A playlist with another id is ignored while the request for p waits.
		assertNull(service.getPlaylist());
		AudioService.notifyPlaylistLoaded(playlist);
		shadowOf(getMainLooper()).idle();
		// The matching playlist is set and track 2 starts playing.
		assertPlaying(State.Playing, 2);
	}

	@Test
	public void expandsRemotePlaylists() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/list.", exchange -> {
			// The M3U holds an absolute url, a stream with length -1, a blank line and a relative
			// path; the PLS lists File2 before File1.
			byte[] body = (exchange.getRequestURI().getPath().endsWith("m3u")
					? "#EXTM3U\n#EXTINF:61,First\nhttp://127.0.0.1/a.mp3\n#EXTINF:-1,Radio\nlive\n\nb.mp3\n"
					: "[playlist]\nNumberOfEntries=2\nFile2=d.mp3\nFile1=c.mp3\nTitle1=Pls\nLength1=-1\n").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Playlist p = new Playlist.PlaylistExpander("r", "R").addTracks(new String[] { "x.wav", url + "list.m3u", url + "list.pls" },
					new String[] { "X", "Remote", "Shout" }, new String[3], new String[] { "asset", "playlist", "playlist" }).build();
			List<String> tracks = new ArrayList<String>();
			for (int i = 0; i < p.size(); i++)
				tracks.add(p.getItem(i).title + " " + p.getItem(i).uri + " " + p.getItem(i).trackType);
			// EXTINF and Title titles replace the given one, length -1 marks a STREAM, relative
			// entries resolve against the list's directory, untitled entries keep the list's given
			// title, and PLS entries follow their numbers.
			assertEquals(asList("X x.wav ASSET", "First http://127.0.0.1/a.mp3 URL", "Radio " + url + "live STREAM",
					"Remote " + url + "b.mp3 URL", "Pls " + url + "c.mp3 STREAM", "Shout " + url + "d.mp3 URL"), tracks);
			// a remote playlist that cannot be fetched fails the expansion
			assertNull(new Playlist.PlaylistExpander("r", "R").addTracks(new String[] { url + "none.m3u" },
					new String[] { "" }, new String[] { "" }, new String[] { "playlist" }).build());
		}
		finally
		{
			server.stop(0);
		}
	}
}
