/*
 * A started and bound Android service that plays a Playlist's tracks one at a time, creating a
 * fresh MediaPlayer for each track, and reports every change as a local broadcast. Intents to
 * onStartCommand carry play, pause, stop, previous and next actions. A PLAY for a different
 * playlist first sends a supplied PendingIntent to load it and remembers the request; the static
 * handOver later passes the loaded playlist to the running instance on the main thread. Playback
 * runs play(index), asynchronous preparation, onPrepared and onCompletion, and errors go through
 * fail. setState mirrors the player state into the playlist and broadcasts it.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: plays a playlist's tracks with MediaPlayer and broadcasts what it does.
 */
public class AudioService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	public enum State
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION = "com.rennonor.sholawatnabi.lengkapoffline.audio.action.";
	private static final String EXTRA = "com.rennonor.sholawatnabi.lengkapoffline.extra.";
	private static final String BROADCAST = "com.rennonor.sholawatnabi.lengkapoffline.broadcast.";
	/**
	 * Set in onCreate and cleared in onDestroy; volatile so the static handOver sees the current
	 * instance even when it is called on another thread.
	 */
	private static volatile AudioService running;

	/**
	 * Milliseconds to seek to once the next track is prepared; onPrepared resets it to 0, so it
	 * applies to one track only.
	 */
	public int startPosition;
	private final IBinder binder = new LocalBinder<AudioService>(this);
	/**
	 * handOver posts adopt here, so playlist swaps and the play they may trigger run on the main
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private int playerType;
	// a PLAY request waiting for its playlist to be loaded
	private boolean autoPlay;
	private String pendingPlaylistId;
	/**
	 * -1 means the PLAY request named no track; play(int) falls back to index 0 when the playlist
	 * rejects an index.
	 */
	private int pendingIndex = -1;

	// a playlist service (re)loaded a playlist: the running player takes it if it has the same id
	static void notifyPlaylistLoaded(Playlist playlist)
	{
		handOver(playlist);
	}

	static void notifyPlaylistExpanded(Playlist playlist)
	{
		handOver(playlist);
	}

	/**
	 * Does nothing when no service is running or the loaded playlist is null or empty.
	 */
	private static void handOver(final Playlist loaded)
	{
		final AudioService service = running;
		if (service != null && loaded != null && loaded.size() > 0)
			service.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					service.adopt(loaded);
				}
			});
	}

	private void adopt(Playlist loaded)
	{
		// The loaded list is taken if a waiting PLAY asked for its id, or if isSameAs matches the
		// current list; anything else is ignored.
		boolean pending = autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId);
		if (!pending && !loaded.isSameAs(playlist))
			return;
		// Finds the playing item in the new list so a reload keeps the current track, and copies
		// the state so the new list reports the player correctly.
		loaded.setCurrentIndex(loaded.indexOf(currentItem));
		loaded.playerState = state;
		playlist = loaded;
		if (pending)
		{
			autoPlay = false;
			pendingPlaylistId = null;
			play(pendingIndex);
		}
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPrevAction()
	{
		return ACTION + "PREV";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	// false drops a PLAY request still waiting for its playlist
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public State getState()
	{
		return state;
	}

	public boolean isStopped()
	{
		return state == State.Stopped;
	}

	public boolean isPaused()
	{
		return state == State.Paused;
	}

	public boolean isPlaying()
	{
		return state == State.Playing;
	}

	public boolean isPrepared()
	{
		return state == State.Playing || state == State.Paused;
	}

	// the current track comes over the network
	public boolean isStreaming()
	{
		return currentItem != null && !currentItem.isAsset();
	}

	public String getNowPlayingText()
	{
		return nowPlayingText;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * Returns -1 when no track is prepared; player is only queried in Playing or Paused, when it
	 * exists.
	 */
	public int getCurrentPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (!isPrepared())
			return;
		player.seekTo(position);
		// The requested position is broadcast at once, so screens can update without polling the
		// player.
		Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		broadcast(intent);
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (running == this)
			running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent != null ? intent.getAction() : null;
		if (action != null)
		{
			// Kept from the last intent that carried it and echoed in every STATE_CHANGED
			// broadcast.
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			if (action.equals(getPlayAction()))
				play(intent);
			else if (action.equals(getPauseAction()) && state == State.Playing)
			{
				// PAUSE only acts while Playing, so it is ignored during Preparing and when
				// stopped.
				player.pause();
				setState(State.Paused);
			}
			else if (action.equals(getStopAction()))
			{
				stop();
				stopSelf();
			}
			else if (action.equals(getPrevAction()) && playlist != null && playlist.movePrevious())
				skip();
			else if (action.equals(getNextAction()) && playlist != null && playlist.moveNext(Playlist.AdvanceMode.MANUAL))
				skip();
			// START only binds a screen to the player: nothing to do
		}
		// After the process is killed, the system does not recreate the service with a null
		// intent.
		return START_NOT_STICKY;
	}

	private void play(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// A playlist id other than the loaded one defers playback until that playlist has been
		// loaded.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
		{
			// load the playlist first: notifyPlaylistLoaded hands it over and the track plays then
			autoPlay = true;
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			String title = intent.getStringExtra(EXTRA + "TITLE");
			if (title != null)
				setNowPlayingText(title);
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			try
			{
				// Without a load intent the request stays pending until some other load reports a
				// playlist with the matching id.
				if (load != null)
					load.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				e.printStackTrace();
				autoPlay = false;
				pendingPlaylistId = null;
				broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
						getString(R.string.error_playing_track, nowPlayingText)));
			}
		}
		else if (state == State.Paused && (index == -1 || (playlist != null && playlist.isCurrentIndex(index))))
		{
			player.start();
			setState(State.Playing);
		}
		else
			play(index != -1 ? index : playlist != null ? playlist.getCurrentIndex() : 0);
	}

	// the playlist moved to another track: play it unless stopped
	private void skip()
	{
		// While stopped, a skip only moves the playlist's index; the broadcast lets screens show
		// the new track without starting playback.
		if (state == State.Stopped)
			broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		else
			play(playlist.getCurrentIndex());
	}

	private void play(int index)
	{
		if (playlist == null || playlist.size() == 0)
			return;
		// An invalid index is clamped to the first track.
		playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
		currentItem = playlist.getCurrentItem();
		// The previous player is released before a new one is built, so at most one instance holds
		// audio resources.
		releasePlayer();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Sent before the data source is opened, so listeners hear of the new track even if
		// opening it fails.
		broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
		setNowPlayingText(currentItem.title);
		try
		{
			if (currentItem.isAsset())
			{
				String folder = playlist.folder;
				// Asset paths get the playlist folder as a prefix when one is set: folder "a" and
				// uri "b.mp3" open "a/b.mp3".
				AssetFileDescriptor afd = getAssets().openFd(
						folder == null || folder.length() == 0 ? currentItem.uri : folder + "/" + currentItem.uri);
				try
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				finally
				{
					// Closed in finally whether or not setDataSource throws.
					afd.close();
				}
			}
			else
				player.setDataSource(currentItem.uri);
			// Preparing is set before prepareAsync, so onPrepared always follows a Preparing
			// broadcast.
			setState(State.Preparing);
			player.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			fail();
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(State.Stopped);
	}

	private void fail()
	{
		stop();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, currentItem.title));
		broadcast(intent);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		if (startPosition > 0)
			mp.seekTo(startPosition);
		startPosition = 0;
		mp.start();
		setState(State.Playing);
	}

	// a track ended: go on as the playlist's repeat and shuffle modes say
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// TRACK_END lets the playlist apply its repeat and shuffle rules; when it reports no next
		// track, playback stops.
		if (playlist != null && playlist.moveNext(Playlist.AdvanceMode.TRACK_END))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void setState(State newState)
	{
		state = newState;
		// Keeps the playlist's copy of the state in step, so a later adopt or screen reads the
		// same state.
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text != null ? text : "";
		Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
		broadcast(intent);
	}

	private void broadcast(Intent intent)
	{
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
		// to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
