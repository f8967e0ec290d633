/*
 * Drives two playlist-manager intent services, Audio622105_PlaylistManager and
 * Audio622098_PlaylistManager, through expand-and-save and then a series of loads, and checks each
 * step by the local broadcast it sends back. Each service call goes through run, which empties the
 * shared got list and then delivers queued broadcasts, so got holds only what the latest call
 * sent. The loads depend on the p.json file that the expand step wrote. A separate test makes
 * PlaylistLoader.save fail.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Both services read their extras under this one prefix, while roundTrip builds action and
	 * broadcast names that include the screen name.
	 */
	private static final String X = "com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts received since the last run call; got.get(0) and got.get(1) therefore refer to
	 * the current service call only.
	 */
	private final List<Intent> got = new ArrayList<Intent>();

	@Test
	public void audio622105RoundTrip() throws Exception
	{
		// 3 is the number of tracks the Audio622105 arrays are expected to expand to, and 2 for
		// Audio622098 below.
		roundTrip("Audio622105", Audio622105_PlaylistManager.class, Audio622105_PlaylistManager::setLoadedPlaylist,
				Audio622105_PlaylistManager::getLoadedPlaylist, 3);
	}

	@Test
	public void audio622098RoundTrip() throws Exception
	{
		roundTrip("Audio622098", Audio622098_PlaylistManager.class, Audio622098_PlaylistManager::setCurrentPlaylist,
				Audio622098_PlaylistManager::getCurrentPlaylist, 2);
	}

	// a save that cannot write its file ends failed, not running
	@Test
	public void failedSaveEndsFailed()
	{
		// A directory now sits at the file's path, so writing folder.json there throws
		// IOException.
		app.getFileStreamPath("folder.json").mkdirs();
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("p", "P").build());
		try
		{
			loader.save(app, "folder.json");
			fail();
		}
		catch (IOException e)
		{
			assertTrue(loader.hasFailed() && !loader.isRunning());
		}
	}

	// expand and save, load fresh, stale, not found, and with no file name
	private void roundTrip(String screen, Class<? extends IntentService> service, Consumer<Playlist> set,
			Supplier<Playlist> get, int size) throws Exception
	{
		String prefix = "com.rennonor.sholawatnabi.lengkapoffline." + screen + ".PlaylistManager.";
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// All five outcomes are registered so that whichever one the service sends gets recorded.
		// The DEFAULT category lets broadcasts that carry it still match the filter.
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(prefix + "broadcast." + b);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				got.add(intent);
			}
		}, filter);
		// The playlist name "Sholawat" is set here so the later load can show it survived the
		// save.
		set.accept(new Playlist.PlaylistExpander(screen, "Sholawat").build());
		AudioService player = Robolectric.buildService(AudioService.class).create().get();
		// The player receives the manager's playlist before expansion; the equality check after
		// expansion shows that the expanded list reaches the player too.
		player.setPlaylist(get.get());
		// SAVE_AFTER_EXPANDING makes the service send PLAYLIST_EXPANDED and then PLAYLIST_SAVED,
		// in that order.
		Intent expand = new Intent(prefix + "action.EXPAND", null, app, service).putExtra(X + "FILENAME", "p.json")
				.putExtra(X + "SAVE_AFTER_EXPANDING", true);
		// Resource names come from the array name, e.g. for Audio622105: "TRACK_TYPES" becomes
		// "track_types", then "types", giving "Audio622105_track_types"; "FILES" gives
		// "Audio622105_track_files".
		for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" })
			expand.putExtra(X + array + "_RES_ID", app.getResources().getIdentifier(
					screen + "_track_" + array.toLowerCase().replace("track_", ""), "array", app.getPackageName()));
		run(service, expand);
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", got.get(1).getAction());
		Playlist expanded = get.get();
		assertEquals(size, expanded.size());
		assertEquals(expanded, player.getPlaylist());
		// Clearing the manager's playlist forces the next LOAD to rebuild it from p.json.
		player.onDestroy();
		set.accept(null);

		// The file has just been written, so it is younger than the 60000 ms limit and loads.
		assertEquals("PLAYLIST_LOADED", load(service, prefix, "p.json", 60000));
		assertTrue(expanded.isEqualTo(get.get()));
		assertEquals("Sholawat", get.get().name);
		File file = app.getFileStreamPath("p.json");
		// The first "timestamp" value becomes 1, so the file now looks far older than 60000 ms and
		// the same load reports STALE.
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8")
				.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
		assertEquals("PLAYLIST_NOT_LOADED STALE", load(service, prefix, "p.json", 60000));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(service, prefix, "none.json", 0));
		// An empty file name gives the ERROR broadcast with status ERROR_LOADING, not a not-found
		// result.
		assertEquals("ERROR ERROR_LOADING", load(service, prefix, "", 0));
	}

	private String load(Class<? extends IntentService> service, String prefix, String file, long maxAge)
	{
		run(service, new Intent(prefix + "action.LOAD", null, app, service).putExtra(X + "FILENAME", file)
				.putExtra(X + "MAX_AGE_MILLISECS", maxAge));
		Intent last = got.get(got.size() - 1);
		String status = last.getStringExtra(X + "STATUS");
		// Drops the prefix plus "broadcast." (10 characters), e.g. prefix +
		// "broadcast.PLAYLIST_NOT_LOADED" with STATUS STALE becomes "PLAYLIST_NOT_LOADED STALE".
		return last.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : "");
	}

	private void run(Class<? extends IntentService> service, Intent intent)
	{
		got.clear();
		// handleIntent runs the service's work on the test thread. LocalBroadcastManager only
		// queues its broadcasts on the main looper, so idling that looper is what delivers them
		// into got.
		Robolectric.buildIntentService(service, intent).create().handleIntent();
		shadowOf(getMainLooper()).idle();
	}
}
