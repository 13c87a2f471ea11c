/*
 * Each queued intent runs one download on the worker thread. It connects, checks the status code
 * and content type, streams the body into the temp file with a progress broadcast after every
 * read, then renames the file into place. Every broadcast copies the request's extras so a
 * receiver can match it to its request. Any IOException along the way, including a failed rename,
 * becomes an ERROR broadcast carrying the exception text, and the finally block disconnects every
 * connection it opened.
 */
package com.valnetor.tariq.ramadan;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, reporting DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or
 * CANCELLED with the request's extras. The body goes to TO_PATH.tmp first and is moved to TO_PATH
 * only once it is complete, so a failed or stopped download leaves nothing at TO_PATH.
 */
public class FileDownloader extends CancellableIntentService {

    static final String PREFIX = "com.valnetor.tariq.ramadan.FileDownloader.broadcast.";

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FROM_URI");
        File target = new File(intent.getStringExtra("com.valnetor.tariq.ramadan.extra.TO_PATH"));
        File temp = new File(target.getPath() + ".tmp");
        // Sent before connecting, so even a connection that fails is first announced as started.
        broadcast("DOWNLOADING", intent);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.valnetor.tariq.ramadan.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Only 200 counts as success; a 206 or 204 ends as ERROR too.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.valnetor.tariq.ramadan.extra.UNACCEPTABLE_MIME_TYPES");
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" before the lookup, so list
            // entries must be lower-case bare types. A response with no content type is never
            // rejected here.
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + fromUri);
            }
            // This is -1 when the server gives no length, and it goes into TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long done = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                int n;
                // The flag is checked before each read, so a cancel stops the loop after the read
                // already in progress; a read waiting on the network is not interrupted.
                while (!cancelled && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    Intent progress = broadcastIntent("PROGRESS", intent);
                    progress.putExtra("com.valnetor.tariq.ramadan.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.valnetor.tariq.ramadan.extra.TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            if (cancelled) {
                temp.delete();
                broadcast("CANCELLED", intent);
            } else if (temp.renameTo(target)) {
                broadcast("DOWNLOADED", intent);
            } else {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
        } catch (IOException e) {
            // File.delete just returns false if the temp file was never created.
            temp.delete();
            Intent error = broadcastIntent("ERROR", intent);
            error.putExtra("com.valnetor.tariq.ramadan.extra.ERROR_MESSAGE", e.toString());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Carries all of the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
     * AUTOPLAY_INTENT among them.
     */
    private Intent broadcastIntent(String event, Intent request) {
        Intent intent = new Intent(PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String event, Intent request) {
        broadcastManager.sendBroadcast(broadcastIntent(event, request));
    }
}
