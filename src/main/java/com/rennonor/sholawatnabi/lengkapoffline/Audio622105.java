/*
 * Runs an audio playlist screen. It builds or loads a playlist, binds to a playback service and a
 * cache service, and mirrors the playback state in play and pause buttons, a seek bar, a track
 * title and time texts. Playback events arrive as local broadcasts handled by
 * AudioServiceReceiver. Playlist loading and expansion are handed to Audio622105_PlaylistManager,
 * whose results come back through PlaylistManagerReceiver and the manager's static loaded-playlist
 * slot. The `playlist` field is shared by nearly every method, and isPlayingCurrentPlaylist
 * compares it with the service's playlist to decide whether service events and commands apply
 * here. Bindings and receivers exist only between onStart and onStop.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as both item-click and context-menu
 * listener of the playlist adapter, which is why refreshPlaylistAdapter passes `this` three times.
 * Most methods read and write `playlist` and the bound `audioService`, so changing either affects
 * the receivers, menus and controls together.
 */
public class Audio622105 extends AndromoActivity implements View.OnClickListener,
		AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
	/**
	 * Obtained in onCreate; registration in onStart and unregistration in onStop both go through
	 * it, so the receivers only hear broadcasts sent through this same in-process manager.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Turns playback service broadcasts into UI updates. The guard at the top drops every action
	 * unless a service is bound and playing this screen's playlist, so state, position and title
	 * from another playlist do not overwrite these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.rennonor.sholawatnabi.lengkapoffline.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.STATE");
				intent.getIntExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of an AudioService.State constant; an
				// unknown name makes valueOf throw IllegalArgumentException and a missing extra
				// throws NullPointerException, both escaping onReceive.
				switch (AudioService.State.valueOf(newState)) {
					// Preparing already counts as playing for the button pair, so the pause button
					// appears at once; the position resets to zero because the new track has
					// reported none yet.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					// onStop sets seekBar to null, so it is looked up again here. The title is
					// blanked unless it already shows the no-track text, which keeps that text
					// visible after a stop.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null) {
							if (! statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					}
					case Playing: {
						// refreshPlaybackUi reads duration, position and title from the service
						// and starts the once-a-second progress polling.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused: {
						// Pausing leaves the current-time text blinking until a later Preparing,
						// Playing or Stopped state calls stopBlinking.
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					default: {
						break;
					}
				}
				// Rows are redrawn after every state change so per-track indicators in the adapter
				// follow the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.rennonor.sholawatnabi.lengkapoffline.broadcast.POSITION_CHANGED".equals(action)) {
				// The position goes straight into the seek bar, whose maximum refreshPlaybackUi
				// sets from getDuration, so both are taken to use the same unit.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeUtils.formatTime(position));
				}
			}
			else if ("com.rennonor.sholawatnabi.lengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. A non-empty text
				// while the service is stopped is blanked, unless the title currently reads
				// no-track, matching the Stopped case above.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else {
					// While stopped, clear the title unless it already shows "no track"
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null) {
							if (! statusText.equals(getString(R.string.no_track))) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.rennonor.sholawatnabi.lengkapoffline.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.rennonor.sholawatnabi.lengkapoffline.broadcast.ERROR".equals(action)) {
				// Service errors are shown in the title area; a missing message leaves the title
				// as it was.
				String errorMessage = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rennonor.sholawatnabi.lengkapoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.rennonor.sholawatnabi.lengkapoffline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	/**
	 * Receives results from Audio622105_PlaylistManager. The playlist is not carried in the
	 * broadcast: LOADED and EXPANDED both pick it up from the manager's static getLoadedPlaylist
	 * slot, NOT_LOADED falls back to expanding from the resource arrays, and ERROR only ends the
	 * refresh progress when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before `playlist` is replaced: true when the service has no playlist
				// or still holds the one this screen showed, and only then is the service handed
				// the new instance below.
				boolean isPlaying = ((audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist manager_playlist = Audio622105_PlaylistManager.getLoadedPlaylist();
				if (manager_playlist != null) {
					// The repeat and shuffle modes read before the swap are copied onto the loaded
					// playlist, so the user's saved modes win over whatever the stored playlist
					// carried.
					playlist = manager_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist may move the new playlist's current index onto the track
					// the service is playing before handing it over, and returns early when the
					// service plays an unrelated playlist.
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writing the loaded playlist back through the manager keeps the saved file in
					// step with the modes just applied.
					savePlaylist();
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// After the swap the controls are rebuilt, and a paused service playing this
					// playlist restarts the blinking time display.
					refreshPlaybackUi();
					if ((audioService != null) && (isPlayingCurrentPlaylist())
							&& (audioService.getState() == AudioService.State.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was stored, so the playlist is rebuilt from the resource arrays;
				// expandPlaylist also shows the refresh progress until EXPANDED or ERROR arrives.
				expandPlaylist();
			} else if ("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for LOADED, but without saving here, since the EXPAND request
				// asked the manager to save after expanding, and without rebuilding the playback
				// controls.
				boolean isPlaying = ((audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist manager_playlist = Audio622105_PlaylistManager.getLoadedPlaylist();
				if (manager_playlist != null) {
					playlist = manager_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Reached even when the manager had no playlist, so the refresh progress ends
				// after every expansion reply.
				hideRefreshAction();
			} else if ("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			else if ("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusTxt = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.STATUS");
				if (playlistStatusTxt != null) {
					// The STATUS extra must be a PlaylistStatus constant name; valueOf throws on
					// anything else. Only ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusTxt);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default: {
							// Do nothing
						}
					}
				}
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * The receivers are created and registered in onStart only while null, and unregistered and
	 * cleared in onStop, so each is registered at most once at a time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing. Several places
	 * compare it with the no-track string to decide whether to overwrite the title, and it
	 * survives recreation through saved state.
	 */
	private String statusText;
	/**
	 * Request to start the first track once service and playlist are both ready; onCreate clears
	 * it, and refreshPlaylistAdapter or onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	/**
	 * -1 until onCreate fills it from AppSource; the share actions use it to name the app when a
	 * track gives no description.
	 */
	int appSourceId = -1;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	private int displayRotation = -1;
	/**
	 * Whether the track arrays need expansion by the playlist manager; restored from saved state
	 * so a recreated screen does not recompute it while the manager is busy.
	 */
	private boolean playlistExpandable;
	/**
	 * Set when the refresh progress is wanted before the options menu exists; onCreateOptionsMenu
	 * then starts it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept or removed.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Whether the track info dialog is showing; cleared by its OK button or by cancelling, and
	 * saved so the dialog contents can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info text, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after layout.
	 */
	int trackInfoScrollY;
	/**
	 * These texts fill the track info dialog in onPrepareDialog, where a null or empty value hides
	 * that section; showTrackInfo sets them from a lookup result.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	private View trackInfoView;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running metadata or stream lookup; cancelled on destroy or when the progress dialog is
	 * cancelled, and cleared once its result reaches showTrackInfo.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Track whose info is being fetched; saved as a parcelable so a recreated screen can restart
	 * the lookup when the progress dialog is prepared again.
	 */
	AudioItem pendingAudioItem;
	/**
	 * URI of the last stream whose lookup failed; differsFromLastFailed compares against it, so a
	 * live stream with that URI skips the lookup and shows empty stream info. Volatile makes a
	 * write on one thread visible to reads on another.
	 */
	volatile String lastFailedUrl;
	/**
	 * The playlist shown in the list. It can be the very instance the service plays, since
	 * onServiceConnected adopts the service's copy when isSameAs matches, and then index and order
	 * changes are shared with playback.
	 */
	private Playlist playlist;
	private CacheObserver cacheObserver;

	private static String getEventName() {
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * Gives the label of a RingtoneManager sound type for error toasts; any other type throws
	 * IllegalArgumentException, so callers pass only the three types mapped from menu groups 1 to
	 * 3.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			default: {
				throw new IllegalArgumentException("Invalid type: "+soundType);
			}
		}
	}
	/**
	 * Starts playback of one row: moves the local current index, hands this playlist to the
	 * service and sends a play command with the index. The index moves even when there is no
	 * adapter, track or bound service, and then nothing starts.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem track = null;
		if (adapter != null) {
			track = (AudioItem) adapter.getItem(position);
		}
		if ((track != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// Action and class both come from the running service instance, so the command goes to
			// whichever service class is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes setTrackTitle look it up again and makes
			// refreshPlaybackUi treat the title as unknown, so the new track's now-playing text
			// replaces the old title.
			titleView = null;

			// When not yet bound, the bind uses the same intent and the UI refresh waits for
			// onServiceConnected.
			if (! serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}
	/**
	 * Runs when the playback binding completes. It refreshes the controls, then reconciles the two
	 * playlists and finally fires any pending autoplay, which needs the service in place.
	 */
	private ServiceConnection playerConnection =
			new ServiceConnection() {

				@Override
				public final void onServiceConnected(ComponentName unusedClassName, IBinder service) {
					// The binder must be a LocalBinder; any other binder type throws
					// ClassCastException here.
					audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
					serviceBound = true;

					refreshPlaybackUi();
					if ((audioService != null) && (isPlayingCurrentPlaylist())
							&& (audioService.getState() == AudioService.State.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
					// If the service holds a non-empty playlist that isSameAs this one, the screen
					// adopts the service's instance so both share index and order. If the service
					// has none or an empty one, it receives this playlist. A different non-empty
					// playlist is left playing untouched.
					if ((playlist != null) && (audioService != null)) {
						Playlist servicePlaylist = audioService.getPlaylist();
						if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
							if (playlist.isSameAs(servicePlaylist)) {
								playlist = servicePlaylist;
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);

								AudioListAdapter adapter = (AudioListAdapter) Audio622105.this.playlistView.getAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						} else {
							audioService.setPlaylist(playlist);
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
						}
						// A track index from the launching intent wins over the generic autoplay
						// request; both are cleared after use so a later rebind does not restart
						// playback.
						if (autoPlayTrack >= 0) {
							playTrack(autoPlayTrack);
							autoPlayTrack = -1;
							autoPlayPending = false;
						} else if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}

					// The indicators are redrawn because the mode getters can fall back to the
					// service's modes once it is bound.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
				}

				@Override
				public final void onServiceDisconnected(ComponentName unusedClassName) {
					serviceBound = false;
				}

			};
	/**
	 * Track index from the "AutoPlayTrack" extra, or -1 for none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Sound code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a settings or
	 * storage permission; both return to -1 when the flow ends or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * serviceBindRequested blocks a second bindService while a bind is in flight; onStop unbinds
	 * when either flag is set, so a pending bind is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationSoundAllowed = true;
	private boolean alarmSoundAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Refreshed in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * On connection the cache service is pointed at its cache file and given this screen's cache
	 * file name, then CacheSyncTask reconciles cache entries with disk state on a background
	 * thread.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection() {

				@Override
				public final void onServiceConnected(ComponentName unusedClassName, IBinder service) {
					audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
					cacheBound = true;
					audioCacheService.selectCache("audio_cache.dat");
					audioCacheService.mergeAndDelete("Audio622105_cache.dat");
					// The task reads activity fields directly, so it receives the activity before
					// execute; onStop cancels it.
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Audio622105.this;
					cacheSyncTask.execute();
				}

				@Override
				public final void onServiceDisconnected(ComponentName unusedClassName) {
					// Runs only when the connection is lost, such as the service process dying; a
					// normal unbind in onStop clears cacheBound itself.
					cacheBound = false;
					cacheObserver = null;
				}

			};
	private AudioCacheService audioCacheService;
	private AudioService audioService;
	/**
	 * Set from the bindService return value in onStart; true also while the bind is pending, which
	 * prevents a second one.
	 */
	private boolean cacheBound;
	/**
	 * Built on the thread that creates the activity, so posted runnables such as the track info
	 * display run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * One toast reused by showToast, so a new message replaces the text of the one showing instead
	 * of queueing another.
	 */
	private Toast toast = null;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Package-level static entry points to private state and methods, for helper classes that hold
	 * only an activity reference.
	 */
	static void showTrackInfo(Audio622105 audio, AudioItem item, TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}
	static void resetTrackInfoScroll(Audio622105 audio) {
		audio.trackInfoScrollY = 0;
	}
	static void clearPendingTask(Audio622105 audio) {
		audio.pendingTask = null;
	}
	static void clearPendingAudioItem(Audio622105 audio) {
		audio.pendingAudioItem = null;
	}

	/**
	 * Shows exactly one of play or pause. A playing flag counts only when the service plays this
	 * playlist, so playback of another playlist shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = (isPlaying && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * True only when a service is bound and its playlist isSameAs this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Checks the cache file on disk; null or empty names count as unavailable. CacheSyncTask calls
	 * it from its background thread.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the service's track
	 * selected. Callers assign `playlist` first, so isEqualTo compares the service's list with the
	 * new one. An equal list is handed over as is; an unequal list that isSameAs the service's
	 * gets its index set to the playing track; an unrelated one is not handed over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.verify();
				if (! currentPlaylist.isEqualTo(playlist)) {
					if (! currentPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keep the service's current track selected in the new playlist
					int index = currentPlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the item being
					// played; otherwise the item is looked up in the new list, as a whole and then
					// by URI. For example, a service index of -1 while its current item sits at
					// position 5 of the new list gives index 5.
					if ((index == -1) || (! AudioItem.sameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem()))) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							index = newPlaylist.indexOf(track);
							if (index == -1) {
								// Fall back to comparing just the URIs
								index = newPlaylist.indexOfUri(track.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or past the end leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service state is copied so saveListState later records it with the current
				// track.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or the lists matched; startPosition is
			// reset here as at every playlist handover in this class.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void onRestart() {
		// For expandable playlists, returning to the screen rechecks the manager's stored status:
		// EXPANDED triggers another expansion, and SAVED a load that accepts a stored playlist up
		// to one day old.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onRestart();
			PlaylistStatus playlistStatus = Audio622105_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	/**
	 * Starts a fresh expansion. A playlist skeleton carrying id, modes and class name is parked in
	 * the manager's static slot, then the EXPAND request passes the resource array ids and the
	 * file to save into. The result returns as PLAYLIST_EXPANDED or ERROR to
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio622105_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Audio622105/playlist_1";
		playlistExpander.sourceType = Playlist.SourceType.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = getClass().getName();
		Audio622105_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio622105_track_files);
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio622105_track_titles);
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio622105_track_descriptions);
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio622105_track_types);
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME",
				"Audio622105_playlist.json");
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The refresh progress starts now, or once the menu exists; hideRefreshAction ends it.
		showRefreshAction();
	}
	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. With both a playlist and a service, a pending autoplay starts only
	 * when the service is stopped, or paused on another playlist, so a track playing or paused
	 * here is not restarted.
	 */
	private void refreshPlaylistAdapter() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(
					new AudioListAdapter(this, this, this, playlist,
							R.layout.audio_list_row_audio622105));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean matchedPlaylists = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped())
						|| ((audioService.isPaused()) && (! matchedPlaylists))) {
					playTrack(autoPlayTrack);
				}
				// autoPlayTrack is consumed even when playback was not started, so the request
				// does not fire again later.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean matchedPlaylists = playlist.isSameAs(audioService.getPlaylist());
				if ((audioService.isStopped())
						|| ((audioService.isPaused()) && (! matchedPlaylists))) {
					playTrack(0);
				}
			} else {
				// With nothing pending, the early return leaves autoPlayPending untouched.
				return;
			}
			autoPlayPending = false;
		}
	}
	/**
	 * Asks the manager to load the stored playlist file, passing the max age through. onCreate
	 * passes DateUtils.DAY_IN_MILLIS, 86,400,000 ms, or 0 when the screen was showing track info;
	 * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void startPlaylistLoad(long cacheDurationMilliseconds) {
		Intent intent = new Intent(
				"com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.action.LOAD",
				null, this, Audio622105_PlaylistManager.class);
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME",
				"Audio622105_playlist.json");
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				cacheDurationMilliseconds);
		startService(intent);
	}
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if ((playlist != null) && (playlist.isValidIndex(position))) {
			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622105_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * The view is looked up lazily and cached; when the layout lacks it the text is dropped
	 * silently.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Private preferences holding REPEAT_MODE and PLAYLIST_MODE as enum names; list position lives
	 * separately in getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.rennonor.sholawatnabi.lengkapoffline.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * statusText is updated even when no title view exists, so later no-track comparisons see the
	 * latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1 /*RINGTONE*/: {
				if (! ringtoneAllowed) {
					break;
				}
				// Sound changes need the system settings write permission first; without it the
				// user is sent to the settings screen, which returns to onActivityResult with
				// request code 50 and continues from there.
				if (canWriteSettings()) {
					applySoundWithPermission(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
				break;
			}
			case 2 /*NOTIFICATION_SOUND*/: {
				if (! notificationSoundAllowed) {
					break;
				}
				if (canWriteSettings()) {
					applySoundWithPermission(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
				break;
			}
			case 3 /*ALARM_SOUND*/: {
				if (! alarmSoundAllowed) {
					break;
				}
				if (canWriteSettings()) {
					applySoundWithPermission(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
				break;
			}
			case 4 /*SHARE*/: {
				if (! shareAllowed) {
					break;
				}
				// A track with nothing describable falls back to a "listening to" text naming the
				// app; a missing track or playlist shows an error toast instead of sharing.
				int errorMessage = 0;
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						String trackDescription = describeTrack(track);
						if (trackDescription.length() == 0) {
							trackDescription = getString(
									R.string.listening_to,
									AppSource.getName(this, appSourceId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
					} else {
						errorMessage = R.string.error_could_not_get_selected_item;
					}
				} else {
					errorMessage = R.string.error_no_playlist;
				}
				if (errorMessage != 0) {
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				break;
			}
			case 6: {
				AudioItem track;
				// The track is remembered and the progress dialog shown; onPrepareDialog for
				// dialog 3 starts the lookup itself.
				if ((playlist != null) && ((track = playlist.getItem(trackIndex)) != null)) {
					pendingAudioItem = track;
					showDialog(3);
				}
				break;
			}

			// Downloads the track and plays it afterwards. A play intent naming the track index,
			// playlist id and a pending reload of the playlist file is wrapped in a PendingIntent,
			// which the cache service receives directly or, when not bound, through a DOWNLOAD
			// intent.
			case 11 /* DOWNLOAD AND PLAY */: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if ((track != null) && (track.isCacheable()) && (! track.trackType.isLiveStream())) {
						// A fresh request code per PendingIntent matters because Android returns
						// an existing PendingIntent for an equal intent and request code, and
						// extras are not part of that equality; reusing a code would replay an
						// older track index.
						int notificationId = IdGenerator.next();
						Playlist cachePlaylist = playlist;
						String startTitle = track.title;
						Intent intent = new Intent(
								"com.rennonor.sholawatnabi.lengkapoffline.audio.action.PLAY",
								null, this, AudioService.class);
						intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.PLAYER_TYPE", 0);
						if (cachePlaylist != null) {
							intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.PLAYLIST_ID", cachePlaylist.id);
						}
						intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio622105_PlaylistManager.getActionPrefix());
						if ((startTitle != null) && (! startTitle.isEmpty())) {
							intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TITLE", startTitle);
						}
						Intent playlistLoadIntent =
								Audio622105_PlaylistManager.createLoadIntent(this, "Audio622105_playlist.json");
						intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, notificationId, intent, 0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.rennonor.sholawatnabi.lengkapoffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUTOPLAY_INTENT",
										autoplayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download without playing; uncacheable items and live streams are skipped. Without a
			// bound cache service the request goes through a DOWNLOAD intent with AUTOPLAY false.
			case 12 /* DOWNLOAD */: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if ((track != null) && (track.isCacheable()) && (! track.trackType.isLiveStream())) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"com.rennonor.sholawatnabi.lengkapoffline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI", track.uri);
							downloadIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.startDownload(track.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Needs a bound cache service; otherwise nothing happens.
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						audioCacheService.syncItem(track.uri);
					}
				}
				break;
			}
			case 14:
			case 15 /* PLAY */: {
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16 /* PAUSE */: {
				Intent intent = null;
				if (audioService != null) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service plays; other rows do nothing.
					if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			}
			case 17 /*STOP*/: {
				Intent intent = null;
				if (audioService != null) {
					if ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist()))) {
						if (playlist.isCurrentIndex(trackIndex)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						}
					}
				}
				if (intent != null) {
					startService(intent);
				}
				break;
			}
			case 18 /*UNCACHE*/: {
				// Needs a bound playback service even for a track that is not playing. The playing
				// track is rewound to 0 before its cache entry is reset, and the list is redrawn
				// only when a reset happened.
				if (audioService != null) {
					if (playlist != null) {
						boolean uncached = false;
						if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.resetItem(playlist.getKey(trackIndex), 0);
							}
							uncached = true;
						} else if (audioCacheService != null) {
							audioCacheService.resetItem(playlist.getKey(trackIndex), 0);
							uncached = true;
						}
						if (uncached) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			}
			case 19 /* DELETE */: {
				if (playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null) {
						// Deletes the cached file directly when the cache service is bound,
						// otherwise through a DELETE intent.
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"com.rennonor.sholawatnabi.lengkapoffline.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI", track.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(track.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}
	private boolean canWriteSettings() {
		// Before Android 6.0 the permission comes with installation, so only newer versions need
		// Settings.System.canWrite.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622105_activity_title);

		// The control layout is inflated from its stub before the buttons are looked up, since
		// they live inside it.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it.
			musicControls.setInflatedId(View.NO_ID);
			View controlArea = musicControls.inflate();
			if (controlArea == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (appSourceId == -1) {
			appSourceId = AppSource.getId(this);
		}
		// The local flag also turns true while a lookup was pending, so it picks the max age
		// below; the field keeps only the saved dialog flag.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no autoplay track.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// The manager is already busy, for example after recreation, so no second request starts.
		// The expandable flag is recomputed only on a fresh start, since saved state restored it
		// otherwise.
		if (Audio622105_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio622105_track_types,
						R.array.Audio622105_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio622105_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio622105_track_types,
					R.array.Audio622105_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Track info showing at recreation passes a max age of 0 instead of one day.
				startPlaylistLoad(!showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				// Build the playlist directly from the resource arrays
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.id = "Audio622105/playlist_1";
				playlistExpander = playlistExpander.fromResources(
						this, R.array.Audio622105_track_files,
						R.array.Audio622105_track_titles,
						R.array.Audio622105_track_descriptions,
						R.array.Audio622105_track_types);
				playlistExpander.sourceType = Playlist.SourceType.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.className = getClass().getName();
				// Built synchronously here, so the adapter can be filled at once.
				playlist = playlistExpander.build();
				refreshPlaylistAdapter();
			}
		}

		// Volume control should act on music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ad(s)
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyToolbarColors take colors from the toolbar theme until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}
	/**
	 * Drives the blinking current-time text while paused; each run flips its visibility, and
	 * nothing happens before the view has been looked up.
	 */
	private Blinker blinker =
			new Blinker(
					new Runnable() {

						@Override
						public final void run() {
							if (currentTimeView != null) {
								currentTimeView.setVisibility((titleBlinkVisible ? View.VISIBLE : View.INVISIBLE));
								titleBlinkVisible = !titleBlinkVisible;
							}
						}
					}
			);
	/**
	 * Starts false, so the first tick hides the time.
	 */
	private boolean titleBlinkVisible = false;

	/**
	 * Stops only when the time view is known, and forces it visible so a stop between ticks does
	 * not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	public void onDestroy() {
		// The lookup task is cancelled so its result is not delivered to a destroyed screen;
		// bindings and receivers were already released in onStop.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case 3 /* GETTING_TRACK_INFO */: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface d) {
								// Cancelling stops the lookup and discards the dialog, so the next
								// info request builds a fresh one.
								if (pendingTask != null) {
									pendingTask.cancel(true);
									pendingTask = null;
									pendingAudioItem = null;
									removeDialog(3);
								}
							}
						}
				);
				break;
			}
			case 2 /* TRACK_INFO */: {
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
				// views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(
						this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(final DialogInterface dialog, int whichButton) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			default: {
				dialog = super.onCreateDialog(dialogId);
			}
		}
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// The list position and player state are saved whenever the screen leaves the foreground,
		// so restoreListScroll can return to them.
		super.onPause();
		saveListState();
		retainingConfig = false;
	}
	@Override
	protected void onPrepareDialog(int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2 /*TRACK_INFO*/: {
				if ((showingTrackInfo) && (trackInfoView != null)) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Each section's heading, divider and text are hidden together when its value
					// is null or empty and shown again otherwise, because the dialog is reused.
					if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (artistView != null) artistView.setVisibility(View.GONE);
					} else {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (artistView != null) {
							artistView.setText(trackInfoArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (albumView != null) albumView.setVisibility(View.GONE);
					} else {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (albumView != null) {
							albumView.setText(trackInfoAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (yearView != null) yearView.setVisibility(View.GONE);
					} else {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (yearView != null) {
							yearView.setText(trackInfoYear);
							yearView.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					} else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastView != null) {
							shoutcastView.setText(trackInfoShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (descriptionView != null) descriptionView.setVisibility(View.GONE);
					} else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionView != null) {
							descriptionView.setText(trackInfoDescription);
							descriptionView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new description text
								// has been laid out.
								scrollView.post(
										new Runnable() {
											@Override
											public final void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					}
				}
				break;
			}
			case 3 /*GETTING_TRACK_INFO*/: {
				if (pendingAudioItem != null) {
					AudioItem track = pendingAudioItem;
					if (track.trackType.isLiveStream()) {
						// A stream whose URI matches the last failed one is not queried again; it
						// shows its title and description with empty stream info.
						if (differsFromLastFailed(track.uri)) {
							pendingAudioItem = track;
							Audio622105StreamInfoListener streamListener = new Audio622105StreamInfoListener(this, track);
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
							pendingTask = streamInfoTask;
							streamInfoTask.execute(new String[]{track.uri});
						} else {
							showTrackInfo(track, TrackInfo.empty());
						}
					} else {
						pendingAudioItem = track;
						Audio622105TagInfoListener listener = new Audio622105TagInfoListener(this, track);

						if (track.isAsset()) {
							// Read tags from the bundled asset
							AssetTagInfoTask metadataTask;
							pendingTask = metadataTask = new AssetTagInfoTask(listener);
							try {
								// Asset tracks are resolved inside the playlist folder: folder
								// "audio" and track "a.mp3" open "audio/a.mp3", while a null or
								// empty folder uses the name as is.
								String trackName = track.uri;
								String playlistFolder = playlist.folder;
								if ((playlistFolder != null) && (! "".equals(playlistFolder))) {
									trackName = playlistFolder + "/" + trackName;
								}
								AssetFileDescriptor afd = getAssets().openFd(trackName);
								metadataTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								// If the asset cannot be opened, the pending state is cleared and
								// basic info is shown through the handler instead.
								e.printStackTrace();
								pendingTask = null;
								pendingAudioItem = null;
								if (handler != null) {
									handler.post(new Audio622105ShowBasicTrackInfo(this, track));
								}
							}
						} else {
							UriTagInfoTask metadataTask;
							pendingTask = metadataTask = new UriTagInfoTask(listener);
							metadataTask.execute(new String[]{track.uri});
						}
					}
				} else {
					// No track to look up, as after recreation without a saved pending item, so an
					// error is shown instead.
					if (handler != null) {
						handler.post(new Audio622105ShowTrackInfoError(this));
					}
				}
				break;
			}
		}
	}
	/**
	 * False for a null URI or one equal to lastFailedUrl; a null lastFailedUrl makes any non-null
	 * URI differ.
	 */
	private boolean differsFromLastFailed(String trackUrl) {
		if (trackUrl != null) {
			if (! trackUrl.equals(lastFailedUrl)) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Receives a lookup result, possibly off the UI thread. Pending state is cleared at once and
	 * the dialog work is posted to the handler so it runs on the UI thread, where the progress
	 * dialog is removed and the info dialog shown with fields built from the track and the result.
	 */
	private void showTrackInfo(AudioItem track, TrackInfo trackInfo) {
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			final AudioItem item = track;
			final TrackInfo info = trackInfo;
			handler.post(
					new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							String stats = "";
							// TrackInfo.empty() is compared by reference, so only that exact
							// instance counts as no stream data.
							if ((info != null) && (info != TrackInfo.empty())) {
								String lineSeparator = System.getProperty("line.separator");
								// A stream title goes under the track title after a blank line:
								// "Radio" with stream title "Song" becomes "Radio", an empty line,
								// then "Song".
								if (info.getStreamTitle().length() > 0) {
									trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
								} else {
									trackInfoTitle = item.title;
								}

								// A nonzero status reads as online. Listener counts and bitrate
								// follow on separate lines and all land in the stream section,
								// while artist, album and year stay empty for this kind of result.
								stats = (
										getString(
												(info.status != 0 ?
														R.string.metadata_status_online :
														R.string.metadata_status_offline)
										)
								);
								stats += lineSeparator + getString(
										R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
								stats += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
								stats += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
								stats += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
							} else {
								trackInfoTitle = item.title;
							}
							trackInfoShoutcast = stats;
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;

							showDialog(2);
							differsFromLastFailed(item.uri);
						}
					}
			);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is forced into the action bar or removed. The refresh item is kept only
		// when needRefreshAction is set, and a progress requested before this point starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Show the share action
		if (shareMenuEnabled) {
			MenuItem share_item = menu.findItem(R.id.share);
			if (share_item != null) {
				share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share_item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Hide the refresh menu item until we're ready to update the playlist
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.share: {
				// With a prepared service the text comes from its now-playing text plus a
				// shareable URI; otherwise from the playlist's current track. Anything still empty
				// falls back to a "listening to" text naming the app.
				String trackDescription = "";
				if ((audioService != null) && (audioService.isPrepared())) {
					String text = audioService.getNowPlayingText();
					if ((text != null) && (text.length() > 0) && (! text.equals(getString(R.string.no_track)))) {
						trackDescription = getString(R.string.listening_to, text);
					}
					AudioItem track = audioService.getCurrentItem();
					if ((track != null) && (track.isShareableUrl())) {
						if (trackDescription.length() > 0) {
							trackDescription += " ";
						}
						trackDescription += track.uri;
					}
				} else {
					// Audio service isn't open
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						AudioItem track = playlist.getCurrentItem();
						trackDescription = describeTrack(track);
					}
				}
				if (trackDescription.length() == 0) {
					trackDescription = getString(
							R.string.listening_to,
							AppSource.getName(this, appSourceId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
				startActivity(shareIntent);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.refresh: {
				// Save the list position before the playlist is rebuilt
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			default: {
				result = false;
			}
		}

		if (! result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the shuffle/random mode
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int id;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Check the repeat/loop mode
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int id;
				switch (repeatMode) {
					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
					default: {
						id = R.id.repeat_mode_off;
						break;
					}
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingAudioItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		bundle.putString("LastBad7Html", lastFailedUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to Service
		if ((! serviceBound) && (! serviceBindRequested)) {
			serviceBindRequested = true;
			// The START action with player type 0 rides on the bind intent; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.rennonor.sholawatnabi.lengkapoffline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheBound) {
			// bindService returns true when the bind is under way; false leaves cacheBound false
			// so the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonor.sholawatnabi.lengkapoffline.broadcast.STATE_CHANGED");
			filter.addAction("com.rennonor.sholawatnabi.lengkapoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rennonor.sholawatnabi.lengkapoffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.rennonor.sholawatnabi.lengkapoffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.rennonor.sholawatnabi.lengkapoffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonor.sholawatnabi.lengkapoffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rennonor.sholawatnabi.lengkapoffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}
	@Override
	public void onStop() {
		super.onStop();
		if ((playlistExpandable) && (! Audio622105_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	private void refreshPlaybackUi() {
		// The seek bar is looked up afresh on every call since onStop clears it. When no service
		// is bound or it plays another playlist, everything resets to zero and no-track. Otherwise
		// a prepared service supplies duration, position and title, and polling starts while it
		// plays.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService == null) || (! isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when unset, cleared by playTrack or onStop, or
					// showing no-track, so an error message shown in the title stays.
					if ((titleView == null) || (statusText == null)
							|| (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String currentTime;
					// A position of -1 means none is known and shows 0:00; the same holds for the
					// duration below.
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeUtils.formatTime(position);
					} else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTime(currentTime);
					position = audioService.getDuration();
					String totalTime;
					if (position != -1) {
						totalTime = TimeUtils.formatTime(position);
					} else {
						totalTime = "0:00";
					}
					setTotalTime(totalTime);
					if (audioService.isPlaying()) {
						// progressUpdater reposts itself every second while the service plays.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only user drags seek, and only when this playlist is the one
								// playing; programmatic setProgress calls pass fromUser false and
								// are ignored.
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingCurrentPlaylist()) {
											audioService.seekTo(progress);
										}
										setCurrentTime(TimeUtils.formatTime(progress));
									}
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}

						}
				);
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		Intent intent = null;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Without a playlist, index 0 is sent.
				intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if ((viewId == R.id.stop) && (audioService != null)) {
			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (viewId == R.id.prev) {
			// isPlayingCurrentPlaylist is true only with a bound service, so audioService is not
			// null inside this branch.
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.movePrevious();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.moveNext(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
			// mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	/**
	 * Polls the service position once a second. It stops reposting when playback stops or the
	 * service or seek bar goes away, and refreshPlaybackUi starts it again.
	 */
	private Runnable progressUpdater =
			new Runnable() {

				@Override
				public final void run() {
					if (audioService != null) {
						if (seekBar != null) {
							int position = audioService.getCurrentPosition();
							if (position != -1) {
								seekBar.setProgress(position);
								setCurrentTime(TimeUtils.formatTime(position));
							} else {
								// -1 is passed to the seek bar, which clamps progress into its
								// range, so the bar shows zero.
								seekBar.setProgress(position);
								setCurrentTime("0:00");
							}
							if (audioService.isPlaying()) {
								seekBar.postDelayed(progressUpdater, 1000L);
							}
						}
					}
				}
			};
	private Playlist.ShuffleMode getShuffleMode() {
		// The saved preference wins, defaulting to SEQUENTIAL when nothing is stored; the
		// playlist, the service and SEQUENTIAL are used only when no preferences object is
		// returned.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (shuffleMode == null) {
			// Take shuffle setting from playlist
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
		// Applies the mode to this playlist, reshuffling it on SHUFFLE, and to the service's
		// playlist, which is reshuffled only when its order differs from this one. The mode is
		// then saved with commit and the optional toast shown.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE)
					&& (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SEQUENTIAL draws the icon in tintColor and SHUFFLE in defaultColor, so the on state
		// stands out; any other value resets to the tinted icon.
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = tintColor;
					break;
				}
				case SHUFFLE: {
					color = defaultColor;
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	private Playlist.RepeatMode getRepeatMode() {
		// Same order as getShuffleMode: saved preference defaulting to OFF, then playlist, service
		// and OFF.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (repeatMode == null) {
			// Take repeat setting from playlist
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		// valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
		// name; the shuffle reader below behaves the same way.
		if (prefs != null) {
			return
					Playlist.RepeatMode.valueOf(
							prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
					);
		}
		return null;
	}
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return
					Playlist.ShuffleMode.valueOf(
							prefs.getString("PLAYLIST_MODE",
									Playlist.ShuffleMode.SEQUENTIAL.name())
					);
		}
		return null;
	}
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		// Sends the mode to the service first, then this playlist, the indicator and the
		// preferences, where commit writes synchronously.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}
	private void applySoundWithPermission(int requestCode, int trackIndex) {
		// Second step of setting a sound, the storage write permission. Without it a rationale
		// dialog or a direct request appears and this method returns, keeping the pending code and
		// track for onRequestPermissionsResult; the sound code doubles as the request code. With
		// it, codes 1, 2 and 3 map to ringtone, notification and alarm and the pending values
		// reset.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener =
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										// Permission to write to external memory is required to set the ringtone
										ActivityCompat.requestPermissions(Audio622105.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										return;
									}
									default: {
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										return;
									}
								}
							}
						};
				final DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						listener, cancelListener);
				return;
			} else {

				// We can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);

				// The callback method gets the
				// result of the request.
				return;
			}

		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1: {
					setSoundForTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setSoundForTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setSoundForTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
		}

		// Reset
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	private static boolean isExternalStorageMounted() {
		// True only when the storage state equals MEDIA_MOUNTED, so read-only mounts count as
		// unavailable.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return true;
		}
		return false;
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the sound codes used by applySoundWithPermission; a grant
		// applies that sound to pendingTrackIndex, and the pending values reset either way.
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted
					setSoundForTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		// OK and cancel share one listener, which tells them apart by button id; the separate
		// cancel listener covers dismissal by back press or outside touch.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						listener)
				.setNegativeButton(android.R.string.cancel,
						listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF uses the plain icon in tintColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
		// plain icon, both finishing with defaultColor through the shared call below; an unknown
		// mode resets to the tinted plain icon.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = tintColor;
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = defaultColor;
					break;
				}
				default: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void requestWriteSettingsPermission(final int soundType, final int trackIndex) {
		// First step of setting a sound: explains the need, then opens the system write-settings
		// screen for this package. The result returns to onActivityResult with request code 50;
		// declining resets the pending values.
		pendingRequestCode = soundType;
		pendingTrackIndex = trackIndex;
		final DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// Writing system settings can only be granted from the system settings screen
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.rennonor.sholawatnabi.lengkapoffline"));
								startActivityForResult(intent, 50);
								return;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}
						}
					}
				};
		final DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener, cancelListener);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Code 50 is the write-settings screen. The permission is checked again with
		// canWriteSettings rather than read from resultCode; if granted and a sound is pending,
		// the storage permission step follows.
		if (requestCode == 50) {
			// Try to set the sound
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// Reset
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	private void setSoundForTrack(int whichItem, int soundType) {
		// Checks in order external storage, playlist, valid index, not a live stream, and
		// telephony for ringtones, each failure with its own toast. Then SetRingtoneService
		// receives the track, the playlist folder and the sound type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem track = null;
				if (playlist.isValidIndex(whichItem)) {
					track = playlist.getItem(whichItem);
				}
				if (track != null) {
					if (! track.trackType.isLiveStream()) {
						if (hasTelephony()
								|| (soundType != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(
									"com.rennonor.sholawatnabi.lengkapoffline.SetRingtoneService.AUDIO_ITEM",
									track);
							intent.putExtra(
									"com.rennonor.sholawatnabi.lengkapoffline.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.rennonor.sholawatnabi.lengkapoffline.SetRingtoneService.RINGTONE_TYPE",
									soundType);
							startService(intent);
						} else {
							Toast.makeText(Audio622105.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Audio622105.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio622105.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio622105.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Audio622105.this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}
	private boolean hasTelephony() {
		// Only a device reporting PHONE_TYPE_NONE counts as lacking telephony; a missing manager
		// counts as having it.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			return false;
		}
		return true;
	}
	private void savePlaylist() {
		// The playlist travels through the manager's static slot rather than in the intent; the
		// SAVE request names only the file.
		Intent intent = new Intent(
				"com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.action.SAVE",
				null, this, Audio622105_PlaylistManager.class);
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME", "Audio622105_playlist.json");
		Audio622105_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}
	private void saveListState() {
		// Stores the first fully visible row, 0 when none is fully visible, along with the
		// playlist's player state and current track, in this activity's own preferences file.
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == -1) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	private void restoreListScroll() {
		// Scrolls to the row saved by saveListState, or the top when none was saved.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	private void hideRefreshAction() {
		// Collapses the progress action view if the menu exists and cancels any deferred start.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// The menu isn't created yet; start the progress once it is
			startProgressWhenReady = true;
		}
	}
	private String describeTrack(AudioItem track) {
		// Builds the share text: the title followed by whichever of artist, album and year exist
		// in parentheses, plus the URI when shareable. Title "Song", artist "A" and album "B" give
		// "Song (A, B)" inside the "listening to" text. Without a title the URI is used; with
		// neither the result is empty.
		String trackDescription = "";
		if (track != null) {
			String title = track.title;
			if ((title != null) && (title.length() > 0)) {
				String artistName = track.artist;
				String albumName = track.album;
				String albumYear = track.year;

				boolean hasArtistName = ((artistName != null) && (artistName.length() > 0));
				boolean hasAlbumName = ((albumName != null) && (albumName.length() > 0));
				boolean hasAlbumYear = ((albumYear != null) && (albumYear.length() > 0));

				if (hasArtistName || hasAlbumName || hasAlbumYear) {
					title += " (";
					if (hasArtistName) {
						title += artistName;
						if (hasAlbumName) {
							title += ", " + albumName;
						}
						if (hasAlbumYear) {
							title += ", " + albumYear;
						}
					} else if (hasAlbumName) {
						title += albumName;
						if (hasAlbumYear) {
							title += ", " + albumYear;
						}
					} else if (hasAlbumYear) {
						title += albumYear;
					}
					title += ")";
				}
				trackDescription = title;
				if (track.isShareableUrl()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += track.uri;
				}
			} else {
				String trackTitle = track.uri;
				if ((trackTitle != null) && (trackTitle.length() > 0)) {
					trackDescription = track.uri;
				}
			}
		}
		return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
	}
	private void showToast(String text) {
		// Null or empty text shows nothing.
		if ((text != null) && (text.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	private int toolbarColor;
	/**
	 * Initial colors; applyToolbarColors overwrites both from onCreate on, and the indicator
	 * methods read them.
	 */
	private int defaultColor = -536870913;
	private int tintColor = -536870913;
	private void applyToolbarColors(int swatchColor) {
		// -1 means no swatch color: fall back to the toolbar theme's color
		if (swatchColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				defaultColor = ThemeUtils.getForegroundColor(
						ThemeUtils.getToolbarTheme(this, themeId)
				);
			}
		}
		else {
			defaultColor = swatchColor;
		}
		tintColor = defaultColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarTheme(this, themeId), defaultColor);
		}
		ImageView image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(defaultColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(defaultColor);
		}
		image = (ImageView) findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(defaultColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
		// A background of -1 leaves the controls background unchanged; the title text color is
		// passed on, so -1 there falls back to the theme colors.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				// Update the music controls background color to match the toolbar
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(titleTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Reconciles the cache state of each playlist item with the files on disk
	 * and the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the background thread reads the activity's playlist and services
		 * through it.
		 */
		Audio622105 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = DeviceState.isStorageAvailable();
				boolean networkAvailable = DeviceState.isNetworkAvailable();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is the comparison target
					// for isCurrent.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean isCurrent = track.isSameTrack(currentItem);
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Queued entries start downloading when the network is up,
								// provided the track is cacheable and not a live stream.
								if (networkAvailable && status == CacheItem.CacheStatus.QUEUED) {
									if (track.isCacheable() && !track.trackType.isLiveStream()) {
										activity.audioCacheService.startDownload(track.uri);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									// An entry still marked playing or streaming that is no longer
									// the current track of this playlist is set to STOPPED.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the service: streaming or playing
							// while it plays, paused while paused; in any other state the entry is
							// left as it is.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheStatus newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.CacheStatus.STREAMING;
									} else {
										newStatus = CacheItem.CacheStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newStatus = CacheItem.CacheStatus.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the file checks run; entries that already
					// match their file are skipped and do not count as a change.
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = currentPlaylist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.contains(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
