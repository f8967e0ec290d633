/*
 * Loads an AudioCacheMap from a named file on the IntentService worker thread and reports the
 * outcome by local broadcast: LOADED after registering the map with AudioCacheService, or
 * CANCELLED, FILE_NOT_FOUND or ERROR. A CANCEL intent caught in onStartCommand, or teardown in
 * onDestroy, trips the CancelSignal passed into load. Each outcome broadcast copies the request's
 * extras when there are any, so receivers can match it to their request.
 */
package com.rennonor.sholawatnabi.lengkapoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
   private LocalBroadcastManager localBroadcastManager;
   /**
    * A new signal is made for each request; volatile because the main thread cancels it while the
    * worker thread loads.
    */
   private volatile CancelSignal cancelSignal;

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Cancels a load still in progress when the service is torn down, and drops the signal.
      if(this.cancelSignal != null) {
         this.cancelSignal.cancel();
         this.cancelSignal = null;
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // A missing or empty filename skips loading and goes straight to the ERROR broadcast below.
      String filename = intent.getStringExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME");
      Intent i;
      if(filename != null && filename.length() > 0) {
         this.cancelSignal = new SimpleCancelSignal();

         try {
            // The map is sized by AudioCacheService's default cache size.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cacheMap.load(this, filename, this.cancelSignal);
            // A map finished after cancellation is discarded instead of registered.
            if(this.cancelSignal.isCancelled()) {
               i = new Intent();
               i.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.CANCELLED");
               i.addCategory(Intent.CATEGORY_DEFAULT);
               if(intent != null) {
                  i.putExtras(intent.getExtras());
               }

               i.putExtra("com.rennonor.sholawatnabi.lengkapoffline.extra.FILENAME", filename);
               this.localBroadcastManager.sendBroadcast(i);
            } else {
               // Registered before LOADED is sent, so receivers can look the cache up by filename
               // as soon as they hear it.
               AudioCacheService.registerCache(filename, cacheMap);
               i = new Intent();
               i.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.LOADED");
               i.addCategory(Intent.CATEGORY_DEFAULT);
               if(intent != null) {
                  i.putExtras(intent.getExtras());
               }

               this.localBroadcastManager.sendBroadcast(i);
            }

            return;
         } catch (FileNotFoundException e) {
            i = new Intent();
            i.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if(intent != null) {
               i.putExtras(intent.getExtras());
               this.localBroadcastManager.sendBroadcast(i);
               return;
            }

            this.localBroadcastManager.sendBroadcast(i);
            return;
         } catch (IOException e) {
            // Any other read failure falls through to the ERROR broadcast.
            e.printStackTrace();
         }
      }

      i = new Intent();
      i.setAction("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.broadcast.ERROR");
      i.addCategory(Intent.CATEGORY_DEFAULT);
      // Extras are copied only when the request has them.
      if(intent == null || intent.getExtras() == null) {
         this.localBroadcastManager.sendBroadcast(i);
      } else {
         i.putExtras(intent.getExtras());
         this.localBroadcastManager.sendBroadcast(i);
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null) {
         String action = intent.getAction();
         if(action != null && action.equals("com.rennonor.sholawatnabi.lengkapoffline.AudioCacheLoader.action.CANCEL")) {
            if(this.cancelSignal != null) {
               this.cancelSignal.cancel();
            }

            this.stopSelf();
            return START_NOT_STICKY;
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
