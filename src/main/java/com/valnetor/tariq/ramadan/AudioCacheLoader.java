/*
 * Runs on the IntentService worker thread. The static read parses the text file into a fresh map,
 * and onHandleIntent then either registers that map or drops it if the service was destroyed
 * meanwhile. Each request ends in one local broadcast whose action is PREFIX plus the result name.
 * Because read is static, AudioCacheUpdater can parse the same file without this service.
 */
package com.valnetor.tariq.ramadan;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the cache file FILENAME (in the form that AudioCacheSaver writes) into a new map,
 * registers it with AudioCacheService.putCache and reports LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CancellableIntentService {

    static final String PREFIX = "com.valnetor.tariq.ramadan.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = read(this, fileName);
            // The read always runs to its end and the flag is checked only here, so a map read
            // while the service was being destroyed is discarded rather than registered.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(fileName, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent(PREFIX + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.valnetor.tariq.ramadan.extra.FILENAME", fileName);
        broadcastIntent.putExtra("com.valnetor.tariq.ramadan.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.valnetor.tariq.ramadan.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"))) {
            String line = in.readLine();
            if (line == null) {
                throw new IOException("empty cache file " + fileName);
            }
            map.directory = line;
            while ((line = in.readLine()) != null) {
                // The limit -1 keeps trailing empty fields. For example, "a\tREADY\tfalse\t0\t"
                // gives five fields, the last one "". Without it the empty temp path would be
                // dropped and fields[4] would throw.
                String[] fields = line.split("\t", -1);
                CacheItem item = new CacheItem();
                item.state = CacheItem.State.valueOf(fields[1]);
                item.downloaded = Boolean.parseBoolean(fields[2]);
                item.position = Integer.parseInt(fields[3]);
                item.tempPath = fields[4];
                map.items.put(fields[0], item);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            throw new IOException("unreadable cache file " + fileName, e);
        }
        return map;
    }
}
