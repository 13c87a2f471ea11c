/*
 * Plain mutable fields with no locking of their own. AudioCacheMap changes them under its lock,
 * and AudioCacheSaver writes each item as one tab-separated line.
 */
package com.valnetor.tariq.ramadan;

/**
 * One entry of an AudioCacheMap: the state of a URI's download, whether its file is downloaded,
 * the playback position and the temp path of its download.
 */
public class CacheItem {

    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    State state = State.READY;
    boolean downloaded;
    int position;
    String tempPath = "";

    /**
     * Stands for a name that the map does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
