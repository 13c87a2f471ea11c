/*
 * Tests saving the cache to an app file, loading a saved file back, merging one file into another
 * and saving on destroy. Each case sends SAVE_CACHE or LOAD_CACHE, or calls switchToFile or
 * destroy. Each then runs the AudioCacheSaver or AudioCacheLoader that the service started, and
 * checks the SAVED, LOADED or ERROR broadcast that follows.
 */
package com.valnetor.tariq.ramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;

public class CacheFilesTest extends AudioCacheHost {

    private static final String ONE = "http://127.0.0.1/files/one.mp3";
    private static final String TWO = "http://127.0.0.1/files/two.mp3";

    /**
     * Sends SAVE_CACHE for fileName, then runs the saver that this started.
     */
    private void save(String fileName) throws Exception {
        start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", fileName));
        // Started with startForegroundService, the saver must go foreground.
        assertNotNull(shadowOf(runNext(AudioCacheSaver.class)).getLastForegroundNotification());
    }

    @Test
    public void saveWritesTheFileOnlyWhenChanged() throws Exception {
        service.setItemPositionAndState(ONE, 3, CacheItem.State.QUEUED);
        save("saved");
        // getFileStreamPath looks in the app's private files directory, where the saver wrote.
        assertTrue(app.getFileStreamPath("saved").exists());
        assertEquals("saved", sent(AudioCacheService.ACTION_SAVED).get(0).getStringExtra(EXTRA + "FILENAME"));

        Intent onlyIfChanged = command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        start(onlyIfChanged);
        // Nothing has changed since the save, so no saver was started.
        assertNull(shadowOf(app).getNextStartedService());
        // Moves Robolectric's clock forward so that the change below doesn't share the save's
        // time.
        SystemClock.sleep(5);
        service.setItemState(ONE, CacheItem.State.READY);
        start(onlyIfChanged);
        Intent saving = shadowOf(app).getNextStartedService();
        // This saver is run directly rather than through runNext, so its foreground notification
        // goes unchecked here.
        Robolectric.buildService(AudioCacheSaver.class, saving).create().get().onHandleIntent(saving);
        SystemClock.sleep(5);
        service.setItemState(ONE, CacheItem.State.QUEUED);
        idle();
        start(onlyIfChanged);
        // runNext fails unless this third request, made after another change, started a saver.
        runNext(AudioCacheSaver.class);
    }

    @Test
    public void switchToSavedFileLoadsItsItems() throws Exception {
        service.setItemPositionAndState(ONE, 12, CacheItem.State.DOWNLOADED);
        service.setItemFlag(ONE, true);
        service.setItemState(TWO, CacheItem.State.ERROR);
        save("round");
        // Clearing the in-memory copy forces switchToFile to read round back from disk through a
        // loader.
        AudioCacheService.putCache("round", null);

        service.switchToFile("round", false);
        // Until the loader runs, the switched-to cache is empty.
        assertFalse(service.isStored(ONE));
        runNext(AudioCacheLoader.class);
        assertEquals("round", sent(AudioCacheService.ACTION_LOADED).get(0).getStringExtra(EXTRA + "FILENAME"));
        CacheItem one = service.getItem(ONE);
        assertEquals(CacheItem.State.DOWNLOADED, one.state);
        assertTrue(one.downloaded);
        assertEquals(12, one.position);
        assertEquals("", one.tempPath);
        assertEquals(CacheItem.State.ERROR, service.getItem(TWO).state);
        // TWO kept its ERROR state but was never flagged, so it isn't cached.
        assertFalse(service.isCached(TWO));

        start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        runNext(AudioCacheLoader.class);
        // Loading a file that doesn't exist gives one ACTION_ERROR.
        assertEquals(1, sent(AudioCacheService.ACTION_ERROR).size());
        try (OutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            // Writes a first line followed by one tab-separated URI and state line. The load below
            // reports a second error for it.
            out.write("/cache\nhttp://127.0.0.1/files/three.mp3\tPLAYING\n".getBytes("UTF-8"));
        }
        start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "broken"));
        runNext(AudioCacheLoader.class);
        assertEquals(2, sent(AudioCacheService.ACTION_ERROR).size());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        service.setItemPosition(TWO, 5);
        save("other");
        service.switchToFile("main", false);
        runNext(AudioCacheLoader.class);
        service.setItemState(ONE, CacheItem.State.QUEUED);
        // TWO lives only in other, not in main.
        assertFalse(service.isStored(TWO));

        // Run directly with MERGE_AND_DELETE. The source file is deleted off the main thread, so
        // the loop below polls for up to 5 s.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        for (int i = 0; i < 500 && app.getFileStreamPath("other").exists(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(app.getFileStreamPath("other").exists());
        assertEquals("other", sent(AudioCacheService.ACTION_LOADED).get(0).getStringExtra(EXTRA + "FILENAME"));
        // The merge brings in TWO's position from other while keeping ONE's state from main.
        assertEquals(5, service.getItem(TWO).position);
        assertEquals(CacheItem.State.QUEUED, service.getItem(ONE).state);
    }

    @Test
    public void destroySavesUnsavedChanges() throws Exception {
        service.switchToFile("last", false);
        runNext(AudioCacheLoader.class);
        service.setItemPositionAndState(ONE, 9, CacheItem.State.READY);
        // Destroying with unsaved changes starts a saver for the current file, last.
        controller.destroy();
        runNext(AudioCacheSaver.class);
        // Reading the saved file back shows that the position set before destroy was written.
        assertEquals(9, AudioCacheLoader.read(app, "last").getItem(ONE).position);
    }
}
