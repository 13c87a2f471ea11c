/*
 * Declares the three file operations a bound client may call, each answering with a boolean, and
 * the callback through which each file's state changes are reported.
 */
package com.valnetor.tariq.ramadan;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi {

    boolean startDownload(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fileName);

    boolean delete(String fileName);

    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.State state);
    }
}
