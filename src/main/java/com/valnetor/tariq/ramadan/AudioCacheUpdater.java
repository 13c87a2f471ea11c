/*
 * The map is looked up in three steps: the registered map, then the saved file, then a fresh map.
 * This records the flag whether or not the cache is loaded. A map read from disk or made new is
 * not registered; it is only written back through AudioCacheSaver.write. The outcome sets the
 * broadcast's action after the request extras are copied in.
 */
package com.valnetor.tariq.ramadan;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Started with SET_DOWNLOADED when a download finishes after the service left its cache file: KEY
 * is marked downloaded in the map of the file AUDIO_CACHE_FILENAME (its registered map, else the
 * one read from that file, else a new one), the file is saved, and SAVED (with KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT), ERROR or CANCELLED (with KEY) is reported.
 */
public class AudioCacheUpdater extends CancellableIntentService {

    static final String PREFIX = "com.valnetor.tariq.ramadan.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go foreground at once; its notification
        // goes when the service stops.
        startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.KEY");
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
        broadcastIntent.putExtras(intent);
        try {
            // The registered map comes first, so a loaded cache sees the change in memory and its
            // status listener is told.
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a new map; any other read failure goes to ERROR.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The flag is set before the state because setState calls the status listener, which
            // then already sees the file as downloaded.
            map.setFlag(key, true);
            map.setState(key, CacheItem.State.DOWNLOADED);
            // On a cancel, a registered map keeps the change, but nothing is written to the file.
            if (cancelled) {
                broadcastIntent.setAction(PREFIX + "CANCELLED");
            } else {
                AudioCacheSaver.write(this, fileName, map);
                broadcastIntent.setAction(PREFIX + "SAVED");
            }
        } catch (IOException e) {
            e.printStackTrace();
            broadcastIntent.setAction(PREFIX + "ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
