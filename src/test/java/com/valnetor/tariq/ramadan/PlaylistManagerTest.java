/*
 * Drives PlaylistManager by handing intents straight to its onHandleIntent and recording the local
 * broadcasts it sends back. Setup makes a current playlist from a platform string array. The tests
 * then check how loading, saving, expanding and cancelling report their results, through broadcast
 * actions, an EXTRA_STATUS string and the status that readStatus and the isLoading, isSaving and
 * isExpanding checks read back. Loading and expanding must also share the resulting playlist with
 * AudioService.
 */
package com.valnetor.tariq.ramadan;

import static com.valnetor.tariq.ramadan.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> sent = new ArrayList<>();
    /**
     * Collects every broadcast the filter lets through. handle clears it before each intent.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };
    private ServiceController<PlaylistManager> controller;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(BROADCAST_PLAYLIST_SAVED);
        filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
        filter.addAction(BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(PlaylistManager.class).create();
        // Each test starts with a playlist with id morning and folder adhkar. Its files, titles,
        // descriptions and types all come from the same platform array.
        setCurrentPlaylist(expand(new Playlist.PlaylistExpander("morning", "adhkar"), android.R.array.emailAddressTypes));
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private static Playlist expand(Playlist.PlaylistExpander expander, int array) {
        String[] items = res(array);
        // The expander gets an empty track list and fixed metadata, so only the four arrays passed
        // to expand decide the tracks.
        expander.name = "Morning";
        expander.description = "";
        expander.cover = "cover.png";
        expander.tracks = new ArrayList<>();
        return expander.expand(items, items, items, items).build();
    }

    private static String[] res(int array) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(array);
    }

    /**
     * Handles the intent as the manager's worker does, then delivers its broadcast.
     */
    private Intent handle(Intent intent) {
        // Clearing first keeps only this intent's broadcasts. If nothing is sent, sent.get(-1)
        // throws.
        sent.clear();
        controller.get().onHandleIntent(intent);
        // Local broadcasts reach the recorder only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        return sent.get(sent.size() - 1);
    }

    private Intent action(String action) {
        return new Intent(action, null, app, PlaylistManager.class);
    }

    @Test
    public void loadsSavedPlaylist() throws Exception {
        Playlist saved = getCurrentPlaylist();
        new Playlist.PlaylistLoader(saved).save(app, "morning.list");
        setCurrentPlaylist(null);

        Intent loaded = handle(createLoadIntent(app, "morning.list"));
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("morning.list", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("morning", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        // The loaded playlist must be the same object that AudioService plays, not a copy.
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals("adhkar", getCurrentPlaylist().folder);
        assertEquals(saved.tracks.size(), getCurrentPlaylist().tracks.size());
        assertEquals(saved.tracks.get(1).title, getCurrentPlaylist().tracks.get(1).title);
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        Intent missing = handle(createLoadIntent(app, "none.list"));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));

        new Playlist.PlaylistLoader(getCurrentPlaylist()).save(app, "old.list");
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old.list"), "rw")) {
            // Overwrites the first eight bytes of the saved file with a time 25 hours in the past,
            // which the manager reports as STALE.
            file.writeLong(System.currentTimeMillis() - 25 * DateUtils.HOUR_IN_MILLIS);
        }
        // A plain ACTION_LOAD intent with EXTRA_FILENAME is handled the same way as one from
        // createLoadIntent.
        Intent stale = handle(action(ACTION_LOAD).putExtra(EXTRA_FILENAME, "old.list"));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));

        try (OutputStream out = app.openFileOutput("broken.list", Context.MODE_PRIVATE)) {
            // Three zero bytes are too short to be a valid saved playlist, so loading reports
            // ERROR_LOADING rather than NOT_FOUND.
            out.write(new byte[3]);
        }
        assertEquals("ERROR_LOADING", handle(createLoadIntent(app, "broken.list")).getStringExtra(EXTRA_STATUS));

        Intent unnamed = handle(createLoadIntent(app, ""));
        // An empty filename is answered with the general error broadcast rather than NOT_LOADED.
        assertEquals(BROADCAST_ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandAddsTracksAndSaves() throws Exception {
        Intent expand = action(ACTION_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.list");
        handle(expand);
        // EXPANDED is sent before SAVED. Both come from the one intent because
        // EXTRA_SAVE_AFTER_EXPANDING is true.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, sent.get(0).getAction());
        assertEquals("morning", sent.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertSame(getCurrentPlaylist(), AudioService.playlist);
        assertEquals(BROADCAST_PLAYLIST_SAVED, sent.get(1).getAction());
        // The files in order, each once: the platform's phone types repeat some of its email types.
        Set<String> files = new LinkedHashSet<>(Arrays.asList(res(android.R.array.emailAddressTypes)));
        files.addAll(Arrays.asList(res(android.R.array.phoneTypes)));
        List<String> expanded = new ArrayList<>();
        for (Playlist.Track track : getCurrentPlaylist().tracks) {
            expanded.add(track.file);
        }
        // The expanded tracks keep the original files, then only the new files not already
        // present, in order.
        assertEquals(new ArrayList<>(files), expanded);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "expanded.list");
        // Reloading the saved file gives the same number of tracks, so the save happened after
        // expansion.
        assertEquals(files.size(), new Playlist(loader, app).tracks.size());

        setCurrentPlaylist(null);
        // With no current playlist, the same intent fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", handle(expand).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveNeedsAFilename() {
        Intent saved = handle(action(ACTION_SAVE).putExtra(EXTRA_FILENAME, "saved.list"));
        assertEquals(BROADCAST_PLAYLIST_SAVED, saved.getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        assertTrue(app.getFileStreamPath("saved.list").exists());

        Intent unnamed = handle(action(ACTION_SAVE));
        assertEquals(BROADCAST_ERROR, unnamed.getAction());
        // A save with no EXTRA_FILENAME sends the general error broadcast with ERROR_SAVING.
        assertEquals("ERROR_SAVING", unnamed.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsTheNextLoad() throws Exception {
        new Playlist.PlaylistLoader(getCurrentPlaylist()).save(app, "morning.list");
        // The cancel arrives through startCommand before the load is handled. The load then ends
        // with an error broadcast and the status becomes CANCELLED_LOADING.
        controller.withIntent(action(ACTION_CANCEL)).startCommand(0, 1);
        Intent cancelled = handle(createLoadIntent(app, "morning.list"));
        assertEquals(BROADCAST_ERROR, cancelled.getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
    }

    @Test
    public void statusIsReadFromPreferences() {
        assertFalse(isLoading(app) || isSaving(app) || isExpanding(app));
        handle(action(ACTION_SAVE));
        // The failed save leaves ERROR_SAVING as the stored status.
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
        app.getSharedPreferences("com.valnetor.tariq.ramadan.Audioplayer_1610395935_e5b44064a5.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // With STATUS written straight into the preferences as EXPANDING, the loading, saving and
        // expanding checks all return true.
        assertTrue(isLoading(app) && isSaving(app) && isExpanding(app));
    }
}
