/*
 * Exercises the main sholawat screen under Robolectric with the AppHost shadow: listing and
 * playback controls, service binding across start and stop, repeat and shuffle modes kept in
 * preferences, share text, track info, ringtone setting, playlist refresh and cache syncing. setUp
 * starts the host and tearDown stops it for every test. launch fills the screen field that the
 * helpers read, so it must run before them. Context actions are driven by RoboMenuItem objects
 * whose group picks the action and whose item id picks the track.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Audio622105Test
{
	private final Application app = RuntimeEnvironment.getApplication();
	private Audio622105 screen;

	@Before
	public void setUp() throws Exception
	{
		AppHost.start();
	}

	@After
	public void tearDown()
	{
		AppHost.stop();
	}

	private void launch()
	{
		screen = AppHost.launch(Audio622105.class);
	}

	/**
	 * The recycler's first child is the container whose children are the track rows.
	 */
	private ViewGroup rows()
	{
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private boolean shown(int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The item id is the track index and the group the context action; settle lets the resulting
	 * work finish before the caller checks anything.
	 */
	private void select(int group, int track)
	{
		RoboMenuItem item = new RoboMenuItem(track);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		AppHost.settle();
	}

	private String saved(String mode)
	{
		// Reads the preference file the screen stores its modes in; an empty string means the key
		// was never written.
		return app.getSharedPreferences("com.rennonor.sholawatnabi.lengkapoffline.AudioActivity", 0).getString(mode, "");
	}

	private String shared()
	{
		// Takes the next started activity off the queue, so each call sees the share intent of the
		// latest action only.
		return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listsPlaysPausesAndStops()
	{
		launch();
		assertEquals("Sholawat Nabi", screen.getTitle().toString());
		assertEquals(3, rows().getChildCount());
		assertEquals("No track", text(R.id.track_title));
		rows().getChildAt(1).performClick();
		AppHost.settle();
		assertEquals("Sholawat Nariyah", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_total));
		screen.findViewById(R.id.pause).performClick();
		AppHost.settle();
		assertTrue(shown(R.id.play));
		// Stop clears the title to an empty string, unlike the "No track" shown before anything
		// played.
		shadowOf(screen).clickMenuItem(R.id.stop);
		AppHost.settle();
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));
	}

	// a screen stopped before its services connect lets go of them, and binds again when it starts
	@Test
	public void stoppedBeforeConnectingLetsGoOfItsServices()
	{
		for (Class<? extends Activity> type : new Class[] { Audio622105.class, Audio622098.class })
		{
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).create();
			// Instrumentation runs the start and stop callbacks without moving the controller's
			// lifecycle, so the controller's own start afterwards still runs its callbacks.
			new Instrumentation().callActivityOnStart(controller.get());
			new Instrumentation().callActivityOnStop(controller.get());
			assertEquals(type.getSimpleName(), 0, AppHost.bound.size());
			controller.start();
			assertEquals(2, AppHost.bound.size());
			controller.stop().destroy();
		}
	}

	@Test
	public void shuffleAndRepeatCycleAndAreSaved()
	{
		launch();
		// Each tap of the repeat indicator advances ONE_TRACK, ALL_TRACKS, OFF in turn, announcing
		// it with a toast and saving it at once.
		String[] toasts = { "Repeating the current track", "Repeating all tracks", "Repeat is off" };
		String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		for (int i = 0; i < 3; i++)
		{
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], saved("REPEAT_MODE"));
		}
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", saved("PLAYLIST_MODE"));
		// The menu items set the modes directly instead of cycling, and are saved the same way.
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("SEQUENTIAL", saved("PLAYLIST_MODE"));
		assertEquals("ALL_TRACKS", saved("REPEAT_MODE"));
	}

	@Test
	public void sharesWhatIsListenedTo()
	{
		launch();
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Sholawat Nabi Lengkap Offline", shared());
		select(4, 2);
		assertEquals("Listening to Sholawat Thibbil Qulub", shared());
		// Blanking the first item's title and uri makes sharing fall back to the app's name, the
		// same text as before any track was picked.
		AudioItem blank = (AudioItem) ((AudioListAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0);
		blank.title = "";
		blank.uri = "";
		select(4, 0);
		assertEquals("Listening to Sholawat Nabi Lengkap Offline", shared());
	}

	@Test
	public void trackInfoShowsTagsOrTitleAndDescription() throws Exception
	{
		AssetFileDescriptor afd = app.getAssets().openFd("sholawat_badar.wav");
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Habib Syech");
		launch();
		select(6, 0);
		View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Sholawat Badar", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Habib Syech", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
		((AudioItem) ((AudioListAdapter) ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(1)).uri = "missing.wav";
		// With its uri pointing at a missing file, the dialog is expected to fall back to the
		// title and description and hide the artist row.
		select(6, 1);
		info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
		assertEquals("Sholawat Nariyah", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Sholawat Nariyah, recited for ease", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void setsARingtoneOrToastsWithoutStorage()
	{
		// Both the storage permission and a mounted state are set so the ringtone action reaches
		// SetRingtoneService.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(1);
		screen.onContextItemSelected(item);
		// peek leaves the started service intent queued instead of taking it off.
		Intent started = shadowOf(app).peekNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
		assertEquals("Sholawat Badar", ((AudioItem) started.getParcelableExtra("com.rennonor.sholawatnabi.lengkapoffline.SetRingtoneService.AUDIO_ITEM")).title);
		AppHost.settle();
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
		// With storage removed, the alarm action in group 3 is refused with a toast instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(3, 0);
		assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThePlaylistThroughItsManager()
	{
		launch();
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		AppHost.settle();
		assertEquals(PlaylistStatus.SAVED, Audio622105_PlaylistManager.readStatus(screen));
		assertEquals(3, Audio622105_PlaylistManager.getLoadedPlaylist().size());
		assertEquals(3, rows().getChildCount());
		assertTrue(app.getFileStreamPath("Audio622105_playlist.json").exists());
	}

	@Test
	public void cacheSyncAndDeleteAction() throws Exception
	{
		// A cache built by hand: badar points at a real file, nariyah at one never created, and
		// registering it under audio_cache.dat makes it the one the screen uses on launch.
		AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		File kept = new File(cache.getDirectory(), "badar.wav");
		kept.getParentFile().mkdirs();
		assertTrue(kept.createNewFile());
		for (String track : new String[] { "sholawat_badar.wav", "sholawat_nariyah.wav" })
		{
			cache.setPath(track, cache.getDirectory() + "/" + (track.contains("badar") ? "badar.wav" : "gone.wav"));
			cache.setDownloaded(track, true);
		}
		AudioCacheService.registerCache("audio_cache.dat", cache);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		// Launching syncs the cache with the disk, so the entry whose file is missing loses its
		// downloaded flag.
		assertFalse(cache.isDownloaded("sholawat_nariyah.wav"));
		assertTrue(cache.isDownloaded("sholawat_badar.wav"));
		// Group 19 is the delete-from-cache action, which removes both the file and the downloaded
		// flag.
		select(19, 0);
		assertFalse(kept.exists());
		assertFalse(cache.isDownloaded("sholawat_badar.wav"));
	}
}
