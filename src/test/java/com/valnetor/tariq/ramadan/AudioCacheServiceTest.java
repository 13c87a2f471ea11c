/*
 * Checks the bound AudioCacheService against its own broadcasts. Starting the service creates its
 * notification channel and a receiver that relays downloader progress. Item setters store state,
 * position and flag, and announce changes in state. Deleting a cached file works without a network
 * and even after the service is destroyed. A one-entry map evicts its older entry, and it reports
 * an error when that entry's file can't be deleted.
 */
package com.valnetor.tariq.ramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;

import java.io.File;

public class AudioCacheServiceTest extends AudioCacheHost {

    private static final String ONE = "http://127.0.0.1/bound/one.mp3";
    private static final String TWO = "http://127.0.0.1/bound/two.mp3";

    @Test
    public void startCreatesChannelAndReceivers() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));

        // The service re-sends this downloader broadcast as its own ACTION_DOWNLOADING, keeping
        // FROM_URI.
        Intent downloading = new Intent(FileDownloader.PREFIX + "DOWNLOADING");
        downloading.putExtra(EXTRA + "FROM_URI", ONE);
        downloading.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloading);
        idle();
        assertEquals(ONE, sent(AudioCacheService.ACTION_DOWNLOADING).get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void boundClientSetsAndReadsItems() {
        service.setItemState(ONE, CacheItem.State.QUEUED);
        service.setItemPosition(ONE, 7);
        service.setItemPositionAndState(TWO, 42, CacheItem.State.CANCELLED);
        service.setItemFlag(TWO, true);
        // Delivers the status changes queued by the setters above.
        idle();

        assertEquals(CacheItem.State.QUEUED, service.getItem(ONE).state);
        assertEquals(7, service.getItem(ONE).position);
        assertEquals(CacheItem.State.CANCELLED, service.getItem(TWO).state);
        assertEquals(42, service.getItem(TWO).position);
        assertTrue(service.isStored(ONE));
        assertFalse(service.isStored("http://127.0.0.1/bound/none.mp3"));
        // Only TWO was flagged, so only TWO counts as cached, although both items are stored.
        assertTrue(service.isCached(TWO));
        assertFalse(service.isCached(ONE));
        assertFalse(service.getFileName(ONE).equals(service.getFileName(TWO)));
        assertEquals(new File(service.getCacheDirectory(), service.getFileName(TWO)).getPath(), service.getFilePath(TWO));

        // Only the two calls that set a state sent a status change. The second one carries the
        // state's name and the URI under FILE.
        assertEquals(2, sent(AudioCacheService.ACTION_STATUS_CHANGE).size());
        Intent change = sent(AudioCacheService.ACTION_STATUS_CHANGE).get(1);
        assertEquals("CANCELLED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals(TWO, change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        service.setItemFlag(ONE, true);
        service.setItemState(ONE, CacheItem.State.DOWNLOADED);
        File file = new File(service.getFilePath(ONE));
        file.getParentFile().mkdirs();
        // A real file must exist at the item's path for the deletion to remove. Accepting exists
        // covers a file left from an earlier run.
        assertTrue(file.createNewFile() || file.exists());

        start(command("DELETE").putExtra(EXTRA + "FROM_URI", ONE));
        // Deletion finishes off the main thread, so this polls for up to 5 s (500 × 10 ms), idling
        // each time so that the broadcast lands.
        for (int i = 0; i < 500 && sent(AudioCacheService.ACTION_DELETED).isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        Intent deleted = sent(AudioCacheService.ACTION_DELETED).get(0);
        assertEquals(ONE, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(ONE));
        // Deleting clears the cached flag and puts the item back to READY.
        assertEquals(CacheItem.State.READY, service.getItem(ONE).state);

        // TWO was never flagged, so there is nothing to delete and the call returns false.
        assertFalse(service.delete(TWO));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The first deletion removed the file, so this must create a new one.
        assertTrue(file.createNewFile());
        service.setItemFlag(ONE, true);
        assertTrue(service.delete(ONE));
        // The deletion needs no network, and it may end after the service.
        controller.destroy();
        // Waits for the second DELETED, which has to come even though the service is already
        // destroyed.
        for (int i = 0; i < 500 && sent(AudioCacheService.ACTION_DELETED).size() < 2; i++) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(file.exists());
        assertEquals(2, sent(AudioCacheService.ACTION_DELETED).size());
    }

    @Test
    public void fullMapDropsLeastRecentlyUsed() throws Exception {
        // A map built as AudioCacheMap(1, null) is registered under the name small. In the checks
        // below it keeps only one cached entry.
        AudioCacheService.putCache("small", new AudioCacheMap(1, null));
        service.switchToFile("small", false);
        File one = new File(service.getFilePath(ONE));
        one.getParentFile().mkdirs();
        assertTrue(one.createNewFile() || one.exists());
        service.setItemFlag(ONE, true);
        service.setItemFlag(TWO, true);
        idle();
        // Flagging TWO evicted ONE: ONE's file is gone, its item is removed and a DELETED
        // broadcast names the file's path.
        assertFalse(one.exists());
        assertFalse(service.isStored(ONE));
        assertEquals(one.getPath(), sent(AudioCacheService.ACTION_DELETED).get(0).getStringExtra(EXTRA + "TO_PATH"));

        // A directory with a file in it can't be deleted as a file.
        File two = new File(service.getFilePath(TWO));
        // TWO's path becomes a non-empty directory. When flagging a third item evicts TWO,
        // File.delete fails on that directory.
        assertTrue(new File(two, "inside").mkdirs());
        service.setItemFlag("http://127.0.0.1/bound/three.mp3", true);
        idle();
        // The failure is sent as ACTION_ERROR with TWO under FILE and the formatted message naming
        // the path.
        Intent error = sent(AudioCacheService.ACTION_ERROR).get(0);
        assertEquals(TWO, error.getStringExtra(EXTRA + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, two.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // Clears the directory away so that it isn't left in the cache directory.
        new File(two, "inside").delete();
        two.delete();
    }
}
