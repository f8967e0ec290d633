/*
 * Loads, expands and saves a playlist on an IntentService worker thread in response to LOAD,
 * EXPAND and SAVE intents whose actions start with getActionPrefix. Each step writes a
 * PlaylistStatus to a volatile field and to shared preferences, so other components read progress
 * through the static getStatus helpers without a service instance, and results go out as local
 * broadcasts. The last loaded or expanded playlist sits in a static field that EXPAND and SAVE
 * both read, so a successful LOAD or setCurrentPlaylist must come before them. CANCEL is handled
 * in onStartCommand.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622098_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives service instances; set after a successful load or expand, or through
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL; LOAD and EXPAND check it to report a cancelled result.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status, sent in the STATUS extra of error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio622098_PlaylistManager()
	{
		super("Audio622098_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Audio622098_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio622098_PlaylistManager.class);
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load finished, was neither cancelled nor failed, and is
	 * fresh enough; only then is it passed to AudioService. Other paths return null with the
	 * reason in the status, except a cancelled or failed loader, which leaves the status as it
	 * was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = currentTimeMillis - playlistLoader.timestamp;
					// Example: maxAgeMillis 86,400,000 and a timestamp 25 hours old give age
					// 90,000,000, so STALE; a future timestamp gives a negative age, also STALE;
					// maxAgeMillis 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						updateStatus(PlaylistStatus.STALE);
					else
					{
						playlist = playlistLoader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						AudioService.notifyPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so it is caught first to be reported
				// apart from other read errors.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				// all IO errors lumped together here
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, not the instance field, so it works from any context; UNKNOWN
	 * when nothing is stored, and valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences("com.rennonor.sholawatnabi.lengkapoffline.Audio622098.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.rennonor.sholawatnabi.lengkapoffline.Audio622098.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING with nothing written;
	 * otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			updateStatus(PlaylistStatus.SAVING);
			
			// Stored in the shared field, so CANCEL can mark it cancelled, while onDestroy skips
			// it when the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Status must be set before any broadcast that reads it.
	 */
	private void updateStatus(PlaylistStatus status)
	{
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(Audio622098_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);		
	}

	private void persistStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences("com.rennonor.sholawatnabi.lengkapoffline.Audio622098.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus callers see the new value once this
				// returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra lets receivers tell a failed load, expand or save apart; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio622098_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;			
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;			
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
        // Get local Broadcast Manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is not marked cancelled; the expander is cancelled if running or
	 * pending.
	 */
	@Override
    public void onDestroy()
    {
		// cancel currently executing operations
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();

		super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			Intent broadcastIntent;
			Playlist playlist, currentPlaylist;
			
			if ((Audio622098_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME");
				// One day applies only when the extra is absent; createLoadIntent always sets 0.
				long maxAgeMillis = intent.getLongExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Checked after the load returns, so a cancelled load ends as
					// CANCELLED_LOADING even if loadPlaylist set no status; an expander left
					// cancelled by an earlier EXPAND also counts.
					if ((cancelled || (playlistLoader != null && playlistLoader.isCancelled())) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
				        	broadcastIntent = new Intent();
				        	broadcastIntent.setAction(Audio622098_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// Set before the broadcast so receivers that call getCurrentPlaylist
				        	// see the new playlist.
				        	setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME", filename);
				        	broadcastIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
			        	// A null result without cancellation sends the status loadPlaylist left,
			        	// such as STALE, NOT_FOUND or ERROR_LOADING.
			        	broadcastIntent = new Intent();
			        	broadcastIntent.setAction(Audio622098_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        	broadcastIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME", filename);		            
			        	broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ((Audio622098_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				currentPlaylist = Audio622098_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist == null)
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					playlist = null;
					// Missing resource extras default to 0, which getStringArray cannot resolve,
					// so callers must supply all four ids.
					int filesResId = intent.getIntExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int tracktypesResId = intent.getIntExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME");
					// Needs both the flag and a non-empty filename; a null filename passes this
					// test and later ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);							
					}
					else if (currentPlaylist != null)
					{
						Resources resources = this.getResources();
						if (resources != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] tracktypes = resources.getStringArray(tracktypesResId);
								// carry the playlist's own values over
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.category = currentPlaylist.category;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.language = currentPlaylist.language;
								playlist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
							}
						}
					}
					
					// The expander may be cancelled from the main thread during build, which turns
					// the result into CANCELLED_EXPANDING.
					if ((playlistExpander != null && playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (playlist != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.notifyPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
				        	broadcastIntent = new Intent();
				        	broadcastIntent.setAction(Audio622098_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	setCurrentPlaylist(playlist);
				        	broadcastIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				            broadcastManager.sendBroadcast(broadcastIntent);							
						}
						
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
				}
			}
			else if ((Audio622098_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
			{
				// SAVE writes whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				playlist = Audio622098_PlaylistManager.getCurrentPlaylist();				
				String filename = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ((Audio622098_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
				;
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL can stop a
	 * load or expand still running in onHandleIntent; the CANCEL intent still goes to super and
	 * later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if ((Audio622098_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				
				// cancel currently executing operations
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.TaskState.CANCELLED;
				
				if (playlistExpander != null)
					playlistExpander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
