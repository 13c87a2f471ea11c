/*
 * Keeps the latest playlist in one static volatile field, so a write from a worker thread is seen
 * by readers on other threads.
 */
package com.valnetor.tariq.ramadan;

/**
 * Holds the playlist that the playlist manager hands over once it is loaded or expanded.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void playLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void updatePlaylist(Playlist updated) {
        playlist = updated;
    }
}
