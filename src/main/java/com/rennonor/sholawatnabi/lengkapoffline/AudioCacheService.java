/*
 * Keeps one in-memory audio cache map as the current cache, tied to a cache file name, and
 * coordinates the background services that load, save, update and download for it. Callers bind or
 * send start commands, and the service starts AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater
 * and FileDownloader with intents. Four inner receivers react to the local broadcasts from those
 * services and update the shared fields loadingFileName, savingFileName, queuedFileName,
 * pendingDownloads and activeDownloads. A static map of cache maps, keyed by file name, is shared
 * through findCache and registerCache, so a map can be found by name outside this instance. Status
 * changes, downloads, deletions and errors are re-announced as AudioCache local broadcasts. The
 * receivers are registered in onCreate and removed in onDestroy, which then saves the current map
 * if it changed since the last confirmed save.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi mostly by delegating item queries and updates to currentCache. When
 * currentCache is null, which happens after onDestroy, those calls return "", false or
 * CacheItem.empty() instead of failing.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates: the
     * field initializer, onCreate and switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles the four AudioCacheLoader replies. A load started by mergeAndDelete is told apart
     * from a normal load started by loadCache by the MERGE_AND_DELETE extra, and the two kinds are
     * treated differently.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // An action matching none of the four names falls through every branch and is ignored.
            String action = intent.getAction();
            if ("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String lastFileName = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME");
                // A reply without a file name cannot be matched to any request, so it is dropped.
                if ((lastFileName != null) && (lastFileName.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.MERGE_AND_DELETE", false);
                    // A merge load folds the map that was current into the loaded one through
                    // finishMerge. A normal load is applied only if the user has not selected
                    // another cache in the meantime, that is, only if the name still equals
                    // currentFileName.
                    if (mergeAndDelete) {
                        // finishMerge returns false when the name is the current file or no map is
                        // registered under it. In that case nothing is timestamped or announced.
                        if (finishMerge(lastFileName)) {
                            // Updating lastChangeTime marks the merged result as unsaved, so the
                            // next saveIfChanged writes it out.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(lastFileName);
                        }
                    } else if (lastFileName.equals(currentFileName)) {
                        // switchCache looks the name up in the registered maps. If a map is found,
                        // the map that was current is merged into it and the found map becomes
                        // current. If none is found, a fresh map is made current and another load
                        // is started.
                        switchCache(lastFileName, true);
                        // A queued request for this same file is satisfied by this load, so it is
                        // dropped rather than loaded again after the next save finishes.
                        if (lastFileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(lastFileName);
                        // Clearing loadingFileName lets a later loadCache for the same name go
                        // ahead. loadCache skips a name that equals loadingFileName.
                        loadingFileName = "";
                    }
                }
            } else if ("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String lastFileName = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME");
                // Only the load this service is waiting for is reported and released. A cancel for
                // any other name is dropped.
                if (lastFileName != null && lastFileName.equals(loadingFileName)) {
                    broadcastCancelled(lastFileName);
                    loadingFileName = "";
                }
            } else if ("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String lastFileName = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing secondary file is recorded in shared preferences so
                // that mergeAndDelete does not ask for it again. No error is broadcast to
                // listeners.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, lastFileName);
                } else if (lastFileName != null && lastFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String lastFileName = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are silent. Only an error for the normal load in progress
                // is broadcast.
                if (!mergeAndDelete && lastFileName != null && lastFileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Each of SAVED, CANCELLED and ERROR for the file being saved
     * clears savingFileName and then starts any load left in queuedFileName, so a load waiting on
     * a save runs after it whatever the outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String lastFileName = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME");
                // A reply for a name other than savingFileName is ignored, so a stale reply cannot
                // free a save that is still running.
                if ((lastFileName != null) && lastFileName.equals(savingFileName)) {
                    // isChangedSinceSave compares lastSaveTime with lastChangeTime. For example, a
                    // status change at 1000 ms followed by this confirmation at 1500 ms counts as
                    // saved until the next change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(lastFileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        // loadCache clears queuedFileName itself when the names match; the
                        // assignment after it makes sure the queue ends up empty in every case.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String lastFileName = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                // changed and a later saveIfChanged will try again.
                if (lastFileName != null && lastFileName.equals(savingFileName)) {
                    broadcastCancelled(lastFileName);
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String lastFileName = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME");
                // A failed save is announced with broadcastError, which carries an empty FILE
                // extra rather than the cache name.
                if (lastFileName != null && lastFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies. AudioCacheUpdater is started by FileDownloaderReceiver to
     * record a finished download in a cache file that is not current. Replies are keyed by the
     * source URI in the KEY extra and release the pending entry and one active download when that
     * URI is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.KEY");
                // Without a key no pending entry can be matched, so the reply is ignored before
                // any autoplay intent is fired.
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String toPath = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUTOPLAY", false);
                // The autoplay PendingIntent is fired before the bookkeeping. A PendingIntent that
                // has already been cancelled is skipped silently.
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // For a pending URI, the DOWNLOADED broadcast is sent and one active download is
                // released. For a URI not pending here, only the broadcast is sent and the
                // counters are left alone.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            // An empty set is replaced by null, so isPending and addPending treat
                            // "no downloads" in one way.
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, toPath);
                    // activeDownloads counts showForeground calls. When it reaches zero, the cache
                    // is saved if changed and the notification is removed. For example, with two
                    // downloads the count is 2, the first reply leaves 1 with the notification
                    // still shown, and the second reply saves and calls stopForeground. The clamp
                    // keeps a surplus release from driving the count below zero.
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(fromUri, toPath);
                }
            } else if ("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Cancelled updates release the pending entry the same way as SAVED but broadcast
                // nothing.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                // Failed updates release the pending entry like a cancel. No error broadcast is
                // sent from here.
                if (isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so they
     * stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change one notification
     * instead of making new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file a save is running for, "" when none. startSaving refuses to start a
     * second save of the same name while it is set.
     */
    private String savingFileName;
    /**
     * Name of the cache file a normal load is running for, "" when none. loadCache refuses to
     * start the same name again while it is set.
     */
    private String loadingFileName;
    /**
     * A load waiting for a save to finish. It is cleared by the loader receiver, the saver
     * receiver and loadCache.
     */
    private String queuedFileName = "";
    /**
     * Name under which currentCache is registered and saved. It stays "" until the first
     * selectCache or switchCache, and saveIfChanged does nothing while it is empty.
     */
    private String currentFileName = "";
    /**
     * URIs whose download was started by download() or reported as DOWNLOADING by FileDownloader.
     * It is null rather than empty when there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground notifications requested through showForeground and not yet released by
     * a finished, cancelled or failed pending download.
     */
    private int activeDownloads;
    /**
     * Time of the last status change, merge or applied load. A value above lastSaveTime means the
     * current map needs saving.
     */
    private long lastChangeTime;
    /**
     * Time of the last save confirmed by AudioCacheSaver.
     */
    private long lastSaveTime;
    /**
     * When not null, it is called after each status-change broadcast with the same arguments.
     */
    private StatusListener externalListener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Static, so it is shared by every instance and outlives this service object. registerCache
     * creates it as a ConcurrentHashMap on first use, and it is null until then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Attached to every map this service makes current. It turns deletions reported by the map
     * into a DELETED broadcast, or into an error message naming the path when deletion failed.
     */
    private AudioCacheMap.DeleteCallback removalListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * Field initializers run from top to bottom, so removalListener, declared above, is already
     * set when this map is built. Moving this line above that declaration would pass null.
     * onCreate attaches the status listener later.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), removalListener);

    /**
     * Every status change of the current map updates lastChangeTime, so the next saveIfChanged
     * writes the map. The change is also broadcast and forwarded to externalListener.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String fileName, CacheItem.CacheStatus lastStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, lastStatus);
            if (externalListener != null) {
                externalListener.onStatusChanged(fileName, lastStatus);
            }
        }
    };

    /**
     * Gets the registered AudioCacheMap for the specified file
     * @param fileName the name of the file
     * @return AudioCacheMap for the specified file, or null
     */
    public static AudioCacheMap findCache(String fileName) {
        // A null or empty name, or no registrations yet, gives null. Callers therefore treat "no
        // such map" and "bad name" the same way.
        if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Stores the specified AudioCacheMap, or removes it if it is null
     * @param fileName the name of the file
     * @param cacheMap the AudioCacheMap to be stored for the specified file
     */
    public static void registerCache(String fileName, AudioCacheMap cacheMap) {
        // Empty or null names are ignored. A null cacheMap removes the registration instead of
        // storing null, which ConcurrentHashMap would reject.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Checks if the specified cache file has been marked as not found
     * @param context a context
     * @param fileName the name of the file to check
     * @return true if the file has previously been marked as not found
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        boolean markedNotFound = false;
        if ((fileName != null) && (fileName.length() > 0)) {
            // Flags live in the private preferences file named after this class's simple name,
            // under the key "notfound_" plus the file name. For example, "old.cache" is stored as
            // "notfound_old.cache".
            SharedPreferences shared = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (shared != null) {
                markedNotFound = shared.getBoolean("notfound_" + fileName, false);
            }
        }
        return markedNotFound;
    }

    /**
     * Marks the specified cache file as not found
     * @param context a context
     * @param fileName the name of the file to mark
     */
    private static void markNotFound(Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences shared = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (shared != null) {
                SharedPreferences.Editor editor = shared.edit();
                if (editor != null) {
                    // apply writes in the background. Nothing in this class ever clears the flag,
                    // so a marked file stays skipped by mergeAndDelete.
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each call adds one to activeDownloads even though it reuses the same notification id. Each
     * pending download must therefore be released exactly once in the receivers for the
     * notification to go away.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Merges the current cache into a loaded secondary AudioCacheMap, makes it the current cache,
     * then deletes the file of the secondary cache
     * @param fileName the name of the file in which the secondary cache is stored
     * @return true if successful
     */
    private boolean finishMerge(String fileName) {
        // Only a file other than the current one can be merged. Merging the current file into
        // itself would have no secondary file to delete.
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(currentFileName)) {
                AudioCacheMap saveCache = findCache(fileName);
                if (saveCache != null) {
                    if (saveCache != null) {
                        // Listeners are attached before the swap so that deletions and status
                        // changes in the merged map are reported by this service.
                        saveCache.deleteCallback = removalListener;
                        saveCache.statusListener = statusChangeListener;
                        if (saveCache != currentCache && currentCache != null) {
                            // The map that was current is handed to mergeFrom of the loaded map,
                            // and the loaded map then replaces it as current.
                            saveCache.mergeFrom(currentCache);
                        }
                        currentCache = saveCache;
                        // The loaded map is registered under currentFileName, not under its own
                        // name, so from now on it is the map saved to the current file.
                        registerCache(currentFileName, currentCache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The delete runs as a background task, and its result is ignored.
                    File saveFile = getFileStreamPath(fileName);
                    String savePath = saveFile.getAbsolutePath();
                    if (saveFile.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                            }
                        });
                        deleteTask.execute(savePath);
                    }
                    // Marking the file not found stops mergeAndDelete from loading it again, even
                    // if the background delete fails.
                    markNotFound(this, fileName);
                    // remove from the list of registered cacheMaps
                    if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                        cacheMaps.remove(fileName);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    // saves the current cache if it changed since the last save
    private void saveIfChanged() {
        // Called when the last active download ends and from onDestroy. It saves only when
        // lastChangeTime is later than lastSaveTime.
        if (isChangedSinceSave()) {
            startSaving(currentFileName, currentCache);
        }
    }

    // broadcast that the file is already in the cache
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Sent by download() when an item is already downloaded and its file still exists.
        Intent alreadyCachedIntent = new Intent();
        alreadyCachedIntent.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyCachedIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI", fromUri);
        alreadyCachedIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(alreadyCachedIntent);
    }

    /**
     * Registers the current cache and starts saving it
     */
    private void persistCurrent() {
        // Used by selectCache before switching away, so the outgoing map is registered and written
        // under its own name.
        registerCache(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    private boolean isChangedSinceSave() {
        // Strictly greater: a change and a save stamped in the same millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel created in onCreate on Android O
            // and later. Alerting only once keeps repeated progress updates quiet, and ongoing
            // keeps the user from swiping the notification away during a download.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // extract the filename from a path
    private static String fileNameOf(String filePath) {
        // Returns the part after the last forward slash, or after the last backslash if there is
        // no forward slash. For example, "/data/a/b.mp3" gives "b.mp3" and "x\\y.mp3" gives
        // "y.mp3". A path with no separator comes back unchanged, and null gives "".
        if (filePath == null) {
            return "";
        }
        int fileSep = filePath.lastIndexOf('/');
        if (fileSep < 0) {
            fileSep = filePath.lastIndexOf('\\');
        }
        if (fileSep >= 0) {
            filePath = filePath.substring(fileSep + 1);
        }
        return filePath;
    }

    // save the current cache
    private void saveCache(String fileName) {
        // Always writes currentCache under the given name, whatever map is registered under that
        // name.
        startSaving(fileName, currentCache);
    }

    private void addPending(String fromUri) {
        // The set is created on first use. Adding a URI that is already present leaves it
        // unchanged.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    // load the specified cache file
    final void loadCache(String fileName) {
        // Repeated requests for the name being loaded start only one load. loadingFileName is set
        // before the service starts so that the loader reply can be matched to it.
        if ((fileName != null) && (fileName.length() > 0) && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // A request that was queued for this name is now running, so it is removed from the
            // queue.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * The item setters below delegate to currentCache and do nothing when it is null.
     */
    @Override
    public final void setItemIndex(String fromUri, int index) {
        if (currentCache != null) {
            currentCache.setIndex(fromUri, index);
        }
    }

    @Override
    public final void setStatusAt(String fromUri, int index, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatusAt(fromUri, index, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    // broadcast download completed
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Sent by both the downloader and updater receivers after a download finishes, with the
        // source URI and the local path.
        Intent downloadIntent = new Intent();
        downloadIntent.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.broadcast.DOWNLOADED");
        downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadIntent);
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final boolean download(final String fromUri, boolean force, boolean autoplay, PendingIntent toPlay) {
        // A URI that is already pending returns true at once, so a duplicate request neither
        // starts a second download nor increments activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }
        if ((currentCache != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Unless forced, an item already downloaded whose file still exists is set READY and
            // reported as already in the cache. If the file has vanished, execution falls through
            // and downloads it again.
            if (!force) {
                if (currentCache.isDownloaded(fromUri)) {
                    String toPath = currentCache.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
            }
            // Nothing is queued without a connection reported by ConnectivityChecker. The method
            // then returns false and leaves the map untouched.
            if (ConnectivityChecker.isConnected()) {
                // The item is set QUEUED, the cache directory is created, and a fresh local path
                // is created and stored before FileDownloader is started with it.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                String toPath = currentCache.createPath(fromUri);
                currentCache.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUTOPLAY", autoplay);
                // The job is tagged with the current cache name so that FileDownloaderReceiver can
                // tell whether a reply belongs to the current cache, even after the user switches
                // cache files.
                intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TIMESTAMP", System.currentTimeMillis());
                if (toPlay != null) {
                    intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUTOPLAY_INTENT", toPlay);
                }
                // The overwrite flag and the list of unacceptable MIME types, here only
                // "text/html", are passed to FileDownloader for it to apply.
                intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.OVERWRITE", false);
                ArrayList<String> deprecatedMimeTypes = new ArrayList<>();
                deprecatedMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.UNACCEPTABLE_MIME_TYPES", deprecatedMimeTypes);

                // The foreground notification is shown and counted before the downloader starts,
                // and the URI is marked pending afterwards. A pending URI leads to one release
                // later.
                Notification downloadingNotification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForeground(downloadingNotification);
                startService(intent);
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final String getDirectory() {
        // Falls back to "" when no map is current, so getCacheFilePath still builds a string.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    // broadcast file deleted
    final void broadcastDeleted(String fromUri, String toPath) {
        // Sent by deleteCache after a successful delete and by removalListener for deletions
        // reported by the map.
        Intent deleteIntent = new Intent();
        deleteIntent.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.broadcast.DELETED");
        deleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deleteIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI", fromUri);
        deleteIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deleteIntent);
    }

    // broadcast cache file loaded
    final void broadcastLoaded(String fileName) {
        // Tells listeners that a cache file was applied, either by a normal load or by a completed
        // merge.
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    // broadcast that loading or saving a cache file was cancelled
    final void broadcastCancelled(String fileName) {
        // Shared by the loader and saver receivers, so listeners cannot tell from this broadcast
        // alone whether a load or a save was cancelled.
        Intent cancelIntent = new Intent();
        cancelIntent.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.broadcast.CANCELLED");
        cancelIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(cancelIntent);
    }

    // broadcast cache file saved
    private void broadcastSaved(String fileName) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    // broadcast a download has started
    private void broadcastDownloading(String fromUri, String toPath) {
        // Sent when FileDownloader reports that it has actually started transferring an item.
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    // broadcast the status change of a cache item
    private void broadcastStatusChange(String fileName, CacheItem.CacheStatus status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by its enum name, so receivers can convert it back with
        // CacheItem.CacheStatus.valueOf.
        statusIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.STATUS", status.name());
        statusIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    // broadcast an error without a message
    final void broadcastError() {
        // The FILE extra is "", so listeners get no item or message with this error.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public final void mergeAndDelete(String fileName) {
        // The request is skipped when the file was marked not found earlier or is the current
        // file. Otherwise the loader reply comes back to AudioCacheLoaderReceiver with
        // MERGE_AND_DELETE set and ends in finishMerge.
        if (fileName.length() > 0) {
            // load the secondary file so that it is merged into the main cache map and deleted
            if (!isMarkedNotFound(this, fileName)) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME", fileName);
                    intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    // start saving the specified cache
    private void startSaving(String fileName, AudioCacheMap audioCache) {
        // Empty names and null maps are ignored, and so is a second request while the same name is
        // being saved. The map is registered under the name before AudioCacheSaver starts.
        // ContextCompat.startForegroundService uses startForegroundService on Android O and later
        // and startService before that.
        if ((fileName != null) && (fileName.length() > 0)) {
            if ((audioCache != null)) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, audioCache);
                    intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    // broadcast an error message
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        // Unlike broadcastError, this carries both the item in FILE and a readable text in
        // ERROR_MESSAGE.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public final void selectCache(String fileName) {
        // There are three cases. Selecting the current name does nothing. When no name was
        // selected yet, the switch merges, so entries gathered before any file was chosen are kept
        // in the new cache. Otherwise the outgoing map is saved under its old name before
        // switching without a merge. For example, with "a" current, selecting "b" saves "a" and
        // then calls switchCache("b", false).
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchCache(fileName, true);
                    return;
                }
                persistCurrent();
            }
            switchCache(fileName, false);
        }
    }

    // switch to the specified cache
    private void switchCache(String fileName, boolean merge) {
        // A name with no registered map gets a fresh map that is registered and then filled by a
        // loader run. The merge flag applies only when a registered map is found and it is not
        // already the current one.
        AudioCacheMap saveCache = findCache(fileName);
        if (saveCache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
            currentCache.statusListener = statusChangeListener;
            registerCache(fileName, currentCache);
            loadCache(fileName);
        } else {
            saveCache.deleteCallback = removalListener;
            saveCache.statusListener = statusChangeListener;
            if (merge && (currentCache != null)) {
                if (saveCache != currentCache) {
                    saveCache.mergeFrom(currentCache);
                }
            }
            currentCache = saveCache;
        }
        // currentFileName changes last, so loadCache and the replies it triggers already see the
        // new map registered under the new name.
        currentFileName = fileName;
    }

    final boolean isPending(String fromUri) {
        // Null-safe membership test. It is false when no downloads are pending or the URI is null.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    public final boolean startDownload(String fromUri) {
        // A plain download: not forced, no autoplay and no PendingIntent.
        return download(fromUri, false, false, null);
    }

    public final void cancelDownload(String fromUri) {
        // Only items that are QUEUED or DOWNLOADING get a CANCEL request. FileDownloader's
        // CANCELLED reply then sets the status and releases the pending entry in
        // FileDownloaderReceiver.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI", fromUri);
                intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    // delete the downloaded file of a cache item
    public final boolean deleteCache(final String fromUri) {
        // Returns true as soon as the item counts as downloaded, even though the delete runs in
        // the background and may still fail. The outcome arrives later as a DELETED or ERROR
        // broadcast. An item with an empty path also returns true without any change.
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && currentCache.isDownloaded(fromUri)) {
            final String toPath = currentCache.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                if (new File(toPath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            // On success the item is reset to not downloaded and READY before
                            // DELETED is broadcast, so listeners that query the cache see the new
                            // state.
                            if (success) {
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, toPath);
                                return;
                            }
                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                        }
                    }).execute(new String[]{toPath});
                } else {
                    // The file is already gone, so only the flags are reset and no broadcast is
                    // sent.
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String fromUri) {
        // Returns CacheItem.empty() rather than null when no map is current.
        if (currentCache != null) {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String fromUri) {
        if (currentCache != null) {
            return currentCache.contains(fromUri);
        }
        return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }

    public final String getPath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getPath(fromUri);
        }
        return "";
    }

    public final String getFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFileName(fromUri);
        }
        return "";
    }

    // the path of a downloaded file in the cache folder
    public final String getCacheFilePath(String fileName) {
        // Joins the current directory and the name with "/". For example, "/x/cache" and "a.mp3"
        // give "/x/cache/a.mp3". With no current map the directory is "", giving "/a.mp3".
        return getDirectory() + "/" + fileName;
    }

    // makes the item's downloaded flag and status agree with its file on disk
    public final void syncItem(String fromUri) {
        // Only a DOWNLOADED status is reset to NONE when the file is missing. QUEUED, ERROR and
        // the other statuses are kept, so an active download is not disturbed.
        if (currentCache != null && currentCache.contains(fromUri)) {
            boolean onDisk = new File(currentCache.getPath(fromUri)).exists();
            currentCache.setDownloaded(fromUri, onDisk);
            if (!onDisk && currentCache.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADED) {
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.NONE);
            }
        }
    }

    // the item is no longer cached and its index is set
    public final void resetItem(String key, int index) {
        // Clears the downloaded flag without touching the file on disk, then stores the new index.
        if (currentCache != null) {
            currentCache.setDownloaded(key, false);
            currentCache.setIndex(key, index);
        }
    }

    // needed to bind to this service
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service, through which clients call
        // the AudioCacheApi methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The low-importance, silent, secret
        // channel keeps the download notification quiet and off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map created by the field initializer is kept. Only null or AudioCacheMap.EMPTY is
        // replaced.
        if ((currentCache == null) || (currentCache == AudioCacheMap.EMPTY)) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), removalListener);
        }
        currentCache.statusListener = statusChangeListener;

        // Each receiver is registered only while its field is null, so repeated onCreate calls do
        // not register duplicates.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A new registration means no save reply is awaited, so the saving name starts
                // empty.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, no load is awaited when the loader receiver is first registered.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply can change fields while the service shuts
        // down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save still starts AudioCacheSaver, but its reply will not reach this instance, whose
        // saver receiver is already gone.
        saveIfChanged();

        if (currentCache != null) {
            // The map may remain reachable through the static cacheMaps, so its callbacks into
            // this destroyed service are detached.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Routes start commands by action name. START_NOT_STICKY means Android does not recreate
        // the service after killing it until it is started again.
        String action = intent.getAction();
        if (action.equals("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME");
            // An empty or missing name falls back to currentFileName. If both are empty,
            // startSaving ignores the request.
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when lastChangeTime is later than
            // lastSaveTime. Without it, the save always runs.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME");
            // The same fallback to currentFileName applies to loads. A load already running for
            // that name is not started twice.
            if ((fileName == null) || (fileName.length() == 0)) {
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
        } else if (action.equals("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI");
            // The OVERWRITE extra becomes download()'s force flag, so an existing file is fetched
            // again.
            boolean overwrite = intent.getBooleanExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =  intent.getParcelableExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.action.DELETE")) {
            // Deletion of a downloaded item's file is requested by URI, as in deleteCache.
            deleteCache(intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    // handles FileDownloader broadcasts
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // foundCache is true when the job was tagged with the current cache name. A reply from
            // a job tagged with another name is still applied to the current map when the map
            // contains that URI.
            String intentCache = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUDIO_CACHE_FILENAME");
            boolean foundCache = ((intentCache != null) && intentCache.equals(currentFileName));

            if ("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    // invalid URL
                } else {
                    // Replies for URIs unknown to the current map and untagged for it are ignored,
                    // so jobs for another cache do not add entries here.
                    if (foundCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding the URI as pending here also covers jobs this instance did not
                        // start through download(), so later replies for them release it.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    // invalid URL
                } else {
                    if (foundCache || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so listeners told
                        // about DOWNLOADED already see the file as present.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Whether to release is decided before the URI is removed from the set,
                        // because the removal makes isPending false.
                        boolean removePending = foundCache || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (removePending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // The last finished download triggers a save and removes the
                                // foreground notification.
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file, or untagged, is recorded in that
                    // file by AudioCacheUpdater. Its SAVED reply then arrives at
                    // AudioCacheUpdaterReceiver. Nothing is started when any of the cache name,
                    // URI or path is empty.
                    if (!foundCache) {
                        // record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TO_PATH");
                        if ((intentCache != null) && !intentCache.isEmpty()) {
                            if ((fromUri != null) && !fromUri.isEmpty()) {
                                if ((toPath != null) && !toPath.isEmpty()) {
                                    Intent updaterIntent = new Intent("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All downloader extras, including AUTOPLAY and
                                        // AUTOPLAY_INTENT, are copied onto the updater request
                                        // before the cache name, key and path are set.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.AUDIO_CACHE_FILENAME", intentCache);
                                    updaterIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.PATH", toPath);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    // invalid URL
                } else {
                    if (foundCache || currentCache.contains(fromUri)) {
                        long downloadedBytes = intent.getLongExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.TO_PATH");
                        // The notification shows the downloaded file's name, with a progress bar
                        // whose maximum is the total bytes and whose position is the bytes
                        // received so far.
                        String displayName = toPath != null ? fileNameOf(toPath) : "";
                        Notification downloadingNotification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)totalBytes, (int)downloadedBytes, false)
                                .build();
                        // The same id as the foreground notification is used, so each update
                        // replaces it instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, downloadingNotification);
                    }
                }
            } else if ("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0)) {
                    // invalid URL
                } else {
                    // The status is set only for items in the current map. The pending release
                    // below runs even for items that are not in it.
                    if (foundCache || currentCache.contains(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                    // A cancel releases one active download just as a finished download does, so
                    // the foreground notification still ends when the last job stops.
                    boolean removePending = foundCache || isPending(fromUri);
                    if (removePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.rennonor.sholawatnabi.lengkapoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (foundCache || currentCache.contains(fromUri)) {
                        // The downloader's message is sent in the FILE extra of the AudioCache
                        // ERROR broadcast. Without a message, broadcastError sends an empty FILE.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // A failure releases the pending entry and one active download the same way,
                    // so failed jobs do not keep the notification alive.
                    boolean removePending = foundCache || isPending(fromUri);
                    if (removePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
