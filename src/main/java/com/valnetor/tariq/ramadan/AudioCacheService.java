/*
 * Runs the audio download cache for one cache file as an Android service: it holds the current
 * AudioCacheMap, starts the downloader, saver, loader and updater services, and turns their local
 * broadcasts into its own ACTION_* broadcasts. Requests arrive as start intents or as direct calls
 * through the binder, and maps pass to the saver and from the loader through the static caches
 * table, keyed by cache file name. Each item status change stamps lastChangeTime, and a SAVED
 * report moves lastSaveTime to that save's start, so saveIfChanged writes only when something
 * changed since. While its downloads run the service stays in the foreground, counting them in
 * activeDownloads and naming their URIs in pendingDownloads. The four receivers are registered in
 * onCreate and removed in onDestroy, which also saves outstanding changes before dropping the map.
 */
package com.valnetor.tariq.ramadan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    // Broadcast events
    static final String ACTION_DOWNLOADING = "com.valnetor.tariq.ramadan.AudioCache.broadcast.DOWNLOADING";
    static final String ACTION_DOWNLOADED = "com.valnetor.tariq.ramadan.AudioCache.broadcast.DOWNLOADED";
    static final String ACTION_LOADED = "com.valnetor.tariq.ramadan.AudioCache.broadcast.LOADED";
    static final String ACTION_DELETED = "com.valnetor.tariq.ramadan.AudioCache.broadcast.DELETED";
    static final String ACTION_STATUS_CHANGE = "com.valnetor.tariq.ramadan.AudioCache.broadcast.STATUS_CHANGE";
    static final String ACTION_SAVED = "com.valnetor.tariq.ramadan.AudioCache.broadcast.SAVED";
    static final String ACTION_CANCELLED = "com.valnetor.tariq.ramadan.AudioCache.broadcast.CANCELLED";
    static final String ACTION_ERROR = "com.valnetor.tariq.ramadan.AudioCache.broadcast.ERROR";
    static final String ACTION_ALREADY_IN_CACHE = "com.valnetor.tariq.ramadan.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Hands maps between this service and the saver and loader by cache file name: startSaver puts
     * the map here before starting the saver, and load results are looked up here. It is created
     * on the first put, so getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Passed as the first constructor argument of each AudioCacheMap this service creates, through
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Turns the map's own deletion results into broadcasts: isFile true becomes ACTION_DELETED,
     * false becomes ACTION_ERROR with a message naming the path. It is declared above cacheMap so
     * it is already set when that field's initializer runs, and it is attached to each map the
     * service makes current.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fileName, String path, boolean isFile) {
            if (isFile) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built at construction with the delete listener but no status listener; onCreate attaches
     * itemListener. switchToFile and a merge-and-delete load replace it, and onDestroy sets it to
     * null, which is why the API methods below test it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    /**
     * Name of the cache file cacheMap belongs to, empty until switchToFile sets it; new downloads
     * are tagged with it, and saves and loads fall back to it when no name is given.
     */
    String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Both stamps are wall-clock milliseconds and are compared only with each other in
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * When the save in flight started. Changes made after it may be missing from that save.
     */
    private long savingStartTime;
    /**
     * Cache file whose save is running, or empty; saver reports for any other name are ignored,
     * and startSaver refuses a second save of the same name.
     */
    private String savingFileName;
    /**
     * Cache file whose load is running, or empty; the loader receiver's CANCELLED and non-merge
     * error branches act only on this name.
     */
    private String loadingFileName;
    /**
     * A load to start once the running save ends; cleared when that load starts or when the same
     * file finishes loading.
     */
    private String pendingLoadFileName = "";
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Set as statusListener on the current map, so each item state change stamps lastChangeTime,
     * which is what makes hasUnsavedChanges true, then goes out as ACTION_STATUS_CHANGE and
     * finally to statusListener if one is set.
     */
    private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fileName, state);
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, state);
            }
        }
    };

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * URIs with a download in flight; kept null instead of empty, and recreated by
     * addPendingDownload on the next add.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground starts not yet ended; it grows only in startForegroundNotification and
     * is clamped at zero when downloads end, at which point the service saves if changed and
     * leaves the foreground.
     */
    private int activeDownloads;
    /**
     * One shared builder, so each progress update changes the same notification; content text and
     * progress set on it stay until the next caller sets them again.
     */
    private NotificationCompat.Builder notificationBuilder;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Each call counts one more active download. All starts use the same notification id, so a
     * second download replaces the shown notification instead of adding another.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * An empty or null name is ignored, and a null map removes the entry for that name.
     */
    public static void putCache(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<>();
        }
        if (caches == null) {
            return;
        }
        if (map != null) {
            caches.put(fileName, map);
        } else {
            caches.remove(fileName);
        }
    }

    /**
     * Writes a boolean true under the key "notfound_" plus the name into the service's private
     * preferences; for "a.cache" the key is "notfound_a.cache". apply writes it asynchronously,
     * and an empty or null name writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("notfound_" + fileName, true);
            editor.apply();
        }
    }

    /**
     * Bound clients get the service itself through the binder and call the AudioCacheApi methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkChecker gets the application context here, before any request can reach
        // startDownload, which asks it whether the device is connected.
        NetworkChecker.context = getApplicationContext();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // getNotificationBuilder uses, and the channel is quiet: low importance, hidden on the
        // lock screen, no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map that was cleared or is the shared EMPTY_MAP is replaced with a fresh one, so the
        // status listener below is never attached to the shared empty map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        // Without this listener item changes would not stamp lastChangeTime, and nothing would
        // ever be seen as unsaved.
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valnetor.tariq.ramadan.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.valnetor.tariq.ramadan.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.valnetor.tariq.ramadan.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.valnetor.tariq.ramadan.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.valnetor.tariq.ramadan.FileDownloader.broadcast.ERROR");
            // An intent matches a filter only if every category it carries is in the filter, so
            // reports sent with CATEGORY_DEFAULT need it listed here.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valnetor.tariq.ramadan.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.valnetor.tariq.ramadan.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.valnetor.tariq.ramadan.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts from no save in flight, so the first startSaver call is not mistaken for
                // a duplicate.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valnetor.tariq.ramadan.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.valnetor.tariq.ramadan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.valnetor.tariq.ramadan.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.valnetor.tariq.ramadan.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Reports from AudioCacheUpdater, which records downloads finished under another cache
        // file; they are keyed by the download URI, not by a cache file name.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.valnetor.tariq.ramadan.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.valnetor.tariq.ramadan.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.valnetor.tariq.ramadan.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are removed first, then outstanding changes are handed to the saver, then the map
     * is detached and dropped.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set, as startSaver returns early on a null map; the
        // saver receiver is already gone, so this save's result does not reach this instance.
        saveIfChanged();
        // The map may still sit in caches, so its listeners are cleared to stop it calling back
        // into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returns null for an empty or null name, or before anything was put.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName == null || fileName.length() == 0 || caches == null) {
            return null;
        }
        return caches.get(fileName);
    }

    /**
     * Does nothing without changes; startSaver further skips an empty currentFileName or a save of
     * that file already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Sent when startDownload finds the file already present and starts no download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FROM_URI", fromUri);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Worked case: a save starts at t=100, an item changes at t=120, and SAVED arrives at t=150;
     * lastSaveTime becomes 100, and 120 > 100 keeps the cache unsaved, so the change made mid-save
     * is written by the next save.
     */
    private boolean hasUnsavedChanges() {
        // lastChangeTime moves on every item status change and every applied load. lastSaveTime
        // moves only when the saver reports SAVED for the file being saved, to when that save
        // started.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on first use with the "audio_cache" channel; setOnlyAlertOnce keeps repeated
     * progress updates from alerting again, and setOngoing keeps the notification from being
     * swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set, so a URI reported twice is held once, and one removal clears it.
     */
    private void addPendingDownload(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * Handles the updater's reports for downloads that finished under another cache file, keyed by
     * the download URI in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnetor.tariq.ramadan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String tag = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.KEY");
                if (tag != null && tag.length() > 0) {
                    String path = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.PATH");
                    // The autoplay request travels with the download, so the updater passes it
                    // back here and it fires only once the file is recorded.
                    if (intent.getBooleanExtra("com.valnetor.tariq.ramadan.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.valnetor.tariq.ramadan.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent means its target is gone; the download
                                // is still reported as done.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // A URI this service is not tracking is only reported; a tracked one is also
                    // untracked and ends one active download.
                    if (!isDownloading(tag)) {
                        broadcastDownloaded(tag, path);
                    } else {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(tag);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(tag, path);
                        // When the last tracked download ends, changes are saved and
                        // stopForeground(true) removes the notification with the foreground state.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valnetor.tariq.ramadan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String tag = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.KEY");
                if (tag != null && tag.length() > 0) {
                    if (isDownloading(tag)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(tag);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valnetor.tariq.ramadan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String tag = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.KEY");
                if (tag != null && tag.length() > 0) {
                    if (isDownloading(tag)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(tag);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, whatever file it belongs to; startSaver ignores
     * an empty name or one already being saved.
     */
    final void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FROM_URI", fromUri);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the FileDownloader's reports; the AUDIO_CACHE_FILENAME extra carries the cache file
     * that was current when startDownload sent the request.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.AUDIO_CACHE_FILENAME");
            // A download tagged with the current cache file is handled even if cacheMap does not
            // store its URI. Other downloads are handled here only if cacheMap stores the URI; a
            // finished one is then only marked, as the updater's report finishes it.
            boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            // Adds the URI to pendingDownloads without touching activeDownloads, which only
            // startForegroundNotification raises.
            if ("com.valnetor.tariq.ramadan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.isStored(fromUri))) {
                    String toPath = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            // Starts a separate if chain, but as action matches at most one constant only one
            // branch runs.
            if ("com.valnetor.tariq.ramadan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The download still belongs to the current file: the item is flagged cached
                    // and DOWNLOADED, autoplay fires, and the download leaves the pending set and
                    // the active count.
                    if (isCurrent) {
                        String toPath = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.TO_PATH");
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.valnetor.tariq.ramadan.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.valnetor.tariq.ramadan.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else if (cacheMap.isStored(fromUri)) {
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);
                    }
                    // The download belongs to another cache file, so it is recorded there through
                    // the updater, whose SAVED report then broadcasts ACTION_DOWNLOADED and ends
                    // the tracking.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String tag = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.AUDIO_CACHE_FILENAME");
                        String path = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.TO_PATH");
                        // All three of tag, URI and path must be non-empty, or the report is
                        // dropped without starting the updater.
                        if (tag != null && !tag.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.valnetor.tariq.ramadan.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The updater gets every extra of the report, including the
                                // autoplay ones, then the three keys it reads by name.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.valnetor.tariq.ramadan.extra.AUDIO_CACHE_FILENAME", tag);
                            updaterIntent.putExtra("com.valnetor.tariq.ramadan.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.valnetor.tariq.ramadan.extra.PATH", path);

                            // From API 26 a service started this way must call startForeground
                            // soon after starting, so the updater has to enter the foreground
                            // itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.valnetor.tariq.ramadan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.isStored(fromUri))) {
                    long current = intent.getLongExtra("com.valnetor.tariq.ramadan.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.valnetor.tariq.ramadan.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.TO_PATH");
                    // Shows the last path segment: "/data/x/audio/track1.mp3" gives "track1.mp3";
                    // a path with no '/' is split at the last '\\', and one with neither is shown
                    // whole.
                    String displayName = "";
                    if (toPath != null) {
                        int j = toPath.lastIndexOf('/');
                        if (j < 0) {
                            j = toPath.lastIndexOf('\\');
                        }
                        if (j < 0) {
                            displayName = toPath;
                        } else {
                            displayName = toPath.substring(j + 1);
                        }
                    }
                    // The byte counts are narrowed to int for setProgress; using the
                    // startForeground id replaces the foreground notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) total, (int) current, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.valnetor.tariq.ramadan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.isStored(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.State.CANCELLED);
                    // The current file's downloads end their count even if untracked; others only
                    // if they are still pending, so one download is not counted down twice.
                    if (isCurrent || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.valnetor.tariq.ramadan.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrent || cacheMap.isStored(fromUri))) {
                    cacheMap.setState(fromUri, CacheItem.State.ERROR);
                    // A downloader message is sent as the FILE extra of ACTION_ERROR; without one,
                    // broadcastError sends an empty FILE extra.
                    String errorMessage = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.valnetor.tariq.ramadan.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports for any name but savingFileName are ignored. Each of the three outcomes clears
     * savingFileName and then starts a waiting load, so a load requested during a save reads what
     * that save wrote.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnetor.tariq.ramadan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Marks the cache clean up to the save's start; hasUnsavedChanges compares
                    // change times against this.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.valnetor.tariq.ramadan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.valnetor.tariq.ramadan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Only the name travels in the intent, so the map is first put into caches under that name for
     * the saver to find. A different name may start while a save runs, replacing savingFileName,
     * and the earlier save's report is then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() == 0 || map == null || fileName.equals(savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(fileName, map);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FILENAME", fileName);
        savingFileName = fileName;
        // Taken before the saver starts, so any change stamped after this moment stays unsaved
        // once SAVED arrives.
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no map in caches under the name, an empty map becomes current at once and a load is
     * started; when the loader reports LOADED for this name, switchToFile runs again with
     * transferPlayed true and takes whatever map caches then holds. With a map already there, it
     * gets this service's listeners and, if transferPlayed, first absorbs the outgoing map's items
     * through mergeFrom.
     */
    final void switchToFile(String fileName, boolean transferPlayed) {
        AudioCacheMap map = getCache(fileName);
        if (map == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            cacheMap.statusListener = itemListener;
            putCache(fileName, cacheMap);
            startLoad(fileName);
        } else {
            map.deleteListener = mapDeleteListener;
            map.statusListener = itemListener;
            if (transferPlayed && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last, so downloads tagged with the old name that finish during the switch are
        // already treated as belonging to another file.
        currentFileName = fileName;
    }

    /**
     * Handles the loader's reports. A MERGE_AND_DELETE load folds another cache file into the
     * current one; a plain load finishes a switch to the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.valnetor.tariq.ramadan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.valnetor.tariq.ramadan.extra.MERGE_AND_DELETE", false)) {
                        boolean changed = false;
                        // Merging only makes sense for a file other than the current one, and only
                        // once its map is in caches.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap map = getCache(fileName);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapDeleteListener;
                                    map.statusListener = itemListener;
                                    // Worked case: current file "a", merged file "b". b's map
                                    // absorbs a's items, becomes current, and is stored under "a";
                                    // b's file is deleted and marked not found, and its entry
                                    // leaves caches, while currentFileName stays "a".
                                    if (map != cacheMap && cacheMap != null) {
                                        map.mergeFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    putCache(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the cache file is expected to be.
                                File cacheFile = getFileStreamPath(fileName);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // the merged cache file needs no follow-up
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && caches != null) {
                                    caches.remove(fileName);
                                }
                                changed = true;
                            }
                        }
                        // Only a completed merge stamps a change, so the next saveIfChanged writes
                        // the merged map under the current name.
                        if (changed) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        switchToFile(fileName, true);
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.valnetor.tariq.ramadan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.valnetor.tariq.ramadan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FILENAME");
                // A missing merge source is only marked not found, with no broadcast; a missing
                // plain load ends that load with an error.
                if (intent.getBooleanExtra("com.valnetor.tariq.ramadan.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.valnetor.tariq.ramadan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FILENAME");
                // Failures of a merge load are not reported.
                if (intent.getBooleanExtra("com.valnetor.tariq.ramadan.extra.MERGE_AND_DELETE", false)) {
                    // do nothing
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * A repeat request for the load already running is ignored. A different name replaces
     * loadingFileName, so the earlier load's CANCELLED and error reports are then ignored.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valnetor.tariq.ramadan.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Dispatches on the action; START_NOT_STICKY means the system does not recreate the service
     * after killing it until it is started again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Starting the service is the whole effect; onCreate has already set up the receivers.
        if (action.equals("com.valnetor.tariq.ramadan.AudioCache.action.START")) {
        } else if (action.equals("com.valnetor.tariq.ramadan.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED false the save always runs; with it true and no change since
            // the last save, nothing is written.
            if (!intent.getBooleanExtra("com.valnetor.tariq.ramadan.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("com.valnetor.tariq.ramadan.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoad(fileName);
        } else if (action.equals("com.valnetor.tariq.ramadan.AudioCache.action.SET_ITEM")) {
            // items are set by calling methods on the service directly
        } else if (action.equals("com.valnetor.tariq.ramadan.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valnetor.tariq.ramadan.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valnetor.tariq.ramadan.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valnetor.tariq.ramadan.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.valnetor.tariq.ramadan.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.valnetor.tariq.ramadan.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // audio cache api implementation

    @Override
    public final boolean startDownload(String fileName, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(fileName)) {
            return true;
        }
        if (cacheMap == null || fileName == null || fileName.length() == 0) {
            return false;
        }
        // With overwrite false, an item marked cached whose file still exists is set READY and
        // reported as already in cache; a cached item whose file is gone falls through to a fresh
        // download.
        if (!overwrite && cacheMap.isCached(fileName)) {
            String path = cacheMap.getFilePath(fileName);
            File f = new File(path);
            if (f.exists()) {
                cacheMap.setState(fileName, CacheItem.State.READY);
                broadcastAlreadyInCache(fileName, path);
                return true;
            }
        }
        if (!NetworkChecker.isConnected()) {
            return false;
        }

        // Marks the item QUEUED before anything is started, so listeners see it even if the
        // downloader fails at once.
        cacheMap.setState(fileName, CacheItem.State.QUEUED);

        new File(cacheMap.getDirectory()).mkdirs();

        // The temp path is recorded on the item, while the downloader is given the final path as
        // TO_PATH.
        String tempFile = cacheMap.createTempPath(fileName);

        cacheMap.setTempPath(fileName, tempFile);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FROM_URI", fileName);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.TO_PATH", cacheMap.getFilePath(fileName));
        intent.putExtra("com.valnetor.tariq.ramadan.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.valnetor.tariq.ramadan.extra.AUTOPLAY", autoplay);
        // Tags the download with the current cache file, so its reports can tell whether that file
        // is still current when they arrive.
        intent.putExtra("com.valnetor.tariq.ramadan.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.valnetor.tariq.ramadan.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader is always told not to overwrite; the overwrite argument only decides
        // whether the cached-file check above is skipped.
        intent.putExtra("com.valnetor.tariq.ramadan.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // Lists text/html as a MIME type the downloader must not accept for this file.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.valnetor.tariq.ramadan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);
        // Enters the foreground after the downloader is started, and the URI becomes pending only
        // then, so the whole path above runs before isDownloading sees it.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());
        addPendingDownload(fileName);
        return true;
    }

    final boolean isDownloading(String fileName) {
        return pendingDownloads != null && fileName != null &&
                pendingDownloads.contains(fileName);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FROM_URI", fromUri);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final boolean download(String fileName) {
        return startDownload(fileName, false, false, null);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final boolean delete(String fileName) {
        if (cacheMap == null || fileName == null || fileName.length() == 0) {
            return false;
        }
        if (cacheMap != null && cacheMap.isCached(fileName)) {
            final String filePath = cacheMap.getFilePath(fileName);
            // The task may end after onDestroy has cleared cacheMap.
            final AudioCacheMap map = cacheMap;
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
                        @Override
                        public void onResult(boolean fileDeleted) {
                            // Only a deleted file clears the cached flag and resets the item to
                            // READY; on failure the item keeps both.
                            if (fileDeleted) {
                                map.setFlag(fileName, false);
                                map.setState(fileName, CacheItem.State.READY);
                                broadcastDeleted(fileName, filePath);
                            } else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    cacheMap.setFlag(fileName, false);
                    cacheMap.setState(fileName, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FROM_URI", fromUri);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra, so receivers get no file name for these errors.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike broadcastError, this sends both the message and the file name.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name string; it is not null-checked, so a null state throws
     * here.
     */
    final void broadcastStatusChange(String fileName, CacheItem.State newState) {
        Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.STATUS", newState.name());
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These item methods do nothing without a map, as after onDestroy; changes go through the map,
     * whose listener stamps the change time.
     */
    public final void setItemPosition(String fileName, int newPos) {
        if (cacheMap != null) {
            cacheMap.setPosition(fileName, newPos);
        }
    }

    public final void setItemPositionAndState(String fileName, int newPos, CacheItem.State newState) {
        if (cacheMap != null) {
            cacheMap.setPosition(fileName, newPos, newState);
        }
    }

    public final void setItemState(String fileName, CacheItem.State newState) {
        if (cacheMap != null) {
            cacheMap.setState(fileName, newState);
        }
    }

    public final void setItemFlag(String fileName, boolean newFlag) {
        if (cacheMap != null) {
            cacheMap.setFlag(fileName, newFlag);
        }
    }

    /**
     * Without a map this returns CacheItem.empty() rather than null, so callers need no null
     * check.
     */
    public final CacheItem getItem(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileName);
        }
        return CacheItem.empty();
    }

    /**
     * The query methods return false or an empty string without a map.
     */
    public final boolean isStored(String filename) {
        if (cacheMap != null) {
            return cacheMap.isStored(filename);
        }
        return false;
    }

    public final boolean isCached(String filename) {
        if (cacheMap != null) {
            return cacheMap.isCached(filename);
        }
        return false;
    }

    public final String getFilePath(String filename) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(filename);
        }
        return "";
    }

    public final String getFileName(String filename) {
        if (cacheMap != null) {
            return cacheMap.getFileName(filename);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * Sent both for a finished load of the current file and for a completed merge, which names the
     * merged file instead.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valnetor.tariq.ramadan.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
