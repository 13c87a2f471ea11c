/*
 * Every setter goes through item, which creates a missing entry, so each change also marks the URI
 * most recently used and may evict the oldest. Public methods that touch items are synchronized on
 * the map, and AudioCacheSaver and mergeFrom take the same lock while they iterate. The file name
 * helpers only build strings from directory, which AudioCacheLoader.read replaces with the saved
 * value.
 */
package com.valnetor.tariq.ramadan;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items keyed by their URI, least recently used first. Past its size the least
 * recently used item is dropped and its downloaded file deleted, the result going to
 * deleteListener. The files lie in the app's temp directory (java.io.tmpdir, which Android points
 * at the app's cache directory), since the map is made without a Context.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String fileName, String path, boolean isFile);
    }

    /**
     * With a size of 0 every insert is evicted at once, because removeEldestEntry runs after the
     * put and sees a size of 1. The map therefore stays empty.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;
    String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument turns on access order: get and put move an entry to the end, so
        // iteration runs from least to most recently used. containsKey does not count as an
        // access.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every insert. For example, with a size of 3 the fourth insert makes
                // size() 4, so the eldest entry is dropped.
                if (size() <= size) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    String path = getFilePath(eldest.getKey());
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    public synchronized void setState(String fileName, CacheItem.State state) {
        item(fileName).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(fileName, state);
        }
    }

    public synchronized void setFlag(String fileName, boolean downloaded) {
        item(fileName).downloaded = downloaded;
    }

    public synchronized void setPosition(String fileName, int position) {
        item(fileName).position = position;
    }

    public synchronized void setPosition(String fileName, int position, CacheItem.State state) {
        setPosition(fileName, position);
        setState(fileName, state);
    }

    public synchronized void setTempPath(String fileName, String tempPath) {
        item(fileName).tempPath = tempPath;
    }

    public synchronized boolean isStored(String fileName) {
        return items.containsKey(fileName);
    }

    public synchronized boolean isCached(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null && item.downloaded;
    }

    /**
     * A missing name gets a new item that is not in the map, so changes made to it are not stored.
     */
    public synchronized CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The URI with every character that a file name can't safely hold replaced by '_'.
     */
    public String getFileName(String fileName) {
        return fileName.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String getFilePath(String fileName) {
        return new File(directory, getFileName(fileName)).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * The file that a download of the URI is written to before it is moved to getFilePath.
     */
    public String createTempPath(String fileName) {
        return getFilePath(fileName) + ".tmp";
    }

    /**
     * Copies the other map's items into this one, replacing those with the same URI.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                // Each copied URI is inserted or touched in the other map's order, so merged
                // entries become the most recently used and can push older ones out past the size.
                CacheItem to = item(entry.getKey());
                to.state = from.state;
                to.downloaded = from.downloaded;
                to.position = from.position;
                to.tempPath = from.tempPath;
            }
        }
    }
}
