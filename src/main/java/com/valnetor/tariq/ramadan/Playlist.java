/*
 * PlaylistLoader and PlaylistExpander both build a Playlist through its private constructor. The
 * loader works from a binary DataOutputStream file; the expander works from an existing playlist
 * plus parallel arrays. Each has a volatile state that another thread may set to CANCELLED. Their
 * loops check that state on every pass and leave it as it is, so callers use isFinished afterwards
 * to detect a cancelled run. A Playlist built either way shares its tracks list with its source
 * rather than copying it.
 */
package com.valnetor.tariq.ramadan;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is made from what a PlaylistLoader read from a playlist file, or
 * by a PlaylistExpander that adds tracks to one.
 */
public class Playlist {

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    final String playlistId;
    final String folder;
    final String name;
    final String description;
    final String cover;
    final List<Track> tracks;

    private Playlist(String playlistId, String folder, String name, String description, String cover,
                     List<Track> tracks) {
        this.playlistId = playlistId;
        this.folder = folder;
        this.name = name;
        this.description = description;
        this.cover = cover;
        this.tracks = tracks;
    }

    /**
     * Takes the fields of the playlist the loader last read or was given, so load must have
     * completed or the loader must have been built with a playlist.
     */
    Playlist(PlaylistLoader loader, Context context) {
        this(loader.playlist.playlistId, loader.playlist.folder, loader.playlist.name,
                loader.playlist.description, loader.playlist.cover, loader.playlist.tracks);
    }

    /**
     * Reads and writes playlist files in the app's files folder. A file holds the time at which it
     * was saved, the playlist's fields and its tracks. isFinished() is true only once the work was
     * cancelled, that is stopped before its end.
     */
    static class PlaylistLoader {

        enum LoadState {
            STARTED, RUNNING, LOADED, CANCELLED, FINISHED
        }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by the track loop in load.
         */
        volatile LoadState state = LoadState.STARTED;
        long loadedAt;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isFinished() {
            return state == LoadState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // The save time stamp that save writes first, which PlaylistManager compares with
                // its max age.
                loadedAt = in.readLong();
                // Java evaluates arguments left to right, so the five strings are read in save's
                // order: id, folder, name, description, cover.
                Playlist read = new Playlist(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
                        new ArrayList<Track>());
                // Example: a count of 3 reads twelve strings. If a cancel lands after the first
                // track, the loop stops with one track, and that partial playlist is still stored
                // below.
                for (int count = in.readInt(); count > 0 && state == LoadState.RUNNING; count--) {
                    read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = read;
            }
            // Only RUNNING moves on to LOADED, so a cancel during the read stays visible to
            // isFinished.
            if (state == LoadState.RUNNING) {
                state = LoadState.LOADED;
            }
        }

        void save(Context context, String filename) throws IOException {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                // Writes the current time rather than loadedAt, so a saved file is dated from its
                // save.
                out.writeLong(System.currentTimeMillis());
                // writeUTF needs non-null strings, so every field and track value must be set
                // before saving.
                for (String field : new String[]{playlist.playlistId, playlist.folder, playlist.name,
                        playlist.description, playlist.cover}) {
                    out.writeUTF(field);
                }
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            }
        }
    }

    /**
     * Adds the tracks named by four parallel arrays (files, titles, descriptions, types) to the
     * tracks it is given, skipping a file that is already there, and builds the playlist.
     */
    static class PlaylistExpander {

        enum ExpandState {
            STARTED, RUNNING, EXPANDED, CANCELLED
        }

        final String playlistId;
        final String folder;
        String name;
        String description;
        String cover;
        /**
         * Must be set before expand. Expand adds to this list in place, so the list it came from
         * grows too.
         */
        List<Track> tracks;
        volatile ExpandState state = ExpandState.STARTED;

        PlaylistExpander(String playlistId, String folder) {
            this.playlistId = playlistId;
            this.folder = folder;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isFinished() {
            return state == ExpandState.CANCELLED;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Overwrites any earlier state. The loop then checks the state on every pass, so a
            // cancel stops further additions.
            state = ExpandState.RUNNING;
            for (int i = 0; i < files.length && state == ExpandState.RUNNING; i++) {
                // Example: with tracks a and files a, b, b, only one b is added, giving a, b,
                // because the first b is added before the second is checked. titles, descriptions
                // and types must be at least as long as files.
                if (!contains(files[i])) {
                    tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
                }
            }
            if (state == ExpandState.RUNNING) {
                state = ExpandState.EXPANDED;
            }
            return this;
        }

        private boolean contains(String file) {
            for (Track track : tracks) {
                if (track.file.equals(file)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The new playlist shares the tracks list, and build works whatever the state.
         */
        Playlist build() {
            return new Playlist(playlistId, folder, name, description, cover, tracks);
        }
    }
}
