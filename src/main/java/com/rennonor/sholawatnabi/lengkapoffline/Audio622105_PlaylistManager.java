/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around one static playlist that load and expand replace and save writes out. Each step records a
 * PlaylistStatus in a volatile field and, by name, in private SharedPreferences under "STATUS", so
 * static helpers such as readStatus can report progress from other components. Results go out as
 * local broadcasts that carry the filename, the playlist id or the status name. Cancel requests
 * are caught in onStartCommand on the main thread, before queuing, and flag the cancelled field,
 * the current loader and the expander so the running job can see them.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.rennonor.sholawatnabi.lengkapoffline.Playlist.PlaylistExpander;
import com.rennonor.sholawatnabi.lengkapoffline.Playlist.PlaylistLoader;
import com.rennonor.sholawatnabi.lengkapoffline.Playlist.PlaylistLoader.TaskState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622105_PlaylistManager extends IntentService {
   private static final String PACKAGE;
   protected static final String ACTION_LOAD;
   protected static final String BROADCAST_PLAYLIST_LOADED;
   protected static final String BROADCAST_PLAYLIST_NOT_LOADED;
   protected static final String BROADCAST_ERROR;
   protected static final String EXTRA_FILENAME;
   protected static final String EXTRA_MAX_AGE_MILLISECS;
   protected static final String EXTRA_STATUS;
   protected static final String EXTRA_PLAYLIST_ID;
   protected static final String ACTION_SAVE;
   protected static final String BROADCAST_PLAYLIST_SAVED;
   protected static final String ACTION_EXPAND;
   protected static final String BROADCAST_PLAYLIST_EXPANDED;
   protected static final String EXTRA_FILES_RES_ID;
   protected static final String EXTRA_TITLES_RES_ID;
   protected static final String EXTRA_DESCRIPTIONS_RES_ID;
   protected static final String EXTRA_TRACK_TYPES_RES_ID;
   protected static final String EXTRA_SAVE_AFTER_EXPANDING;
   protected static final String ACTION_CANCEL;
   /**
    * Written by the worker thread through setStatus and read by onDestroy on the main thread,
    * hence volatile.
    */
   private volatile PlaylistStatus status;
   /**
    * Replaced on every load and save; onStartCommand and onDestroy read it from the main thread to
    * cancel the job in progress.
    */
   private volatile PlaylistLoader loader;
   /**
    * Static, so it is shared by every instance and outlives the service; set after a successful
    * load, replaced by a successful expand, and read by save and expand.
    */
   private static Playlist loadedPlaylist;
   private volatile PlaylistExpander expander;
   /**
    * Set by a cancel request and never reset in this class, so later load requests handled by the
    * same instance take the CANCELLED_LOADING path.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager localBroadcastManager;

   public Audio622105_PlaylistManager() {
      super("Audio622105_PlaylistManager");
      // Held in memory only; nothing is written to preferences until the first setStatus call.
      this.status = PlaylistStatus.UNKNOWN;
   }

   /**
    * The action literal equals PACKAGE + "action.LOAD", so it matches ACTION_LOAD. A max age of 0
    * means loadPlaylist accepts a file of any age, unlike the one-day default used when the extra
    * is absent.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.action.LOAD", null, context, Audio622105_PlaylistManager.class);
      intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME", filename);
      intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when the file is stale, not found, unreadable, or the loader reports cancelled
    * or failed; only the first three and success (FRESH) change the status here.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      Playlist playlist = null;
      this.loader = new PlaylistLoader();
      if(this.loader != null) {
         try {
            // Taken before loading, so the age is measured from the start of the request rather
            // than from when reading ends.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000 ms, accepted
               // under a one-day limit of 86,400,000; a timestamp later than now gives a negative
               // age, which counts as stale whenever a limit applies.
               long playlistAge = now - this.loader.timestamp;
               // A non-positive max age accepts a playlist of any age
               if(maxAgeMilliSecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMilliSecs)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               // The static loadedPlaylist is not set here; onHandleIntent does that only after
               // its cancellation checks pass.
               playlist = this.loader.createPlaylist(this);
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.notifyPlaylistLoaded(playlist);

            }
         } catch (FileNotFoundException e) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Reads the same preferences file that saveStatus writes, so any component can check progress;
    * returns UNKNOWN when no status was ever stored, and valueOf throws if the stored name is not
    * a PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = contextWrapper.getSharedPreferences("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager", Context.MODE_PRIVATE);
      if(settings != null && settings.contains("STATUS")) {
         status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   /**
    * Same string as PACKAGE, so callers can build the action and broadcast names defined below.
    */
   public static String getActionPrefix() {
      return "com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.";
   }

   static void setLoadedPlaylist(Playlist playlist) {
      loadedPlaylist = playlist;
   }

   /**
    * On success the status ends as SAVED with a saved broadcast; a null playlist, a null or empty
    * filename, or an IOException all end as ERROR_SAVING with an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         // Set before writing because onDestroy skips cancelling the loader while the status is
         // SAVING, so a save already started is not interrupted.
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * The field is updated first, then the preference, so readers in this service and in other
    * components see the same value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      this.localBroadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      SharedPreferences prefs = this.getSharedPreferences("com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously on the worker thread, so the stored status is in place
            // before any broadcast that follows.
            editor.commit();
         }
      }

   }

   /**
    * The status name is always attached; the filename and playlist id only when non-null.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if(filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }

      if(playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      this.localBroadcastManager.sendBroadcast(intent);
   }

   static Playlist getLoadedPlaylist() {
      return loadedPlaylist;
   }

   /**
    * These helpers read the stored status rather than the field, so they reflect the last value
    * written even after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast in this class goes through this manager, so receivers must register with
      // LocalBroadcastManager, not with the system.
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Only a loader that is still running or pending is cancelled, and never during a save, so a
      // partly written file is not left behind by teardown.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
         this.loader.state = TaskState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent data) {
      if(data != null) {
         String action = data.getAction();
         if(ACTION_LOAD.equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String filename = data.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a playlist older than one day counts as stale.
            long maxAgeMilliSecs = data.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if(filename != null && !"".equals(filename)) {
               Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
               // A cancel may have reached the service flag, the loader or the expander; any one
               // of them turns the result into CANCELLED_LOADING.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only here on the load path is the shared playlist replaced, so a
                        // cancelled or failed load keeps the previous one.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.localBroadcastManager.sendBroadcast(loadedIntent);
                     }
                  } else {
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status name tells receivers why nothing was loaded, such as STALE,
                     // NOT_FOUND or ERROR_LOADING.
                     notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                     notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                     this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                  }

                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, null);
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else {
            if(ACTION_EXPAND.equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // Expansion works on the shared playlist; with no prior load or setLoadedPlaylist
               // it reports ERROR_EXPANDING with no playlist id.
               Playlist currentPlaylist = loadedPlaylist;
               if(currentPlaylist != null) {
                  String playlistId = currentPlaylist.id;
                  // Missing extras become 0, which is not a valid resource id, so callers are
                  // expected to supply all four array ids.
                  int filesResId = data.getIntExtra(EXTRA_FILES_RES_ID, 0);
                  int titlesResId = data.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                  int descriptionsResId = data.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                  int trackTypesResId = data.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                  String toSave = data.getStringExtra(EXTRA_FILENAME);
                  // A null filename passes this check; savePlaylist then rejects it and reports
                  // ERROR_SAVING.
                  boolean savePlaylist = !"".equals(toSave) && data.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                  Playlist expandedPlaylist = null;
                  if(this.cancelled) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, currentPlaylist.id);
                  } else if(currentPlaylist != null) {
                     Resources res = this.getResources();
                     if(res != null) {
                        // The new playlist keeps the id, name and metadata of the current one and
                        // gets the tracks from the four resource arrays appended by addTracks
                        // before build.
                        this.expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        if(this.expander != null) {
                           String[] files = res.getStringArray(filesResId);
                           String[] titles = res.getStringArray(titlesResId);
                           String[] descriptions = res.getStringArray(descriptionsResId);
                           String[] trackTypes = res.getStringArray(trackTypesResId);
                           this.expander.description = currentPlaylist.description;
                           this.expander.category = currentPlaylist.category;
                           this.expander.author = currentPlaylist.author;
                           this.expander.language = currentPlaylist.language;
                           expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }

                  // A cancel arriving during addTracks or build discards the result, leaving the
                  // shared playlist unchanged.
                  if(this.expander != null && this.expander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  } else {
                     if(expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the shared playlist is replaced and
                        // receivers get the new id.
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);
                        if(expandedPlaylist != null) {
                           Intent expandedIntent = new Intent();
                           expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                           expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                           loadedPlaylist = expandedPlaylist;
                           expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                           this.localBroadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Saving happens after the EXPANDED broadcast, so the stored status then
                        // moves on to SAVING and SAVED or ERROR_SAVING.
                        if(savePlaylist) {
                           this.savePlaylist(expandedPlaylist, toSave);
                        }
                     } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                     }

                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else if(ACTION_SAVE.equals(action)) {
               this.setStatus(PlaylistStatus.SAVING);
               // Saves whatever playlist is shared at this moment, which may come from a load, an
               // expand or setLoadedPlaylist.
               this.savePlaylist(loadedPlaylist, data.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                ;
            }

         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if(ACTION_CANCEL.equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               // The loader state is assigned directly, and the worker sees it through
               // isCancelled.
               this.loader.state = TaskState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   static {
      // Action and broadcast names share PACKAGE, while extras use a different prefix; senders and
      // receivers must use these exact strings.
      PACKAGE = "com.rennonor.sholawatnabi.lengkapoffline.Audio622105.PlaylistManager.";
      ACTION_LOAD = PACKAGE + "action.LOAD";
      BROADCAST_PLAYLIST_LOADED = PACKAGE + "broadcast.PLAYLIST_LOADED";
      BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "broadcast.PLAYLIST_NOT_LOADED";
      BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
      EXTRA_FILENAME = "com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILENAME";
      EXTRA_MAX_AGE_MILLISECS = "com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
      EXTRA_STATUS = "com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.STATUS";
      EXTRA_PLAYLIST_ID = "com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.PLAYLIST_ID";
      ACTION_SAVE = PACKAGE + "action.SAVE";
      BROADCAST_PLAYLIST_SAVED = PACKAGE + "broadcast.PLAYLIST_SAVED";
      ACTION_EXPAND = PACKAGE + "action.EXPAND";
      BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "broadcast.PLAYLIST_EXPANDED";
      EXTRA_FILES_RES_ID = "com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.FILES_RES_ID";
      EXTRA_TITLES_RES_ID = "com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.TITLES_RES_ID";
      EXTRA_DESCRIPTIONS_RES_ID = "com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
      EXTRA_TRACK_TYPES_RES_ID = "com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
      EXTRA_SAVE_AFTER_EXPANDING = "com.rennonor.sholawatnabi.lengkapoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
      ACTION_CANCEL = PACKAGE + "action.CANCEL";
   }
}
