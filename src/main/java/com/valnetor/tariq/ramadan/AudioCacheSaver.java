/*
 * Runs each request on the IntentService worker thread. The static write is shared with
 * AudioCacheUpdater and holds the map's lock for the whole write, so the file is one consistent
 * snapshot. Its output is what AudioCacheLoader.read parses.
 */
package com.valnetor.tariq.ramadan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's file of that
 * name and reports SAVED, ERROR or CANCELLED. A cache file holds the map's directory on its first
 * line, then a line for each URI: the URI, state, downloaded flag, position and temp path,
 * separated by tabs, least recently used first.
 */
public class AudioCacheSaver extends CancellableIntentService {

    static final String PREFIX = "com.valnetor.tariq.ramadan.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it must go foreground at once; its notification
        // goes when the service stops.
        startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.ic_menu_save).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FILENAME");
        // If no map is registered under the name, the request ends as ERROR without touching the
        // file.
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                // The file is written in full even after a cancel; CANCELLED only reports that the
                // service was being destroyed.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valnetor.tariq.ramadan.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file, so a write that fails part way can leave a
        // partial file.
        try (Writer out = new BufferedWriter(new OutputStreamWriter(
                context.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF-8"))) {
            synchronized (map) {
                out.write(map.getDirectory() + "\n");
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    CacheItem item = entry.getValue();
                    // Fields are not escaped, so the format holds only while no URI or temp path
                    // contains a tab or newline. state.name() gives the text that State.valueOf
                    // reads back.
                    out.write(entry.getKey() + "\t" + item.state.name() + "\t" + item.downloaded + "\t" +
                            item.position + "\t" + item.tempPath + "\n");
                }
            }
        }
    }
}
