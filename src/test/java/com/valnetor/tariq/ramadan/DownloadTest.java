/*
 * Runs the audio download path against a local HTTP server that serves two MP3 byte arrays, an
 * HTML page and 404s, counting every request. Each test queues DOWNLOAD commands through the
 * host's start and command helpers, then runs the queued FileDownloader, AudioCacheLoader or
 * AudioCacheUpdater with runNext. It then checks the downloaded bytes, the cache item states, the
 * broadcasts recorded by sent, and that the service has left the foreground and removed its
 * notification.
 */
package com.valnetor.tariq.ramadan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTest extends AudioCacheHost {

    /**
     * 150 KiB = 153600 bytes, filled with a repeating ramp so a misplaced chunk fails the byte
     * comparison; i = 300 stores (byte) 300 = 44.
     */
    private final byte[] audioA = new byte[150 * 1024];
    /**
     * Only the first byte is set, so this file differs from audioA in both size and content.
     */
    private final byte[] audioB = new byte[20 * 1024];
    /**
     * Counts every request the server gets, so a cache hit can be told apart from a second fetch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; i < audioA.length; i++) {
            audioA[i] = (byte) i;
        }
        audioB[0] = 'B';
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // The page.mp3 path serves HTML under an audio file name, which failuresEndInError
            // expects to end in ERROR.
            byte[] body = path.endsWith("/a.mp3") ? audioA : path.endsWith("/b.mp3") ? audioB
                    : path.endsWith("/page.mp3") ? "<html></html>".getBytes("UTF-8") : null;
            if (body == null) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // The nanoTime segment gives each test new URIs, so a file cached by an earlier test never
        // matches.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void assertNotForeground() {
        // After a download ends, the service must have stopped being foreground and the download
        // notification must be gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadsTwoFilesInTurn() throws Exception {
        final List<Integer> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(FileDownloader.PREFIX + "PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // At each PROGRESS broadcast, the receiver samples the progress value shown in the
                // download notification at that moment.
                Notification shown = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }, filter);
        String a = base + "/a.mp3";
        String b = base + "/b.mp3";
        start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", a));
        start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", b));

        // After the first file the service is still foreground because the second download is
        // queued. It leaves the foreground only after the second run.
        runNext(FileDownloader.class);
        assertFalse(shadowOf(service).isForegroundStopped());
        runNext(FileDownloader.class);
        assertNotForeground();

        assertArrayEquals(audioA, Files.readAllBytes(new File(service.getFilePath(a)).toPath()));
        assertArrayEquals(audioB, Files.readAllBytes(new File(service.getFilePath(b)).toPath()));
        assertTrue(service.isCached(a));
        assertEquals(CacheItem.State.DOWNLOADED, service.getItem(b).state);
        // Index 1 of the DOWNLOADING broadcasts is b, which confirms the two files are fetched in
        // the order they were queued.
        assertEquals(b, sent(AudioCacheService.ACTION_DOWNLOADING).get(1).getStringExtra(EXTRA + "FROM_URI"));
        Intent downloaded = sent(AudioCacheService.ACTION_DOWNLOADED).get(0);
        assertEquals(a, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getFilePath(a), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        // The last progress reported for a equals its full length, 153600.
        assertTrue(progress.contains(audioA.length));
    }

    @Test
    public void cachedFileIsNotFetchedAgainUnlessOverwritten() throws Exception {
        String a = base + "/a.mp3";
        start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", a));
        runNext(FileDownloader.class);
        assertEquals(1, requests.get());

        start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", a));
        // A second request for a cached URI starts no downloader. It answers with ALREADY_IN_CACHE
        // and the cached path instead.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(service.getFilePath(a), sent(AudioCacheService.ACTION_ALREADY_IN_CACHE).get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.State.READY, service.getItem(a).state);
        assertNotForeground();

        // With true as the second argument the call queues a fetch even though a is cached, so the
        // server count rises to 2.
        assertTrue(service.startDownload(a, true, false, null));
        runNext(FileDownloader.class);
        assertEquals(2, requests.get());
        assertNotForeground();
    }

    @Test
    public void failuresEndInError() throws Exception {
        for (String uri : new String[]{base + "/page.mp3", base + "/missing.mp3"}) {
            start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
            runNext(FileDownloader.class);
            assertEquals(CacheItem.State.ERROR, service.getItem(uri).state);
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertNotForeground();
        }
        assertEquals(2, sent(AudioCacheService.ACTION_ERROR).size());

        // Destroyed before it is done, the downloader stops and leaves no file.
        String b = base + "/b.mp3";
        start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", b));
        Intent request = shadowOf(app).getNextStartedService();
        // The downloader is created and destroyed before onHandleIntent runs, so the download sees
        // a destroyed service. It must end CANCELLED with no partial file.
        Robolectric.buildService(FileDownloader.class, request).create().destroy().get().onHandleIntent(request);
        idle();
        assertEquals(CacheItem.State.CANCELLED, service.getItem(b).state);
        assertFalse(new File(service.getFilePath(b)).exists());
        assertNotForeground();

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, startDownload returns false and starts no downloader.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "/b.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNotForeground();
    }

    @Test
    public void downloadOfAnotherCacheFileIsRecordedThere() throws Exception {
        String a = base + "/a.mp3";
        // The download is queued while fileA is the current cache file. The switch to fileB
        // happens before it runs, so the result must be written back to fileA.
        service.switchToFile("fileA", false);
        runNext(AudioCacheLoader.class);
        start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", a));
        service.switchToFile("fileB", false);
        service.setItemState(a, CacheItem.State.QUEUED);

        runNext(FileDownloader.class);
        runNext(AudioCacheLoader.class);
        // Updating fileA with the finished download runs as a foreground service.
        assertNotNull(shadowOf(runNext(AudioCacheUpdater.class)).getLastForegroundNotification());

        assertTrue(AudioCacheLoader.read(app, "fileA").isCached(a));
        assertTrue(service.isCached(a));
        // Exactly one DOWNLOADED broadcast is expected, even though two cache files list the URI.
        assertEquals(1, sent(AudioCacheService.ACTION_DOWNLOADED).size());
        assertEquals(service.getFilePath(a), sent(AudioCacheService.ACTION_DOWNLOADED).get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertNotForeground();
    }

    @Test
    public void autoplayIntentIsSentWhenDone() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play.now"), PendingIntent.FLAG_IMMUTABLE);
        start(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "/b.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Nothing is broadcast before the downloader runs. The autoplay PendingIntent fires only
        // once the download is done.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        runNext(FileDownloader.class);
        assertEquals("play.now", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }
}
