/*
 * Drives the second playlist screen end to end on the shared AppHost: it lists two tracks, plays
 * one, shows album metadata in the track info dialog, and refreshes the playlist into a saved JSON
 * file. AppHost.start comes before the launch and AppHost.stop ends the run, and each settle lets
 * queued work finish before the next check.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.HostContext.class)
public class Audio622098Test
{
	@Test
	public void listsPlaysShowsTrackInfoAndRefreshes() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		AppHost.start();
		AssetFileDescriptor afd = app.getAssets().openFd("sholawat_burdah.wav");
		// The fake metadata is keyed by the asset's descriptor, offset and length; the album text
		// checked in the dialog later comes from this entry.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Burdah");
		Audio622098 screen = AppHost.launch(Audio622098.class);
		assertEquals("Sholawat Pilihan", screen.getTitle().toString());
		// The recycler's first child holds the rows, and this screen's playlist is expected to
		// give two.
		ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
		assertEquals(2, rows.getChildCount());
		rows.getChildAt(1).performClick();
		AppHost.settle();
		assertEquals("Qasidah Burdah", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// As in the other screen's select helper, the item id picks the track, here the second,
		// and group 6 the track info action.
		RoboMenuItem trackInfo = new RoboMenuItem(1);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		AppHost.settle();
		assertEquals("Burdah", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.album_text)).getText().toString());

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		AppHost.settle();
		// Refresh is expected to leave the manager in SAVED with two tracks and a playlist file in
		// app storage.
		assertEquals(PlaylistStatus.SAVED, Audio622098_PlaylistManager.getStatus(screen));
		assertEquals(2, Audio622098_PlaylistManager.getCurrentPlaylist().size());
		assertTrue(app.getFileStreamPath("Audio622098_playlist.json").exists());
		AppHost.stop();
	}
}
